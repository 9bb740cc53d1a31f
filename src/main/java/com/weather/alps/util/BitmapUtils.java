package com.weather.alps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

/**
 * Bitmaps for widgets and notifications.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * @return the drawable resource as a bitmap (a vector drawn at its own size); null when it cannot be
     * loaded or has no size
     */
    @Nullable
    public static Bitmap getBitmap(Context context, int drawableId) {
        final Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** @return bitmap mirrored left to right */
    public static Bitmap flipX(Bitmap bitmap) {
        final Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /** Frees bitmap's pixels; null or already freed is fine. */
    public static void cleanup(@Nullable Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * @return the bitmap bytes one widget update may carry: the system allows 1.5 screens of 4-byte
     * pixels
     */
    public static long maxWidgetBitmapMemory(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return 6L * metrics.widthPixels * metrics.heightPixels;
    }
}
