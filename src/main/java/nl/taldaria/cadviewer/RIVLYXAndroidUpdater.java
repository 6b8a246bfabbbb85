/*
 * Checks an HTTPS feed for a newer release, offers it in a dialog, then downloads, verifies and
 * stages the APK on a background thread, leaving installation to the user through Android's
 * installer. check and checkQuietly both lead to checkNow, which runs fetchRelease and the version
 * comparison off the UI thread and posts each dialog back to it. Accepting the offer calls
 * download, which hashes and signature-checks the file before renaming it and opening
 * showInstallPrompt. Two atomic flags keep at most one check and one download running at a time.
 * pendingInstallUri holds a verified file across a trip to the install-permission screen, so
 * maybeContinueInstallation can reopen the prompt.
 */
package nl.taldaria.cadviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Native update checker.  APK bytes are downloaded outside the WebView,
 * verified against the HTTPS update feed by size, SHA-256, package identity,
 * version name, and the currently installed signing certificate,
 * and only then handed to Android's package installer.
 */
public final class RIVLYXAndroidUpdater {
    private static final String FEED =
      "https://feed.example/functions/v1/rivlyx-update-feed?platform=android";
    /**
     * Upper bound on the declared download length: 1,500 × 1,024 × 1,024 = 1,572,864,000 bytes.
     * download also requires at least 1,048,576 bytes.
     */
    private static final long MAX_APK = 1_500L * 1_024L * 1_024L;

    /**
     * fetchRelease returns one of these only after every field has passed its format check.
     */
    private static final class Release {
        String version, filename, url, sha, notes;
    }

    private final Activity activity;
    /**
     * Set by compareAndSet in checkNow and cleared in its worker's finally block, so a second call
     * during a check returns at once.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Same pattern for download, so repeated taps on the offer button start only one transfer.
     */
    private final AtomicBoolean downloading = new AtomicBoolean();
    /**
     * Content URI of a verified APK not yet handed to the installer. The download thread sets it,
     * and the install prompts read and clear it on the UI thread.
     */
    private Uri pendingInstallUri;

    RIVLYXAndroidUpdater(Activity activity) { this.activity = activity; }

    /**
     * English is returned only when the stored preference is exactly "en". A missing preference
     * defaults to "nl".
     */
    private String loc(String nl, String en) {
        return "en".equals(activity.getSharedPreferences("RIVLYX", Activity.MODE_PRIVATE).getString("language", "nl")) ? en : nl;
    }

    /**
     * Callable from WebView JavaScript. An explicit check also reports up-to-date and failure
     * results, which checkQuietly stays silent about.
     */
    @JavascriptInterface public void check() { checkNow(true); }

    public void checkQuietly() {
        long now = System.currentTimeMillis();
        long last = activity.getSharedPreferences("RIVLYX", Activity.MODE_PRIVATE).getLong("update.last.check", 0L);
        // Four hours is 14,400,000 ms. A clock set backwards makes now - last negative, which also
        // skips the check.
        if (now - last < 4L * 60L * 60L * 1_000L) return;
        // The timestamp is stored before the check runs, so a failed or offline check still waits
        // four hours before the next quiet attempt.
        activity.getSharedPreferences("RIVLYX", Activity.MODE_PRIVATE).edit().putLong("update.last.check", now).apply();
        checkNow(false);
    }

    /**
     * Only strict three-part numeric versions are compared, part by part. For "1.10.0" against
     * "1.9.3", the first parts tie and 10 > 9 gives true. Equal versions, or any string such as
     * "1.2" or "1.2.3-beta", give false.
     */
    private static boolean newer(String remote, String local) {
        if (!remote.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}") ||
            !local.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")) return false;
        String[] a = remote.split("\\."), b = local.split("\\.");
        for (int i = 0; i < 3; i++) {
            int x = Integer.parseInt(a[i]), y = Integer.parseInt(b[i]);
            if (x != y) return x > y;
        }
        return false;
    }

    /**
     * Every network call in the class goes through here, so each one refuses a non-HTTPS address
     * before connecting.
     */
    private static HttpURLConnection connection(String address) throws Exception {
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol())) throw new Exception("HTTPS required");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx response fails the callers' 200 checks. The
        // timeouts are 12 s to connect and 25 s per read.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(12_000); c.setReadTimeout(25_000);
        // Identity encoding keeps the body uncompressed, so the byte count read matches the
        // Content-Length that download relies on.
        c.setRequestProperty("Accept-Encoding", "identity"); c.setRequestProperty("Cache-Control", "no-store");
        return c;
    }

    private static String hex(byte[] d) {
        StringBuilder out = new StringBuilder(d.length * 2);
        // The & 0xff masks sign extension, so byte -1 becomes "ff" rather than a negative value.
        // The output is lowercase, matching the feed's [a-f0-9]{64} pattern.
        for (byte b : d) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Returns null only when the feed says no update is available. Any transport, size, schema or
     * field problem throws, which checkNow turns into a failure notice.
     */
    private Release fetchRelease() throws Exception {
        HttpURLConnection c = connection(FEED);
        try {
            if (c.getResponseCode() != 200) throw new Exception("Updateserver unavailable");
            ByteArrayOutputStream bio = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked before each chunk is written, so the buffered body never exceeds
                    // 65,536 bytes.
                    if (bio.size() + n > 65_536) throw new Exception("Update feed too large");
                    bio.write(buf, 0, n);
                }
            }
            JSONObject feed = new JSONObject(bio.toString("UTF-8"));
            if (!"rivlyx-update-feed-v1".equals(feed.optString("schema")) ||
                !"android".equals(feed.optString("platform"))) throw new Exception("Invalid update feed");
            if (!feed.optBoolean("update_available")) return null;
            JSONObject r = feed.optJSONObject("release");
            if (r == null) throw new Exception("Missing release");
            Release release = new Release();
            release.version = r.optString("version", "");
            release.filename = r.optString("file_name", "");
            release.url = r.optString("download_url", "");
            release.sha = r.optString("sha256", "");
            release.notes = r.optString("notes", "");
            // The file name must be derived exactly from the version, and the URL must be the
            // fixed download prefix plus that name. A feed therefore cannot point the download
            // anywhere else.
            if (!release.version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}") ||
                !release.filename.equals("RIVLYX-CAD-Viewer-Android-" + release.version + ".apk") ||
                !release.sha.matches("[a-f0-9]{64}") || release.notes.length() > 2_000 ||
                !release.url.equals("https://downloads.example/downloads/" + release.filename))
                throw new Exception("Untrusted update release");
            return release;
        } finally { c.disconnect(); }
    }

    private String currentVersion() throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    }

    /**
     * Posts to the UI thread, so worker threads may call it, and skips the dialog if the activity
     * is closing.
     */
    private void notice(String title, String body) {
        activity.runOnUiThread(() -> { if (!activity.isFinishing())
            new AlertDialog.Builder(activity).setTitle(title).setMessage(body).setPositiveButton(loc("Sluiten", "Close"), null).show(); });
    }

    /**
     * Network and package work run on a named worker thread. Only dialogs go back to the UI
     * thread.
     */
    private void checkNow(boolean explicit) {
        if (!checking.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                Release release = fetchRelease();
                // Covers a null release, equal versions and any unparseable version string, all
                // treated as up to date.
                if (release == null || !newer(release.version, currentVersion())) {
                    if (explicit) notice(loc("RIVLYX is bijgewerkt", "RIVLYX is up to date"),
                        loc("Er is geen nieuwere versie beschikbaar.", "No newer version is available."));
                    return;
                }
                // The lambda captures this already-checked release, so the download button hands
                // download the same object that was shown.
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing()) return;
                    new AlertDialog.Builder(activity)
                      .setTitle(loc("RIVLYX " + release.version + " beschikbaar", "RIVLYX " + release.version + " available"))
                      .setMessage(release.notes + "\n\n" + loc("Sla eerst eventueel geopend CAD-werk op. Installeren start nooit automatisch.", "Save any open CAD work first. Installation never starts automatically."))
                      .setNegativeButton(loc("Later", "Later"), null)
                      .setPositiveButton(loc("Veilig downloaden", "Verified download"), (d, w) -> download(release)).show();
                });
            } catch (Exception ex) {
                if (explicit) notice(loc("Updatecontrole niet beschikbaar", "Update check unavailable"),
                    loc("De updateserver kon niet worden gecontroleerd. RIVLYX blijft normaal werken.", "The update server could not be checked. RIVLYX continues working normally."));
            } finally { checking.set(false); }
        }, "rivlyx-update-check").start();
    }

    /**
     * The staged archive must declare this app's package name and exactly the feed's version. Its
     * signing certificate must match the installed one byte for byte.
     */
    private boolean signedByCurrentInstaller(File apk, Release release) throws Exception {
        PackageManager pm = activity.getPackageManager();
        // GET_SIGNING_CERTIFICATES and signingInfo exist only from API 28. Older devices use the
        // signatures array.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo staged = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (staged == null || !activity.getPackageName().equals(staged.packageName) ||
            !release.version.equals(staged.versionName)) return false;
        Signature[] oldSigs = Build.VERSION.SDK_INT >= 28 ?
          installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Signature[] newSigs = Build.VERSION.SDK_INT >= 28 ?
          staged.signingInfo.getApkContentsSigners() : staged.signatures;
        // Exactly one signer is required on each side. Any APK with several signers, or none, is
        // rejected.
        return oldSigs != null && newSigs != null && oldSigs.length == 1 && newSigs.length == 1 &&
          MessageDigest.isEqual(oldSigs[0].toByteArray(), newSigs[0].toByteArray());
    }

    private void download(Release release) {
        if (!downloading.compareAndSet(false, true)) return;
        // Created on the calling thread, which is the UI thread when reached from the offer
        // button. It is not cancelable, so it stays until the worker dismisses it.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(loc("RIVLYX veilig downloaden", "RIVLYX verified download"));
        dialog.setMessage(loc("Installer controleren…", "Verifying installer…"));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100); dialog.setCancelable(false); dialog.show();

        new Thread(() -> {
            File stage = null;
            try {
                File dir = new File(activity.getCacheDir(), "rivlyx-updates");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("Download cache unavailable");
                // Bytes go to a separate staging name and reach the final name only after every
                // check passes. A half-written or rejected file is never stored under the
                // installable name.
                stage = new File(dir, "staging-" + release.filename);
                File verified = new File(dir, release.filename);
                HttpURLConnection c = connection(release.url);
                try {
                    if (c.getResponseCode() != 200) throw new Exception("Invalid download response");
                    long length = c.getContentLengthLong();
                    // getContentLengthLong returns -1 when no length is sent, so a response
                    // without a declared size also fails here.
                    if (length < 1_048_576L || length > MAX_APK) throw new Exception("Invalid APK length");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long copied = 0; int lastPercent = -1;
                    try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(stage)) {
                        byte[] buf = new byte[1024 * 1024]; int n;
                        while ((n = in.read(buf)) != -1) {
                            copied += n;
                            // Stops a server from streaming more than it declared.
                            if (copied > length) throw new Exception("APK exceeded declared size");
                            digest.update(buf, 0, n); out.write(buf, 0, n);
                            // For a 52,428,800-byte APK, 10,485,760 bytes copied gives 20. The
                            // dialog is updated only when this whole percent changes.
                            int percent = (int) (copied * 100L / length);
                            if (percent != lastPercent) {
                                // percent is a fresh local each pass, so every posted lambda
                                // carries its own value.
                                lastPercent = percent; activity.runOnUiThread(() -> dialog.setProgress(percent));
                            }
                        }
                        // Flushes the file to storage before the package manager parses it.
                        out.getFD().sync();
                    }
                    // A short body fails through copied != length even though no read threw. The
                    // digest is compared in constant time as lowercase hex bytes.
                    if (copied != length || !MessageDigest.isEqual(hex(digest.digest()).getBytes(StandardCharsets.UTF_8),
                          release.sha.getBytes(StandardCharsets.UTF_8))) throw new Exception("APK checksum mismatch");
                    if (!signedByCurrentInstaller(stage, release)) throw new Exception("APK signing identity or package does not match");
                    // An older cached APK with the same name is removed first.
                    if (verified.exists() && !verified.delete()) throw new Exception("Cannot replace cached APK");
                    if (!stage.renameTo(verified)) throw new Exception("Cannot stage verified APK");
                    // Points at updates/<filename> under this package's ".imports" authority
                    // rather than a file path. The install intent grants read access to this
                    // content URI.
                    pendingInstallUri = new Uri.Builder().scheme("content")
                      .authority(activity.getPackageName() + ".imports").appendPath("updates").appendPath(release.filename).build();
                    activity.runOnUiThread(() -> { dialog.dismiss(); showInstallPrompt(pendingInstallUri); });
                } finally { c.disconnect(); }
            } catch (Exception ex) {
                // Only the staging file is removed. The dialog is dismissed and a notice is shown
                // for any failure.
                if (stage != null) stage.delete();
                activity.runOnUiThread(() -> { dialog.dismiss();
                    notice(loc("Download niet goedgekeurd", "Download not approved"),
                      loc("De installer is niet geïnstalleerd. Je CAD-project blijft open.", "Nothing was installed. Your CAD project stays open.")); });
            } finally { downloading.set(false); }
        }, "rivlyx-verified-apk").start();
    }

    /**
     * A null URI or a closing activity means there is nothing to show.
     */
    private void showInstallPrompt(Uri apk) {
        if (apk == null || activity.isFinishing()) return;
        // Without the unknown-sources permission, the user is sent to settings instead.
        // pendingInstallUri stays set for maybeContinueInstallation unless "Later" clears it.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
              .setTitle(loc("Installatietoestemming", "Installation permission"))
              .setMessage(loc("Android moet installatie vanuit RIVLYX toestaan. Je CAD-model blijft geopend totdat je de installatie bevestigt.", "Android must allow installation from RIVLYX. Your CAD model stays open until you confirm installation."))
              .setNegativeButton(loc("Later", "Later"), (d, w) -> pendingInstallUri = null)
              .setPositiveButton(loc("Toestemming instellen", "Configure permission"), (d, w) -> {
                  Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                  activity.startActivity(settings);
              }).show();
            return;
        }
        new AlertDialog.Builder(activity)
          .setTitle(loc("APK gecontroleerd", "APK verified"))
          .setMessage(loc("Handtekening en SHA-256 kloppen. Sla je CAD-project op voordat je Android de update laat installeren.", "Signature and SHA-256 match. Save your CAD project before Android installs the update."))
          .setNegativeButton(loc("Later", "Later"), (d, w) -> pendingInstallUri = null)
          .setPositiveButton(loc("Android-installatie openen", "Open Android installer"), (d, w) -> {
              Intent install = new Intent(Intent.ACTION_VIEW);
              // The read-URI grant lets the installer open the content URI.
              install.setDataAndType(apk, "application/vnd.android.package-archive"); install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              // The pending URI is cleared before launching, so a later maybeContinueInstallation
              // cannot prompt twice for the same file.
              try { pendingInstallUri = null; activity.startActivity(install); }
              catch (Exception ex) { notice(loc("Installatie niet beschikbaar", "Installer unavailable"),
                loc("Android kon de APK-installatie niet openen.", "Android could not open the APK installer.")); }
          }).show();
    }

    /**
     * Re-prompts only when a verified URI is pending and the install permission is now granted.
     */
    public void maybeContinueInstallation() {
        if (pendingInstallUri != null && activity.getPackageManager().canRequestPackageInstalls()) {
            Uri uri = pendingInstallUri;
            // Cleared before posting, so repeated calls queue at most one prompt.
            pendingInstallUri = null;
            activity.runOnUiThread(() -> showInstallPrompt(uri));
        }
    }
}
