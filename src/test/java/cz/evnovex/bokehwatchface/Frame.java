/*
 * Canvas over a fresh bitmap that records each drawText and drawBitmap call made by the face's
 * onDraw, then draws it for real so pixels can be checked too. Tests read the recorded texts,
 * their anti-alias flags and the bitmap positions in call order.
 */
package cz.evnovex.bokehwatchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.wearable.watchface.CanvasWatchFaceService;

import java.util.ArrayList;
import java.util.List;

/** One frame of the face, drawn as the host draws it, with the texts and bitmaps it drew. */
public class Frame extends Canvas {
    public final Bitmap bitmap;
    public final List<String> texts = new ArrayList<>();
    public final List<Boolean> textAntiAlias = new ArrayList<>();
    public final List<PointF> bitmapPositions = new ArrayList<>();

    private Frame(Bitmap bitmap) {
        super(bitmap);
        this.bitmap = bitmap;
    }

    public static Frame draw(CanvasWatchFaceService.Engine engine, int width, int height) {
        Frame frame = new Frame(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        // The bounds match the bitmap, so the face lays out across the whole frame.
        engine.onDraw(frame, new Rect(0, 0, width, height));
        return frame;
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
        // Kept index-aligned with texts, so each text's anti-alias flag sits at the same position.
        textAntiAlias.add(paint.isAntiAlias());
        super.drawText(text, x, y, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        // Only this overload is recorded; bitmaps drawn through other drawBitmap forms do not
        // appear in the list.
        bitmapPositions.add(new PointF(left, top));
        super.drawBitmap(bitmap, left, top, paint);
    }
}
