/*
 * Validates and decodes a base64 image setting and draws it as a circle. isValid checks a value
 * without building a Bitmap by reading only the image bounds. bitmap decodes fully and caches the
 * result for the last value seen, under the class lock; a failed decode is cached too, so a bad
 * value is not decoded again. CircleDrawable takes any decoded Bitmap, scales it to cover its
 * bounds and clips it to a circle.
 */
package ps.reso.instaeclipse.utils.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Base64;

/**
 * The spoofed profile picture. The setting holds the image itself, base64-encoded, since the host
 * cannot read the companion's files; "" means off.
 */
public final class SpoofAvatar {

    /** Fits a broadcast with room to spare (about 500 KB of image). */
    static final int MAX_CHARS = 700_000;

    /**
     * The last value passed to bitmap and its decoded result; a new value replaces both, so only
     * one image is held.
     */
    private static String cachedValue;
    private static Bitmap cachedBitmap;

    private SpoofAvatar() {}

    /** "" (off) or a decodable image within the size cap. */
    public static boolean isValid(String value) {
        if (value == null) return false;
        // Empty is valid because it means off.
        if (value.isEmpty()) return true;
        // The length check runs before decoding, so an oversized value is refused without
        // allocating its bytes.
        if (value.length() > MAX_CHARS) return false;
        byte[] bytes = decode(value);
        if (bytes == null) return false;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // With inJustDecodeBounds set, no pixels are allocated; a positive width and height mean
        // BitmapFactory recognised the bytes as an image.
        return bounds.outWidth > 0 && bounds.outHeight > 0;
    }

    /** The image, decoded once per value: the same value gives the same Bitmap instance. */
    public static synchronized Bitmap bitmap(String value) {
        if (value == null || value.isEmpty()) return null;
        if (value.equals(cachedValue)) return cachedBitmap;
        // An oversized value is cached with a null bitmap, like an undecodable one, so neither the
        // check nor the decode is repeated for it.
        byte[] bytes = value.length() <= MAX_CHARS ? decode(value) : null;
        cachedValue = value;
        cachedBitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return cachedBitmap;
    }

    private static byte[] decode(String value) {
        try {
            // Malformed base64 raises IllegalArgumentException, which becomes null here.
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
    }

    /** The bitmap centre-cropped into a circle filling the bounds; no intrinsic size. */
    public static final class CircleDrawable extends Drawable {
        public final Bitmap bitmap;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Matrix matrix = new Matrix();

        public CircleDrawable(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Empty bounds or a zero-sized bitmap would make the scale divide by zero or draw
            // nothing, so drawing is skipped.
            if (b.isEmpty() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return;
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The larger factor makes the image cover the bounds and crops the other axis.
            // Example: a 200x100 bitmap in 100x100 bounds gives max(0.5, 1.0) = 1.0, and the
            // translate below shifts it by (100 - 200) / 2 = -50 to centre it.
            float scale = Math.max(b.width() / (float) bitmap.getWidth(), b.height() / (float) bitmap.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate(b.left + (b.width() - bitmap.getWidth() * scale) / 2f,
                    b.top + (b.height() - bitmap.getHeight() * scale) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            // The radius is half the shorter side, so in non-square bounds the circle touches only
            // the short edges.
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, paint);
        }

        /**
         * -1 means no intrinsic size, so the drawable is sized from its bounds rather than from
         * the bitmap.
         */
        @Override public int getIntrinsicWidth() { return -1; }
        @Override public int getIntrinsicHeight() { return -1; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
        /**
         * Translucent because the corners outside the circle are left transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
