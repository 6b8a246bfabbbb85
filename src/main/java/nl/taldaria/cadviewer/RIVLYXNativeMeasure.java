/*
 * Computes one measurement per JSON request and always answers with a JSON object rather than
 * throwing. calculate checks the id and licence, then dispatches on op to a diameter, distance or
 * angle calculation. Each input and result passes through finite, and any exception becomes ok
 * false with its message as the error code.
 */
package nl.taldaria.cadviewer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Diameter, distance and angle measurements for JSON requests. */
final class RIVLYXNativeMeasure {
  private RIVLYXNativeMeasure() {}

  private static double finite(double value) {
    // Rejects NaN, infinities and magnitudes above 1e10.
    if (!Double.isFinite(value) || Math.abs(value) > 1.0e10) throw new IllegalArgumentException("INVALID_GEOMETRY");
    return value;
  }

  private static double[] vector(JSONObject object, String key) {
    JSONArray array = object.optJSONArray(key);
    if (array == null || array.length() != 3) throw new IllegalArgumentException("INVALID_VECTOR");
    double[] out = new double[3];
    for (int i = 0; i < 3; i++) {
      // Only JSON numbers count; a string such as "1" is rejected.
      if (!(array.opt(i) instanceof Number)) throw new IllegalArgumentException("INVALID_VECTOR");
      out[i] = finite(array.optDouble(i, Double.NaN));
    }
    return out;
  }

  static JSONObject calculate(JSONObject request, boolean licensed) {
    JSONObject result = new JSONObject();
    String id = request == null ? "" : request.optString("id", "");
    // An invalid id becomes "", which the reply still carries and which fails as INVALID_REQUEST
    // before the licence check.
    if (id.length() < 1 || id.length() > 40 || !id.matches("[A-Za-z0-9_-]+")) id = "";
    try {
      result.put("id", id);
    } catch (Exception ignored) {}
    try {
      if (id.isEmpty()) throw new IllegalArgumentException("INVALID_REQUEST");
      if (!licensed) throw new SecurityException("LICENCE_REQUIRED");
      String operation = request.optString("op", "");
      double value;
      if ("diameter".equals(operation)) {
        double radius = finite(request.optDouble("radius", Double.NaN));
        if (radius <= 0.0) throw new IllegalArgumentException("INVALID_RADIUS");
        value = finite(radius * 2.0);
      } else if ("distance".equals(operation)) {
        double[] p = vector(request, "p");
        double[] q = vector(request, "q");
        // Nested hypot gives the 3D length; (0,0,0) to (3,4,12) is hypot(5,12) = 13.
        value = finite(Math.hypot(Math.hypot(p[0] - q[0], p[1] - q[1]), p[2] - q[2]));
      } else if ("angle".equals(operation)) {
        double[] p = vector(request, "p");
        double[] q = vector(request, "q");
        double pl = Math.hypot(Math.hypot(p[0], p[1]), p[2]);
        double ql = Math.hypot(Math.hypot(q[0], q[1]), q[2]);
        if (pl < 1.0e-10 || ql < 1.0e-10) throw new IllegalArgumentException("INVALID_VECTOR");
        double dot = (p[0] * q[0] + p[1] * q[1] + p[2] * q[2]) / pl / ql;
        // Clamping keeps rounding just past ±1 out of acos; (1,0,0) and (0,1,0) give 90.
        value = finite(Math.acos(Math.max(-1.0, Math.min(1.0, dot))) * 180.0 / Math.PI);
      } else throw new IllegalArgumentException("INVALID_OPERATION");
      result.put("ok", true);
      result.put("value", value);
    } catch (Exception error) {
      try {
        result.put("ok", false);
        result.put("error", error.getMessage() != null ? error.getMessage() : "INVALID_REQUEST");
      } catch (Exception ignored) {}
    }
    return result;
  }
}
