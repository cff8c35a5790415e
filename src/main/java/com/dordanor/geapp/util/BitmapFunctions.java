package com.dordanor.geapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import com.dordanor.geapp.app.Controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Functions over the bitmaps shown by the application
 */
public class BitmapFunctions
{
    /**
     * Decodes an image of the internal storage of the application sampled down to about the asked size
     * @param name name of the file in the internal storage
     * @param reqWidth width wanted
     * @param reqHeight height wanted
     * @return the decoded bitmap. null if it can't be decoded
     */
    public static Bitmap decodeSampledBitmapFromInternalStorage(String name, int reqWidth, int reqHeight)
    {
        String path = new File(Controller.getInstance().getFilesDir(), name).getAbsolutePath();

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Halves the size while both sides stay at least as big as asked
        options.inSampleSize = 1;
        while ((options.outHeight / (options.inSampleSize * 2) >= reqHeight)
                && (options.outWidth / (options.inSampleSize * 2) >= reqWidth))
            options.inSampleSize *= 2;

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Crops a bitmap to a circle
     * @param bitmap bitmap to crop
     * @return a new bitmap with the circle inscribed in the given one
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap)
    {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * Copies an image, such as one picked in the gallery, into a file
     * @param context context whose content resolver opens the image
     * @param image Uri of the image
     * @param path path of the file written
     * @throws IOException when the image can't be read or the file can't be written
     */
    public static void copyImage(Context context, Uri image, String path) throws IOException
    {
        try (InputStream in = context.getContentResolver().openInputStream(image);
             FileOutputStream out = new FileOutputStream(path)) {
            byte[] buff = new byte[1024];
            int read;
            while ((read = in.read(buff)) != -1)
                out.write(buff, 0, read);
        }
    }
}
