/*
 * Starts and stops the stand-ins for the servers the app talks to (see README): the game API on port 80,
 * the cameras on port 8080, the AIBeacon SDK's server on port 8765.
 * The hosts file stubs/hosts points the app's development host names at this machine.
 */
package stubs;

public class StandIns {

    public final GameState state;
    public final ApiServer api;
    public final AdServer aiBeacon;
    public final CameraServer cameras;

    public StandIns() throws Exception {
        state = new GameState();
        api = new ApiServer(state);
        aiBeacon = new AdServer();
        cameras = new CameraServer();
    }

    public StandIns start() throws Exception {
        api.start(80);
        aiBeacon.start(8765);
        cameras.start(8080);
        return this;
    }

    public void stop() {
        api.stop();
        aiBeacon.stop();
        cameras.stop();
    }
}
