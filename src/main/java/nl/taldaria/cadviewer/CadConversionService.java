/*
 * Runs a STEP-to-model conversion in the native CAD engine for a bound client and reports back
 * through Messenger messages. The client may send PREWARM to load the native library early, then
 * sends START with source, output, title and geometryOnly in the bundle and its own Messenger in
 * replyTo. The main-thread handler admits one job at a time through busy and runs runConversion on
 * a new thread. Native code reports through nativeProgress, which keeps the last step for error
 * texts, and each job ends with a DONE or an ERROR.
 */
package nl.taldaria.cadviewer;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CadConversionService extends Service {
    /**
     * Message codes shared with the client: START and PREWARM come in, while PROGRESS, DONE and
     * ERROR go out with percent and detail in the bundle.
     */
    public static final int START = 1;
    public static final int PROGRESS = 2;
    public static final int DONE = 3;
    public static final int ERROR = 4;
    public static final int PREWARM = 5;

    /**
     * Set by the START handler and cleared in runConversion's finally; while it is set, further
     * START messages are dropped without a reply.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Never reset, so PREWARM starts its loader thread at most once per service instance.
     */
    private final AtomicBoolean preloadStarted = new AtomicBoolean(false);
    /**
     * Written on the conversion thread and read when the ERROR text is built, hence volatile.
     */
    private volatile int lastPercent = 0;
    private volatile String lastStep = "CAD-engine starten";
    /**
     * Null until the first START; until then send does nothing.
     */
    private volatile Messenger reply;

    private final Messenger receiver = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        if (message.what == PREWARM) {
            if (preloadStarted.compareAndSet(false, true)) {
                // Loads off the main thread; a failure is only logged because runConversion loads
                // the library again and reports any failure there.
                new Thread(() -> {
                    try { System.loadLibrary("ja_cad_native"); }
                    catch (UnsatisfiedLinkError error) {
                        Log.w("RIVLYX-ADAPTIVE", "Native prewarm unavailable; normal import fallback", error);
                    }
                }, "RIVLYX-OCCT-Prewarm").start();
            }
            return true;
        }
        // Any other code, or a START while a job runs, is consumed silently.
        if (message.what != START || !busy.compareAndSet(false, true)) return true;
        final Bundle data = message.getData();
        final String source = data.getString("source", "");
        final String output = data.getString("output", "");
        final String title = data.getString("title", "");
        final boolean geometryOnly = data.getBoolean("geometryOnly", false);
        reply = message.replyTo;
        new Thread(
            () -> runConversion(source, output, title, geometryOnly),
            "RIVLYX-OCCT-Converter").start();
        return true;
    }));

    @Override public IBinder onBind(final Intent intent) { return receiver.getBinder(); }

    private void send(final int what, final int percent, final String detail) {
        final Messenger client = reply;
        if (client == null) return;
        final Message message = Message.obtain(null, what);
        final Bundle data = new Bundle();
        data.putInt("percent", percent); data.putString("detail", detail == null ? "" : detail);
        message.setData(data);
        try { client.send(message); } catch (RemoteException ignored) {}
    }

    @SuppressWarnings("unused") // Called through JNI.
    private void nativeProgress(final int percent, final String label) {
        // Clamps to 0..100: a native 130 becomes 100, and -5 becomes 0.
        lastPercent = Math.max(0, Math.min(percent, 100));
        lastStep = label == null ? "" : label;
        send(PROGRESS, lastPercent, lastStep);
    }

    private native void convertStepNative(String source, String output, String title, boolean geometryOnly);

    private void runConversion(final String sourcePath, final String outputPath,
                                 final String title, final boolean geometryOnly) {
        // Reset for each job so that an early failure reports 0% and this step, not the previous
        // job's values.
        lastPercent = 0; lastStep = "STEP-conversie voorbereiden";
        try {
            // Canonical paths resolve '..' and symbolic links before the prefix test, and the
            // appended separator keeps a sibling such as onedrive-imports2 from passing.
            final File source = new File(sourcePath).getCanonicalFile();
            final File output = new File(outputPath).getCanonicalFile();
            final File importRoot = new File(getCacheDir(), "onedrive-imports").getCanonicalFile();
            final File outputRoot = new File(getFilesDir(), "native-model-cache").getCanonicalFile();
            // Only accept sources in the app's import cache and partial outputs in the app's model cache.
            if (!source.getPath().startsWith(importRoot.getPath() + File.separator) ||
                    !output.getPath().startsWith(outputRoot.getPath() + File.separator) ||
                    !output.getName().matches("v[0-9]{1,3}-[a-f0-9]{64}\\.jacad\\.partial") ||
                    !source.isFile()) throw new IllegalArgumentException("Ongeldige interne CAD-importpaden.");
            send(PROGRESS, 1, "RIVLYX Turbo · STEP-structuur indexeren…");
            // Loading again after PREWARM has no effect; a link failure is caught below and sent
            // as ERROR.
            System.loadLibrary("ja_cad_native");
            final long stepBytes = source.length();
            final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            // Memory and cores only feed the log line; without an ActivityManager, availMem stays
            // 0.
            if (activityManager != null) activityManager.getMemoryInfo(memory);
            final int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            final long availableRam = memory.availMem;
            Log.i("RIVLYX-ADAPTIVE",
                    "Direct STEP -> OCCT; bytes=" + stepBytes + " cores=" + cores +
                    " availableRAM=" + availableRam + " redundantIndex=false");
            // Uses an 8 MiB threshold: a 5 MiB STEP gets the quick-import text, and a 20 MiB one
            // gets the full-geometry text.
            send(PROGRESS, 3, stepBytes < 8L * 1024L * 1024L
                    ? "Snelle STEP-import · klein CAD-model"
                    : "STEP-import · volledige CAD-geometrie");
            convertStepNative(source.getAbsolutePath(), output.getAbsolutePath(), title, geometryOnly);
            // A missing output, or one under 1 KiB, counts as a failed conversion.
            if (!output.isFile() || output.length() < 1024L) {
                throw new IllegalStateException("De CAD-converter heeft geen model opgeleverd.");
            }
            // Cleared before DONE so that a client starting the next job on DONE is not dropped as
            // busy.
            busy.set(false);
            send(DONE, 100, "CAD-geometrie opgeslagen");
        } catch (final Throwable error) {
            // Catching Throwable turns native link errors into ERROR as well; after progress 40
            // the text reads "Stap 40% · <step>: <message>".
            final String raw = error.getMessage() == null ? error.getClass().getSimpleName()
                : error.getMessage();
            send(ERROR, lastPercent, "Stap " + lastPercent + "% · " + lastStep + ": " + raw);
        } finally {
            busy.set(false);
        }
    }

}
