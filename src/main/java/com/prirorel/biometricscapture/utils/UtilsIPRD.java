/*
 * Writes a bitmap as a JPEG at quality 90 into a "temp" folder under the app's private files
 * directory and returns the written file's absolute path.
 */
package com.prirorel.biometricscapture.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

public class UtilsIPRD {
    private static final Logger LOG = Logger.getLogger("global");

    public static String saveFileInTempFolder(Context context, String filename,
                                              Bitmap bmp) {
        final String filesDir = context.getFilesDir().getAbsolutePath();
        File dir = new File(filesDir + File.separator + "temp");
        // The result of mkdirs is not checked; if the folder cannot be made, opening the stream
        // below throws and the method returns null.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // An existing file with this name is overwritten. Null is returned when writing fails.
        File file = new File(filesDir + File.separator + "temp", filename);
        // Try-with-resources closes the stream on every exit, including the early null return
        // after a failed compress.
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            LOG.info(Log.getStackTraceString(e));
            return null;
        }
        return file.getAbsolutePath();
    }

}
