/*
 * Wraps a native library call that indexes a STEP source. It first confines the source and the
 * worker directory to a private root, then creates the worker directory if needed. Fixed index and
 * preview files are placed inside that worker, and their paths go to the native routine, whose
 * string result is returned.
 */
package nl.taldaria.cadviewer;

import java.io.File;
import java.io.IOException;

final class RivlyxLargeModelEngine {
    static {
        // The native library loads once, when the class initializes, before nativeIndexProof can
        // be called.
        System.loadLibrary("ja_cad_native");
    }

    private RivlyxLargeModelEngine() {}

    static String makeIndexProof(File stepSource, File nativeDir, File privateDir) throws IOException {
        File source = stepSource.getCanonicalFile();
        File worker = nativeDir.getCanonicalFile();
        File privateRoot = privateDir.getCanonicalFile();
        if (!source.isFile() || source.length() == 0) throw new IOException("STEP source is missing");
        // Canonical paths must lie strictly under the private root, and the source and worker must
        // differ.
        if (!source.getPath().startsWith(privateRoot.getPath() + File.separator) || !worker.getPath().startsWith(privateRoot.getPath() + File.separator) || source.getPath().equals(worker.getPath())) {
            throw new IOException("Private RIVLYX staging path required");
        }
        if (!worker.isDirectory() && !worker.mkdirs()) throw new IOException("Cannot create private CAD engine worker directory");
        File index = new File(worker, "part21.idx").getCanonicalFile();
        File preview = new File(worker, "first-solid.step").getCanonicalFile();
        // The output paths are checked again after canonicalization, so they must still resolve
        // inside the worker.
        if (!index.getPath().startsWith(worker.getPath() + File.separator) || !preview.getPath().startsWith(worker.getPath() + File.separator)) throw new IOException("Invalid CAD worker output");
        return nativeIndexProof(source.getPath(), index.getPath(), preview.getPath());
    }

    private static native String nativeIndexProof(String sourcePath, String indexPath, String previewPath);
}
