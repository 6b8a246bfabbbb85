package standin;

import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the licence and account server (license-backend.example): the licence API
 * (/functions/v1/rivlyx-license-api) and the account service (/auth/v1/...). It refuses every
 * request with 403 and names the refusal where the app reads it: "error" for the API, "msg" for
 * the account service. It never issues a session, token or licence.
 */
final class LicenceServerStandIn {
    static final String LICENCE_REFUSAL = "LICENCE_SERVER_STAND_IN_REFUSES";
    static final String ACCOUNT_REFUSAL = "ACCOUNT_SERVER_STAND_IN_REFUSES";

    private LicenceServerStandIn() {}

    static void register(HttpsServer server) {
        server.createContext("/functions/v1/rivlyx-license-api",
            exchange -> StandInServer.json(exchange, 403, "{\"error\":\"" + LICENCE_REFUSAL + "\"}"));
        server.createContext("/auth/v1/",
            exchange -> StandInServer.json(exchange, 403, "{\"msg\":\"" + ACCOUNT_REFUSAL + "\"}"));
    }
}
