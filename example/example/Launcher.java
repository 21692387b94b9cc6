/*
 * Starts ServerStub on port 0 so a free port is chosen, and stores its base URL in the
 * jp.synotia.sdk.host property before HostRun touches the SDK. It then runs HostRun with
 * JUnitCore, prints each failure's trace, stops the server and exits 0 only when every test
 * passed.
 */
package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stub.ServerStub;

/**
 * The start: runs the server stand-in on a free loopback port, points the SDK at it and hosts
 * HostActivity in Robolectric. Exits non-zero when a step failed.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        ServerStub server = new ServerStub(0);
        System.setProperty("jp.synotia.sdk.host", server.base());
        System.out.println("server stand-in at " + server.base());
        Result result = JUnitCore.runClasses(HostRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
