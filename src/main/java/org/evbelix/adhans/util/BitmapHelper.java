package org.evbelix.adhans.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapHelper {

    /**
     * Downloads the image and decodes it scaled down, keeping its proportions, to at most
     * maxWidth by maxHeight.
     */
    public static Bitmap fetchAndRescaleBitmap(String url, int maxWidth, int maxHeight) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        byte[] data;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int len; (len = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, len);
                }
                data = out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            throw new IOException("Not an image: " + url);

        int originalWidth = options.outWidth, originalHeight = options.outHeight;
        float scale = Math.min(1f, Math.min((float) maxWidth / originalWidth, (float) maxHeight / originalHeight));
        // Decodes at the largest power-of-two reduction that is not smaller than the target.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (scale * options.inSampleSize * 2 <= 1f)
            options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null)
            throw new IOException("Could not decode " + url);

        int width = Math.round(originalWidth * scale), height = Math.round(originalHeight * scale);
        if (bitmap.getWidth() == width && bitmap.getHeight() == height)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
