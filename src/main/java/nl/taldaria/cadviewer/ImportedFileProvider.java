/*
 * Serves files by content URI from three app-private places: native model cache files, renamed
 * update APKs and per-import STEP files. Every URI goes through locate, which needs exactly two
 * path segments and checks the folder and name against a pattern for each place. It returns the
 * file only if it exists. query reports name and size from that file, openFile opens it read-only,
 * and writes or other modes are refused.
 */
package nl.taldaria.cadviewer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

/**
 * Read-only provider for import files, native model caches and verified update APKs. insert,
 * delete and update always throw.
 */
public final class ImportedFileProvider extends ContentProvider {
    /**
     * Version prefixes of cache file names; isValidNativeCacheKey accepts any 1-3 digit prefix
     * like these, or none.
     */
    static final String PREVIEW_CACHE_PREFIX = "v16-";
    static final String NATIVE_CACHE_PREFIX = "v17-";

    static boolean isValidNativeCacheKey(final String name) {
        // For example, v17- plus 64 lowercase hex and .jacad passes, as does the bare hash name;
        // uppercase hex or .partial names do not.
        return name != null && name.matches("(?:v[0-9]{1,3}-)?[a-f0-9]{64}\\.jacad");
    }

    private File locate(final Uri uri) throws FileNotFoundException {
        final List<String> segments = uri.getPathSegments();
        // The first segment picks native-cache, updates or an import id, and the second is the
        // file name; any other shape is reported as not found.
        if (segments.size() != 2) throw new FileNotFoundException("Invalid import URI");
        final String file = segments.get(1);
        // Path segments are decoded, so an encoded %2F can yield '/', which is rejected here along
        // with '.' and '..'.
        if (file.isEmpty() || file.contains("/") || file.equals(".") || file.equals("..")) {
            throw new FileNotFoundException("Invalid filename");
        }
        final File target;
        if ("native-cache".equals(segments.get(0))) {
            if (!isValidNativeCacheKey(file)) throw new FileNotFoundException("Invalid cache key");
            target = new File(getContext().getFilesDir(), "native-model-cache/" + file);
        } else if ("updates".equals(segments.get(0))) {
            // Only the name a verified APK is renamed to; "staging-" downloads never match.
            if (!file.matches("RIVLYX-CAD-Viewer-Android-[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}\\.apk")) {
                throw new FileNotFoundException("Invalid update name");
            }
            target = new File(getContext().getCacheDir(), "rivlyx-updates/" + file);
        } else if (!segments.get(0).matches("[a-f0-9-]{36}")) {
            throw new FileNotFoundException("Invalid import UUID");
        } else {
            target = new File(getContext().getCacheDir(), "onedrive-imports/" + segments.get(0) + "/" + file);
        }
        // Directories and missing files are both reported as unavailable.
        if (!target.isFile()) throw new FileNotFoundException("Import unavailable");
        return target;
    }

    @Override public String getType(final Uri uri) {
        final String name = uri.getLastPathSegment();
        // Decides by suffix only: .jacad in any case is binary, and every other name is reported
        // as STEP.
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".jacad")
            ? "application/octet-stream" : "application/step";
    }
    @Override public Cursor query(final Uri uri, final String[] projection,
                                  final String selection, final String[] args,
                                  final String sortOrder) {
        try {
            final File file = locate(uri);
            final String[] columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
            final MatrixCursor cursor = new MatrixCursor(columns);
            final Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                    row[index] = file.getName();
                } else if (OpenableColumns.SIZE.equals(columns[index])) {
                    row[index] = file.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (final FileNotFoundException ignored) {
            // An invalid or missing file yields a null cursor instead of an exception.
            return null;
        }
    }
    @Override public ParcelFileDescriptor openFile(final Uri uri,
                                                   final String mode) throws FileNotFoundException {
        // Only exactly "r" is allowed, so "rw" or "w" fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(locate(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(final Uri uri, final String selection,
                                final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(final Uri uri, final ContentValues values,
                                final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override public boolean onCreate() { return true; }
}
