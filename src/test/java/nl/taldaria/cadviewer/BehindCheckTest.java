/*
 * Calls the measure and section calculators directly with true as the second argument, and checks
 * that RIVLYXLicense.verifyProof refuses tokens the test builds itself. measure and section reduce
 * each answer to one string: id=value or the normal and plane distance on success, and the error
 * code otherwise. That lets each case be a single assertEquals. The requests are written as
 * lenient JSON with unquoted keys, which org.json accepts.
 */
package nl.taldaria.cadviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Measure and section started behind the licence check, and the token check that guards them. */
@RunWith(RobolectricTestRunner.class)
public class BehindCheckTest {
    private static String measure(String request) throws Exception {
        JSONObject out = RIVLYXNativeMeasure.calculate(new JSONObject(request), true);
        // For example, a diameter request with id d yields "d=5.0".
        return out.getBoolean("ok") ? out.getString("id") + "=" + out.getDouble("value") : out.getString("error");
    }

    private static String section(String request) throws Exception {
        JSONObject out = RIVLYXNativeSection.calculate(new JSONObject(request), true);
        return out.getBoolean("ok") ? out.getJSONArray("normal") + " " + out.getDouble("planeDistance") : out.getString("error");
    }

    @Test public void measureGivesDiameterDistanceAndAngle() throws Exception {
        // Diameter is 2·2.5 = 5. The distance from (1,1,1) to (4,5,13) is the square root of 3² +
        // 4² + 12² = 169, which is 13. The angle between vectors on the x and y axes is 90 even
        // though their lengths differ.
        assertEquals("d=5.0", measure("{id:d,op:diameter,radius:2.5}"));
        assertEquals("s=13.0", measure("{id:s,op:distance,p:[1,1,1],q:[4,5,13]}"));
        assertEquals("a=90.0", measure("{id:a,op:angle,p:[2,0,0],q:[0,0.5,0]}"));
    }

    @Test public void measureRefusesBadRequests() throws Exception {
        String[][] cases = {
            {"{id:'a b',op:diameter,radius:1}", "INVALID_REQUEST"},
            {"{id:x,op:area}", "INVALID_OPERATION"},
            {"{id:x,op:diameter,radius:0}", "INVALID_RADIUS"},
            {"{id:x,op:diameter}", "INVALID_GEOMETRY"},
            {"{id:x,op:distance,p:[0,0],q:[0,0,0]}", "INVALID_VECTOR"},
            {"{id:x,op:distance,p:[0,0,'1'],q:[0,0,0]}", "INVALID_VECTOR"},
            {"{id:x,op:distance,p:[2e10,0,0],q:[0,0,0]}", "INVALID_GEOMETRY"},
            {"{id:x,op:distance,p:[1e10,1e10,1e10],q:[-1e10,-1e10,-1e10]}", "INVALID_GEOMETRY"},
            {"{id:x,op:angle,p:[0,0,0],q:[1,0,0]}", "INVALID_VECTOR"},
        };
        // The request is the assertion message, so a failing case names itself.
        for (String[] c : cases) assertEquals(c[0], c[1], measure(c[0]));
    }

    @Test public void sectionGivesTheNormalizedPlaneAndItsDistance() throws Exception {
        // The normal (0,0,2) is normalised to (0,0,1). The point's distance along it is 5, and the
        // offset of 1 makes 6.
        assertEquals("[0,0,1] 6.0", section("{id:p,op:plane,point:[0,0,5],normal:[0,0,2],offset:1}"));
    }

    @Test public void sectionRefusesBadRequests() throws Exception {
        String plane = "{id:p,op:plane,point:[0,0,5],normal:[0,0,2],offset:1}";
        String[][] cases = {
            {plane.replace("id:p", "id:'p!'"), "INVALID_REQUEST"},
            {plane.replace("op:plane", "op:cut"), "INVALID_OPERATION"},
            {plane.replace("[0,0,2]", "[0,2]"), "INVALID_PLANE"},
            {plane.replace("offset:1", "offset:'1'"), "INVALID_PLANE"},
            {plane.replace("offset:1", "offset:20001"), "INVALID_OFFSET"},
            {plane.replace("[0,0,2]", "[0,0,0]"), "INVALID_NORMAL"},
            {plane.replace("[0,0,5]", "[1e10,1e10,1e10]").replace("[0,0,2]", "[1,1,1]"), "INVALID_PLANE"},
        };
        for (String[] c : cases) assertEquals(c[0], c[1], section(c[0]));
    }

    @Test public void proofCheckRefusesMalformedForgedAndForeignTokens() throws Exception {
        // A device hash of 64 lowercase hex characters. The last assertion shows that the
        // uppercase form does not match.
        String device = "ab".repeat(32);
        Instant now = Instant.now();
        JSONObject claims = new JSONObject().put("version", 1).put("issuer", "rivlyx-license")
            .put("platform", "android").put("device_hash", device).put("plan", "pro")
            .put("license_required", true).put("license_kind", "paid")
            .put("issued_at", now.toString()).put("expires_at", now.plusSeconds(86_400).toString())
            .put("subscription_expires_at", now.plusSeconds(864_000).toString())
            .put("rights", new JSONArray("[\"step.view\",\"cad.explorer\",\"cad.select\",\"cad.isolate\",\"cad.hide\","
                + "\"cad.transparent\",\"rivlyx.view\",\"assembly.published.view\",\"cad.measure\",\"section.view\","
                + "\"assembly.multi_model\",\"smart_focus\",\"exploded_view\",\"instant\",\"detail_intelligence\"]"));
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        String payload = Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags);
        // The key pair is generated fresh, so the token is well formed but its signature cannot
        // verify under the key verifyProof uses. Each refusal comes back as null.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(256);
        // P1363 format yields the raw r‖s signature bytes rather than DER.
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(keys.generateKeyPair().getPrivate());
        // The signed input is the token's first two parts, "rv1." plus the payload.
        signer.update(("rv1." + payload).getBytes(StandardCharsets.UTF_8));
        String forged = "rv1." + payload + "." + Base64.encodeToString(signer.sign(), flags);
        long at = now.toEpochMilli();
        assertNull(RIVLYXLicense.verifyProof(forged, device, at));
        // The remaining cases are an empty signature part, a changed version prefix that breaks
        // the signed input, and a device hash differing only in case.
        assertNull(RIVLYXLicense.verifyProof("rv1." + payload + ".", device, at));
        assertNull(RIVLYXLicense.verifyProof(forged.replace("rv1.", "rv2."), device, at));
        assertNull(RIVLYXLicense.verifyProof(forged, device.toUpperCase(), at));
    }
}
