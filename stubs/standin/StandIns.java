package standin;

import com.sun.net.httpserver.HttpsServer;

import java.security.Security;

/**
 * Stand-in for what the device and the outside world give the app: installs them once per JVM.
 * Used by the start and the tests.
 */
public final class StandIns {
    private static HttpsServer server;

    private StandIns() {}

    public static synchronized void install() {
        if (server != null) return;
        try {
            server = StandInServer.start();
            LicenceServerStandIn.register(server);
            UpdateFeedStandIn.register(server);
            Security.addProvider(new DeviceKeyStoreStandIn());
        } catch (Exception error) {
            throw new IllegalStateException("Stand-in server did not start", error);
        }
    }
}
