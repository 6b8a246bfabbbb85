package nl.taldaria.cadviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app as the device would: stand-ins installed, services bound to real instances. */
final class AppHarness {
    private AppHarness() {}

    static MainActivity start() {
        standin.StandIns.install();
        Application app = RuntimeEnvironment.getApplication();
        bindable(app, CadConversionService.class, Robolectric.buildService(CadConversionService.class).create().get());
        bindable(app, CollisionScanService.class, Robolectric.buildService(CollisionScanService.class).create().get());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void bindable(Application app, Class<?> type, android.app.Service service) {
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, new ComponentName(app, type), service.onBind(intent));
    }

    static WebView browser(MainActivity activity) { return StartViewer.browser(activity); }

    /** The last script the app evaluated in the page. */
    static String lastScript(MainActivity activity) {
        return shadowOf(browser(activity)).getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
