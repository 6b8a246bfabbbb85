/*
 * Runs exact boolean collision scans of a stored STEP file through the native engine, in batches,
 * for a bound client over Messenger. START on the main-thread handler stores the client's replyTo
 * and rejects an overlapping scan with ERROR. Otherwise it bumps scanGeneration, arms a 5-second
 * heartbeat and a process-kill watchdog, and runs scan on a new thread. scan checks the hash-named
 * source and result paths, re-verifies the source's SHA-256, calls the native scan, and reads the
 * result metadata to tell the client whether the batch was partial. busy and scanGeneration
 * together let the timers of a finished or older scan stop themselves, while CANCEL goes straight
 * to the native engine.
 */
package nl.taldaria.cadviewer;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Runs exact CAD boolean collision scans through the native engine. A watchdog
 * ends this process when a scan runs far beyond its time budget.
 */
public final class CollisionScanService extends Service {
    public static final int START = 1;
    public static final int PROGRESS = 2;
    public static final int DONE = 3;
    public static final int ERROR = 4;
    public static final int CANCEL = 5;

    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Incremented for each START; every timer captures its value so that it ignores a later scan
     * even when busy is set again.
     */
    private final AtomicInteger scanGeneration = new AtomicInteger(0);
    private volatile Messenger callback;
    /**
     * -1 means no percentage is known yet, and it is sent as-is in PROGRESS.
     */
    private volatile int lastProgress = -1;
    private volatile String lastPhase = "STEP-bron voorbereiden";
    private final Messenger receiver = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        if (message.what == CANCEL) {
            // Any Throwable is swallowed, such as the UnsatisfiedLinkError raised when no scan has
            // loaded the library yet.
            try { collisionCancelNative(); } catch (final Throwable ignored) {}
            return true;
        }
        if (message.what != START) return true;
        // Set before the busy check so that the "already running" ERROR reaches this sender; later
        // messages of a running scan then also go to it.
        callback = message.replyTo;
        if (!busy.compareAndSet(false, true)) {
            send(ERROR, 0, "Exacte scan is al bezig");
            return true;
        }
        final Bundle data = message.getData();
        final int generation = scanGeneration.incrementAndGet();
        // Reset here as well as in scan so that the new scan's heartbeats never show the previous
        // scan's phase.
        lastProgress = -1;
        lastPhase = "STEP-bron voorbereiden";
        final long startedAt = SystemClock.elapsedRealtime();
        final Handler heartbeat = new Handler(Looper.getMainLooper());
        // The one-element array lets the lambda re-post itself, which a local variable cannot do
        // before it is assigned.
        final Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            if (!busy.get() || scanGeneration.get() != generation) return;
            // Whole elapsed seconds: 12.8 s after the start gives 12, appended to the last phase
            // every 5 s.
            final long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000L;
            send(PROGRESS, lastProgress, lastPhase + " · " + seconds + " s");
            heartbeat.postDelayed(tick[0], 5000L);
        };
        heartbeat.postDelayed(tick[0], 5000L);
        // Watchdog: if this scan is still running well past its time budget, end this process.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!busy.get() || scanGeneration.get() != generation) return;
            Log.e("RIVLYX-COLLISION", "Exact CAD boolean watchdog exceeded; ending isolated engine");
            // Ends the whole process together with the native call, so the scan thread's finally
            // never runs.
            android.os.Process.killProcess(android.os.Process.myPid());
        }, Math.min(120, Math.max(10, data.getInt("maxSeconds", 120))) * 1000L + 70000L);
        new Thread(() -> scan(data), "RIVLYX-Exact-Collision").start();
        return true;
    }));

    @Override public IBinder onBind(final Intent intent) { return receiver.getBinder(); }

    private void send(final int what, final int percent, final String detail) {
        send(what, percent, detail, false);
    }

    /**
     * Every reply carries percent, detail and partial; partial is true only for a DONE whose
     * result metadata has scanPartial set.
     */
    private void send(final int what, final int percent, final String detail, final boolean partial) {
        final Messenger current = callback;
        // With no client the message is dropped, but the scan continues.
        if (current == null) return;
        final Message message = Message.obtain(null, what);
        final Bundle data = new Bundle();
        data.putInt("percent", percent);
        data.putString("detail", detail);
        data.putBoolean("partial", partial);
        message.setData(data);
        try { current.send(message); } catch (final RemoteException ignored) {}
    }

    @SuppressWarnings("unused") // Called through JNI.
    private void nativeProgress(final int percent, final String phase) {
        lastProgress = percent;
        lastPhase = phase == null ? "CAD-geometrie verwerken" : phase;
        send(PROGRESS, percent, lastPhase);
    }

    /**
     * maxPairs and maxSeconds arrive clamped, includedSolids is null when the bundle has no such
     * array, and startPair comes from startIndex.
     */
    private native void collisionScanNative(
            String source, String output, String name, String hash,
            int maxPairs, int maxSeconds, double minVolume, int[] includedSolids, int startPair);
    private native void collisionCancelNative();

    /**
     * Layout as read here: a gzip stream whose first 12 bytes hold "JACD1" at 0..4 and a
     * little-endian metadata length at 8..11, followed by that many bytes of UTF-8 JSON.
     */
    private boolean scanResultPartial(final File output) throws Exception {
        try (GZIPInputStream input = new GZIPInputStream(
                new FileInputStream(output))) {
            final byte[] header = new byte[12];
            readExact(input, header, 0, header.length);
            if (header[0] != 'J' || header[1] != 'A' || header[2] != 'C' ||
                header[3] != 'D' || header[4] != '1') {
                throw new IllegalStateException("Invalid collision result signature");
            }
            // Little-endian: bytes 0x10 0x02 0x00 0x00 give 0x0210 = 528.
            final int metaLength = (header[8] & 0xff) | ((header[9] & 0xff) << 8) |
                ((header[10] & 0xff) << 16) | ((header[11] & 0xff) << 24);
            // Caps the allocation at 20 MiB; a zero length, or one that turned negative through
            // the high bit, is rejected too.
            if (metaLength < 1 || metaLength > 20 * 1024 * 1024) {
                throw new IllegalStateException("Bad collision metadata length");
            }
            final byte[] metaBytes = new byte[metaLength];
            readExact(input, metaBytes, 0, metaBytes.length);
            // getBoolean throws when scanPartial is missing or not a boolean, which turns the
            // batch into an ERROR.
            return new JSONObject(new String(metaBytes, StandardCharsets.UTF_8).trim())
                .getBoolean("scanPartial");
        }
    }

    private static void readExact(final InputStream input, final byte[] bytes,
            int offset, final int length) throws Exception {
        int remaining = length;
        // read may return fewer bytes than asked, or 0, so the loop continues; only end of stream
        // (-1) aborts.
        while (remaining > 0) {
            final int read = input.read(bytes, offset, remaining);
            if (read < 0) throw new IllegalStateException("Truncated native collision result");
            offset += read; remaining -= read;
        }
    }

    private void scan(final Bundle data) {
        final String hash = data.getString("hash", "");
        try {
            // Only 64 lowercase hex characters pass, so the hash cannot bring path separators into
            // the file names built below.
            if (!hash.matches("[a-f0-9]{64}")) {
                throw new SecurityException("Invalid STEP hash");
            }
            final File sourceRoot = new File(getFilesDir(), "collision-sources").getCanonicalFile();
            final File source = new File(sourceRoot, hash + ".step").getCanonicalFile();
            final File resultRoot = new File(getFilesDir(), "collision-results").getCanonicalFile();
            if (!resultRoot.isDirectory() && !resultRoot.mkdirs())
                throw new IllegalStateException("Result dir");
            final File output = new File(resultRoot, hash + ".jacad").getCanonicalFile();
            // Requires the canonical parent to equal the canonical root, which rejects paths that
            // resolve elsewhere; the source must already exist.
            if (!source.getParentFile().equals(sourceRoot) || !source.isFile() ||
                    !output.getParentFile().equals(resultRoot)) {
                throw new SecurityException("Original STEP unavailable. Reopen STEP first.");
            }
            lastProgress = -1;
            lastPhase = "STEP-bron controleren (SHA-256)";
            send(PROGRESS, -1, lastPhase);
            // Rehashes the whole source in 1 MiB chunks, so a file changed since import is refused
            // even though its name still matches.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream in = new FileInputStream(source)) {
                final byte[] buffer = new byte[1024 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            final StringBuilder actual = new StringBuilder(64);
            for (final byte value : digest.digest()) {
                actual.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            // Compares with the StringBuilder directly; the comparison is case-sensitive, and both
            // sides are lowercase.
            if (!hash.contentEquals(actual)) {
                throw new IllegalStateException("STEP source fingerprint changed; reimport source");
            }
            lastProgress = -1;
            lastPhase = "Native CAD-bibliotheek voorbereiden";
            send(PROGRESS, -1, lastPhase);
            // Create the app-private geometry directory before loading the native engine.
            final File nativeTemp = new File(getFilesDir(), "collision-geometry");
            // If the directory cannot be created, the scan ends before native code runs.
            if (!nativeTemp.isDirectory() && !nativeTemp.mkdirs()) {
                throw new IllegalStateException("Cannot create private CAD geometry cache");
            }
            System.loadLibrary("ja_cad_native");
            final String name = data.getString("name", "Original.step");
            // A name that contains / or \ is replaced by Original.step rather than rejected.
            final String cleanName = name.indexOf('/') < 0 && name.indexOf('\\') < 0
                ? name : "Original.step";
            // maxPairs is clamped to 1..150 and maxSeconds to 10..120, the same bound the watchdog
            // used; minVolume defaults to 0.12.
            collisionScanNative(source.getAbsolutePath(), output.getAbsolutePath(), cleanName,
                    hash, Math.max(1, Math.min(150, data.getInt("maxPairs", 150))),
                    Math.max(10, Math.min(120, data.getInt("maxSeconds", 120))),
                    data.getDouble("minVolume", 0.12),
                    data.getIntArray("includedSolids"), data.getInt("startIndex", 0));
            // A missing file, or one under 30 bytes, is refused before its header is parsed.
            if (!output.isFile() || output.length() < 30L)
                throw new IllegalStateException("Incomplete exact scan");
            final boolean partial = scanResultPartial(output);
            Log.i("RIVLYX-COLLISION", "COLLISION SESSION RESULT partial=" +
                    partial + " next=" + data.getInt("startIndex", 0));
            send(DONE, 100, "Exact B-Rep collision scan batch completed", partial);
        } catch (final Throwable error) {
            // Errors always report percent 0 and partial false.
            send(ERROR, 0, error.getMessage() == null ?
                    error.getClass().getSimpleName() : error.getMessage());
        } finally {
            // Clearing busy also stops this scan's heartbeat and disarms its watchdog, since both
            // check busy first.
            busy.set(false);
        }
    }
}
