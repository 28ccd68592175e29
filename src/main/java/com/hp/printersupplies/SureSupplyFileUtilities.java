package com.hp.printersupplies;

import android.content.Context;

import com.dalmelia.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Text files in the app's private files folder. A name ending in ".zip" is kept as a zip archive
 * holding the text as its one entry, so a large download such as the printer cache takes little
 * room; other names are plain UTF-8 files.
 */
public class SureSupplyFileUtilities {
    private static final String ENCODING = "UTF-8";
    private static final String ZIP_SUFFIX = ".zip";

    private final Context context;

    public SureSupplyFileUtilities(Context context) {
        this.context = context;
    }

    public String fullPath(String fileName) {
        return new File(context.getFilesDir(), fileName).getAbsolutePath();
    }

    public boolean fileExists(String fileName) {
        return new File(fullPath(fileName)).exists();
    }

    /** Returns false when there was no such file. */
    public boolean deleteFile(String fileName) {
        return context.deleteFile(fileName);
    }

    public void writeStringToFile(String fileName, String text) throws IOException {
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

        try {
            if (fileName.endsWith(ZIP_SUFFIX)) {
                ZipOutputStream zip = new ZipOutputStream(out);
                out = zip;
                zip.putNextEntry(new ZipEntry(entryName(fileName)));
                zip.write(text.getBytes(ENCODING));
                zip.closeEntry();
            } else {
                out.write(text.getBytes(ENCODING));
            }
        } finally {
            out.close();
        }
    }

    public String readStringFromFile(String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);

        try {
            if (fileName.endsWith(ZIP_SUFFIX)) {
                ZipInputStream zip = new ZipInputStream(in);
                in = zip;
                if (zip.getNextEntry() == null) {
                    throw new IOException(fileName + " holds no entry");
                }
            }
            return IOUtils.readAllString(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static String entryName(String fileName) {
        return fileName.substring(0, fileName.length() - ZIP_SUFFIX.length()) + ".json";
    }
}
