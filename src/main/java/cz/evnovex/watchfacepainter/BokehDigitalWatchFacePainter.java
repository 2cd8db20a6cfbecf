/*
 * Renders a digital watch face in two passes. erase paints the background: a scaled image shifted
 * by the parallax values and covered by black gradient foils, or plain black when dimmed. draw
 * then adds the time, the date, a battery line across the middle and, lower down, a battery icon
 * with its percentage. initialize must run first because it builds the paints and both battery
 * items, and initializeBokeh must run before any non-dimmed erase. setDateTime and setParallax
 * only store values, which take effect on the next draw or erase.
 */
package cz.evnovex.watchfacepainter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;

public class BokehDigitalWatchFacePainter implements WatchFacePainter {
    private static final String TAG = "BokehDigitalWatchFacePainter";
    private Paint timePaint;
    private Paint datePaint;
    private Paint linePaint;
    private Paint bgPaintAmbient;
    private WatchFaceLayout layout;
    private GradientDrawable topFoil;
    private GradientDrawable bottomFoilNormal;
    private GradientDrawable bottomFoilDark;
    private float batteryIndicatorBottom;
    private float batteryIndicatorSize;
    private BatteryIndicator batteryIndicator;
    private BaseWatchFaceItemContext batteryIndicatorContext;
    private GradientBatteryIndicator batteryLine;
    private BaseWatchFaceItemContext batteryLineContext;

    private String dateText = "";
    private String timeText = "";

    private float currentParallaxX = 0;
    private float currentParallaxY = 0;

    private Bitmap bgBitmap;

    private int xParallaxPadding = 0;
    private int yParallaxPadding = 0;

    private InvalidateListener invalidateListener;
    private int batteryLevel = 100;
    private boolean batteryCharging = false;

    public void setDateTime(String date, String time) {
        dateText = date;
        timeText = time;
    }

    public void setParallax(float x, float y) {
        currentParallaxX = x;
        currentParallaxY = y;
    }

    public void setBattery(int level, boolean charging) {
        batteryLevel = level;
        batteryCharging = charging;
        batteryIndicator.setLevel(level);
        batteryIndicator.setCharging(charging);
        batteryLine.setLevel(level);
        batteryLine.setCharging(charging);
    }

    @Override
    public void initialize(Context context, WatchFaceLayout layout, InvalidateListener invalidateListener) {
        this.layout = layout;
        Typeface timeTypeface = Typeface.createFromAsset(context.getAssets(), "Syncopate-Regular.ttf");

        timePaint = new Paint();
        timePaint.setARGB(255, 200, 200, 200);
        timePaint.setStrokeWidth(1f);
        timePaint.setAntiAlias(true);
        timePaint.setStrokeCap(Paint.Cap.ROUND);
        timePaint.setTypeface(timeTypeface);

        datePaint = new Paint();
        datePaint.setARGB(255, 127, 127, 127);
        datePaint.setStrokeWidth(1f);
        datePaint.setAntiAlias(true);
        datePaint.setStrokeCap(Paint.Cap.ROUND);
        datePaint.setTypeface(timeTypeface);
        // Set here so the font metrics read below match the date size that draw uses when the
        // canvas width equals layout.width.
        datePaint.setTextSize(layout.width / 12f);

        linePaint = new Paint();
        linePaint.setARGB(255, 200, 0, 0);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);

        bgPaintAmbient = new Paint();
        bgPaintAmbient.setARGB(255, 0, 0, 0);
        bgPaintAmbient.setStyle(Paint.Style.FILL);

        topFoil = new GradientDrawable();
        topFoil.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        topFoil.setColors(new int[]{
                Color.BLACK,
                0x00000000
        });

        bottomFoilNormal = new GradientDrawable();
        bottomFoilNormal.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        bottomFoilNormal.setColors(new int[]{
                0x00000000,
                Color.BLACK
        });

        bottomFoilDark = new GradientDrawable();
        bottomFoilDark.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        bottomFoilDark.setColors(new int[] {
                0x55000000,
                Color.BLACK
        });

        final Paint.FontMetrics fm = datePaint.getFontMetrics();
        // The icon side equals the text ascent, so the icon is as tall as the date text beside it.
        batteryIndicatorBottom = fm.bottom;
        batteryIndicatorSize = -fm.ascent;

        batteryIndicatorContext = new BaseWatchFaceItemContext(context, invalidateListener);
        // Only the size is fixed here; draw sets the icon's left and top on each frame.
        batteryIndicatorContext.setWidth(batteryIndicatorSize);
        batteryIndicatorContext.setHeight(batteryIndicatorSize);
        batteryIndicator = new BatteryIndicator();
        batteryIndicator.initialize(batteryIndicatorContext);

        batteryLineContext = new BaseWatchFaceItemContext(context, invalidateListener);
        // The line spans 90% of the width starting 5% in and is 1% of the height tall, centred on
        // the middle. For 400 x 400 it is 360 x 4 at left 20, top 198.
        batteryLineContext.setWidth(layout.width * 0.9f);
        batteryLineContext.setHeight(layout.height / 100.0f);
        batteryLineContext.setLeft(layout.width / 20);
        batteryLineContext.setTop(layout.height / 2.0f - layout.height / 200.0f);
        batteryLine = new GradientBatteryIndicator();
        batteryLine.initialize(batteryLineContext);
    }

    @Override
    public void destroy() {
        batteryIndicator.destroy();
        batteryIndicator = null;
        batteryIndicatorContext = null;
        batteryLine.destroy();
        batteryLine = null;
        batteryLineContext = null;
    }

    /**
     * Each padding is maxParallaxRatio of the background size, and the scale is the larger of the
     * two ratios, so the image covers both padded dimensions. For example, a 400 x 400 background
     * with ratio 0.1 needs 480 x 480, and a 960 x 640 source scales by 0.75 to 720 x 480. The raw
     * bitmap is recycled, so the caller must not use it afterwards.
     */
    public void initializeBokeh(Bitmap rawBitmap, int bgWidth, int bgHeight, float maxParallaxRatio) {
        xParallaxPadding = Math.round(bgWidth * maxParallaxRatio);
        yParallaxPadding = Math.round(bgHeight * maxParallaxRatio);
        final int bitmapWidth = bgWidth + 2 * xParallaxPadding;
        final int bitmapHeight = bgHeight + 2 * yParallaxPadding;
        final float bitmapScale = Math.max(bitmapWidth / (float) rawBitmap.getWidth(), bitmapHeight / (float) rawBitmap.getHeight());
        bgBitmap = Bitmap.createScaledBitmap(rawBitmap, Math.round(rawBitmap.getWidth() * bitmapScale), Math.round(rawBitmap.getHeight() * bitmapScale), true);
        rawBitmap.recycle();
    }

    @Override
    public void setAntiAlias(boolean antiAlias) {
        // Only the text and line paints change; the battery icon is drawn with no paint.
        linePaint.setAntiAlias(antiAlias);
        timePaint.setAntiAlias(antiAlias);
        datePaint.setAntiAlias(antiAlias);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        Log.d(TAG, "onVisibilityChanged(" + visible + ")");
        // Passing visibility on lets the battery icon start or stop its charging animation timer.
        batteryIndicator.setVisible(visible);
        batteryLine.setVisible(visible);
    }

    @Override
    public void erase(Canvas canvas, int canvasWidth, int canvasHeight, Rect padding, boolean dimmed, boolean darkenBottomArea, Rect cardBounds) {
        if (dimmed) {
            canvas.drawRect(0, 0, canvasWidth, canvasHeight, bgPaintAmbient);
        } else {
            // Parallax is expected in the range -1 to 1. A value of 0 centres the image. -1 and 1
            // shift it by the full padding.
            float offsetX = (currentParallaxX * xParallaxPadding) - xParallaxPadding;
            float offsetY = (currentParallaxY * yParallaxPadding) - yParallaxPadding;
            // With a padding of 40, parallax 0.5 puts the image at -20 and parallax 0 puts it at
            // -40.
            canvas.drawBitmap(bgBitmap, offsetX, offsetY, null);
            // The top half fades from black to transparent. The bottom half fades to black,
            // starting from transparent, or from a light black tint when darkenBottomArea is set.
            topFoil.setBounds(0, 0, canvasWidth, canvasHeight / 2);
            topFoil.draw(canvas);
            (darkenBottomArea ? bottomFoilDark : bottomFoilNormal).setBounds(0, canvasHeight / 2, canvasWidth, canvasHeight);
            (darkenBottomArea ? bottomFoilDark : bottomFoilNormal).draw(canvas);
        }
    }

    @Override
    public void draw(Canvas canvas, int canvasWidth, int canvasHeight, Rect padding, boolean dimmed, boolean drawLowerArea, Rect cardBounds) {
        // Sizes follow the canvas width. On a 400 px canvas the time is 100 px tall with its
        // baseline 25 px above the centre, at 175, and the date is about 33.3 px tall with its
        // baseline at about 73.3.
        final float timeHeight = canvasWidth / 4.0f;
        timePaint.setTextSize(timeHeight);
        final float timeWidth = timePaint.measureText(timeText);
        final float centerX = canvasWidth / 2f;
        final float centerY = canvasHeight / 2f;
        canvas.drawText(timeText, centerX - (timeWidth / 2), centerY - (timeHeight / 4), timePaint);
        final float dateHeight = canvasWidth / 12.0f;
        datePaint.setTextSize(dateHeight);
        float dateWidth = datePaint.measureText(dateText);
        canvas.drawText(dateText, centerX - (dateWidth / 2), dateHeight * 2.2f, datePaint);
        // The battery line ignores drawLowerArea and cardBounds, so it is drawn on every frame.
        batteryLine.draw(canvas);

        // Battery status is only drawn when no card covers the lower area
        if (cardBounds.height() <= 0 && drawLowerArea) {
            // The status baseline sits one date height above the bottom padding. The icon, a gap
            // of 0.2 icon widths and the text form one group centred horizontally.
            final int bottom = canvasHeight - padding.bottom;
            // A level of 85 gives 85%.
            String batteryText = String.format("%d%%", batteryLevel);
            float batStatWidth = batteryIndicatorSize * 1.2f + datePaint.measureText(batteryText);
            int batStatLeft = Math.round(centerX - (batStatWidth / 2));
            float batStatBottom = bottom - dateHeight;
            batteryIndicatorContext.setLeft(batStatLeft);
            batteryIndicatorContext.setTop(batStatBottom - batteryIndicatorSize);
            batteryIndicator.draw(canvas);
            canvas.drawText(batteryText, batStatLeft + Math.round(batteryIndicatorSize * 1.2f), batStatBottom, datePaint);
        }
    }
}
