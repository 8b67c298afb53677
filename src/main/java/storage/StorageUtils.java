/*
 * Copies a file or a whole folder tree into target recursively, creating folders as needed and
 * overwriting files already there. The source is left as it is, and each copy gets its source's
 * modification time.
 */
package storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies folders; the source stays, and each copy keeps its modification time.
 */
public class StorageUtils {
    public static void copyDirectory(File source, File target) throws IOException {
        if (source.isDirectory()) {
            // A target folder that already exists is reused, so a copy can merge into it.
            if (!target.exists() && !target.mkdirs()) throw new IOException("Cannot create " + target);
            String[] children = source.list();
            // list returns null on an I/O error instead of throwing, so that case becomes an
            // exception here.
            if (children == null) throw new IOException("Cannot list " + source);
            for (String child : children) copyDirectory(new File(source, child), new File(target, child));
        } else {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        }
        // Set last, after the children are written, because writing into a folder changes its
        // modification time.
        target.setLastModified(source.lastModified());
    }
}
