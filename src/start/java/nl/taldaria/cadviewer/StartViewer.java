package nl.taldaria.cadviewer;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the viewer as a user would, with Robolectric as the Android host: creates MainActivity
 * from the manifest, lets its own WebViewClient serve the page it loads, and prints what it saw.
 * Run it with {@code mvn -q test-compile exec:exec@start}.
 */
@RunWith(RobolectricTestRunner.class)
public final class StartViewer {
    public static void main(String[] args) {
        JUnitCore.main(StartViewer.class.getName());
    }

    @Test public void start() throws Exception {
        standin.StandIns.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView browser = browser(activity);
        ShadowWebView shadow = Shadows.shadowOf(browser);
        String url = shadow.getLastLoadedUrl();
        WebResourceResponse page = shadow.getWebViewClient().shouldInterceptRequest(browser, request(url));
        int size = 0;
        try (InputStream body = page.getData()) { while (body.read() != -1) size++; }
        Map<String, Object> bridges = ReflectionHelpers.getField(shadow, "javascriptInterfaces");
        System.out.println("loaded:  " + url);
        // A response built without a status leaves it 0, which WebView serves as 200 OK.
        String status = page.getStatusCode() == 0 ? "0 (unset: 200 OK)" : String.valueOf(page.getStatusCode());
        System.out.println("served:  status " + status + ", " + page.getMimeType() + ", " + size + " bytes");
        System.out.println("bridges: " + String.join(", ", new TreeSet<>(bridges.keySet())));
    }

    static WebView browser(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
