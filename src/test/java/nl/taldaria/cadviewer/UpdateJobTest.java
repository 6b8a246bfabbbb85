/*
 * Drives the update flow through the app's updater bridge against a feed set by publish. The flow
 * runs from a check and an offer dialog, through a download with a progress dialog and
 * verification, to an install intent for the file served by the app's content provider. start
 * writes the last quiet-check time to shared preferences and sets the installed package's signing
 * certificate from a PKCS12 store, so verification compares against a known key. dialog waits for
 * each new alert by title and remembers it in seen, so tests follow the dialogs in the order the
 * flow shows them.
 */
package nl.taldaria.cadviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;
import standin.UpdateFeedStandIn;

/** The update check, verified download and install prompt, through the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    /**
     * The release offered as version 1.0.1; the installed file must match it byte for byte.
     */
    static final File APK = new File("target/update/app.apk");
    /**
     * File name under which the provider exposes a verified update.
     */
    static final String NAME = "RIVLYX-CAD-Viewer-Android-1.0.1.apk";
    MainActivity activity;
    /**
     * The last dialog returned by dialog(); the next wait skips it, so a title shown twice is not
     * matched against the old dialog.
     */
    AlertDialog seen;

    /**
     * Clears the published feed after each test, so no later test sees it.
     */
    @After public void withdraw() throws Exception { UpdateFeedStandIn.publish(null, null); }

    /** Starts the app, installed as signed by the key in the given store, its quiet check last run at lastCheck. */
    MainActivity start(long lastCheck, String store, String alias) throws Exception {
        // commit writes synchronously before start, so the activity's startup reads this value
        // when it decides whether the quiet check is due.
        RuntimeEnvironment.getApplication().getSharedPreferences("RIVLYX", 0).edit().putLong("update.last.check", lastCheck).commit();
        activity = AppHarness.start();
        // Loads the certificate under the alias and installs it as the package's signer; a
        // downloaded APK is judged against this key.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, "changeit".toCharArray()); }
        SigningInfo signer = new SigningInfo();
        shadowOf(signer).setSignatures(new Signature[] {new Signature(keys.getCertificate(alias).getEncoded())});
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signer;
        // Installs are allowed by default; the permission test switches this off.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        return activity;
    }

    /**
     * A last check at the current time means the quiet check is not due, so only an explicit
     * check() runs.
     */
    MainActivity start() throws Exception { return start(System.currentTimeMillis(), "target/update/release.p12", "release"); }

    /**
     * Calls the updater bridge directly, as the page would.
     */
    void check() {
        ((RIVLYXAndroidUpdater) shadowOf(AppHarness.browser(activity)).getJavascriptInterface("RivlyxAndroidUpdates")).check();
    }

    /** Waits for a new dialog whose title holds the text. */
    AlertDialog dialog(String title) throws Exception {
        // Idles the looper for up to 20 s until the latest alert is new and its title contains the
        // text.
        AppHarness.idleUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest != seen && shadowOf(latest).getTitle().toString().contains(title);
        }, 20_000);
        return seen = ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks, then idles so the work posted by the click has run before the next assertion.
     */
    void press(AlertDialog dialog, int button) { dialog.getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Runs check, accepts the offer, requires a progress dialog during the download, and waits for
     * the outcome dialog.
     */
    void download(String outcome) throws Exception {
        check();
        press(dialog("RIVLYX 1.0.1 beschikbaar"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof ProgressDialog));
        dialog(outcome);
    }

    @Test public void newerReleaseIsVerifiedAndHandedToTheInstaller() throws Exception {
        UpdateFeedStandIn.publish(APK, "Snellere doorsnedes");
        start();
        check();
        AlertDialog offer = dialog("RIVLYX 1.0.1 beschikbaar");
        // The offer's message starts with the release notes from the feed.
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("Snellere doorsnedes"));
        assertEquals("Veilig downloaden", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(offer, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof ProgressDialog));
        press(dialog("APK gecontroleerd"), AlertDialog.BUTTON_POSITIVE);

        Intent install = shadowOf(activity).getNextStartedActivity();
        Uri uri = Uri.parse("content://nl.taldaria.cadviewer.imports/updates/" + NAME);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(uri, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the provider must give exactly the published APK bytes.
        try (InputStream served = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(java.nio.file.Files.readAllBytes(APK.toPath()), served.readAllBytes());
        }
    }

    @Test public void installWaitsForThePermissionAndIsOfferedOnceAfterIt() throws Exception {
        UpdateFeedStandIn.publish(APK, "");
        start();
        // Without install permission the download ends in the permission dialog; its positive
        // button opens the unknown-sources settings for this package.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        download("Installatietoestemming");
        press(seen, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:nl.taldaria.cadviewer", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The first resume after the grant shows the verified offer. The second resume must show
        // nothing new, so the latest dialog is still the same one.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AlertDialog offer = dialog("APK gecontroleerd");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void downloadsThatFailACheckAreRefusedAndLeaveNothing() throws Exception {
        File updates = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rivlyx-updates");
        File tampered = File.createTempFile("tampered", ".apk");
        tampered.deleteOnExit();
        Files.copy(APK.toPath(), tampered.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        UpdateFeedStandIn.publish(tampered, "");
        // Flips the lowest bit of the byte at offset 100 in the published file; the download must
        // then be refused and leave the updates directory empty.
        try (RandomAccessFile file = new RandomAccessFile(tampered, "rw")) { file.seek(100); file.write(file.read() ^ 1); }
        start();
        download("Download niet goedgekeurd");
        assertArrayEquals(new String[0], updates.list());

        // A second file the check must refuse, again leaving nothing behind.
        UpdateFeedStandIn.publish(new File("target/update/base.apk"), "");
        download("Download niet goedgekeurd");
        assertArrayEquals(new String[0], updates.list());

        // Signed by another key than the installed app.
        UpdateFeedStandIn.publish(APK, "");
        // Restarts with the installed signer taken from another store, so the release APK no
        // longer matches the installed key.
        start(System.currentTimeMillis(), "target/stubs/server.p12", "stand-in");
        download("Download niet goedgekeurd");
        assertArrayEquals(new String[0], updates.list());

        // The provider serves only verified names.
        Files.copy(APK.toPath(), new File(updates, "staging-" + NAME).toPath());
        // A staging- name placed directly in the updates directory must be neither queryable nor
        // openable through the provider.
        assertNull(activity.getContentResolver().query(Uri.parse("content://nl.taldaria.cadviewer.imports/updates/staging-" + NAME), null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver()
            .openInputStream(Uri.parse("content://nl.taldaria.cadviewer.imports/updates/staging-" + NAME)));
    }

    @Test public void checkReportsUpToDateAndUnavailableServer() throws Exception {
        // This feed must yield the up-to-date dialog; with no feed published, the check must
        // report the server as unavailable.
        UpdateFeedStandIn.publish(new File("target/resources.ap_"), "");
        start();
        check();
        dialog("RIVLYX is bijgewerkt");
        UpdateFeedStandIn.publish(null, null);
        check();
        dialog("Updatecontrole niet beschikbaar");
    }

    @Test public void quietCheckRunsAtMostOnceInFourHoursAndStaysSilentOnFailure() throws Exception {
        // A last check at 0 makes the quiet check due at start. The feed is empty here, and after
        // its thread ends no dialog may appear.
        start(0, "target/update/release.p12", "release");
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("rivlyx-update-check")) thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        UpdateFeedStandIn.publish(APK, "");
        // Three hours ago is under the four-hour limit, so no check runs and the stored time stays
        // unchanged; five hours ago (earlier minus 2 h) lets the check run and show the offer.
        long hour = 60 * 60 * 1000, earlier = System.currentTimeMillis() - 3 * hour;
        start(earlier, "target/update/release.p12", "release");
        assertEquals(earlier, activity.getSharedPreferences("RIVLYX", 0).getLong("update.last.check", 0));
        start(earlier - 2 * hour, "target/update/release.p12", "release");
        dialog("RIVLYX 1.0.1 beschikbaar");
    }

    @Test public void dialogsFollowTheLanguage() throws Exception {
        UpdateFeedStandIn.publish(APK, "");
        start();
        Object locale = shadowOf(AppHarness.browser(activity)).getJavascriptInterface("RivlyxLocale");
        java.lang.reflect.Method set = locale.getClass().getMethod("setLanguage", String.class);
        // setAccessible allows the call even if the bridge class is not public.
        set.setAccessible(true);
        set.invoke(locale, "en");
        check();
        // After switching to English, the offer's title and download button must be in English.
        assertEquals("Verified download", dialog("RIVLYX 1.0.1 available").getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
