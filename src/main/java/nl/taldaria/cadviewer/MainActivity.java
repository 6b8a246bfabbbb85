/*
 * Hosts a single WebView that loads a bundled viewer page from app assets over a virtual https
 * origin, and exposes JavaScript bridges for licence actions, measurement and section maths,
 * report export into public Downloads, screen-awake control and exact collision scans. A file
 * picked through the page's chooser is copied and hashed on a worker thread. It is then served
 * from a local model cache or converted by a separately bound conversion service, and the page
 * receives the result as a content URI. Collision scans and conversions talk to bound services
 * through Messengers whose replies run on the main looper. Shared state such as the collision
 * binding, the warm converter binding and the report session is guarded by flags, locks or the
 * activity's monitor. The screen-on window flag is recomputed from three flags whenever any of
 * them changes.
 */
package nl.taldaria.cadviewer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Only https URLs on this host whose path starts with PREFIX are answered from the APK assets
   * and may load in the main frame; the viewer entry page is PREFIX plus viewer.html.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private static final String PREFIX = "/assets/";
  /**
   * Idle time before a converter binding that is being kept warm is unbound: 60 seconds after it
   * was last handed over.
   */
  private static final long WARM_ENGINE_MS = 60_000L;
  /**
   * Request code that ties the document picker result in onActivityResult back to the page's
   * pending chooser callback.
   */
  private static final int OPEN_REQUEST = 8601;
  private WebView browser;
  /**
   * The page's chooser callback waiting for an answer; at most one is held, and finishChooser
   * answers it and clears it.
   */
  private ValueCallback<Uri[]> pendingFileChooser;
  private Dialog loadingDialog;
  private RIVLYXAndroidUpdater rivlyxUpdater;
  private ProgressBar loadingProgress;
  private TextView loadingText;
  private TextView loadingPercent;
  /**
   * Extra binding to the conversion service that keeps its process alive between imports; every
   * read and swap of it happens under warmLock.
   */
  private ServiceConnection warmConverter;
  private final Object warmLock = new Object();
  /**
   * Once set in onDestroy, syncScreenAwake stops touching the window.
   */
  private boolean activityDestroyed = false;
  /**
   * The screen is kept on while any of these three flags is true: native import, page loading, or
   * collision scan.
   */
  private boolean nativeLoading = false;
  private boolean webLoading = false;
  private boolean collisionAwake = false;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Written on the main thread and read from JavaScript bridge threads, hence volatile.
   */
  private volatile Messenger collisionWorker;
  private ServiceConnection collisionConnection;
  /**
   * Hash of the model the bound collision worker was started for; a new scan for the same hash
   * reuses the worker instead of rebinding.
   */
  private volatile String collisionServiceHash;
  /**
   * The only hash readChunk will serve results for; set when a scan is accepted.
   */
  private volatile String collisionOutputHash;
  /**
   * Allows one exact scan at a time: scan takes it by compareAndSet, and releaseCollisionService
   * or a DONE reply gives it back.
   */
  private final AtomicBoolean collisionBusy = new AtomicBoolean(false);
  /**
   * Licence calls run one after another, in submission order, off the JavaScript bridge thread.
   */
  private final ExecutorService licenceWorker = Executors.newSingleThreadExecutor();
  /**
   * Open report export; at most one at a time, and read or changed only while holding the
   * MainActivity monitor.
   */
  private ReportSaveSession currentReport;

  /**
   * expected is the byte count declared in start; written is the running total of appended bytes.
   */
  private static final class ReportSaveSession { String id, filename; Uri uri; OutputStream stream; int expected, written; }
  /**
   * Closes the stream and deletes the pending Downloads entry so no half-written report is left
   * behind; each step swallows errors so the session is always cleared. Callers hold the
   * MainActivity monitor.
   */
  private synchronized void abortReport() { if (currentReport == null) return; try { currentReport.stream.close(); } catch (Exception ignored) {} try { getContentResolver().delete(currentReport.uri, null, null); } catch (Exception ignored) {} currentReport = null; }
  /**
   * The filename prefix chooses the licence right: a delta report needs delta, a collision report
   * needs collision.exact, and any other name fails without asking the licence object.
   */
  private boolean reportLicensed(String file) { String right = file != null && file.startsWith("RIVLYX_Delta_Report_") ? "delta" : file != null && file.startsWith("RIVLYX_Collision_Report_") ? "collision.exact" : ""; return !right.isEmpty() && new RIVLYXLicense(this).hasRight(right); }
  /**
   * Export protocol for the page: start, then append chunks, then finish, or cancel at any point.
   * Each call returns "ok" or a readable error, and finish returns the Downloads-relative path.
   * Any failure in append or finish aborts the whole session.
   */
  private final class ReportSaveBridge {
    /**
     * Checks run in order: a session already open, licence, then id length, exact filename
     * pattern, size and MIME type. The size must lie between 101 bytes and just under 64 MiB. API
     * 29 is needed because the MediaStore Downloads collection and RELATIVE_PATH are used.
     */
    @JavascriptInterface public synchronized String start(String id, String filename, String mime, int size) { synchronized (MainActivity.this) { if (currentReport != null) return "Another report export is already in progress"; if (!reportLicensed(filename)) return "RIVLYX Intelligence licence required for this report"; if (id == null || id.length() > 90 || filename == null || !filename.matches("RIVLYX_(Collision|Delta)_Report_[0-9]{4}-[0-9]{2}-[0-9]{2}\\.(pdf|xlsx)") || size <= 100 || size >= 64 * 1024 * 1024 || !("application/pdf".equals(mime) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mime))) return "Unsupported report filename, type or size"; if (Build.VERSION.SDK_INT < 29) return "Public Downloads export requires Android 10 or newer";
      // The entry is inserted with IS_PENDING set to 1, so it stays hidden from other apps until
      // finish publishes it. If no output stream can be opened, the new row is deleted before the
      // error is returned.
      try { ContentValues values = new ContentValues(); values.put(MediaStore.Downloads.DISPLAY_NAME, filename); values.put(MediaStore.Downloads.MIME_TYPE, mime); values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/"); values.put(MediaStore.Downloads.IS_PENDING, 1); Uri uri = getContentResolver().insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values); if (uri == null) throw new IOException("Cannot create download"); OutputStream stream = getContentResolver().openOutputStream(uri, "w"); if (stream == null) { getContentResolver().delete(uri, null, null); throw new IOException("Cannot open report in Downloads"); } currentReport = new ReportSaveSession(); currentReport.id = id; currentReport.filename = filename; currentReport.uri = uri; currentReport.stream = stream; currentReport.expected = size; return "ok"; } catch (Exception e) { abortReport(); return e.getMessage() == null ? "Downloads unavailable" : e.getMessage(); }
    } }
    /**
     * Each decoded chunk may be at most 48 KiB, and the total may not pass the declared size. For
     * example, with expected 100000 and written 98304, a 2000-byte chunk would reach 100304, so it
     * is rejected and the session is aborted. The licence is checked again on every chunk.
     */
    @JavascriptInterface public String append(String id, String data64) { synchronized (MainActivity.this) { if (currentReport == null || !currentReport.id.equals(id)) return "No matching report export"; if (!reportLicensed(currentReport.filename)) { abortReport(); return "RIVLYX Intelligence licence expired"; } try { byte[] data = Base64.decode(data64, Base64.DEFAULT); if (data.length > 48 * 1024 || currentReport.written + data.length > currentReport.expected) throw new IOException("Invalid report chunk"); currentReport.stream.write(data); currentReport.written += data.length; return "ok"; } catch (Exception e) { abortReport(); return e.getMessage() == null ? "Report write failed" : e.getMessage(); } } }
    /**
     * Publishing needs an exact byte count: written must equal expected. The stream is then closed
     * and IS_PENDING cleared; an update that changes no row counts as a failure and deletes the
     * entry.
     */
    @JavascriptInterface public String finish(String id) { synchronized (MainActivity.this) { if (currentReport == null || !currentReport.id.equals(id)) return "No matching report export"; if (!reportLicensed(currentReport.filename)) { abortReport(); return "RIVLYX Intelligence licence expired"; } try { if (currentReport.written != currentReport.expected) throw new IOException("Incomplete report"); currentReport.stream.flush(); currentReport.stream.close(); ContentValues values = new ContentValues(); values.put(MediaStore.Downloads.IS_PENDING, 0); if (getContentResolver().update(currentReport.uri, values, null, null) <= 0) throw new IOException("Report could not be published"); String name = currentReport.filename; currentReport = null; return "Downloads/" + name; } catch (Exception e) { abortReport(); return e.getMessage() == null ? "Report save failed" : e.getMessage(); } } }
    /**
     * A cancel with a different or stale id is ignored, so it cannot abort another export.
     */
    @JavascriptInterface public void cancel(String id) { synchronized (MainActivity.this) { if (currentReport != null && currentReport.id.equals(id)) abortReport(); } }
  }

  /**
   * Input that is null, longer than 1200 characters or not valid JSON is answered with calculate
   * on an empty object and false. Only parsed input is passed the section.view right.
   */
  private final class ProSectionBridge {
    private final RIVLYXLicense license = new RIVLYXLicense(MainActivity.this);
    @JavascriptInterface public String compute(String value) { try { if (value == null || value.length() > 1200) return RIVLYXNativeSection.calculate(new JSONObject(), false).toString(); return RIVLYXNativeSection.calculate(new JSONObject(value), license.hasRight("section.view")).toString(); } catch (Exception error) { return RIVLYXNativeSection.calculate(new JSONObject(), false).toString(); } }
  }

  private final class ProMeasureBridge {
    private final RIVLYXLicense license = new RIVLYXLicense(MainActivity.this);
    /**
     * Same pattern as the section bridge, with a 1024-character limit and the cad.measure right.
     */
    @JavascriptInterface public String compute(String value) { try { if (value == null || value.length() > 1024) return RIVLYXNativeMeasure.calculate(new JSONObject(), false).toString(); return RIVLYXNativeMeasure.calculate(new JSONObject(value), license.hasRight("cad.measure")).toString(); } catch (Exception error) { return RIVLYXNativeMeasure.calculate(new JSONObject(), false).toString(); } }
  }

  /**
   * Only nl or en is stored; isEnglish reads the same preference and treats anything other than en
   * as Dutch.
   */
  private final class LocaleBridge { @JavascriptInterface public void setLanguage(String lang) { if ("nl".equals(lang) || "en".equals(lang)) getSharedPreferences("RIVLYX", MODE_PRIVATE).edit().putString("language", lang).apply(); } }

  private final class LicenceBridge {
    private final RIVLYXLicense license = new RIVLYXLicense(MainActivity.this);
    /**
     * Refreshes online when the licence asks for it; if that refresh throws, it falls back to the
     * local status, so the page still gets one licence event.
     */
    @JavascriptInterface public void status() { licenceWorker.execute(() -> { if (license.shouldRefresh()) { try { emitLicence(license.refresh()); return; } catch (Exception ignored) {} } emitLicence(license.status()); }); }
    /**
     * Sends the account result first. For the listed session-changing actions it then also pushes
     * the new licence status. A thrown error becomes an account event whose error field holds the
     * exception message.
     */
    @JavascriptInterface public void account(String action, String email, String password, String plan) { licenceWorker.execute(() -> { try { JSONObject result = license.account(action, email, password, plan); emitAccount(result); if ("login".equals(action) || "signup".equals(action) || "verify_code".equals(action) || "status".equals(action) || "logout".equals(action)) emitLicence(license.status()); } catch (Exception error) { JSONObject errorEvent = new JSONObject(); try { errorEvent.put("error", error.getMessage()); } catch (Exception ignored) {} emitAccount(errorEvent); } }); }
    @JavascriptInterface public void activate(String key) { licenceWorker.execute(() -> { try { emitLicence(license.activate(key)); } catch (Exception error) { emitLicenceError(error.getMessage()); } }); }
    @JavascriptInterface public void refresh() { licenceWorker.execute(() -> { try { emitLicence(license.refresh()); } catch (Exception error) { emitLicenceError(error.getMessage()); } }); }
    /**
     * Hands the page to an external viewer on the UI thread; if no app can handle the intent,
     * nothing happens.
     */
    @JavascriptInterface public void openPortal() { runOnUiThread(() -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/"))); } catch (Exception ignored) {} }); }
    /**
     * Takes the first clip item if it is shorter than 80 characters, upper-cases it and strips
     * dashes and whitespace. It keeps the result only if exactly 24 characters from the allowed
     * set remain. Any other clip, or an error, sends an empty clipboard value.
     */
    @JavascriptInterface public void pasteCode() { runOnUiThread(() -> { String value = ""; try { ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); if (clipboard != null && clipboard.hasPrimaryClip()) { ClipData clip = clipboard.getPrimaryClip(); CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getText() : null; if (text != null && text.length() < 80) { String code = text.toString().toUpperCase(Locale.ROOT).replaceAll("[-\\s]", ""); if (code.matches("[A-HJ-NP-Z2-9]{24}")) value = code; } } } catch (Exception ignored) {} JSONObject event = new JSONObject(); try { event.put("clipboard", value); } catch (Exception ignored) {} emitLicence(event); }); }
  }

  /**
   * Both calls post to the main handler, so the flag writes and the window change happen on the UI
   * thread.
   */
  public final class AwakeBridge {
    @JavascriptInterface public void loading(boolean active) { mainHandler.post(() -> { webLoading = active; syncScreenAwake(); }); }
    @JavascriptInterface public void collision(boolean active) { mainHandler.post(() -> { collisionAwake = active; syncScreenAwake(); }); }
  }
  public final class CollisionBridge {
    /**
     * The order matters: the licence is checked before the busy flag is taken, so a refused scan
     * never holds the flag. Any later failure goes through releaseCollisionService, which frees
     * the flag again.
     */
    @JavascriptInterface public void scan(String payload) {
      if (!new RIVLYXLicense(MainActivity.this).hasRight("collision.exact")) { collisionEvent("error", "Collision Detection vereist RIVLYX Intelligence.", "", ""); return; }
      if (!collisionBusy.compareAndSet(false, true)) { collisionEvent("error", "Er loopt al een exacte scan", "", ""); return; }
      try {
        JSONObject options = new JSONObject(payload); String sourceFile = options.getString("sourceFile");
        // The source must be a cached model named v17- followed by 64 lowercase hex characters and
        // .jacad; that hash also names the retained STEP under collision-sources.
        Matcher exact = Pattern.compile("^v17-([a-f0-9]{64})\\.jacad$").matcher(sourceFile);
        if (!exact.matches()) throw new IllegalArgumentException("Open het oorspronkelijke STEP-bestand op Android voor een exacte 3D-scan.");
        String hash = exact.group(1); File source = new File(getFilesDir(), "collision-sources/" + hash + ".step"); if (!source.isFile()) throw new IllegalStateException("Originele STEP-bron ontbreekt. Open dit STEP-bestand opnieuw.");
        // The original display name was stored under this hash when the STEP was imported;
        // Original.step is the fallback if it is missing.
        String displayName = getSharedPreferences("rivlyx-collision-sources", MODE_PRIVATE).getString(hash, "Original.step");
        // Set before the service starts, so readChunk serves output only for the scan now running.
        collisionOutputHash = hash;
        mainHandler.post(() -> startCollisionService(hash, displayName, options, sourceFile));
      } catch (Exception e) { releaseCollisionService(); collisionEvent("error", e.getMessage(), "", ""); }
    }
    /**
     * The cancel message goes straight from the bridge thread. Unbinding and the screen
     * flag then change on the main thread.
     */
    @JavascriptInterface public void cancel() { Messenger worker = collisionWorker; if (worker != null) try { worker.send(Message.obtain(null, CollisionScanService.CANCEL)); } catch (RemoteException ignored) {} mainHandler.post(() -> { releaseCollisionService(); collisionAwake = false; syncScreenAwake(); }); }
    /**
     * Returns up to 96 KiB of the result file as Base64, starting at offset, and an empty string
     * at the end of the file or on any failure. For example, a 200000-byte file read at offset
     * 196608 returns min(98304, 3392) = 3392 bytes. The caller advances offset by the decoded
     * length until it gets an empty string.
     */
    @JavascriptInterface public String readChunk(String hash, int offset) {
      if (!new RIVLYXLicense(MainActivity.this).hasRight("collision.exact")) return "";
      if (!hash.matches("[a-f0-9]{64}") || !hash.equals(collisionOutputHash) || offset < 0 || offset > 67_108_864) return "";
      File output = new File(getFilesDir(), "collision-results/" + hash + ".jacad"); if (!output.isFile() || output.length() > 67_108_864) return "";
      try (RandomAccessFile file = new RandomAccessFile(output, "r")) { long start = offset; if (start >= file.length()) return ""; file.seek(start); byte[] chunk = new byte[(int)Math.min(96L * 1024L, file.length() - start)]; file.readFully(chunk); return Base64.encodeToString(chunk, Base64.NO_WRAP); }
      catch (Exception ignored) { return ""; }
    }
  }
  /**
   * evaluateJavascript runs on the UI thread. The optional call makes the script do nothing when
   * the page has not defined the handler.
   */
  private void emitAccount(JSONObject result) { runOnUiThread(() -> { if (browser != null) browser.evaluateJavascript("window.rivlyxLicenseAccountEvent?.(" + result.toString() + ")", null); }); }
  private void emitLicence(JSONObject result) { runOnUiThread(() -> { if (browser != null) browser.evaluateJavascript("window.rivlyxLicenseNativeEvent?.(" + result.toString() + ")", null); }); }
  /**
   * A null exception message is replaced with a fixed fallback text, so the page always receives a
   * non-empty error.
   */
  private void emitLicenceError(String message) { JSONObject result = new JSONObject(); try { result.put("error", message == null ? "Licentiebewerking mislukt" : message); } catch (Exception ignored) {} emitLicence(result); }
  /**
   * Recomputes the window flag from all three sources, so clearing one flag never turns the screen
   * off while another still needs it.
   */
  private void syncScreenAwake() { if (activityDestroyed) return; boolean awake = nativeLoading || webLoading || collisionAwake; if (awake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); Log.i("RIVLYX-AWAKE", "keepScreenOn=" + awake); }
  private void collisionEvent(String event, String message, String sourceFile, String hash) { collisionEvent(event, message, sourceFile, hash, -1); }
  /**
   * The percent is capped at 100 and left out when it is negative. An error event also drops the
   * collision screen-awake flag on the main thread before notifying the page.
   */
  private void collisionEvent(String event, String message, String sourceFile, String hash, int percent) { final JSONObject payload = new JSONObject(); try { payload.put("event", event); payload.put("message", message); payload.put("sourceFile", sourceFile); payload.put("hash", hash); if (percent >= 0) payload.put("percent", Math.min(100, percent)); } catch (Exception ignored) {} mainHandler.post(() -> { if ("error".equals(event)) { collisionAwake = false; syncScreenAwake(); } if (browser != null) browser.evaluateJavascript("window.rivlyxCollisionAndroidEvent?.(" + payload.toString() + ")", null); }); }
  /**
   * Fields are cleared before unbinding, so bridge threads stop using the worker straight away.
   * Unbinding a connection that is not bound throws IllegalArgumentException, which is ignored.
   * The busy flag is always freed.
   */
  private void releaseCollisionService() { ServiceConnection connection = collisionConnection; collisionConnection = null; collisionWorker = null; collisionServiceHash = null; if (connection != null) try { unbindService(connection); } catch (IllegalArgumentException ignored) {} collisionBusy.set(false); }
  /**
   * Page options are clamped before they are sent: maxPairs 1 to 150, maxSeconds 10 to 120,
   * minVolume at least 0.001 with 0.12 as default, startIndex at least 0. For example, maxSeconds
   * 5 becomes 10. Entries in includedSolids that are not integers become -1.
   */
  private void sendCollisionStart(Messenger worker, String hash, String displayName, JSONObject options, String sourceFile, Messenger replyTo) {
    Message start = Message.obtain(null, CollisionScanService.START); Bundle values = new Bundle();
    values.putString("hash", hash); values.putString("name", displayName); values.putInt("maxPairs", Math.min(150, Math.max(1, options.optInt("maxPairs", 150)))); values.putInt("maxSeconds", Math.min(120, Math.max(10, options.optInt("maxSeconds", 120)))); values.putDouble("minVolume", Math.max(0.001, options.optDouble("minVolume", 0.12))); values.putInt("startIndex", Math.max(0, options.optInt("startIndex", 0)));
    JSONArray included = options.optJSONArray("includedSolids"); if (included != null) { int[] indices = new int[included.length()]; for (int i = 0; i < indices.length; i++) indices[i] = included.optInt(i, -1); values.putIntArray("includedSolids", indices); } start.setData(values); start.replyTo = replyTo;
    // If the send fails, the binding is dropped and the page gets an error, so a scan never waits
    // for a worker that cannot be reached.
    try { worker.send(start); } catch (RemoteException error) { releaseCollisionService(); collisionEvent("error", error.getMessage(), sourceFile, hash); }
  }
  /**
   * Replies from the scan service are progress, done (ready) or error. A partial result
   * clears the busy flag but keeps the binding, so a follow-up scan of the same hash can reuse the
   * worker.
   */
  private void startCollisionService(String hash, String originalName, JSONObject options, String sourceFile) {
    // The screen stays on from here until a non-partial DONE, an error or a cancel clears the
    // flag.
    collisionAwake = true; syncScreenAwake();
    // A new reply Messenger is made for each scan, so each reply carries this scan's source file,
    // hash and display name.
    Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), message -> {
      String text = message.getData().getString("detail", "");
      if (message.what == CollisionScanService.PROGRESS) collisionEvent("progress", text, sourceFile, hash, message.getData().getInt("percent", -1));
      else if (message.what == CollisionScanService.DONE) { boolean partial = message.getData().getBoolean("partial", false); collisionBusy.set(false); if (!partial) releaseCollisionService(); collisionEvent("ready", originalName, sourceFile, hash); }
      else if (message.what == CollisionScanService.ERROR) { releaseCollisionService(); collisionEvent("error", text, sourceFile, hash); }
      return true; }));
    collisionEvent("progress", "Native collisionengine starten", sourceFile, hash, 0);
    // Reusing a worker that is already bound for the same hash skips the service start; this is
    // the path that follows a partial result.
    if (collisionWorker != null && hash.equals(collisionServiceHash)) { sendCollisionStart(collisionWorker, hash, originalName, options, sourceFile, replies); return; }
    // A binding for a different model is dropped first; only one collision worker is ever bound.
    // The busy flag is left taken, as it now belongs to this scan.
    if (collisionConnection != null) { ServiceConnection previous = collisionConnection; collisionConnection = null; collisionWorker = null; try { unbindService(previous); } catch (IllegalArgumentException ignored) {} }
    // The hash is recorded before binding, so a later scan of the same model can find the worker
    // once it connects.
    collisionServiceHash = hash;
    collisionConnection = new ServiceConnection() {
      // The START message is sent only once the binder arrives; until then collisionWorker stays
      // null and cancel has nothing to send to.
      @Override public void onServiceConnected(ComponentName name, IBinder service) { collisionWorker = new Messenger(service); sendCollisionStart(collisionWorker, hash, originalName, options, sourceFile, replies); }
      // Losing the service process ends the scan as an error and frees the binding and the busy
      // flag.
      @Override public void onServiceDisconnected(ComponentName name) { releaseCollisionService(); collisionEvent("error", "Native collision engine gestopt, mogelijk geheugenlimiet", sourceFile, hash); }
    };
    // When bindService returns false, onServiceConnected will not be called, so the scan is ended
    // right here.
    if (!bindService(new Intent(this, CollisionScanService.class), collisionConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT)) { releaseCollisionService(); collisionEvent("error", "Kan de collisionengine niet starten", sourceFile, hash); }
  }
  /**
   * Binds the conversion service while the user is still picking a file. The nominal 1024-byte
   * size passes the size test, so only the memory checks decide. warmConverter is checked twice: a
   * quick exit before a connection is built, and again under the lock before binding, so only one
   * warm binding exists.
   */
  private void prewarmConverterForChooser() {
    if (!safeToKeepConverterWarm(1024L)) return;
    synchronized (warmLock) { if (warmConverter != null) return; }
    ServiceConnection local = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder service) { try { Message ready = Message.obtain(null, CadConversionService.PREWARM); new Messenger(service).send(ready); } catch (RemoteException ignored) {} }
      @Override public void onServiceDisconnected(ComponentName name) { Log.w("RIVLYX-ADAPTIVE", "Optional prewarm process lost; normal import still available"); }
    };
    synchronized (warmLock) {
      if (warmConverter != null) return;
      if (!bindService(new Intent(this, CadConversionService.class), local, Context.BIND_AUTO_CREATE)) return;
      warmConverter = local;
    }
    // The delayed release acts only if this same connection is still the warm one; a binding
    // handed over later by finishConverterBinding gets its own timer.
    mainHandler.postDelayed(() -> { synchronized (warmLock) { if (warmConverter != local) return; } releaseWarmConverter(); }, WARM_ENGINE_MS);
  }
  /**
   * Swaps the field out under the lock and unbinds outside it, so a connection is never unbound
   * twice.
   */
  private void releaseWarmConverter() {
    ServiceConnection connection;
    synchronized (warmLock) { connection = warmConverter; warmConverter = null; }
    if (connection != null) { try { unbindService(connection); } catch (IllegalArgumentException ignored) {} }
  }
  /**
   * Allows files from 1 byte to 8 MiB, on devices that are not low-RAM, with no low-memory state
   * and at least 1536 MiB of available memory.
   */
  private boolean safeToKeepConverterWarm(long fileBytes) {
    if (fileBytes <= 0 || fileBytes > 8L * 1024L * 1024L) return false;
    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    if (activityManager == null || activityManager.isLowRamDevice()) return false;
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo(); activityManager.getMemoryInfo(info);
    return !info.lowMemory && info.availMem >= 1_536L * 1024L * 1024L;
  }
  /**
   * After a successful conversion of a small file, the conversion's own binding becomes the warm
   * one in place of any earlier warm binding. Otherwise that binding is dropped at once.
   */
  private void finishConverterBinding(ServiceConnection local, boolean completed, long fileBytes) {
    if (completed && safeToKeepConverterWarm(fileBytes) && !activityDestroyed) {
      releaseWarmConverter();
      synchronized (warmLock) { warmConverter = local; }
      mainHandler.postDelayed(() -> { synchronized (warmLock) { if (warmConverter != local) return; } releaseWarmConverter(); }, WARM_ENGINE_MS);
    } else { try { unbindService(local); } catch (IllegalArgumentException ignored) {} }
  }
  /**
   * Memory-pressure levels while running, and every background level, drop the warm binding; the
   * conversion process it keeps alive is optional.
   */
  @Override public void onTrimMemory(int level) { super.onTrimMemory(level); if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_BACKGROUND) releaseWarmConverter(); }
  /**
   * Same release as for the memory-pressure levels in onTrimMemory.
   */
  @Override public void onLowMemory() { super.onLowMemory(); releaseWarmConverter(); }

  /**
   * Every bridge is registered before the first loadUrl, so the page sees them from its first
   * script.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    browser = new WebView(this);
    rivlyxUpdater = new RIVLYXAndroidUpdater(this);
    browser.addJavascriptInterface(rivlyxUpdater, "RivlyxAndroidUpdates");
    browser.addJavascriptInterface(new LocaleBridge(), "RivlyxLocale");
    browser.addJavascriptInterface(new LicenceBridge(), "RivlyxLicenseAndroid");
    browser.addJavascriptInterface(new ProMeasureBridge(), "RivlyxMeasure");
    browser.addJavascriptInterface(new ProSectionBridge(), "RivlyxSection");
    browser.addJavascriptInterface(new ReportSaveBridge(), "RivlyxReportSave");
    browser.addJavascriptInterface(new CollisionBridge(), "RivlyxCollisionAndroid");
    browser.addJavascriptInterface(new AwakeBridge(), "RivlyxAwake");
    browser.setBackgroundColor(Color.rgb(8, 11, 17));
    browser.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    final WebSettings s = browser.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setSupportZoom(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    browser.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
          FileChooserParams fileChooserParams) {
        // A newer chooser request replaces the older one, which is answered with null so the page
        // stops waiting for it.
        if (pendingFileChooser != null) {
          pendingFileChooser.onReceiveValue(null);
        }
        pendingFileChooser = filePathCallback;
        prewarmConverterForChooser();

        // Any document type may be picked; the file extension is checked afterwards in
        // onActivityResult.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
          startActivityForResult(intent, OPEN_REQUEST);
          return true;
        } catch (Exception error) {
          finishChooser(null);
          new AlertDialog.Builder(MainActivity.this)
              .setTitle(loc("Bestand openen", "Open file"))
              .setMessage("Android kon de bestandskiezer niet openen: " + error.getMessage())
              .setPositiveButton("OK", null)
              .show();
          return false;
        }
      }
    });

    browser.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations are left to the WebView untouched.
        if (!request.isForMainFrame()) {
          return false;
        }

        final Uri uri = request.getUrl();
        final String scheme = uri.getScheme();
        final String path = uri.getPath();
        // Asset pages keep loading inside the WebView.
        if ("https".equalsIgnoreCase(scheme) && HOST.equalsIgnoreCase(uri.getHost()) &&
            path != null && path.startsWith(PREFIX)) {
          return false;
        }

        // Other http and https links open in an external app. Every other scheme is swallowed by
        // returning true.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
          } catch (Exception ignored) {}
        }
        return true;
      }

      // The dead WebView is detached and destroyed, and returning true keeps the app process
      // alive. The dialog can only be closed through recreate, which builds a new WebView.
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (browser != null) {
          try {
            if (browser.getParent() instanceof ViewGroup) ((ViewGroup)browser.getParent()).removeView(browser);
            browser.destroy();
          } catch (Exception ignored) {}
          browser = null;
        }
        finishChooser(null);
        new AlertDialog.Builder(MainActivity.this)
          .setTitle(loc("RIVLYX – geheugenlimiet", "RIVLYX – memory limit"))
          .setMessage(loc("De 3D-weergave is door Android gestopt. Grote CAD-bestanden kunnen te veel geheugen vragen. Open voor zware assemblies bij voorkeur een op de Mac geconverteerd .jacad-bestand uit OneDrive.", "Android stopped the 3D renderer. Large CAD files can exceed available memory. For heavy assemblies, open a .jacad file converted on Mac using OneDrive."))
          .setPositiveButton(loc("Viewer heropenen", "Reopen viewer"), (d, w) -> recreate())
          .setCancelable(false)
          .show();
        return true;
      }

      // Requests outside this https host return null and load normally. Requests on the host are
      // answered here from assets or with the 404 from forbidden.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !HOST.equalsIgnoreCase(uri.getHost())) {
          return null;
        }

        final String path = uri.getPath();
        if (path == null || !path.startsWith(PREFIX)) {
          return forbidden();
        }

        String relativePath = path.substring(PREFIX.length());
        // Rejects an empty path, a leading slash, or any ".." so requests cannot leave the assets
        // folder.
        if (relativePath.isEmpty() || relativePath.startsWith("/") || relativePath.contains("..")) {
          return forbidden();
        }

        try {
          final InputStream stream = getAssets().open(relativePath);
          // The MIME type comes from the extension, and anything unknown is sent as octet-stream.
          // A charset is given only for text types.
          String mime = "application/octet-stream";
          if (relativePath.endsWith(".html")) {
            mime = "text/html";
          } else if (relativePath.endsWith(".css")) {
            mime = "text/css";
          } else if (relativePath.endsWith(".js")) {
            mime = "text/javascript";
          } else if (relativePath.endsWith(".png")) {
            mime = "image/png";
          }
          return new WebResourceResponse(mime, mime.startsWith("text/") ? "UTF-8" : null, stream);
        } catch (IOException error) {
          return forbidden();
        }
      }
    });

    setContentView(browser);
    browser.loadUrl("https://" + HOST + PREFIX + "viewer.html");
    rivlyxUpdater.checkQuietly();
  }


  @Override protected void onResume() {
    super.onResume();
    if (rivlyxUpdater != null) rivlyxUpdater.maybeContinueInstallation();
  }
  /**
   * Relayouts the WebView, then notifies the page 130 ms later, once the new size has been
   * applied.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (browser != null) {
      browser.requestLayout();
      // Notify the viewer shortly after the layout pass.
      browser.postDelayed(() -> {
        if (browser != null) browser.evaluateJavascript(
          "window.jaAndroidOrientationChanged?.()", null);
      }, 130);
    }
    if (loadingDialog != null && loadingDialog.isShowing() && loadingDialog.getWindow() != null) {
      // Dialog width is the smaller of 460dp and the screen width minus 36dp; for example, a
      // 360dp-wide screen gives 324dp.
      int width = Math.min(dp(460), getResources().getDisplayMetrics().widthPixels - dp(36));
      loadingDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  /**
   * Every refused asset request gets a plain 404, whether it was out of scope or missing.
   */
  private static WebResourceResponse forbidden() {
    return new WebResourceResponse(
        "text/plain",
        "UTF-8",
        404,
        "Not Found",
        Collections.emptyMap(),
        new ByteArrayInputStream("Not found".getBytes(StandardCharsets.UTF_8)));
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent result) {
    super.onActivityResult(requestCode, resultCode, result);
    // Results for other requests, or arriving with no pending callback, are ignored.
    if (requestCode != OPEN_REQUEST || pendingFileChooser == null) {
      return;
    }
    // A cancelled pick also drops the prewarmed converter, since no import will use it.
    if (resultCode != RESULT_OK || result == null || result.getData() == null) {
      releaseWarmConverter();
      finishChooser(null);
      return;
    }
    Uri uri = result.getData();
    String fileName = documentName(uri);
    // The extension check ignores case, so .STEP and .Stp are both accepted.
    if (!fileName.toLowerCase(Locale.ROOT).endsWith(".step") &&
        !fileName.toLowerCase(Locale.ROOT).endsWith(".stp") &&
        !fileName.toLowerCase(Locale.ROOT).endsWith(".jacad")) {
      finishChooser(null);
      new AlertDialog.Builder(this)
          .setTitle("Bestandstype niet ondersteund")
          .setMessage("Open een .step, .stp of .jacad-bestand.")
          .setPositiveButton("OK", null)
          .show();
      return;
    }
    continueSelectedImport(uri, fileName, false);
  }

  /**
   * Runs the copy, hashing, cache lookup and conversion on a new thread while a modal loading
   * dialog is shown. Every outcome answers the chooser exactly once on the main thread, with one
   * model URI or with null. robustStepMode is passed on to the converter as geometryOnly; the only
   * caller in this file passes false.
   */
  private void continueSelectedImport(final Uri sourceUri, final String originalName, final boolean robustStepMode) {
    final boolean step = originalName.toLowerCase(Locale.ROOT).endsWith(".step") ||
        originalName.toLowerCase(Locale.ROOT).endsWith(".stp");
    final boolean jacad = originalName.toLowerCase(Locale.ROOT).endsWith(".jacad");
    showLoading(originalName);
    new Thread(() -> {
      String fileName = originalName;
      String importId = UUID.randomUUID().toString();
      File importDirectory = new File(getCacheDir(), "onedrive-imports/" + importId);
      try {
        // A jacad import counts as licensed; a STEP import needs an active licence status.
        boolean licenced = !step || new RIVLYXLicense(MainActivity.this).status().optBoolean("active", false);
        // For STEP, the suffixed name is used as the cache key, so STEP conversions are kept apart
        // from jacad entries for the same document.
        if (step) fileName = originalName + "|full-auto-147";
        // Reuse an earlier conversion when the source document is unchanged.
        if (step && licenced || jacad) {
          Uri precompiled = findSourceCache(sourceUri, fileName);
          if (precompiled != null) {
            boolean usable = true;
            if (step) {
              // A STEP cache hit is only usable when the original STEP for exact collision scans is still present.
              String cachedName = precompiled.getLastPathSegment();
              // The characters from 4 to 68 are the 64-hex hash after the 4-character v17- prefix.
              // That hash must still have its retained STEP, otherwise the file is copied and
              // imported again.
              usable = cachedName != null && cachedName.matches("v17-[a-f0-9]{64}\\.jacad")
                  && new File(getFilesDir(), "collision-sources/" + cachedName.substring(4, 68) + ".step").isFile();
            }
            if (usable) {
              mainHandler.post(() -> { dismissLoading(); finishChooser(new Uri[] { precompiled }); });
              return;
            }
          }
        }

        // Each import works in its own UUID-named directory, so concurrent or leftover imports
        // never share files.
        if (!importDirectory.mkdirs()) throw new IOException("Importmap kan niet worden aangemaakt.");
        File file = new File(importDirectory, originalName);
        MessageDigest sourceDigest = MessageDigest.getInstance("SHA-256");
        long copied = 0L;
        long lastReported = 0L;
        try (InputStream input = getContentResolver().openInputStream(sourceUri);
             OutputStream output = new FileOutputStream(file)) {
          if (input == null) throw new IOException("Cloudopslag leverde geen leesbare gegevens.");
          InputStream buffered = new BufferedInputStream(input, 256 * 1024);
          byte[] buffer = new byte[512 * 1024];
          int read;
          while ((read = buffered.read(buffer)) != -1) {
            long next = copied + read;
            // Without an active licence, STEP files are limited to 10 MB.
            if (!licenced && next > 10_000_000L) {
              throw new IOException(loc("RIVLYX Base opent STEP tot 10 MB. Activeer Pro of Intelligence bij Instellingen → Licentie.",
                  "RIVLYX Base opens STEP up to 10 MB. Activate Pro or Intelligence in Settings → License."));
            }
            output.write(buffer, 0, read);
            sourceDigest.update(buffer, 0, read);
            copied = next;
            // Progress text is posted only after more than 4 MiB since the last report, which
            // keeps main-thread posts few for large files.
            if (copied - lastReported > 4L * 1024L * 1024L) {
              lastReported = copied;
              final long reported = copied;
              mainHandler.post(() -> {
                if (loadingText != null) {
                  loadingText.setText(loc("OneDrive-bestand lokaal voorbereiden… ",
                      "Preparing OneDrive file locally… ") + String.format(Locale.ROOT, "%.1f MB", reported / 1_048_576D));
                }
              });
            }
          }
        }
        if (copied == 0L) throw new IOException("Het geselecteerde bestand is leeg.");
        // Copies over 8 MiB drop the prewarmed converter, matching the size limit in
        // safeToKeepConverterWarm.
        if (copied > 8L * 1024L * 1024L) mainHandler.post(this::releaseWarmConverter);
        StringBuilder digest = new StringBuilder(64);
        // Lower-case hex of the SHA-256 of the copied bytes, 64 characters long. It names the
        // model cache entry and the retained collision STEP.
        for (byte b : sourceDigest.digest()) digest.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        Uri nativeUri;
        if (step) {
          String cacheName = ImportedFileProvider.NATIVE_CACHE_PREFIX + digest + ".jacad";
          if (!ImportedFileProvider.isValidNativeCacheKey(cacheName)) throw new IOException("Interne CAD-cachekoppeling is ongeldig.");
          File cacheDirectory = new File(getFilesDir(), "native-model-cache");
          if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) throw new IOException("Modelcache kon niet worden aangemaakt.");
          File cacheFile = new File(cacheDirectory, cacheName);
          // A missing cache file, or one under 1024 bytes, counts as a miss. Before converting, an
          // optimized model built from the same source hash is tried.
          if (!cacheFile.isFile() || cacheFile.length() < 1024L) {
            File optimized = findFullFidelityOptimizedCache(digest.toString());
            if (optimized != null) {
              Uri optimizedUri = nativeModelUri(optimized.getName());
              rememberSourceCache(sourceUri, fileName, optimized.getName());
              mainHandler.post(() -> { dismissLoading(); finishChooser(new Uri[] { optimizedUri }); });
              return;
            }
            mainHandler.post(() -> { if (loadingText != null) loadingText.setText(loc("RIVLYX verwerkt het CAD-bestand…\n", "RIVLYX is processing the CAD file…\n") + originalName + loc("\nDe conversie draait buiten de 3D-weergave.", "\nConversion runs outside the 3D viewer.")); });
            // Output goes to a .partial file and is renamed only after it passes the size check,
            // so the cache name never points at an unfinished model.
            File partial = new File(cacheDirectory, cacheName + ".partial");
            try {
              if (partial.exists() && !partial.delete()) throw new IOException("Oude tijdelijke cache kan niet weg.");
              // The title is the name without its STEP extension, matched case-insensitively;
              // Part.STP becomes Part.
              convertInIsolatedProcess(file, partial, originalName.replaceFirst("(?i)\\.(step|stp)$", ""), robustStepMode);
              if (!partial.isFile() || partial.length() < 1024L) throw new IOException("Native converter leverde geen modelbestand op.");
              if (!partial.renameTo(cacheFile)) throw new IOException("De geconverteerde modelcache kan niet worden opgeslagen.");
            } finally { if (partial.exists()) partial.delete(); }
          }
          // Keep the original STEP for exact collision scans; a hard link avoids a second copy where possible.
          try {
            File collisionSourceDirectory = new File(getFilesDir(), "collision-sources");
            if (!collisionSourceDirectory.isDirectory() && !collisionSourceDirectory.mkdirs()) throw new IOException("Collision source folder");
            File collisionSource = new File(collisionSourceDirectory, digest + ".step");
            if (!collisionSource.exists())
              try { Files.createLink(collisionSource.toPath(), file.toPath()); }
              catch (Exception linkFailure) { Files.copy(file.toPath(), collisionSource.toPath(), StandardCopyOption.REPLACE_EXISTING); }
            getSharedPreferences("rivlyx-collision-sources", MODE_PRIVATE).edit().putString(digest.toString(), originalName).apply();
          } catch (Exception collisionCacheFailure) {
            Log.w("RIVLYX-COLLISION", "Original CAD not retained; scanner will request reopening", collisionCacheFailure);
          }
          // deleteOnExit is the fallback when the temporary copy cannot be removed now.
          if (!file.delete()) file.deleteOnExit();
          nativeUri = new Uri.Builder().scheme("content").authority(getPackageName() + ".imports")
              .appendPath("native-cache").appendPath(cacheName).build();
          // The cached model must start with the gzip magic bytes.
          try (InputStream cacheInput = getContentResolver().openInputStream(nativeUri)) {
            // The cache is read back through the content provider, the same path the page will
            // use. A first byte that is not 31 or a second that is not 139 rejects it.
            if (cacheInput == null || cacheInput.read() != 31 || cacheInput.read() != 139) throw new IOException("De native CAD-cache kan niet worden gelezen.");
          }
          rememberSourceCache(sourceUri, fileName, cacheName);
        } else {
          // A jacad import is stored under a v14- name built from its own hash by renaming the
          // copied file. If a usable file of that name already exists, the copy is left behind and
          // removed in the finally block.
          String cacheName = "v14-" + digest + ".jacad";
          if (!ImportedFileProvider.isValidNativeCacheKey(cacheName)) throw new IOException("Ongeldige JACAD-cachebenaming.");
          File cacheDirectory = new File(getFilesDir(), "native-model-cache");
          if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) throw new IOException("Modelcache kon niet worden aangemaakt.");
          File cacheFile = new File(cacheDirectory, cacheName);
          if ((!cacheFile.isFile() || cacheFile.length() < 1024L) && !file.renameTo(cacheFile)) throw new IOException("Geoptimaliseerd model kan niet lokaal worden opgeslagen.");
          nativeUri = nativeModelUri(cacheName);
          try (InputStream cacheInput = getContentResolver().openInputStream(nativeUri)) {
            if (cacheInput == null || cacheInput.read() != 31 || cacheInput.read() != 139) throw new IOException("Geoptimaliseerd model is niet leesbaar.");
          }
          // For jacad the key uses the plain original name, which is the same name the cache
          // lookup at the start of this method uses.
          rememberSourceCache(sourceUri, originalName, cacheName);
        }
        final Uri finalNativeUri = nativeUri;
        mainHandler.post(() -> { dismissLoading(); finishChooser(new Uri[] { finalNativeUri }); });
      } catch (Exception error) {
        // Any failure dismisses the dialog and answers the chooser with null before deciding
        // whether a dialog can still be shown.
        mainHandler.post(() -> {
          dismissLoading();
          finishChooser(null);
          // The user may have left the screen meanwhile; a dialog needs a live activity.
          if (activityDestroyed || isFinishing()) return;
          new AlertDialog.Builder(MainActivity.this)
              .setTitle("Native CAD-import niet gelukt")
              .setMessage("OneDrive-download of native Open CASCADE-conversie mislukt: " + error.getMessage() +
                  "\n\nHet originele CAD-bestand is niet gewijzigd.")
              .setPositiveButton("OK", null)
              .show();
        });
      } finally {
        // Removes the temporary copy and then its directory; the directory delete succeeds only
        // once it is empty.
        if (step || jacad) {
          File source = new File(importDirectory, originalName);
          if (source.exists()) source.delete();
          if (importDirectory.isDirectory()) importDirectory.delete();
        }
      }
    }, "JA-CAD-OneDrive-Copy").start();
  }

  /**
   * Looks through up to 512 v14- model files. It picks the newest whose stored source hash matches
   * and which is a valid optimized cache. If none is found it falls back to the older import
   * folders.
   */
  private File findFullFidelityOptimizedCache(String sourceHash) {
    if (sourceHash == null || !sourceHash.matches("[a-f0-9]{64}")) return null;
    File cacheDirectory = new File(getFilesDir(), "native-model-cache");
    File[] candidates = cacheDirectory.listFiles();
    // A null listing means the cache directory is missing or unreadable, so only the older import
    // folders are searched.
    if (candidates == null) return findLegacyOptimizedCache(sourceHash, cacheDirectory);
    File newest = null;
    int checked = 0;
    for (File candidate : candidates) {
      if (!candidate.isFile() || !candidate.getName().matches("v14-[a-f0-9]{64}\\.jacad")) continue;
      if (checked++ >= 512) break;
      if (sourceHash.equals(OptimizedCadCache.readSourceHash(candidate))
          && OptimizedCadCache.isValidOptimizedCacheFile(candidate)
          && (newest == null || candidate.lastModified() > newest.lastModified())) {
        newest = candidate;
      }
    }
    return newest != null ? newest : findLegacyOptimizedCache(sourceHash, cacheDirectory);
  }

  // Moves an optimized model left in an older import folder into the native model cache.
  private File findLegacyOptimizedCache(String sourceHash, File cacheDirectory) {
    // Only UUID-shaped import directories are searched, at most 200. The first .jacad whose source
    // hash matches ends the search: it is copied into the model cache through a .partial file and
    // returned only if the copy is valid.
    File[] imports = new File(getCacheDir(), "onedrive-imports").listFiles();
    if (imports == null) return null;
    int checked = 0;
    for (File importDirectory : imports) {
      if (!importDirectory.isDirectory() || !importDirectory.getName().matches("[0-9a-fA-F-]{36}")) continue;
      if (checked++ >= 200) return null;
      File[] entries = importDirectory.listFiles();
      if (entries == null) continue;
      for (File candidate : entries) {
        if (!candidate.isFile() || !candidate.getName().toLowerCase(Locale.ROOT).endsWith(".jacad")
            || !sourceHash.equals(OptimizedCadCache.readSourceHash(candidate))) continue;
        try {
          if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) return null;
          // The target is named by the SHA-256 of the candidate file's own bytes, so the same
          // model always lands on one cache name.
          File target = new File(cacheDirectory, "v14-" + OptimizedCadCache.fileSha256(candidate) + ".jacad");
          if (!target.isFile()) {
            File partial = new File(cacheDirectory, target.getName() + ".partial");
            try {
              if (partial.exists()) partial.delete();
              try (InputStream input = new BufferedInputStream(new FileInputStream(candidate), 64 * 1024);
                   OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[256 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
              }
              if (!partial.renameTo(target)) return null;
            } finally { if (partial.exists()) partial.delete(); }
          }
          return OptimizedCadCache.isValidOptimizedCacheFile(target) ? target : null;
        } catch (Exception ignored) { return null; }
      }
    }
    return null;
  }

  /**
   * The key is "source-" plus the hex SHA-256 of the URI and requested name joined by "|". It is
   * null only if hashing fails, and then caching is skipped.
   */
  private String sourceCacheKey(Uri uri, String requestedName) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest((uri.toString() + "|" + requestedName).getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      for (byte value : hash) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return "source-" + result;
    } catch (Exception ignored) { return null; }
  }

  /**
   * Identity is "size/lastModified", for example "1234/5678". It is null when the provider lacks
   * either column or reports a value of 0 or less, and then the source cache is neither read nor
   * written for that document.
   */
  private String sourceIdentity(Uri uri) {
    try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0) && !cursor.isNull(1)) {
        long size = cursor.getLong(0), modified = cursor.getLong(1);
        return size > 0 && modified > 0 ? size + "/" + modified : null;
      }
    } catch (Exception ignored) {}
    return null;
  }

  private Uri nativeModelUri(String cacheName) {
    return new Uri.Builder().scheme("content").authority(getPackageName() + ".imports")
        .appendPath("native-cache").appendPath(cacheName).build();
  }

  /**
   * A hit needs four things: the stored identity equals the current one, the stored name passes
   * the provider's key check, the file is at least 1024 bytes, and it starts with the gzip bytes.
   * Any miss returns null and a fresh import follows.
   */
  private Uri findSourceCache(Uri sourceUri, String requestedName) {
    String key = sourceCacheKey(sourceUri, requestedName);
    String identity = sourceIdentity(sourceUri);
    if (key == null || identity == null) return null;
    SharedPreferences prefs = getSharedPreferences("rivlyx-local-step-cache", MODE_PRIVATE);
    if (!identity.equals(prefs.getString(key + "-identity", null))) return null;
    String cacheName = prefs.getString(key + "-name", null);
    if (!ImportedFileProvider.isValidNativeCacheKey(cacheName)) return null;
    File cacheFile = new File(getFilesDir(), "native-model-cache/" + cacheName);
    if (!cacheFile.isFile() || cacheFile.length() < 1024L) return null;
    Uri cachedUri = nativeModelUri(cacheName);
    try (InputStream input = getContentResolver().openInputStream(cachedUri)) {
      // Accept only models that start with the gzip magic bytes.
      return input != null && input.read() == 31 && input.read() == 139 ? cachedUri : null;
    } catch (Exception ignored) { return null; }
  }

  /**
   * Saves identity and cache name under the same key prefix that findSourceCache reads back.
   */
  private void rememberSourceCache(Uri sourceUri, String requestedName, String cacheName) {
    String key = sourceCacheKey(sourceUri, requestedName), identity = sourceIdentity(sourceUri);
    if (key != null && identity != null)
      getSharedPreferences("rivlyx-local-step-cache", MODE_PRIVATE).edit().putString(key + "-identity", identity).putString(key + "-name", cacheName).apply();
  }

  /**
   * Blocks the calling thread for up to 20 minutes until the service replies. Replies are handled
   * on the main looper, so this must run off the main thread or the wait could never end. Success
   * means a DONE reply arrived; every other outcome throws an IOException carrying the best known
   * reason.
   */
  private void convertInIsolatedProcess(File source, File optimized, String title, boolean robustStepMode) throws IOException {
    final CountDownLatch finished = new CountDownLatch(1);
    final AtomicReference<String> error = new AtomicReference<>();
    final AtomicBoolean success = new AtomicBoolean(false);
    final AtomicReference<String> lastProgress = new AtomicReference<>("CAD-engine starten");
    // Replies from the conversion service are progress, done (success) or error (failure). The
    // loading views may already be null after dismissLoading, so each one is checked before use.
    final Messenger results = new Messenger(new Handler(Looper.getMainLooper(), message -> {
      String detail = message.getData().getString("detail", "");
      if (message.what == CadConversionService.PROGRESS) {
        int percent = message.getData().getInt("percent", 0);
        // The last progress text is kept so a process death can report how far the conversion got.
        lastProgress.set(percent + "% · " + detail);
        if (loadingText != null) loadingText.setText(detail);
        if (loadingProgress != null) { loadingProgress.setIndeterminate(false); loadingProgress.setMax(100); loadingProgress.setProgress(percent); }
        if (loadingPercent != null) loadingPercent.setText(percent + "%");
      } else if (message.what == CadConversionService.DONE) { success.set(true); finished.countDown(); }
      else if (message.what == CadConversionService.ERROR) { error.set(detail); finished.countDown(); }
      return true;
    }));
    final ServiceConnection connection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        Message request = Message.obtain(null, CadConversionService.START);
        Bundle values = new Bundle();
        values.putString("source", source.getAbsolutePath());
        values.putString("output", optimized.getAbsolutePath());
        values.putString("title", title);
        values.putBoolean("geometryOnly", robustStepMode);
        request.setData(values); request.replyTo = results;
        try { new Messenger(binder).send(request); }
        catch (RemoteException failure) { error.set("De CAD-engine kon niet starten."); finished.countDown(); }
      }
      @Override public void onServiceDisconnected(ComponentName name) {
        // A disconnect after DONE is normal shutdown; before DONE it counts as the process being
        // killed.
        if (!success.get()) { error.set("Het CAD-proces is door Android gestopt bij " + lastProgress.get() + ". Mogelijk onvoldoende werkgeheugen; de originele STEP blijft ongewijzigd."); finished.countDown(); }
      }
      // A dead binding ends the wait the same way as a disconnect.
      @Override public void onBindingDied(ComponentName name) { onServiceDisconnected(name); }
      @Override public void onNullBinding(ComponentName name) { error.set("Geen verbinding met de CAD-engine."); finished.countDown(); }
    };
    if (!bindService(new Intent(this, CadConversionService.class), connection,
        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT))
      throw new IOException("Het aparte Android CAD-proces kon niet starten.");
    try {
      if (!finished.await(20, TimeUnit.MINUTES))
        throw new IOException("De CAD-conversie duurt langer dan de veiligheidslimiet.");
      if (!success.get()) throw new IOException(error.get() == null ? "Native CAD-conversie afgebroken." : error.get());
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new IOException("CAD-conversie onderbroken.", interrupted);
    } finally {
      // The binding is handed to the main thread whatever the outcome, and the source size decides
      // whether it is kept warm or unbound.
      boolean converted = success.get(); long convertedSize = source.length();
      mainHandler.post(() -> finishConverterBinding(connection, converted, convertedSize));
    }
  }

  /**
   * Falls back to model.step when the provider gives no usable name. Slashes become underscores,
   * and "." or ".." are replaced. Names over 180 characters keep their last 180, so the extension
   * survives; a 200-character name loses its first 20.
   */
  private String documentName(Uri uri) {
    String value = null;
    try (Cursor cursor = getContentResolver().query(
        uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        value = cursor.getString(0);
      }
    } catch (Exception ignored) {}

    if (value == null || value.trim().isEmpty()) {
      value = "model.step";
    }
    value = value.replace('/', '_').replace('\\', '_');
    if (value.equals(".") || value.equals("..")) {
      value = "model.step";
    }
    if (value.length() > 180) {
      value = value.substring(value.length() - 180);
    }
    return value;
  }

  /**
   * Converts dp to whole pixels with the current display density.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * A stroke is added only when strokeSize is positive.
   */
  private GradientDrawable surface(int fill, int stroke, int radius, int strokeSize) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radius));
    if (strokeSize > 0) {
      drawable.setStroke(dp(strokeSize), stroke);
    }
    return drawable;
  }

  private TextView dialogLabel(String text, int sizeSp, int color, boolean bold) {
    TextView label = new TextView(this);
    label.setText(text);
    label.setTextSize(sizeSp);
    label.setTextColor(color);
    label.setGravity(Gravity.START);
    if (bold) {
      label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }
    return label;
  }

  private boolean isEnglish() {
    return getSharedPreferences("RIVLYX", MODE_PRIVATE).getString("language", "nl").equals("en");
  }

  /**
   * Chooses between the Dutch and English text from the stored language, which defaults to Dutch.
   */
  private String loc(String nl, String en) {
    return isEnglish() ? en : nl;
  }

  /**
   * Builds a non-cancelable modal card and stores its text, progress bar and percent views in
   * fields so progress callbacks can update them. The progress bar stays indeterminate until the
   * first percent arrives.
   */
  private void showLoading(String originalName) {
    // Keep the display awake while the native import is running.
    nativeLoading = true;
    syncScreenAwake();
    final int gold = Color.rgb(218, 179, 111);
    final int ink = Color.rgb(14, 20, 29);

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(24), dp(22), dp(24), dp(23));
    card.setBackground(surface(ink, Color.rgb(164, 126, 68), 18, 1));

    TextView product = dialogLabel("RIVLYX  ·  CAD VIEWER", 11, gold, true);
    product.setLetterSpacing(0.20f);
    card.addView(product);

    TextView title = dialogLabel(loc("STEP-BESTAND VERWERKEN", "PROCESSING STEP FILE"), 19, Color.rgb(246, 229, 196), true);
    title.setLetterSpacing(0.05f);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = dp(13);
    card.addView(title, titleParams);

    View divider = new View(this);
    divider.setBackgroundColor(Color.rgb(74, 64, 46));
    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
    dividerParams.topMargin = dp(19);
    dividerParams.bottomMargin = dp(18);
    card.addView(divider, dividerParams);

    TextView file = dialogLabel(originalName, 13, Color.rgb(231, 230, 223), true);
    file.setMaxLines(2);
    file.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    card.addView(file);

    loadingText = dialogLabel(loc("OneDrive-bestand lokaal voorbereiden…", "Preparing OneDrive file locally…"), 12, Color.rgb(174, 184, 196), false);
    loadingText.setLineSpacing(dp(3), 1f);
    LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    messageParams.topMargin = dp(12);
    card.addView(loadingText, messageParams);

    loadingProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    loadingProgress.setIndeterminate(true);
    loadingProgress.setIndeterminateTintList(ColorStateList.valueOf(gold));
    loadingProgress.setProgressTintList(ColorStateList.valueOf(gold));
    loadingProgress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(65, 56, 43)));
    loadingProgress.setSecondaryProgressTintList(ColorStateList.valueOf(gold));
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5));
    progressParams.topMargin = dp(21);
    card.addView(loadingProgress, progressParams);

    loadingPercent = dialogLabel("…", 14, gold, true);
    loadingPercent.setGravity(Gravity.END);
    LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    percentParams.topMargin = dp(8); card.addView(loadingPercent, percentParams);

    TextView safety = dialogLabel(loc("Je oorspronkelijke CAD-bestand blijft ongewijzigd", "Your original CAD file remains unchanged"), 10, Color.rgb(124, 139, 151), false);
    LinearLayout.LayoutParams safetyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    safetyParams.topMargin = dp(17);
    card.addView(safety, safetyParams);

    loadingDialog = new Dialog(this);
    loadingDialog.setCancelable(false);
    loadingDialog.setContentView(card);
    Window window = loadingDialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // The dialog window keeps the screen on by itself as well as through nativeLoading.
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.dimAmount = 0.74f;
      window.setAttributes(attributes);
    }
    loadingDialog.show();
    if (loadingDialog.getWindow() != null) {
      int width = Math.min(dp(460), getResources().getDisplayMetrics().widthPixels - dp(36));
      loadingDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  /**
   * Nulling the view fields makes later progress messages skip the UI updates.
   */
  private void dismissLoading() {
    // The native import no longer needs to keep the screen on.
    nativeLoading = false;
    syncScreenAwake();
    if (loadingDialog != null) {
      loadingDialog.dismiss();
    }
    loadingDialog = null;
    loadingText = null;
    loadingProgress = null;
    loadingPercent = null;
  }

  /**
   * Answers the page's chooser at most once and then forgets the callback.
   */
  private void finishChooser(Uri[] result) {
    if (pendingFileChooser != null) {
      pendingFileChooser.onReceiveValue(result);
      pendingFileChooser = null;
    }
  }

  /**
   * The collision binding is released first. activityDestroyed is set before dismissLoading, so
   * that call's syncScreenAwake leaves the window alone. The pending chooser is answered with null
   * before the WebView is destroyed.
   */
  @Override protected void onDestroy() {
    releaseCollisionService();
    activityDestroyed = true;
    releaseWarmConverter();
    dismissLoading();
    finishChooser(null);
    if (browser != null) {
      browser.destroy();
      browser = null;
    }
    super.onDestroy();
  }
}
