/*
 * Saves two bitmaps of different sizes under the same name. The test then checks that both calls
 * return files/temp/face.jpg and that the file is a JPEG holding the second bitmap.
 */
package com.prirorel.biometricscapture.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UtilsIPRDTest {

    @Test
    public void writesAJpegUnderFilesTempAndOverwritesIt() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        String expected = new File(context.getFilesDir(), "temp/face.jpg").getAbsolutePath();
        assertEquals(expected, UtilsIPRD.saveFileInTempFolder(context, "face.jpg", Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));
        // The second save returns the same path, so saving again under a name replaces the earlier
        // file.
        assertEquals(expected, UtilsIPRD.saveFileInTempFolder(context, "face.jpg", Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888)));

        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(expected, size);
        byte[] jpeg = Files.readAllBytes(Paths.get(expected));
        // Every JPEG starts with the bytes FF D8, its start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xff) << 8 | (jpeg[1] & 0xff));
        // 12x8 is the second bitmap's size, which shows that the second write replaced the first.
        assertEquals(12, size.outWidth);
        assertEquals(8, size.outHeight);
    }
}
