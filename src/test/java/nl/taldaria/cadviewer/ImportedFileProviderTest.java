package nl.taldaria.cadviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportedFileProviderTest {
    private static final String BASE = "content://nl.taldaria.cadviewer.imports/";
    private static final String MODEL = "v17-" + "0123456789abcdef".repeat(4) + ".jacad";
    private static final String IMPORT = "0f8fad5b-d9cb-469f-a165-70867728950e";

    private static File put(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test public void servesModelsAndImportsReadOnly() throws Exception {
        MainActivity activity = AppHarness.start();
        ContentResolver resolver = activity.getContentResolver();
        put(new File(activity.getFilesDir(), "native-model-cache/" + MODEL), "model");
        put(new File(activity.getCacheDir(), "onedrive-imports/" + IMPORT + "/Pump.step"), "ISO-10303-21;");
        for (String path : new String[] {"native-cache/" + MODEL, IMPORT + "/Pump.step"}) {
            Uri uri = Uri.parse(BASE + path);
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                cursor.moveToFirst();
                assertEquals(uri.getLastPathSegment(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(path.endsWith(".step") ? 13 : 5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
            try (InputStream in = resolver.openInputStream(uri)) {
                assertEquals(path.endsWith(".step") ? "ISO-10303-21;" : "model", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertEquals(path.endsWith(".step") ? "application/step" : "application/octet-stream", resolver.getType(uri));
        }
    }

    @Test public void refusesBadKeysPartialsWritesAndMissingFiles() throws Exception {
        MainActivity activity = AppHarness.start();
        ContentResolver resolver = activity.getContentResolver();
        put(new File(activity.getFilesDir(), "native-model-cache/" + MODEL + ".partial"), "half");
        put(new File(activity.getFilesDir(), "native-model-cache/" + MODEL), "model");
        for (String path : new String[] {"native-cache/v17-XYZ.jacad", "native-cache/" + MODEL + ".partial",
                "native-cache/" + MODEL.replace('0', 'f'), "not-an-import-id/Pump.step", "native-cache"}) {
            assertNull(path, resolver.query(Uri.parse(BASE + path), null, null, null, null));
            try (InputStream in = resolver.openInputStream(Uri.parse(BASE + path))) {
                fail(path);
            } catch (FileNotFoundException expected) {}
        }
        try (java.io.OutputStream out = resolver.openOutputStream(Uri.parse(BASE + "native-cache/" + MODEL), "w")) {
            fail("write");
        } catch (FileNotFoundException expected) {}
        try {
            resolver.delete(Uri.parse(BASE + "native-cache/" + MODEL), null, null);
            fail("delete");
        } catch (UnsupportedOperationException expected) {}
    }
}
