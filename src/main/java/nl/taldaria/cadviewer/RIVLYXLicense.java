/*
 * Keeps a device's license state. Secrets are encrypted with an Android Keystore AES key and kept
 * in private SharedPreferences, and signed license tokens are checked offline against a fixed
 * P-256 public key. A token arrives in one of two ways: through a pairing code (activate), which
 * also stores a device refresh token, or through an account session (account and accountStatus),
 * which stores rotating account tokens. refresh renews the token along whichever path is stored.
 * status and hasRight read only local storage and re-verify the stored token on every call, so
 * they work without network, while shouldRefresh tells the caller when refresh is due; all network
 * calls block the calling thread.
 */
package nl.taldaria.cadviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

public final class RIVLYXLicense {
    /**
     * Base of the auth service; authPost and the password PUT append a path such as "signup",
     * "otp", "verify" or "user" to it.
     */
    private static final String AUTH_BASE = "https://license-backend.example/auth/v1/";

    /**
     * Single license API URL; every api call posts a JSON body whose "action" field selects the
     * operation.
     */
    private static final String ENDPOINT =
            "https://license-backend.example/functions/v1/rivlyx-license-api";
    /**
     * Sent as the apikey header on every auth-service request, including the password PUT.
     */
    private static final String PUBLIC_AUTH_KEY =
            "YOUR_PUBLISHABLE_AUTH_KEY";
    /**
     * Base64url coordinates of the P-256 public key used by signed; each must decode to exactly 32
     * bytes, or every token is rejected.
     */
    private static final String PUBLIC_X = "9nG1tLdYO58rort2XZZslWSiG843kdfFnKJdRLygmKY";
    private static final String PUBLIC_Y = "viAhJwXGTvFGOEftfhs2uJ0bt7DJf3dJrr6-ZqWS29Q";
    /**
     * Alias of the AES key that key creates on first use; if that key is lost or replaced, every
     * stored value stops decrypting.
     */
    private static final String KEYSTORE_ALIAS = "rivlyx.license.storage.v1";
    private static final String PREF_NAME = "rivlyx.license.private.v1";
    private final Context context;

    /**
     * Keeping the application context means the instance does not hold a shorter-lived context
     * such as an Activity alive.
     */
    public RIVLYXLicense(Context context) { this.context = context.getApplicationContext(); }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing keystore AES key or creates it once. The key is GCM-only and requires
     * randomized encryption, so write must let the keystore choose each IV and cannot supply its
     * own.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider must be loaded with null before any entry can be read.
        store.load(null);
        KeyStore.Entry entry = store.getEntry(KEYSTORE_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    // Stored values are Base64 of a 12-byte GCM IV followed by the ciphertext.
    private String read(String name) {
        // Any failure yields null: a missing entry, bad Base64, a wrong or regenerated key, or
        // ciphertext that fails the 128-bit GCM tag. Callers therefore treat damaged values as
        // absent.
        try {
            String value = prefs().getString(name, null);
            if (value == null) return null;
            byte[] input = Base64.decode(value, Base64.NO_WRAP);
            // Needs at least the 12 IV bytes plus one more; shorter data is rejected before the
            // cipher is built.
            if (input.length < 13) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Arrays.copyOfRange(input, 0, 12)));
            return new String(cipher.doFinal(Arrays.copyOfRange(input, 12, input.length)),
                    StandardCharsets.UTF_8);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Encrypts value under a fresh keystore-chosen IV and stores Base64 of IV followed by
     * ciphertext and tag. It returns false instead of throwing, and callers check that result.
     */
    private boolean write(String name, String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The IV is read back after init because the key forbids caller-supplied IVs; read
            // later splits at 12 bytes, the length the keystore's GCM cipher generates.
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] packed = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, packed, 0, iv.length);
            System.arraycopy(encrypted, 0, packed, iv.length, encrypted.length);
            // commit rather than apply makes the returned boolean reflect whether the value was
            // written before callers continue.
            return prefs().edit().putString(name, Base64.encodeToString(packed, Base64.NO_WRAP)).commit();
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Returns a stable per-install UUID. A stored value that parses as a UUID is reused; otherwise
     * a new random one is stored. If storing fails it returns "", which activate catches with its
     * 36-character check. This entry is not among the keys cleared on logout, so the id survives
     * logout.
     */
    private String deviceId() {
        String existing = read("device_uuid");
        try {
            // UUID.fromString throws on malformed text, which falls through to creating a fresh
            // id.
            if (existing != null && UUID.fromString(existing) != null) return existing;
        } catch (Exception ignored) {}
        String created = UUID.randomUUID().toString();
        return write("device_uuid", created) ? created : "";
    }

    /**
     * Decodes unpadded URL-safe Base64, the form used by the token parts and the key coordinates.
     */
    private static byte[] base64Url(String value) {
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Encodes one big-endian value as a DER INTEGER. Leading zero bytes are stripped, keeping at
     * least one byte, and a 0x00 is prepended when the top bit is set so the value stays positive.
     * Example: 00 00 9A followed by 29 bytes trims to 30 bytes starting with 0x9A, needs the extra
     * zero, and becomes 02 1F 00 9A and so on, 33 bytes in all.
     */
    private static byte[] derInteger(byte[] value) {
        int start = 0;
        while (start < value.length - 1 && value[start] == 0) start++;
        byte[] trimmed = Arrays.copyOfRange(value, start, value.length);
        // trimmed is never empty because the loop stops at the last byte, so trimmed[0] exists
        // even for all-zero input.
        boolean extraZero = (trimmed[0] & 0x80) != 0;
        byte[] output = new byte[2 + trimmed.length + (extraZero ? 1 : 0)];
        output[0] = 0x02;
        output[1] = (byte) (trimmed.length + (extraZero ? 1 : 0));
        System.arraycopy(trimmed, 0, output, extraZero ? 3 : 2, trimmed.length);
        return output;
    }

    // Converts a raw 64-byte r||s ECDSA signature into DER form.
    private static byte[] derSignature(byte[] raw) {
        // Java's SHA256withECDSA verifier expects DER, while tokens carry the fixed-width form.
        // Each encoded INTEGER is at most 35 bytes, so the SEQUENCE length is at most 70 and fits
        // the single short-form length byte written below.
        if (raw.length != 64) throw new IllegalArgumentException("Invalid ECDSA signature");
        byte[] r = derInteger(Arrays.copyOfRange(raw, 0, 32));
        byte[] s = derInteger(Arrays.copyOfRange(raw, 32, 64));
        byte[] der = new byte[2 + r.length + s.length];
        der[0] = 0x30;
        der[1] = (byte) (r.length + s.length);
        System.arraycopy(r, 0, der, 2, r.length);
        System.arraycopy(s, 0, der, 2 + r.length, s.length);
        return der;
    }

    /**
     * Checks a token of the form rv1.payload.signature, where the ECDSA P-256 SHA-256 signature
     * must cover the text "rv1." followed by the still-encoded payload. Malformed Base64 or a
     * decoded signature that is not 64 bytes long throws, and verifyProof turns that into null.
     */
    private static boolean signed(String token) throws Exception {
        // Limit -1 keeps trailing empty parts, so "rv1.x." still yields three parts and its empty
        // signature is rejected by the length check in derSignature.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3 || !"rv1".equals(parts[0])) return false;
        byte[] x = base64Url(PUBLIC_X); byte[] y = base64Url(PUBLIC_Y);
        if (x.length != 32 || y.length != 32) return false;
        // The curve parameters come from the named curve, so only the two coordinates need to be
        // stored.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        java.security.spec.ECParameterSpec curve = parameters.getParameterSpec(java.security.spec.ECParameterSpec.class);
        java.security.spec.ECPublicKeySpec spec = new java.security.spec.ECPublicKeySpec(
                new java.security.spec.ECPoint(new java.math.BigInteger(1, x), new java.math.BigInteger(1, y)), curve);
        Signature verify = Signature.getInstance("SHA256withECDSA");
        verify.initVerify(KeyFactory.getInstance("EC").generatePublic(spec));
        verify.update(("rv1." + parts[1]).getBytes(StandardCharsets.UTF_8));
        return verify.verify(derSignature(base64Url(parts[2])));
    }

    /**
     * Builds the exact rights set a token of the given plan must carry: 15 base rights for "pro",
     * plus 3 more for "intelligence", 18 in all. verifyProof compares against this list on every
     * check, so editing it immediately invalidates stored tokens issued with the old set.
     */
    private static Set<String> expectedRights(String plan) {
        Set<String> out = new HashSet<>(Arrays.asList("step.view", "cad.explorer", "cad.select", "cad.isolate", "cad.hide", "cad.transparent", "rivlyx.view", "assembly.published.view", "cad.measure", "section.view", "assembly.multi_model", "smart_focus", "exploded_view", "instant", "detail_intelligence"));
        if ("intelligence".equals(plan)) out.addAll(Arrays.asList("delta", "collision.exact", "assembly.intelligence"));
        return out;
    }

    /**
     * Decides from the verified local token only. Each call re-runs status, including the
     * signature check, so checking many features repeats that work per feature.
     */
    public boolean hasRight(String feature) {
        org.json.JSONObject status = status();
        if (!status.optBoolean("active", false)) return false;
        org.json.JSONArray rights = status.optJSONArray("rights");
        if (rights == null) return false;
        for (int index = 0; index < rights.length(); index++) {
            if (feature.equals(rights.optString(index))) return true;
        }
        return false;
    }

    /**
     * Returns the token's claims only if every check passes, otherwise null; it never throws. The
     * checks run in order: signature, fixed header claims and device hash, plan, exact rights,
     * time window, license kind and subscription bounds. The caller supplies now, so the same
     * method validates tokens just received and tokens read back from storage.
     */
    public static org.json.JSONObject verifyProof(String token, String deviceHash, long now) {
        try {
            // The device hash must be 64 lowercase hex characters and, further down, must equal
            // the token's device_hash claim, binding the token to the hash the caller holds.
            if (token == null || token.length() > 24000 || deviceHash == null
                    || !deviceHash.matches("[0-9a-f]{64}") || !signed(token)) return null;
            String[] parts = token.split("\\.", -1);
            org.json.JSONObject claims = new org.json.JSONObject(new String(base64Url(parts[1]), StandardCharsets.UTF_8));
            if (claims.optInt("version") != 1 || !"rivlyx-license".equals(claims.optString("issuer"))
                    || !"android".equals(claims.optString("platform")) || !deviceHash.equals(claims.optString("device_hash"))) return null;
            String plan = claims.optString("plan");
            if (!"pro".equals(plan) && !"intelligence".equals(plan)) return null;
            if (!claims.optBoolean("license_required")) return null;
            org.json.JSONArray rights = claims.optJSONArray("rights");
            if (rights == null) return null;
            Set<String> actual = new HashSet<>();
            for (int index = 0; index < rights.length(); index++) {
                // Any non-string entry rejects the token, instead of being turned into text by
                // optString.
                if (!(rights.opt(index) instanceof String)) return null;
                actual.add(rights.optString(index));
            }
            // Comparing both the array length and the set catches duplicates. For "pro", 16
            // entries containing one duplicate form the right 15-member set but fail the length
            // test.
            if (rights.length() != expectedRights(plan).size() || !actual.equals(expectedRights(plan))) return null;
            long issued = Instant.parse(claims.getString("issued_at")).toEpochMilli();
            long expires = Instant.parse(claims.getString("expires_at")).toEpochMilli();
            // The issue time may lie up to 5 minutes (300,000 ms) ahead of now, and the token must
            // not have expired. Its lifetime may not exceed 2,592,300,000 ms, which is 30 days
            // plus the same 5 minutes.
            if (issued > now + 5 * 60_000L || expires <= now || expires <= issued
                    || expires - issued > 2_592_300_000L) return null;
            String kind = claims.optString("license_kind");
            if (!"paid".equals(kind) && !"trial".equals(kind) && !"complimentary".equals(kind)) return null;
            // A token tied to a subscription is rejected once that subscription has ended, and it
            // may not run more than 5 minutes past the subscription's end. A token without a
            // subscription is accepted only as a complimentary lifetime license.
            if (!claims.isNull("subscription_expires_at")) {
                long subscription = Instant.parse(claims.getString("subscription_expires_at")).toEpochMilli();
                if (subscription <= now || expires > subscription + 5 * 60_000L) return null;
            } else if (!"complimentary".equals(kind) || !claims.optBoolean("complimentary_lifetime")) {
                return null;
            }
            // Trials are capped at 7 days plus 5 minutes, that is 605,100,000 ms between issue and
            // expiry.
            if ("trial".equals(kind) && expires - issued > 7 * 86_400_000L + 5 * 60_000L) return null;
            return claims;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Builds the UI-facing state from storage alone. It starts as an inactive base plan and
     * switches to active, with plan, rights and expiry, only when the stored token and device hash
     * pass verifyProof at the current time. Errors leave the defaults in place, so it never
     * throws.
     */
    public org.json.JSONObject status() {
        org.json.JSONObject output = new org.json.JSONObject();
        try {
            output.put("active", false).put("plan", "base").put("platform", "android")
                    .put("paired", read("refresh_token") != null)
                    .put("message", "Base werkt zonder account of internet.");
            org.json.JSONObject claims = verifyProof(read("signed_token"), read("device_hash"), System.currentTimeMillis());
            if (claims == null) return output;
            output.put("active", true).put("plan", claims.getString("plan"))
                    .put("rights", claims.getJSONArray("rights"))
                    .put("expires_at", claims.getString("expires_at"))
                    .put("lifetime", claims.optBoolean("complimentary_lifetime"))
                    .put("license_kind", claims.optString("license_kind"))
                    .put("message", "Ondertekende licentie geldig");
        } catch (Exception ignored) {}
        return output;
    }

    /**
     * Unauthenticated form, used by pairing-code redemption and device refresh.
     */
    private static org.json.JSONObject api(org.json.JSONObject body) throws Exception {
        return api(body, null);
    }

    /**
     * Posts body as JSON to the license API and returns the parsed reply. A non-200 status throws
     * with the reply's "error" text or a status-based code; an error body that is not JSON makes
     * the JSONObject constructor throw instead. The connection is disconnected in every outcome.
     */
    private static org.json.JSONObject api(org.json.JSONObject body, String accessToken) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        if (accessToken != null && !accessToken.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        connection.setConnectTimeout(15_000); connection.setReadTimeout(25_000);
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends the exact byte count as Content-Length instead of
            // buffering the body.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            // For non-200 codes the body is read from the error stream, so the server's error text
            // can be surfaced.
            try (InputStream input = status == HttpsURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream()) {
                if (input == null) throw new Exception("RIVLYX_SERVER_EMPTY");
                ByteArrayOutputStream stored = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size check runs before appending, so at most 128,000 bytes are ever
                    // buffered; one byte more aborts the call.
                    if (stored.size() + read > 128_000) throw new Exception("RIVLYX_RESPONSE_TOO_LARGE");
                    stored.write(buffer, 0, read);
                }
                org.json.JSONObject response = new org.json.JSONObject(stored.toString(StandardCharsets.UTF_8.name()));
                if (status != 200) throw new Exception(response.optString("error", "RIVLYX_SERVER_" + status));
                return response;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Same request shape as api but aimed at the auth service. Any 2xx status counts as success,
     * the apikey header is always sent, and a failure message is taken from msg, then
     * error_description, then error.
     */
    private static org.json.JSONObject authPost(String path, org.json.JSONObject body) throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(AUTH_BASE + path).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(25_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("apikey", PUBLIC_AUTH_KEY);
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            try (InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                if (input == null) throw new Exception("ACCOUNT_RESPONSE_EMPTY");
                ByteArrayOutputStream stored = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    if (stored.size() + read > 128_000) throw new Exception("ACCOUNT_RESPONSE_TOO_LARGE");
                    stored.write(buffer, 0, read);
                }
                org.json.JSONObject response = new org.json.JSONObject(stored.toString(StandardCharsets.UTF_8.name()));
                if (status < 200 || status >= 300) throw new Exception(response.optString(
                        "msg", response.optString("error_description", response.optString("error", "RIVLYX_AUTH_FAILED"))));
                return response;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Requires both tokens in an auth reply and stores them; the stored refresh token is what
     * later accountAccess calls exchange.
     */
    private void saveAccount(org.json.JSONObject response) throws Exception {
        String access = response.optString("access_token");
        String refresh = response.optString("refresh_token");
        if (access.isEmpty() || refresh.isEmpty()) throw new Exception("ACCOUNT_SESSION_MISSING");
        if (!write("account_access", access) || !write("account_refresh", refresh)) {
            throw new Exception("ACCOUNT_SECURE_STORAGE_FAILED");
        }
    }

    /**
     * Performs a refresh-token grant on every call, stores the rotated pair and returns the new
     * access token, so the stored access token is not reused here. Throws ACCOUNT_LOGIN_REQUIRED
     * when no account refresh token is stored, which also covers the empty value left by logout.
     */
    private String accountAccess() throws Exception {
        String refresh = read("account_refresh");
        if (refresh == null || refresh.isEmpty()) throw new Exception("ACCOUNT_LOGIN_REQUIRED");
        org.json.JSONObject response = authPost("token?grant_type=refresh_token",
                new org.json.JSONObject().put("refresh_token", refresh));
        saveAccount(response);
        return response.getString("access_token");
    }

    /**
     * Syncs the account's license onto this device. It refreshes the session, requires approval,
     * lists licenses and, when any exist, activates this device and stores the returned signed
     * token after verifying it. With no licenses nothing is stored and activated is false. Each
     * call uses one refresh grant plus two or three API calls.
     */
    private org.json.JSONObject accountStatus() throws Exception {
        String access = accountAccess();
        org.json.JSONObject registration = api(new org.json.JSONObject().put("action", "access_status"), access);
        if (!registration.optBoolean("approved", false)) throw new Exception("Dit account is nog niet goedgekeurd.");
        org.json.JSONObject licenses = api(new org.json.JSONObject().put("action", "my_license"), access);
        org.json.JSONArray list = licenses.optJSONArray("licenses");
        boolean active = list != null && list.length() > 0;
        if (active) {
            org.json.JSONObject activate = new org.json.JSONObject().put("action", "activate")
                    .put("device_id", deviceId()).put("platform", "android").put("label", "RIVLYX Android");
            // hasActive becomes true if any listed license reports state "active", and then no
            // subscription_id is sent.
            boolean hasActive = false;
            for (int index = 0; index < list.length(); index++) {
                if ("active".equals(list.optJSONObject(index).optString("state"))) hasActive = true;
            }
            // Without an active subscription, activate the first trialing one.
            if (!hasActive) for (int index = 0; index < list.length(); index++) {
                org.json.JSONObject candidate = list.optJSONObject(index);
                if (candidate != null && "trialing".equals(candidate.optString("state"))) {
                    activate.put("subscription_id", candidate.getString("id")); break;
                }
            }
            // The returned device hash is checked against the token's own claim through
            // verifyProof before either value is written.
            org.json.JSONObject response = api(activate, access);
            String token = response.getString("license_token");
            String deviceHash = response.getJSONObject("entitlement").getString("device_hash");
            if (verifyProof(token, deviceHash, System.currentTimeMillis()) == null) {
                throw new Exception("ACCOUNT_LICENSE_INVALID_SIGNATURE");
            }
            if (!write("device_hash", deviceHash) || !write("signed_token", token)) {
                throw new Exception("ACCOUNT_LICENSE_STORAGE_FAILED");
            }
        }
        return new org.json.JSONObject()
                .put("account_event", "status")
                .put("authenticated", true)
                .put("activated", active)
                .put("email", read("account_email"))
                .put("requests", licenses.optJSONArray("requests"));
    }

    /**
     * Dispatches one account operation by name: logout, signup, login, set_password, request_code,
     * verify_code, status or request; any other name throws UNKNOWN_ACCOUNT_ACTION. For
     * verify_code the one-time code travels in password, and for signup plan has the form
     * tier:duration, such as "pro:year".
     */
    public org.json.JSONObject account(String operation, String email, String password, String plan)
            throws Exception {
        if ("logout".equals(operation)) {
            // Logout needs a working session first; without a stored account refresh token it
            // throws before anything is released or cleared.
            String access = accountAccess();
            api(new org.json.JSONObject().put("action", "release_device")
                    .put("platform", "android").put("device_id", deviceId()), access);
            // Keys are overwritten with an encrypted empty string rather than removed. Later reads
            // return "", and the isEmpty checks in accountAccess and refresh treat the account as
            // logged out. device_uuid is kept.
            for (String key : new String[] {"account_access", "account_refresh",
                    "account_email", "account_pending_email", "signed_token", "refresh_token", "device_hash"}) {
                if (!write(key, "")) throw new Exception("ACCOUNT_LOGOUT_STORAGE_FAILED");
            }
            return new org.json.JSONObject().put("account_event", "logout").put("authenticated", false);
        }
        if ("signup".equals(operation) || "login".equals(operation)) {
            // Email is trimmed and lower-cased in the root locale, so addresses differing only in
            // case are sent and stored identically.
            String address = email == null ? "" : email.trim().toLowerCase(java.util.Locale.ROOT);
            if (!address.contains("@") || address.length() > 254
                    || password == null || password.length() < 8 || password.length() > 256) {
                throw new Exception("Controleer e-mailadres en wachtwoord (minimaal 8 tekens).");
            }
            if ("signup".equals(operation)) {
                // Example: "intelligence:month" splits into intelligence and month and passes;
                // "pro" alone or "pro:week" fails. A null plan becomes an empty array and fails
                // too.
                String[] selected = plan == null ? new String[0] : plan.split(":", -1);
                if (selected.length != 2 || (!"pro".equals(selected[0]) && !"intelligence".equals(selected[0]))
                        || (!"trial".equals(selected[1]) && !"month".equals(selected[1])
                        && !"year".equals(selected[1]) && !"lifetime".equals(selected[1]))) {
                    throw new Exception("Selecteer een pakket en looptijd.");
                }
            }
            org.json.JSONObject body = new org.json.JSONObject().put("email", address).put("password", password);
            if ("signup".equals(operation)) {
                String[] selected = plan.split(":", -1);
                body.put("data", new org.json.JSONObject()
                        .put("rivlyx_plan", selected[0]).put("rivlyx_duration", selected[1]));
            }
            org.json.JSONObject response = authPost(
                    "signup".equals(operation) ? "signup" : "token?grant_type=password", body);
            // Signup stores nothing locally; the user must later log in or use a code.
            if ("signup".equals(operation)) return new org.json.JSONObject()
                    .put("account_event", "requested")
                    .put("message", "Account aangevraagd. Na activering door de beheerder ontvang je een RIVLYX e-mail en kun je inloggen.");
            String access = response.optString("access_token");
            if (access.isEmpty()) throw new Exception("Je account is nog niet geactiveerd door RIVLYX.");
            // Approval is checked with the fresh access token before saveAccount, so an unapproved
            // login leaves no session on the device.
            org.json.JSONObject registration = api(new org.json.JSONObject().put("action", "access_status"), access);
            if (!registration.optBoolean("approved", false)) {
                throw new Exception("pending".equals(registration.optString("status"))
                        ? "Je account wacht op goedkeuring in de RIVLYX License Manager."
                        : "Dit account heeft nog geen goedgekeurde licentie.");
            }
            saveAccount(response);
            if (!write("account_email", address)) throw new Exception("ACCOUNT_EMAIL_STORAGE_FAILED");
            // accountStatus runs another refresh grant right after saving, so a login makes two
            // auth token requests.
            return accountStatus();
        }
        if ("set_password".equals(operation)) {
            if (password == null || password.length() < 8 || password.length() > 256) {
                throw new Exception("Wachtwoord moet minimaal 8 tekens bevatten.");
            }
            String access = accountAccess();
            // The password change is a PUT on the auth user endpoint using the current session;
            // only status 200 counts, and the reply body is not read.
            HttpsURLConnection connection =
                    (HttpsURLConnection) new URL(AUTH_BASE + "user").openConnection();
            try {
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(25_000);
                connection.setRequestProperty("apikey", PUBLIC_AUTH_KEY);
                connection.setRequestProperty("Authorization", "Bearer " + access);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = new org.json.JSONObject()
                        .put("password", password).toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                if (connection.getResponseCode() != 200) {
                    throw new Exception("Wachtwoord instellen mislukt.");
                }
            } finally { connection.disconnect(); }
            return new org.json.JSONObject().put("account_event", "password_set")
                    .put("message", "Je wachtwoord is ingesteld.");
        }
        if ("request_code".equals(operation)) {
            String address = email == null ? "" : email.trim().toLowerCase(java.util.Locale.ROOT);
            if (!address.contains("@") || address.length() > 254) {
                throw new Exception("Vul een geldig e-mailadres in.");
            }
            // The request sets create_user to false, and the address is stored so that verify_code
            // accepts only the same one.
            authPost("otp", new org.json.JSONObject()
                    .put("email", address).put("create_user", false));
            if (!write("account_pending_email", address)) {
                throw new Exception("ACCOUNT_PENDING_EMAIL_STORAGE_FAILED");
            }
            return new org.json.JSONObject().put("account_event", "code_sent")
                    .put("message", "Controleer je e-mail en vul de inlogcode in.");
        }
        if ("verify_code".equals(operation)) {
            String address = email == null ? "" : email.trim().toLowerCase(java.util.Locale.ROOT);
            // The code must be 6 to 8 digits, and the normalised email must equal the pending
            // address saved by request_code.
            if (!address.equals(read("account_pending_email"))
                    || password == null || !password.matches("[0-9]{6,8}")) {
                throw new Exception("Controleer e-mailadres en inlogcode.");
            }
            org.json.JSONObject response = authPost("verify", new org.json.JSONObject()
                    .put("email", address).put("token", password).put("type", "email"));
            org.json.JSONObject registration = api(
                    new org.json.JSONObject().put("action", "access_status"), response.getString("access_token"));
            if (!registration.optBoolean("approved", false)) {
                throw new Exception("Je account wacht op goedkeuring in de RIVLYX License Manager.");
            }
            saveAccount(response);
            // The pending address is cleared only after the session has been saved.
            if (!write("account_email", address) || !write("account_pending_email", "")) {
                throw new Exception("ACCOUNT_EMAIL_STORAGE_FAILED");
            }
            return accountStatus();
        }
        if ("status".equals(operation)) return accountStatus();
        if (!"request".equals(operation)) throw new Exception("UNKNOWN_ACCOUNT_ACTION");
        // A license request names only the tier, not a duration.
        if (!"pro".equals(plan) && !"intelligence".equals(plan)) {
            throw new Exception("INVALID_ACCOUNT_PLAN");
        }
        String access = accountAccess();
        org.json.JSONObject response = api(new org.json.JSONObject()
                .put("action", "request_license").put("plan", plan), access);
        return new org.json.JSONObject().put("account_event", "request")
                .put("message", "Licentieaanvraag verzonden.")
                .put("email", read("account_email")).put("request", response);
    }

    /**
     * Redeems a pairing code without any account. The code is normalised and sent with this
     * device's id, and the returned token, device refresh token and device hash are stored only
     * after all of them validate.
     */
    public org.json.JSONObject activate(String input) throws Exception {
        // Example: "abcd-efgh jkmn pqrs-tuvw xyz2" is upper-cased and loses its dashes and
        // whitespace to become ABCDEFGHJKMNPQRSTUVWXYZ2, 24 characters. The allowed alphabet
        // excludes I, O, 0 and 1.
        String code = input == null ? "" : input.toUpperCase().replaceAll("[-\\s]", "");
        if (code.length() != 24 || !code.matches("[A-HJ-NP-Z2-9]{24}")) {
            throw new Exception("INVALID_PAIRING_CODE");
        }
        // A UUID string is 36 characters, so the empty string that deviceId returns when it cannot
        // persist the id fails here.
        String deviceId = deviceId(); if (deviceId.length() != 36) throw new Exception("DEVICE_STORAGE_UNAVAILABLE");
        org.json.JSONObject response = api(new org.json.JSONObject()
                .put("action", "redeem_pairing").put("pairing_code", code)
                .put("device_id", deviceId).put("platform", "android")
                .put("label", "RIVLYX Android"));
        String token = response.getString("license_token");
        String refresh = response.getString("refresh_token");
        String deviceHash = response.getJSONObject("entitlement").getString("device_hash");
        // The refresh token must be exactly 43 characters, the same length that refresh and
        // shouldRefresh require before using it.
        if (refresh.length() != 43
                || verifyProof(token, deviceHash, System.currentTimeMillis()) == null) {
            throw new Exception("INVALID_SIGNED_LICENSE");
        }
        // Writes happen only after verification, so a rejected reply leaves earlier stored values
        // untouched.
        if (!write("refresh_token", refresh) || !write("device_hash", deviceHash)
                || !write("signed_token", token)) throw new Exception("SECURE_STORAGE_FAILED");
        return status();
    }

    /**
     * Renews the license along one path. With an account session it re-runs accountStatus;
     * otherwise, with a stored 43-character device refresh token and a device hash, it asks the
     * API for a new token. With neither it makes no request and just returns status. Network and
     * verification failures throw.
     */
    public org.json.JSONObject refresh() throws Exception {
        String account = read("account_refresh");
        if (account != null && !account.isEmpty()) {
            accountStatus();
            return status();
        }
        String refresh = read("refresh_token"); String deviceHash = read("device_hash");
        if (refresh == null || refresh.length() != 43 || deviceHash == null) {
            if (read("account_refresh") != null && !read("account_refresh").isEmpty()) accountStatus();
            return status();
        }
        org.json.JSONObject response = api(new org.json.JSONObject().put("action", "refresh_device")
                .put("refresh_token", refresh).put("device_id", deviceId()).put("platform", "android"));
        String token = response.getString("license_token");
        // The new token is checked against the stored device hash, not one taken from the reply,
        // so a token bound to another device hash is rejected.
        if (verifyProof(token, deviceHash, System.currentTimeMillis()) == null) {
            throw new Exception("INVALID_SIGNED_REFRESH");
        }
        if (!write("signed_token", token)) throw new Exception("SECURE_STORAGE_FAILED");
        return status();
    }

    /**
     * Tells the caller whether refresh is worth calling. Without a device refresh token it is true
     * only when an account session is stored. With one, it is true when the stored token fails
     * verification or expires within 15 days (1,296,000,000 ms); a token expiring in 20 days gives
     * false.
     */
    public boolean shouldRefresh() {
        String refresh = read("refresh_token");
        if (refresh == null || refresh.length() != 43) {
            return read("account_refresh") != null && !read("account_refresh").isEmpty();
        }
        try {
            org.json.JSONObject claims = verifyProof(read("signed_token"), read("device_hash"), System.currentTimeMillis());
            // Null covers a missing, altered, expired or wrong-device token, and each of these
            // calls for a refresh.
            if (claims == null) return true;
            // Refresh when fewer than 15 days remain before expiry.
            return Instant.parse(claims.getString("expires_at")).toEpochMilli() - System.currentTimeMillis() < 15L * 86_400_000L;
        } catch (Exception error) { return true; }
    }
}
