/*
 * Exercises the import path end to end. A file chosen through AppHarness.pick is checked,
 * converted from STEP into a gzip .jacad model or taken as is, and handed back as a content URI
 * that await returns. The tests read the model back through the content resolver and match its
 * JSON header against the binary mesh bytes that follow. They also check cache reuse through file
 * timestamps and the dialog each kind of bad file gets. The last test sends messages straight to
 * CadConversionService.
 */
package nl.taldaria.cadviewer;

import static nl.taldaria.cadviewer.AppHarness.await;
import static nl.taldaria.cadviewer.AppHarness.meta;
import static nl.taldaria.cadviewer.AppHarness.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StepImportTest {
    /**
     * Title of the failure dialog; expectDialog compares titles exactly and messages only by
     * substring.
     */
    private static final String FAILED = "Native CAD-import niet gelukt";
    /**
     * Gives each test fresh files, deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void stepIsConvertedWithProgressAndReopenedWithoutConversion() throws Exception {
        MainActivity activity = AppHarness.start();
        File step = AppHarness.step(tmp.newFile("Assembly.step"));
        // The expected cache names embed the SHA-256 of the source file's bytes.
        String sha = OptimizedCadCache.fileSha256(step);
        var picked = pick(activity, step);
        List<String> shown = new ArrayList<>();
        // Attaches a listener to every TextView in the progress dialog before awaiting, so each
        // intermediate progress text is recorded, not only the last one.
        watch(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown);
        Uri[] uri = await(picked);

        // A converted STEP is exposed as native-cache/v17-<sha>.jacad under the app's import
        // authority.
        assertEquals("content://nl.taldaria.cadviewer.imports/native-cache/v17-" + sha + ".jacad", uri[0].toString());
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.contains("Solid 3 van 3 meshen")));
        try (InputStream in = new GZIPInputStream(activity.getContentResolver().openInputStream(uri[0]))) {
            // meta reads the JSON header off the decompressed stream and leaves it positioned at
            // the mesh bytes, which the final assertion counts.
            JSONObject model = meta(in);
            assertEquals(sha, model.getString("sourceHash"));
            JSONArray solids = model.getJSONArray("solids");
            assertEquals(3, solids.length());
            // The mesh section holds exactly the bytes the offsets and counts describe.
            long end = 0;
            // Solids are packed back to back: vertices start at the running end with 12 bytes
            // each, and indices follow with 12 bytes per triangle. For example, 8 vertices and 12
            // triangles at offset 0 give indexOffset 96 and end 240.
            for (int i = 0; i < 3; i++) {
                JSONObject solid = solids.getJSONObject(i);
                assertEquals(new String[] {"Blok A", "Blok B", "Bol"}[i], solid.getString("name"));
                assertEquals(end, solid.getLong("vertexOffset"));
                assertEquals(end + 12L * solid.getLong("vertexCount"), solid.getLong("indexOffset"));
                end = solid.getLong("indexOffset") + 12L * solid.getLong("triangleCount");
            }
            // The running end must equal both meshBytes and the bytes left after the header, so
            // there is neither a gap nor trailing data.
            assertEquals(model.getLong("meshBytes"), end);
            assertEquals(end, in.readAllBytes().length);
        }
        // The source STEP is also kept by its hash under collision-sources.
        assertTrue(new File(activity.getFilesDir(), "collision-sources/" + sha + ".step").isFile());

        File model = new File(activity.getFilesDir(), "native-model-cache/v17-" + sha + ".jacad");
        // The model's timestamp is set to a known value; the second pick must return the same URI
        // and leave the timestamp untouched, which shows the cached file was reused and not
        // rewritten.
        assertTrue(model.setLastModified(1_000_000L));
        assertEquals(uri[0], await(pick(activity, step))[0]);
        assertEquals(1_000_000L, model.lastModified());
    }

    @Test public void jacadIsCachedByItsHashAndServesTheMatchingStep() throws Exception {
        MainActivity activity = AppHarness.start();
        File step = AppHarness.step(tmp.newFile("Assembly.step"));
        String sha = OptimizedCadCache.fileSha256(step);
        await(pick(activity, step));
        File converted = new File(activity.getFilesDir(), "native-model-cache/v17-" + sha + ".jacad");
        // A copy of the converted model is picked as a standalone .jacad file.
        File jacad = new File(tmp.getRoot(), "Assembly.jacad");
        Files.copy(converted.toPath(), jacad.toPath());
        // A picked .jacad is cached under the v14 prefix and keyed by the hash of its own bytes,
        // not by the source's hash.
        String v14 = "v14-" + OptimizedCadCache.fileSha256(jacad) + ".jacad";

        assertEquals("content://nl.taldaria.cadviewer.imports/native-cache/" + v14, await(pick(activity, jacad))[0].toString());
        assertTrue(new File(activity.getFilesDir(), "native-model-cache/" + v14).isFile());
        // With the v17 conversion deleted, picking the STEP again must return the v14 entry whose
        // model matches that source, and no new conversion may be written.
        assertTrue(converted.delete());
        assertEquals(v14, await(pick(activity, step))[0].getLastPathSegment());
        assertTrue(!converted.exists());
    }

    /**
     * Each bad file must end the pick with an empty URI array and a dialog carrying the expected
     * title and message text.
     */
    @Test public void unreadableEmptyWrongAndTooLargeFilesGetTheirDialogs() throws Exception {
        MainActivity activity = AppHarness.start();
        File garbage = tmp.newFile("garbage.step");
        Files.write(garbage.toPath(), "no STEP file".getBytes(StandardCharsets.UTF_8));
        expectDialog(activity, garbage, FAILED, "kan niet worden gelezen");
        File noSolid = tmp.newFile("point.step");
        // A well-formed STEP file whose data holds only a point, so parsing works but there is no
        // solid to mesh.
        Files.write(noSolid.toPath(), ("ISO-10303-21;HEADER;FILE_SCHEMA(('AUTOMOTIVE_DESIGN'));ENDSEC;DATA;"
            + "#1=CARTESIAN_POINT('',(0.,0.,0.));ENDSEC;END-ISO-10303-21;").getBytes(StandardCharsets.UTF_8));
        expectDialog(activity, noSolid, FAILED, "bevat geen solids");
        expectDialog(activity, tmp.newFile("empty.step"), FAILED, "Het geselecteerde bestand is leeg.");
        expectDialog(activity, tmp.newFile("notes.txt"), "Bestandstype niet ondersteund", "Open een .step, .stp of .jacad-bestand.");
        File big = tmp.newFile("big.step");
        // 10,000,001 bytes, one over ten million; setLength gives the size without writing the
        // bytes.
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) { file.setLength(10_000_001L); }
        expectDialog(activity, big, FAILED, "RIVLYX Base opent STEP tot 10 MB");
    }

    @Test public void importThatFailsAfterTheUserLeftShowsNoDialog() throws Exception {
        MainActivity activity = AppHarness.start();
        File garbage = tmp.newFile("garbage.step");
        Files.write(garbage.toPath(), "no STEP file".getBytes(StandardCharsets.UTF_8));
        // Recreates the activity while the import is still running, then waits up to 60 s for the
        // copy thread to end. The old activity must be destroyed and no alert dialog may have
        // appeared.
        pick(activity, garbage);
        activity.recreate();
        AppHarness.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("JA-CAD-OneDrive-Copy")), 60_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isDestroyed());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void prewarmLoadsTheEngineOnce() throws Exception {
        // Binds the service directly and sends PREWARM twice. At most one prewarm thread may
        // appear, and no log under the adaptive tag may carry an exception.
        Messenger engine = new Messenger(Robolectric.buildService(CadConversionService.class).create().get().onBind(new Intent()));
        engine.send(Message.obtain(null, CadConversionService.PREWARM));
        engine.send(Message.obtain(null, CadConversionService.PREWARM));
        shadowOf(Looper.getMainLooper()).idle();
        int loaders = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joining with a 30 s cap lets a running loader finish before the logs are checked.
            if (thread.getName().equals("RIVLYX-OCCT-Prewarm")) { loaders++; thread.join(30_000); }
        }
        // The limit is at most one rather than exactly one, since the loader may already have
        // ended before the threads were listed.
        assertTrue(loaders <= 1);
        assertTrue(ShadowLog.getLogsForTag("RIVLYX-ADAPTIVE").stream().noneMatch(log -> log.throwable != null));
    }

    private static void expectDialog(MainActivity activity, File file, String title, String message) throws Exception {
        assertEquals(0, await(pick(activity, file)).length);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(message));
    }

    /**
     * Walks the view tree depth first and attaches a recording listener to every TextView it
     * finds.
     */
    private static void watch(View view, List<String> shown) {
        if (view instanceof TextView) ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { shown.add(text.toString()); }
            @Override public void afterTextChanged(Editable text) {}
        });
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) watch(((ViewGroup) view).getChildAt(i), shown);
        }
    }
}
