package app.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Zips a folder into a backup file that can be exported and shared, and restores one. */
public class FileZipper {

    /** A zip written to the app's cache, with the content URI other apps may read it through. */
    public static class ExportFile {
        public final File file;
        public final Uri uri;
        /** the name with its extension, e.g. "cupace_backup_20240101_120000.zip" */
        public final String fullName;
        /** the name without its extension */
        public final String fileName;
        public final String mimeType;

        ExportFile(Context context, File file, String fileName, String ext) {
            this.file = file;
            this.uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            this.fullName = file.getName();
            this.fileName = fileName;
            this.mimeType = "application/" + ext.replace(".", "");
        }

        public long getSizeKb() {
            return file.length() / 1024;
        }
    }

    /**
     * Zips the files of folder into the cache folder "exports" as prefix + ext, with the date and
     * time between them when timestamped.
     */
    public static ExportFile zipFile(Context context, String folder, String prefix, String ext, boolean timestamped)
            throws IOException {
        String fileName = timestamped
                ? prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) : prefix;
        File exports = new File(context.getCacheDir(), "exports");
        if (!exports.isDirectory() && !exports.mkdirs()) throw new IOException("cannot create " + exports);
        File zip = new File(exports, fileName + ext);
        File[] files = new File(folder).listFiles(File::isFile);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files == null ? new File[0] : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
        return new ExportFile(context, zip, fileName, ext);
    }

    /**
     * Extracts the files of the zip at uri into folder. False when nothing could be read from it,
     * as for a file that is not a zip.
     */
    public static boolean unzip(Context context, Uri uri, String folder) {
        File target = new File(folder);
        int extracted = 0;
        try (InputStream stream = context.getContentResolver().openInputStream(uri);
             ZipInputStream in = new ZipInputStream(stream)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                if (!target.isDirectory() && !target.mkdirs()) return false;
                try (FileOutputStream out = new FileOutputStream(new File(target, new File(entry.getName()).getName()))) {
                    copy(in, out);
                }
                extracted++;
            }
        } catch (IOException e) {
            return false;
        }
        return extracted > 0;
    }

    /** Copies what is left of in to out; closes neither. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }
}
