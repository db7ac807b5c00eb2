package jp.dc7.dokodemocatcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;

import stubs.StandIns;

/** Starts the stand-ins for each test and points the app at the development hosts. */
public class StandInRule extends ExternalResource {

    public StandIns stubs;

    @Override
    protected void before() throws Throwable {
        // The host switch must be set before the app reads it, so it is set ahead of any activity.
        Const.d_r_change = 0;
        stubs = new StandIns().start();
    }

    @Override
    protected void after() {
        // Everything is stopped after each test, so the next one starts with fresh state.
        stubs.stop();
    }

    /** A session of the member, as the login screen hands it on (TopActivity keeps it in Utils.token). */
    public String loggedIn(int memberId) {
        Utils.token = stubs.state.issueToken(memberId);
        return Utils.token;
    }

    /** Runs the main looper until the condition holds (the app's HTTP and socket work runs on real threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The limit is 15 s of real time. The looper is idled before each check, so posted work is
        // seen.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The condition is checked before the deadline, so a condition that holds at the last
            // poll still passes.
            if (System.currentTimeMillis() > end) fail("timed out");
            // Sleeping gives the app's real HTTP and socket threads time to advance.
            Thread.sleep(20);
        }
    }
}
