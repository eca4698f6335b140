/*
 * Draws an avatar as a circle cut from the centre of a bitmap, set inside a white ring, on a new
 * square bitmap.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Avatar drawing.
 */
public class XDImageHelper {
    /**
     * The centre square of the bitmap as a circle inside a white ring of borderWidth pixels.
     */
    public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // E.g. a 100x80 bitmap with borderWidth 4 gives size 80 and an 88x88 output.
        int diameter = size + 2 * borderWidth;
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float radius = diameter / 2f;

        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius, border);

        Paint image = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Moves the centre square into place: for 100x80 and border 4 the shift is (4 - 10, 4 - 0)
        // = (-6, 4), so source column 10 lands at x 4.
        matrix.setTranslate(borderWidth - (bitmap.getWidth() - size) / 2f, borderWidth - (bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        image.setShader(shader);
        // A circle of radius size/2 over the full white one leaves a white ring exactly
        // borderWidth wide.
        canvas.drawCircle(radius, radius, size / 2f, image);
        return output;
    }
}
