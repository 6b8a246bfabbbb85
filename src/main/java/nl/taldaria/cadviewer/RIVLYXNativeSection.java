/*
 * Validates a JSON "plane" command and builds a JSON reply that always echoes the sanitized id.
 * calculate checks the id, the licence flag and the operation, then reads point, normal and offset
 * through vector and finite. It normalizes the normal and derives a plane distance. Any failure
 * becomes ok=false with an error code instead of an exception.
 */
package nl.taldaria.cadviewer;

import org.json.JSONArray;
import org.json.JSONObject;

final class RIVLYXNativeSection {
    private RIVLYXNativeSection() {}

    /**
     * Accepts only a finite Number of magnitude at most 1e10; anything else, including null, fails
     * with INVALID_PLANE.
     */
    private static double finite(Object value) {
        if (!(value instanceof Number)) throw new IllegalArgumentException("INVALID_PLANE");
        double z = ((Number) value).doubleValue();
        if (!Double.isFinite(z) || Math.abs(z) > 1.0e10) throw new IllegalArgumentException("INVALID_PLANE");
        return z;
    }

    /**
     * Requires a JSONArray of exactly three entries, each passed through finite.
     */
    private static double[] vector(Object value) {
        if (!(value instanceof JSONArray)) throw new IllegalArgumentException("INVALID_PLANE");
        JSONArray a = (JSONArray) value;
        if (a.length() != 3) throw new IllegalArgumentException("INVALID_PLANE");
        double[] v = new double[3];
        for (int i = 0; i < 3; i++) v[i] = finite(a.opt(i));
        return v;
    }

    static JSONObject calculate(JSONObject command, boolean premiumActive) {
        JSONObject result = new JSONObject();
        String id = command == null ? "" : command.optString("id", "");
        // An id longer than 40 characters or with characters outside letters, digits, underscore
        // and hyphen becomes empty, so the reply still carries an id but fails with
        // INVALID_REQUEST.
        if (id.length() > 40 || !id.matches("[a-zA-Z0-9_-]+")) id = "";
        try {
            result.put("id", id);
        } catch (Exception ignored) {
        }
        try {
            if (id.isEmpty()) throw new IllegalArgumentException("INVALID_REQUEST");
            // The id is checked before the licence, so a bad id reports INVALID_REQUEST even
            // without premium.
            if (!premiumActive) throw new SecurityException("LICENCE_REQUIRED");
            if (!"plane".equals(command.optString("op", ""))) throw new IllegalArgumentException("INVALID_OPERATION");
            double[] point = vector(command.opt("point"));
            double[] normal = vector(command.opt("normal"));
            double offset = finite(command.opt("offset"));
            if (Math.abs(offset) > 20000.0) throw new IllegalArgumentException("INVALID_OFFSET");
            // Nested hypot gives the Euclidean length without overflow in the squares; for
            // example, normal (0,3,4) has length 5 and becomes (0,0.6,0.8).
            double length = Math.hypot(Math.hypot(normal[0], normal[1]), normal[2]);
            if (!Double.isFinite(length) || length <= 1.0e-9) throw new IllegalArgumentException("INVALID_NORMAL");
            for (int i = 0; i < 3; i++) normal[i] /= length;
            // Dot product of the point with the unit normal, plus the offset: point (1,2,3),
            // normal (0,0.6,0.8), offset 1 gives 1.2+2.4+1 = 4.6.
            double planeDistance = point[0] * normal[0] + point[1] * normal[1] + point[2] * normal[2] + offset;
            if (!Double.isFinite(planeDistance) || Math.abs(planeDistance) > 1.0e10) throw new IllegalArgumentException("INVALID_PLANE");
            JSONArray p = new JSONArray();
            JSONArray n = new JSONArray();
            for (int i = 0; i < 3; i++) {
                p.put(point[i]);
                n.put(normal[i]);
            }
            result.put("ok", true);
            result.put("point", p);
            result.put("normal", n);
            result.put("offset", offset);
            result.put("planeDistance", planeDistance);
        } catch (Exception error) {
            try {
                result.put("ok", false);
                // Exceptions without a message fall back to INVALID_PLANE.
                result.put("error", error.getMessage() != null ? error.getMessage() : "INVALID_PLANE");
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
