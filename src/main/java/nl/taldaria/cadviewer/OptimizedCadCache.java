/*
 * Reads and checks compressed JACD1 model cache files. readSourceHash opens the gzip stream,
 * checks the 8-byte magic and the little-endian metadata length, and pulls sourceHash from the
 * start of the JSON metadata. fileSha256 hashes a whole file, and isValidOptimizedCacheFile uses
 * it to compare a v14 file's content with the hash in its name. readExact is the shared loop that
 * fills the header and metadata buffers.
 */
package nl.taldaria.cadviewer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/** Helpers for compressed JACD1 model cache files. */
final class OptimizedCadCache {
    /**
     * "JACD1" plus three zero bytes; all eight are compared, so header bytes 5..7 must be zero.
     */
    static final byte[] MAGIC = new byte[]{'J', 'A', 'C', 'D', '1', 0, 0, 0};
    /**
     * Matches either hex case; readSourceHash lowercases the result.
     */
    static final Pattern SOURCE_HASH = Pattern.compile(
        "\"sourceHash\"\\s*:\\s*\"([a-fA-F0-9]{64})\"");

    private OptimizedCadCache() {}

    /**
     * Reads the lowercase source SHA-256 from the compressed JACD1 metadata.
     * Returns null for quick previews, invalid headers or unreadable files.
     */
    static String readSourceHash(final File file) {
        // Files under 1024 bytes return null without being opened.
        if (file == null || !file.isFile() || file.length() < 1024L) return null;
        try (InputStream raw = new BufferedInputStream(
                new FileInputStream(file), 64 * 1024);
             GZIPInputStream input = new GZIPInputStream(raw, 64 * 1024)) {
            final byte[] header = new byte[12];
            readExact(input, header);
            for (int index = 0; index < MAGIC.length; index++) {
                if (header[index] != MAGIC[index]) return null;
            }
            // Long arithmetic keeps 0xFFFFFFFF positive, so the range check rejects it instead of
            // it wrapping negative.
            final long metaLength = (header[8] & 255L)
                | ((header[9] & 255L) << 8)
                | ((header[10] & 255L) << 16)
                | ((header[11] & 255L) << 24);
            // Metadata under 50 bytes or over 128 MiB is rejected.
            if (metaLength < 50L || metaLength > 128L * 1024L * 1024L) return null;
            // Reads at most the first 8 KiB of metadata, so a sourceHash placed later is not found
            // and null is returned.
            final byte[] metaBytes = new byte[(int) Math.min(8L * 1024L, metaLength)];
            readExact(input, metaBytes);
            final String meta = new String(metaBytes, StandardCharsets.UTF_8);
            // Matches only the compact spelling without spaces; such previews return null even
            // when they carry a sourceHash.
            if (meta.contains("\"quickPreview\":true")) return null;
            Matcher matcher = SOURCE_HASH.matcher(meta);
            return matcher.find() ? matcher.group(1).toLowerCase(Locale.ROOT) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Returns the lowercase hex SHA-256 of the file's contents. */
    static String fileSha256(final File file) throws IOException {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new BufferedInputStream(
                    new FileInputStream(file), 64 * 1024)) {
                // Reads in 256 KiB chunks, and the whole file is always hashed.
                final byte[] buffer = new byte[256 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            final StringBuilder hex = new StringBuilder(64);
            for (final byte value : digest.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", value & 255));
            }
            return hex.toString();
        } catch (final NoSuchAlgorithmException error) {
            // Wrapped so that callers handle a single IOException type.
            throw new IOException("SHA-256 unavailable", error);
        }
    }

    /**
     * Accepts only a v14 cache file whose name carries the SHA-256 of its own contents.
     */
    static boolean isValidOptimizedCacheFile(final File file) {
        if (file == null) return false;
        final Matcher name = Pattern
            .compile("v14-([a-f0-9]{64})\\.jacad")
            .matcher(file.getName());
        if (!name.matches()) return false;
        // Hashes the full file on every call; unreadable files count as invalid.
        try { return name.group(1).equals(fileSha256(file)); }
        catch (final IOException ignored) { return false; }
    }

    private static void readExact(final InputStream input, final byte[] out) throws IOException {
        for (int offset = 0; offset < out.length; ) {
            int read = input.read(out, offset, out.length - offset);
            // A read of 0 bytes also aborts here, unlike end of stream alone.
            if (read <= 0) throw new IOException("Incomplete JACD1 compressed metadata");
            offset += read;
        }
    }
}
