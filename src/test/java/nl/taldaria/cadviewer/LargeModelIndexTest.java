/*
 * Runs RivlyxLargeModelEngine.makeIndexProof on the sample STEP and checks its JSON against the
 * files it writes in the worker folder. Entities are counted independently with a regex over the
 * source and matched against part21.idx line by line. The preview first-solid.step is indexed
 * again on its own to confirm it holds one solid. The second test expects an IOException for a
 * source or worker folder outside the private root, and for a file that is not STEP.
 */
package nl.taldaria.cadviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LargeModelIndexTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final File root = RuntimeEnvironment.getApplication().getFilesDir();

    @Test public void indexesEntitiesAndWritesTheFirstSolid() throws Exception {
        File step = AppHarness.step(new File(root, "large/Assembly.step"));
        File worker = new File(root, "engine");
        JSONObject proof = new JSONObject(RivlyxLargeModelEngine.makeIndexProof(step, worker, root));
        byte[] text = Files.readAllBytes(step.toPath());
        // ISO-8859-1 maps each byte to one char, so string offsets equal the byte offsets stored
        // in the index.
        Matcher entity = Pattern.compile("(?m)^#\\d+ = ").matcher(new String(text, StandardCharsets.ISO_8859_1));
        int entities = 0;
        while (entity.find()) entities++;
        assertEquals(entities, proof.getInt("entities"));
        assertEquals(3, proof.getInt("solids"));
        File index = new File(worker, "part21.idx");
        assertEquals(index.length(), proof.getLong("indexBytes"));
        List<String> lines = Files.readAllLines(index.toPath());
        assertEquals(entities, lines.size());
        for (String line : lines) {
            String[] field = line.split("\t");
            // Each line has four fields: the instance name, its byte offset, its length, and text
            // that must appear inside the instance. The slice must run from "#n = " to the closing
            // semicolon.
            String instance = new String(text, Integer.parseInt(field[1]), Integer.parseInt(field[2]), StandardCharsets.ISO_8859_1);
            assertTrue(line, instance.startsWith(field[0] + " = ") && instance.endsWith(";") && instance.contains(field[3]));
        }
        File preview = new File(worker, "first-solid.step");
        assertEquals(preview.length(), proof.getLong("previewBytes"));
        // The preview is indexed into a separate engine2 folder so that the first index files are
        // left alone.
        assertEquals(1, new JSONObject(RivlyxLargeModelEngine.makeIndexProof(preview, new File(root, "engine2"), root)).getInt("solids"));
    }

    @Test public void refusesPathsOutsideThePrivateRootAndUnreadableSources() throws Exception {
        File inside = AppHarness.step(new File(root, "large/Assembly.step"));
        File outside = AppHarness.step(tmp.newFile("Assembly.step"));
        File garbage = new File(root, "large/garbage.step");
        Files.write(garbage.toPath(), "no STEP here".getBytes(StandardCharsets.UTF_8));
        // The cases are a source outside the root, a worker folder outside the root, and a
        // readable file with no STEP content.
        Object[][] cases = {{outside, new File(root, "engine")}, {inside, tmp.newFolder("engine")}, {garbage, new File(root, "engine")}};
        for (Object[] paths : cases) {
            try {
                RivlyxLargeModelEngine.makeIndexProof((File) paths[0], (File) paths[1], root);
                fail(paths[0] + " " + paths[1]);
            } catch (IOException expected) {}
        }
    }
}
