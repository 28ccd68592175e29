/*
 * Bitmap helpers: one returns a rotated copy of a bitmap, and the other encodes a bitmap as JPEG
 * bytes.
 */
package com.hp.ibfs.copyprotection.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class CopyProtectionImageUtils {

    public static Bitmap rotateBtmp(Bitmap croppedBMP, int degree) {
        Bitmap _croppedBMP;

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Filtering is on, and the output size follows the rotated bounds, so turning a 100x50
        // bitmap by 90 degrees yields a 50x100 bitmap.
        _croppedBMP = Bitmap.createBitmap(croppedBMP, 0, 0,
                croppedBMP.getWidth(), croppedBMP.getHeight(), matrix, true);

        return _croppedBMP;

    }

    public static byte[] convertBtmpToByteArray(Bitmap thisBtmp){

        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting. JPEG has no alpha channel, so any transparency
        // is lost.
        thisBtmp.compress(Bitmap.CompressFormat.JPEG, 100, bStream);

        byte[] byteData = bStream.toByteArray();

        return byteData;
    }

}
