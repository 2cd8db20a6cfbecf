/*
 * Example widget extension that renders the current UTC time as text in two colours and hands both
 * bitmaps to the base class through sendData. create fixes the bitmap size and text size, then
 * renders once. A configuration change re-renders with the new format and colours. subscribe
 * starts a self-repeating tick on the main looper at a period chosen by the update rate, and
 * unsubscribe or destroy stop it.
 */
package com.example.timewidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import cz.evnovex.bokehwatchfacewidgets.WatchfaceWidgetConfiguration;
import cz.evnovex.bokehwatchfacewidgets.WatchfaceWidgetServiceBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The widget library's example: an extension that shows the UTC time in the face's lower half, in
 * the face's time format and accent colour. It stands for another app, declared there as a
 * service with action cz.evnovex.bokehwatchface.ext.HalfExtension.
 */
public class TimeWidgetService extends WatchfaceWidgetServiceBase {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int width;
    private int height;
    private float textSize;
    private WatchfaceWidgetConfiguration configuration;
    /**
     * Delay between ticks in milliseconds; zero until subscribe sets it.
     */
    private long period = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            render();
            // Reposts itself after each render, so one post from subscribe keeps the loop running
            // until its callbacks are removed.
            handler.postDelayed(this, period);
        }
    };

    @Override
    public void create(int half, boolean roundDisplay, int burnProtection, boolean lowBitAmbient, int imageWidth, int imageHeight,
                       float textSizeSmall, float textSizeBig, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                       WatchfaceWidgetConfiguration configuration) {
        width = imageWidth;
        height = imageHeight;
        // Half of the big text size, e.g. a big size of 40 gives 20-pixel text.
        textSize = textSizeBig / 2;
        this.configuration = configuration;
        render();
    }

    @Override
    public void onConfigurationChanged(WatchfaceWidgetConfiguration configuration) {
        this.configuration = configuration;
        render();
    }

    @Override
    public void subscribe(boolean higherUpdateRate) {
        // every second while the face is interactive, every minute in ambient mode
        period = higherUpdateRate ? 1000 : 60000;
        // Removing first keeps a single loop when subscribe is called again, e.g. on a switch from
        // 1000 to 60000 ms.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, period);
    }

    @Override
    public void unsubscribe() {
        handler.removeCallbacks(tick);
    }

    @Override
    public void destroy() {
        unsubscribe();
        stopSelf();
    }

    private void render() {
        // The pattern comes from the face's configuration; the zone is forced to UTC so the text
        // ignores the device's default zone.
        SimpleDateFormat format = new SimpleDateFormat(configuration.timeFormat);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = "UTC " + format.format(new Date());
        // The same text rendered twice, once in the accent colour and once in the dark colour.
        sendData(draw(text, configuration.colorAccent), draw(text, configuration.colorDark));
    }

    private Bitmap draw(String text, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Centered horizontally; the y value is the text baseline, so the glyphs sit just above
        // the middle line.
        new Canvas(bitmap).drawText(text, width / 2f, height / 2f, paint);
        return bitmap;
    }
}
