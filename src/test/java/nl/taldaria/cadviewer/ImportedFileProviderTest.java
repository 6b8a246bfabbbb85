/*
 * Checks the imports content provider through the activity's ContentResolver. Models placed under
 * native-model-cache in the files dir are served at native-cache/<key>, and imports under
 * onedrive-imports in the cache dir at <id>/<name>. The first test compares display name, size,
 * bytes and MIME type for one of each. The second expects a null cursor and FileNotFoundException
 * for bad paths, refusal of writes and an exception on delete.
 */
package nl.taldaria.cadviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportedFileProviderTest {
    private static final String BASE = "content://nl.taldaria.cadviewer.imports/";
    /**
     * The model key is "v17-" followed by 64 lowercase hex characters.
     */
    private static final String MODEL = "v17-" + "0123456789abcdef".repeat(4) + ".jacad";
    private static final String IMPORT = "0f8fad5b-d9cb-469f-a165-70867728950e";

    private static void put(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void servesModelsAndImportsReadOnly() throws Exception {
        MainActivity activity = AppHarness.start();
        ContentResolver resolver = activity.getContentResolver();
        put(new File(activity.getFilesDir(), "native-model-cache/" + MODEL), "model");
        put(new File(activity.getCacheDir(), "onedrive-imports/" + IMPORT + "/Pump.step"), "ISO-10303-21;");
        String[][] cases = {{"native-cache/" + MODEL, "model", "application/octet-stream"}, {IMPORT + "/Pump.step", "ISO-10303-21;", "application/step"}};
        for (String[] served : cases) {
            Uri uri = Uri.parse(BASE + served[0]);
            try (Cursor cursor = resolver.query(uri, null, null, null, null); InputStream in = resolver.openInputStream(uri)) {
                cursor.moveToFirst();
                // Column 0 is the display name and column 1 the size. For example, "model" gives
                // "<key>/5".
                assertEquals(uri.getLastPathSegment() + "/" + served[1].length(), cursor.getString(0) + "/" + cursor.getLong(1));
                assertEquals(served[1], new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertEquals(served[2], resolver.getType(uri));
        }
    }

    @Test public void refusesBadKeysPartialsWritesAndMissingFiles() throws Exception {
        MainActivity activity = AppHarness.start();
        ContentResolver resolver = activity.getContentResolver();
        put(new File(activity.getFilesDir(), "native-model-cache/" + MODEL + ".partial"), "half");
        put(new File(activity.getFilesDir(), "native-model-cache/" + MODEL), "model");
        // Refused in turn: a malformed key, a .partial file that exists, a well-formed key with no
        // file, an import folder that is not an id, and the bare cache folder.
        for (String path : new String[] {"native-cache/v17-XYZ.jacad", "native-cache/" + MODEL + ".partial",
                "native-cache/" + MODEL.replace('0', 'f'), "not-an-import-id/Pump.step", "native-cache"}) {
            assertNull(path, resolver.query(Uri.parse(BASE + path), null, null, null, null));
            try (InputStream in = resolver.openInputStream(Uri.parse(BASE + path))) {
                fail(path);
            } catch (FileNotFoundException expected) {}
        }
        // Opening in "w" mode fails with FileNotFoundException, so models stay read-only.
        try (OutputStream out = resolver.openOutputStream(Uri.parse(BASE + "native-cache/" + MODEL), "w")) {
            fail("write");
        } catch (FileNotFoundException expected) {}
        try {
            resolver.delete(Uri.parse(BASE + "native-cache/" + MODEL), null, null);
            fail("delete");
        } catch (UnsupportedOperationException expected) {}
    }
}
