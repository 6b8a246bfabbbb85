/*
 * Drives the main activity under Robolectric and checks what the user and the hosted page get. It
 * covers the viewer page served from packaged assets with its JavaScript bridges, the file chooser
 * dialog under a language setting, the keep-screen-on flag, configuration and memory callbacks,
 * and renderer loss. Each test starts the activity through AppHarness and reaches the WebView's
 * clients and bridges through ShadowWebView. It then idles the main looper so posted work has run
 * before it asserts.
 */
package nl.taldaria.cadviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity loads; the WebViewClient maps the /assets/ path of this host onto
     * packaged assets, so serving this exact URL must yield the HTML page.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/viewer.html";

    /**
     * Calls the activity's own WebViewClient.shouldInterceptRequest directly, as the WebView would
     * for each request, so the test sees exactly the response the page would receive;
     * StartViewer.request builds the request for the URL.
     */
    private static WebResourceResponse serve(WebView browser, String url) {
        return shadowOf(browser).getWebViewClient().shouldInterceptRequest(browser, StartViewer.request(url));
    }

    @Test public void startLoadsThePageFromTheAssetsWithItsBridges() throws Exception {
        WebView browser = AppHarness.browser(AppHarness.start());
        ShadowWebView shadow = shadowOf(browser);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        // Each bridge must already be registered by the time the page is loaded; a missing one
        // fails with its name as the assertion message.
        for (String bridge : new String[] {"RivlyxAndroidUpdates", "RivlyxLocale", "RivlyxLicenseAndroid",
                "RivlyxMeasure", "RivlyxSection", "RivlyxReportSave", "RivlyxCollisionAndroid", "RivlyxAwake"}) {
            assertNotNull(bridge, shadow.getJavascriptInterface(bridge));
        }
        WebResourceResponse page = serve(browser, PAGE);
        assertEquals("text/html", page.getMimeType());
        try (InputStream body = page.getData()) {
            assertTrue(new String(body.readAllBytes(), "UTF-8").contains("<html"));
        }
        // Three refusals on the app host: a path outside /assets/, a ../ escape toward the
        // manifest, and an asset that does not exist; each must get a 404 response rather than
        // null.
        for (String refused : new String[] {"https://appassets.androidplatform.net/viewer.html",
                "https://appassets.androidplatform.net/assets/../AndroidManifest.xml",
                "https://appassets.androidplatform.net/assets/missing.js"}) {
            assertEquals(refused, 404, serve(browser, refused).getStatusCode());
        }
        // Hosts other than the asset host get null, which leaves the request to the WebView's
        // normal handling.
        assertNull(serve(browser, "https://feed.example/other"));
    }

    @Test public void languageChangesTheAppsOwnDialogs() throws Exception {
        MainActivity activity = AppHarness.start();
        WebView browser = AppHarness.browser(activity);
        // With checkActivities on, starting an activity that nothing resolves throws instead of
        // passing silently.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        Object locale = shadowOf(browser).getJavascriptInterface("RivlyxLocale");
        // Starts from a non-null empty array, so the null assertion shows the callback was
        // answered with null.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = chosen::set;
        // For both language settings the chooser dialog's title is expected to read the same, and
        // the file callback to hold null.
        for (String language : new String[] {"en", "de"}) {
            locale.getClass().getMethod("setLanguage", String.class).invoke(locale, language);
            shadowOf(browser).getWebChromeClient().onShowFileChooser(browser, callback, null);
            assertEquals("Open file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertNull(chosen.get());
        }
    }

    @Test public void screenStaysOnWhileAnySourceIsOn() throws Exception {
        MainActivity activity = AppHarness.start();
        MainActivity.AwakeBridge awake = (MainActivity.AwakeBridge)
            shadowOf(AppHarness.browser(activity)).getJavascriptInterface("RivlyxAwake");
        // Each row is {loading, collision, expected flag}: the flag is on while either source is
        // on and clears only when both are off; row three drops loading, but collision still keeps
        // the screen on.
        boolean[][] steps = {{true, false, true}, {true, true, true}, {false, true, true}, {false, false, false}};
        for (boolean[] step : steps) {
            awake.loading(step[0]);
            awake.collision(step[1]);
            // Idling runs any window change the bridge posted to the main thread before the flags
            // are read.
            shadowOf(Looper.getMainLooper()).idle();
            boolean on = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
            assertEquals(step[2], on);
        }
    }

    @Test public void lifecycleNotifiesThePageReleasesTheWarmEngineAndRecoversTheRenderer() throws Exception {
        MainActivity activity = AppHarness.start();
        WebView browser = AppHarness.browser(activity);
        // A configuration change is expected to reach the page as a script; 200 ms of looper time
        // lets any delayed call run before lastScript reads the last evaluated JavaScript.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("window.jaAndroidOrientationChanged?.()", AppHarness.lastScript(activity));

        Application app = RuntimeEnvironment.getApplication();
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        // Reports 4 GiB (4L << 30 bytes) of free memory before the chooser opens; the newest bound
        // service connection after opening it is taken as the warm engine.
        memory.availMem = 4L << 30;
        ((ShadowActivityManager) shadowOf(activity.getSystemService(android.app.ActivityManager.class))).setMemoryInfo(memory);
        // Pass 0 trims with TRIM_MEMORY_RUNNING_LOW and pass 1 calls onLowMemory; each must unbind
        // the very connection bound just before it.
        for (int pass = 0; pass < 2; pass++) {
            shadowOf(browser).getWebChromeClient().onShowFileChooser(browser, uris -> {}, null);
            java.util.List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
            ServiceConnection warm = bound.get(bound.size() - 1);
            if (pass == 0) activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW); else activity.onLowMemory();
            java.util.List<ServiceConnection> unbound = shadowOf(app).getUnboundServiceConnections();
            assertEquals(warm, unbound.get(unbound.size() - 1));
        }

        // onRenderProcessGone must return true, because returning false lets the system kill the
        // app. The test then expects the WebView destroyed and a dialog that cannot be cancelled,
        // whose positive button finishes the activity.
        assertTrue(shadowOf(browser).getWebViewClient().onRenderProcessGone(browser, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return false; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(shadowOf(browser).wasDestroyCalled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("RIVLYX – geheugenlimiet", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isDestroyed());
    }

    /**
     * Every field of every nested R class must resolve back to package:type/name matching its own
     * name, so an id that maps to another resource fails here.
     */
    @Test public void everyFieldOfRNamesItsResource() throws Exception {
        android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                assertEquals("nl.taldaria.cadviewer:" + type.getSimpleName() + "/" + field.getName(),
                    resources.getResourceName(field.getInt(null)));
            }
        }
    }
}
