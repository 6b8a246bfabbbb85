/*
 * Runs CollisionScanService through its Messenger on the three-solid STEP and reads back the
 * gzipped .jacad it writes under collision-results. prepare places the source under
 * collision-sources and binds a fresh worker. scan then sends START with the same Bundle keys the
 * activity uses and pumps the main looper until a reply at or above DONE arrives, collecting every
 * reply in order. The last two tests go through MainActivity instead: one reaches its private
 * start method and busy flag by reflection, the other calls its JavaScript bridge.
 */
package nl.taldaria.cadviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The exact scan, started behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class CollisionScanTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * Cleared at the start of each scan, so the last element is that scan's final reply.
     */
    private final List<Message> replies = new CopyOnWriteArrayList<>();
    private Messenger worker;

    private String prepare(String name) throws Exception {
        File step = AppHarness.step(new File(files, "collision-sources/source.step"));
        String hash = OptimizedCadCache.fileSha256(step);
        // With no name, the file is named after its own SHA-256, so the service's fingerprint
        // check passes. Any other name makes the hash in the file name disagree with the contents.
        assertTrue(step.renameTo(new File(files, "collision-sources/" + (name == null ? hash : name) + ".step")));
        worker = new Messenger(Robolectric.buildService(CollisionScanService.class).create().get().onBind(new Intent()));
        return hash;
    }

    /** Sends START with the Bundle of MainActivity.sendCollisionStart; returns the final reply. */
    private Message scan(String hash, int maxPairs, int startIndex, int[] included, Handler replyTo) throws Exception {
        replies.clear();
        Message start = Message.obtain(null, CollisionScanService.START);
        Bundle values = new Bundle();
        values.putString("hash", hash); values.putString("name", "Assembly.step"); values.putInt("maxPairs", maxPairs);
        values.putInt("maxSeconds", 120); values.putDouble("minVolume", 0.12); values.putInt("startIndex", startIndex);
        // Left out when null, so the scan covers all solids.
        if (included != null) values.putIntArray("includedSolids", included);
        start.setData(values);
        start.replyTo = new Messenger(replyTo);
        worker.send(start);
        // Any reply whose what is at least DONE ends the wait. The refusal test relies on ERROR
        // being one of these.
        AppHarness.idleUntil(() -> replies.stream().anyMatch(reply -> reply.what >= CollisionScanService.DONE), 60_000);
        return replies.get(replies.size() - 1);
    }

    private Message scan(String hash, int maxPairs, int startIndex, int[] included) throws Exception {
        // Message.obtain(reply) copies the reply because the looper recycles a message once it has
        // been handled.
        return scan(hash, maxPairs, startIndex, included, new Handler(Looper.getMainLooper(), reply -> replies.add(Message.obtain(reply))));
    }

    private JSONObject result(String hash) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(files, "collision-results/" + hash + ".jacad")))) {
            return AppHarness.meta(in);
        }
    }

    @Test public void scanReportsTheOverlapOnlyAndBatchesResume() throws Exception {
        String hash = prepare(null);
        // Three solids give three pairs. Only the two boxes overlap, and the sphere is apart, so
        // there is a single hit of 125 mm³.
        assertEquals(CollisionScanService.DONE, scan(hash, 150, 0, null).what);
        assertTrue(replies.stream().anyMatch(reply -> reply.what == CollisionScanService.PROGRESS && reply.getData().getInt("percent") >= 0));
        JSONObject full = result(hash);
        assertEquals(hash, full.getString("sourceHash"));
        assertEquals(false, full.getBoolean("scanPartial"));
        JSONArray hits = full.getJSONArray("collisions");
        assertEquals(1, hits.length());
        JSONObject hit = hits.getJSONObject(0);
        assertEquals("0 Blok A 1 Blok B", hit.get("a") + " " + hit.get("aName") + " " + hit.get("b") + " " + hit.get("bName"));
        assertEquals(125.0, hit.getDouble("volume"), 1e-6);

        // With maxPairs 1, one pair of 3 is checked and nextIndex becomes 1. Resuming from 1
        // checks the remaining 2 pairs, which pairsChecked reports for that batch alone.
        assertTrue(scan(hash, 1, 0, null).getData().getBoolean("partial"));
        JSONObject first = result(hash);
        assertEquals(1, first.getInt("nextIndex"));
        assertEquals(3, first.getInt("pairsTotal"));
        assertTrue(!scan(hash, 150, first.getInt("nextIndex"), null).getData().getBoolean("partial"));
        assertEquals(2, result(hash).getInt("pairsChecked"));

        // Invalid, unknown and repeated entries are dropped: only the pair (2, 0) is left.
        scan(hash, 150, 0, new int[] {2, -1, 7, 2, 0});
        assertEquals(1, result(hash).getInt("pairsTotal"));
        // The pair of sphere and box A does not overlap, so no collisions are reported.
        assertEquals(0, result(hash).getJSONArray("collisions").length());
    }

    @Test public void cancelDuringTheScanEndsItPartial() throws Exception {
        String hash = prepare(null);
        AtomicBoolean cancelled = new AtomicBoolean();
        // The first pair's progress is answered with CANCEL; the scan thread waits until it is handled.
        Handler client = new Handler(Looper.getMainLooper(), reply -> replies.add(Message.obtain(reply))) {
            // The service sends replies through this handler. Blocking here holds the scan until
            // CANCEL has been dispatched.
            @Override public boolean sendMessageAtTime(Message reply, long when) {
                // compareAndSet makes only the first real progress reply send CANCEL. Later
                // replies pass straight through.
                if (reply.what == CollisionScanService.PROGRESS && reply.getData().getInt("percent") >= 0 && cancelled.compareAndSet(false, true)) {
                    try {
                        worker.send(Message.obtain(null, CollisionScanService.CANCEL));
                        CountDownLatch handled = new CountDownLatch(1);
                        // The countdown is queued behind CANCEL on the main looper, so it runs
                        // after CANCEL if the service handles it on that looper. The test thread's
                        // idle passes run both.
                        new Handler(Looper.getMainLooper()).post(handled::countDown);
                        handled.await(30, TimeUnit.SECONDS);
                    } catch (Exception error) { throw new AssertionError(error); }
                }
                return super.sendMessageAtTime(reply, when);
            }
        };
        assertTrue(scan(hash, 150, 0, null, client).getData().getBoolean("partial"));
        // Only the first pair was checked before the cancel took effect.
        assertEquals(1, result(hash).getInt("pairsChecked"));
    }

    /** The activity's own scan start, behind the bridge's licence check: a partial batch keeps its worker bound. */
    @Test public void scanOfAnotherModelAfterAPartialBatchKeepsItsBusyFlag() throws Exception {
        String hash = prepare(null);
        MainActivity activity = AppHarness.start();
        // Reflection ties the test to the private member names startCollisionService and
        // collisionBusy; renaming either breaks it.
        Method start = MainActivity.class.getDeclaredMethod("startCollisionService", String.class, String.class, JSONObject.class, String.class);
        Field flag = MainActivity.class.getDeclaredField("collisionBusy");
        start.setAccessible(true);
        flag.setAccessible(true);
        AtomicBoolean busy = (AtomicBoolean) flag.get(activity);
        busy.set(true);
        // maxPairs 1 makes this batch partial. The flag must still be cleared once the page
        // receives the ready event.
        start.invoke(activity, hash, "Assembly.step", new JSONObject("{\"maxPairs\":1}"), "v17-" + hash + ".jacad");
        AppHarness.idleUntil(() -> AppHarness.lastScript(activity).contains("\"event\":\"ready\""), 60_000);
        assertFalse(busy.get());

        busy.set(true);
        String other = "b".repeat(64);
        // The flag set just before stands for a scan in progress. Starting another model must
        // leave it set.
        start.invoke(activity, other, "Other.step", new JSONObject(), "v17-" + other + ".jacad");
        assertTrue("a second scan could start while this one runs", busy.get());
    }

    @Test public void changedSourceAndUnlicensedBridgeAreRefused() throws Exception {
        String other = "a".repeat(64);
        // The source is stored under a name that is not its hash, so the service reports a changed
        // fingerprint.
        prepare(other);
        Message error = scan(other, 150, 0, null);
        assertEquals(CollisionScanService.ERROR, error.what);
        assertEquals("STEP source fingerprint changed; reimport source", error.getData().getString("detail"));

        MainActivity activity = AppHarness.start();
        MainActivity.CollisionBridge bridge = (MainActivity.CollisionBridge)
            shadowOf(AppHarness.browser(activity)).getJavascriptInterface("RivlyxCollisionAndroid");
        // Without a licence, the bridge answers with an error event instead of starting a scan,
        // and readChunk returns nothing.
        bridge.scan("{\"sourceFile\":\"v17-" + other + ".jacad\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHarness.lastScript(activity).contains("rivlyxCollisionAndroidEvent?.({\"event\":\"error\""));
        assertEquals("", bridge.readChunk(other, 0));
    }
}
