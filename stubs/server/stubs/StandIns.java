/*
 * Starts and stops the stand-ins for the servers the app talks to (see README): the game API on port 80,
 * the cameras on port 8080, the AIBeacon SDK's server on port 8765, a crane machine per booth
 * on port Const.BOOTH + booth_id.
 * The hosts file stubs/hosts points the app's development host names at this machine.
 */
package stubs;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class StandIns {

    public final GameState state;
    public final ApiServer api;
    public final AdServer aiBeacon;
    public final CameraServer cameras;
    /* booth_id -> its crane machine */
    public final Map<Integer, CraneServer> cranes = new HashMap<>();

    public StandIns() throws Exception {
        state = new GameState();
        api = new ApiServer(state);
        aiBeacon = new AdServer();
        cameras = new CameraServer();
        for (int i = 0; i < state.booths.length(); i++) {
            JSONObject booth = state.booths.getJSONObject(i);
            cranes.put(booth.getInt("booth_id"), new CraneServer(state, booth));
        }
    }

    public StandIns start() throws Exception {
        api.start(80);
        aiBeacon.start(8765);
        cameras.start(8080);
        for (CraneServer crane : cranes.values()) crane.begin();
        return this;
    }

    public void stop() {
        api.stop();
        aiBeacon.stop();
        cameras.stop();
        for (CraneServer crane : cranes.values()) crane.end();
    }
}
