/*
 * Exercises licence, account and licensed features through the JavaScript bridges the page calls,
 * with a freshly started activity for each test. call finds a bridge method by name and argument
 * count and invokes it. event clears the shadow's last script, calls the bridge, waits for a new
 * script and parses the JSON between the handler prefix and the closing parenthesis. stored reads
 * the private preferences, so tests can check what was kept after each refusal.
 */
package nl.taldaria.cadviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Licence, account and the licensed bridges, run through the bridges as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {
    /**
     * The script prefixes the app uses for licence and account events. event checks that a reply
     * starts with the expected one.
     */
    private static final String LICENCE = "window.rivlyxLicenseNativeEvent?.(";
    private static final String ACCOUNT = "window.rivlyxLicenseAccountEvent?.(";
    private MainActivity app;

    @Before public void start() { app = AppHarness.start(); }

    private Object call(String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(AppHarness.browser(app)).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getDeclaredMethods()) {
            // The first declared method with this name and argument count is taken, so overloads
            // with the same count would be ambiguous.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new AssertionError(method);
    }

    /** Calls a bridge and returns the event the page receives, checking which handler gets it. */
    private JSONObject event(String handler, String bridge, String method, Object... args) throws Exception {
        // Clearing the last script makes the wait see only the event caused by this call.
        ReflectionHelpers.setField(shadowOf(AppHarness.browser(app)), "lastEvaluatedJavascript", null);
        call(bridge, method, args);
        AppHarness.idleUntil(() -> AppHarness.lastScript(app) != null, 60_000);
        String script = AppHarness.lastScript(app);
        assertTrue(script, script.startsWith(handler) && script.endsWith(")"));
        return new JSONObject(script.substring(handler.length(), script.length() - 1));
    }

    private JSONObject licence(String method, Object... args) throws Exception {
        return event(LICENCE, "RivlyxLicenseAndroid", method, args);
    }

    private String account(String action, String email, String password, String plan) throws Exception {
        return event(ACCOUNT, "RivlyxLicenseAndroid", "account", action, email, password, plan).getString("error");
    }

    private Map<String, ?> stored() {
        return app.getSharedPreferences("rivlyx.license.private.v1", Context.MODE_PRIVATE).getAll();
    }

    private void assertBase(JSONObject status) throws Exception {
        assertEquals("base", status.getString("plan"));
        assertFalse(status.getBoolean("active"));
        assertFalse(status.getBoolean("paired"));
    }

    @Test public void licenceStaysBaseWhenTheServerRefusesActivation() throws Exception {
        assertBase(licence("status"));
        assertEquals("LICENCE_SERVER_STAND_IN_REFUSES",
            licence("activate", "abcd-efgh-jkmn-pqrs tuvw-xyz2").getString("error"));
        // Only the device id is kept, and only as ciphertext.
        assertEquals("[device_uuid]", stored().keySet().toString());
        // A plain UUID would match 36 characters of hex and dashes. The stored value does not.
        assertFalse(((String) stored().get("device_uuid")).matches("[0-9a-f-]{36}"));
        assertBase(licence("status"));
        assertBase(licence("refresh"));
    }

    @Test public void activationRefusesMalformedCodes() throws Exception {
        // The first code is too short. The second has 24 characters, the same as an accepted code,
        // but ends in 1 and 0.
        for (String code : new String[] {"ABCD-EFGH", "ABCDEFGHJKMNPQRSTUVWXY10"}) {
            assertEquals("INVALID_PAIRING_CODE", licence("activate", code).getString("error"));
        }
        assertTrue(stored().isEmpty());
    }

    @Test public void pasteCodeTakesOnlyAPairingCodeAndPortalOpens() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Spaces, dashes, the newline and lowercase are all normalised away. This yields the
        // 24-character code, while text that is not a code gives "".
        clipboard.setPrimaryClip(ClipData.newPlainText("code", " abcd-efgh-jkmn-pqrs-tuvw-xyz2\n"));
        assertEquals("ABCDEFGHJKMNPQRSTUVWXYZ2", licence("pasteCode").getString("clipboard"));
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "hello world"));
        assertEquals("", licence("pasteCode").getString("clipboard"));

        call("RivlyxLicenseAndroid", "openPortal");
        // A timeout of 0 still runs exactly one idle pass, enough to deliver the posted work.
        AppHarness.idleUntil(() -> true, 0);
        Intent portal = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals("https://portal.example/", portal.getDataString());
    }

    @Test public void accountServerRefusalsStoreNothing() throws Exception {
        // An address with spaces and capitals still reaches the server, which refuses it.
        assertEquals("ACCOUNT_SERVER_STAND_IN_REFUSES", account("login", " A@Example.nl ", "long enough", null));
        assertEquals("ACCOUNT_SERVER_STAND_IN_REFUSES", account("signup", "a@example.nl", "long enough", "intelligence:year"));
        assertEquals("ACCOUNT_SERVER_STAND_IN_REFUSES", account("request_code", "a@example.nl", null, null));
        // The refused request_code left no pending address to verify against.
        assertEquals("Controleer e-mailadres en inlogcode.", account("verify_code", "a@example.nl", "123456", null));
        assertTrue(stored().isEmpty());
        assertBase(licence("status"));
    }

    @Test public void accountRefusesBadInputAndMissingSession() throws Exception {
        String credentials = "Controleer e-mailadres en wachtwoord (minimaal 8 tekens).";
        String[][] cases = {
            {"login", "no-address", "long enough", null, credentials},
            {"signup", "a@example.nl", "short", "pro:year", credentials},
            {"signup", "a@example.nl", "long enough", "pro:week", "Selecteer een pakket en looptijd."},
            {"request_code", "no-address", null, null, "Vul een geldig e-mailadres in."},
            {"set_password", null, "short", null, "Wachtwoord moet minimaal 8 tekens bevatten."},
            {"logout", null, null, null, "ACCOUNT_LOGIN_REQUIRED"},
            {"status", null, null, null, "ACCOUNT_LOGIN_REQUIRED"},
            {"request", null, null, "pro", "ACCOUNT_LOGIN_REQUIRED"},
            {"request", null, null, "gold", "INVALID_ACCOUNT_PLAN"},
            {"delete", null, null, null, "UNKNOWN_ACCOUNT_ACTION"},
        };
        // c[0] is the action, c[1] to c[3] its email, password and plan, and c[4] the expected
        // error. Nothing is stored for any of them.
        for (String[] c : cases) assertEquals(c[0], c[4], account(c[0], c[1], c[2], c[3]));
        assertTrue(stored().isEmpty());
    }

    @Test public void licensedBridgesRefuseWithoutALicence() throws Exception {
        String request = "{\"id\":\"m1\",\"op\":\"distance\",\"p\":[0,0,0],\"q\":[3,4,0],\"note\":\"%s\"}";
        // A 1050-character note passes Section's size check but not Measure's. A 1250-character
        // note fails both.
        String mid = String.format(request, "x".repeat(1050)), big = String.format(request, "x".repeat(1250));
        Object[][] cases = {
            {"RivlyxMeasure", String.format(request, ""), "m1", "LICENCE_REQUIRED"},
            {"RivlyxMeasure", request.replace("m1", "m 1"), "", "INVALID_REQUEST"},
            {"RivlyxMeasure", mid, "", "INVALID_REQUEST"},
            {"RivlyxMeasure", "{\"id\":", "", "INVALID_REQUEST"},
            {"RivlyxSection", mid, "m1", "LICENCE_REQUIRED"},
            {"RivlyxSection", big, "", "INVALID_REQUEST"},
            {"RivlyxSection", "[]", "", "INVALID_REQUEST"},
        };
        for (Object[] c : cases) {
            JSONObject answer = new JSONObject((String) call((String) c[0], "compute", c[1]));
            // Requests refused before their id is accepted come back with an empty id.
            assertEquals(c[0] + " " + c[3], c[2] + " false " + c[3],
                answer.getString("id") + " " + answer.getBoolean("ok") + " " + answer.getString("error"));
        }
        // The report bridge answers a refusal as a plain message string, not JSON.
        assertEquals("RIVLYX Intelligence licence required for this report", call("RivlyxReportSave", "start",
            "r1", "RIVLYX_Collision_Report_2025-01-31.pdf", "application/pdf", 4096));
        JSONObject scan = event("window.rivlyxCollisionAndroidEvent?.(", "RivlyxCollisionAndroid", "scan", "{}");
        assertEquals("error Collision Detection vereist RIVLYX Intelligence.",
            scan.getString("event") + " " + scan.getString("message"));
        // Without a licence, readChunk returns an empty string for any hash.
        assertEquals("", call("RivlyxCollisionAndroid", "readChunk", "0".repeat(64), 0));
    }
}
