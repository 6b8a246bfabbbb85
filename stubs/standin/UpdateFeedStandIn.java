package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the update feed (https://feed.example/functions/v1/rivlyx-update-feed) and the
 * download host (https://downloads.example/downloads/): the feed announces the one APK it was
 * given, with the size and SHA-256 of its bytes at publication and the version in its manifest
 * (read by aapt2), and /downloads/ serves that file as it is then, with its Content-Length.
 * With no APK given the feed answers 503.
 */
public final class UpdateFeedStandIn {
    private record Release(File apk, String version, String sha256, String notes) {
        String fileName() { return "RIVLYX-CAD-Viewer-Android-" + version + ".apk"; }
    }

    private static volatile Release release;

    private UpdateFeedStandIn() {}

    static void register(HttpsServer server) {
        server.createContext("/functions/v1/rivlyx-update-feed", UpdateFeedStandIn::feed);
        server.createContext("/downloads/", UpdateFeedStandIn::download);
    }

    /** Publishes the APK as the current release, or withdraws the release when apk is null. */
    public static void publish(File apk, String notes) throws Exception {
        if (apk == null) { release = null; return; }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(apk.toPath()), sha)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        release = new Release(apk, versionName(apk), HexFormat.of().formatHex(sha.digest()), notes);
    }

    private static String versionName(File apk) throws Exception {
        Process aapt2 = new ProcessBuilder("aapt2", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String badging = new String(aapt2.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher version = Pattern.compile("versionName='([^']*)'").matcher(badging);
        if (aapt2.waitFor() != 0 || !version.find()) throw new IOException("No version in " + apk + ": " + badging);
        return version.group(1);
    }

    private static void feed(HttpExchange exchange) throws IOException {
        Release current = release;
        if (current == null) { StandInServer.json(exchange, 503, "{\"error\":\"no release\"}"); return; }
        if (!"platform=android".equals(exchange.getRequestURI().getQuery())) {
            StandInServer.json(exchange, 404, "{\"error\":\"unknown platform\"}");
            return;
        }
        try {
            JSONObject body = new JSONObject()
                .put("schema", "rivlyx-update-feed-v1").put("platform", "android").put("update_available", true)
                .put("release", new JSONObject().put("version", current.version()).put("file_name", current.fileName())
                    .put("download_url", "https://downloads.example/downloads/" + current.fileName())
                    .put("sha256", current.sha256()).put("notes", current.notes()));
            StandInServer.json(exchange, 200, body.toString());
        } catch (org.json.JSONException error) {
            throw new IOException(error);
        }
    }

    private static void download(HttpExchange exchange) throws IOException {
        Release current = release;
        if (current == null || !exchange.getRequestURI().getPath().equals("/downloads/" + current.fileName())) {
            StandInServer.json(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, current.apk().length());
        try (OutputStream out = exchange.getResponseBody()) { Files.copy(current.apk().toPath(), out); }
    }
}
