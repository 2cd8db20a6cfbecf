package cz.evnovex.bokehwatchfacewidgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {
    private Bitmap bitmap;

    /**
     * Wraps a decoded bitmap that this instance owns and replaces in place.
     */
    private BitmapUtils(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static BitmapUtils fromResource(Resources res, int resourceId) {
        return new BitmapUtils(BitmapFactory.decodeResource(res, resourceId));
    }

    /**
     * Scales so the result fits inside width x height and keeps the aspect ratio, e.g. 400x200
     * inside 100x100 gives 100x50. The old bitmap is recycled, as in limitHeight.
     */
    public BitmapUtils fitInside(int width, int height) {
        float scale = Math.max((float)bitmap.getWidth() / width, (float)bitmap.getHeight() / height);
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() / scale), Math.round(bitmap.getHeight() / scale), true);
        bitmap.recycle();
        bitmap = newBitmap;
        return this;
    }

    /**
     * Scales so the result is exactly `height` tall and keeps the aspect ratio, e.g. 400x200
     * limited to 100 gives 200x100. The old bitmap is recycled, so earlier get() results become
     * unusable.
     */
    public BitmapUtils limitHeight(int height) {
        float scale = (float)bitmap.getHeight() / height;
        int width = Math.round(bitmap.getWidth() / scale);
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        bitmap.recycle();
        bitmap = newBitmap;
        return this;
    }

    public Bitmap get() {
        return bitmap;
    }
}
