/*
 * Drives the app under Robolectric the way a device would. start registers live instances of the
 * two services as what a bind to their intents receives, then builds MainActivity, so it must run
 * before any helper that needs an activity. The other helpers reach that activity's WebView
 * through its shadow. pick answers the page's file chooser with a URI that the nested Documents
 * provider serves from a chosen folder. await and idleUntil pump the main looper until a condition
 * holds, and step and meta write the sample source and read back result headers.
 */
package nl.taldaria.cadviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app as the device would: stand-ins installed, services bound to real instances. */
final class AppHarness {
    private AppHarness() {}

    static MainActivity start() {
        standin.StandIns.install();
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the activity is built, because setup() runs its lifecycle up to resume
        // and any bind made there must already find these binders.
        bindable(app, CadConversionService.class, Robolectric.buildService(CadConversionService.class).create().get());
        bindable(app, CollisionScanService.class, Robolectric.buildService(CollisionScanService.class).create().get());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void bindable(Application app, Class<?> type, android.app.Service service) {
        Intent intent = new Intent(app, type);
        // The binder comes from the service's own onBind, so a client bound through this intent
        // talks to the instance created above.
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
        // The deadline is checked only after an idle pass and a check of the condition, so a
        // condition that already holds returns even with a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Gives work on other threads time to post to the main looper before the next pass.
            Thread.sleep(20);
        }
    }

    /** The test STEP: boxes "Blok A" and "Blok B" overlap by 125 mm³, sphere "Bol" apart. */
    static File step(File target) throws Exception {
        target.getParentFile().mkdirs();
        // The resource is gzipped. REPLACE_EXISTING lets a test write the same target more than
        // once.
        try (InputStream in = new GZIPInputStream(AppHarness.class.getResourceAsStream("three-solids.step.gz"))) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /** The user picks the file in the page's chooser; holds what the page receives ([] for null). */
    static AtomicReference<Uri[]> pick(MainActivity activity, File file) {
        // The authority "documents.test" matches the URI returned below. folder is static because
        // Robolectric creates the provider instance, so the test cannot hand it a field.
        Robolectric.setupContentProvider(Documents.class, "documents.test");
        Documents.folder = file.getParentFile();
        AtomicReference<Uri[]> result = new AtomicReference<>();
        WebView page = browser(activity);
        // A null answer becomes an empty array, so await, which waits for a non-null value, also
        // ends when the page receives no file.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, value -> result.set(value == null ? new Uri[0] : value), null);
        // Assumes the chooser callback started an activity for result. Its intent is answered with
        // RESULT_OK and a URI whose last segment is the encoded file name, which Documents
        // resolves inside folder.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://documents.test/" + Uri.encode(file.getName()))));
        return result;
    }

    static Uri[] await(AtomicReference<Uri[]> result) throws InterruptedException {
        idleUntil(() -> result.get() != null, 120_000);
        return result.get();
    }

    /** The .jacad metadata; the stream is left at the mesh section. */
    static JSONObject meta(InputStream jacad) throws Exception {
        DataInputStream in = new DataInputStream(jacad);
        byte[] head = new byte[12];
        in.readFully(head);
        assertArrayEquals(OptimizedCadCache.MAGIC, Arrays.copyOf(head, 8));
        // The head is 8 magic bytes followed by a little-endian 32-bit length of the JSON. For
        // example, length bytes 0x10 0x02 0x00 0x00 give 16 + 2·256 = 528 bytes, after which the
        // stream sits at the mesh section.
        byte[] meta = new byte[(head[8] & 255) | (head[9] & 255) << 8 | (head[10] & 255) << 16 | (head[11] & 255) << 24];
        in.readFully(meta);
        return new JSONObject(new String(meta, StandardCharsets.UTF_8));
    }

    /** The picked documents, served as a system picker's provider does. */
    public static final class Documents extends ContentProvider {
        static File folder;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Answers every query with one row for the file named by the URI. Any column other
            // than DISPLAY_NAME or SIZE gets the file's last-modified time.
            File file = new File(folder, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? file.getName()
                    : columns[i].equals(OpenableColumns.SIZE) ? file.length() : file.lastModified();
            }
            cursor.addRow(row);
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Always opens read-only, whatever mode the caller asks for.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
