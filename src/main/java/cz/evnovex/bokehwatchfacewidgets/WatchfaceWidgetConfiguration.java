/*
 * Immutable display settings handed to a widget: the date and time format strings and three
 * colours. They are built either from explicit values or from a Wearable DataMap, and saveTo
 * writes them back.
 */
package cz.evnovex.bokehwatchfacewidgets;

import com.google.android.gms.wearable.DataMap;

public class WatchfaceWidgetConfiguration {
    public final String dateFormat;
    public final String timeFormat;
    public final int colorLight;
    public final int colorDark;
    public final int colorAccent;

    public WatchfaceWidgetConfiguration(String dateFormat, String timeFormat, int colorLight, int colorDark, int colorAccent) {
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.colorLight = colorLight;
        this.colorDark = colorDark;
        this.colorAccent = colorAccent;
    }

    /**
     * Reads the same five keys that saveTo writes, so saving and reading back reproduces every
     * field. A key renamed in one place must be renamed in the other.
     */
    public WatchfaceWidgetConfiguration(DataMap dataMap) {
        this.dateFormat = dataMap.getString("dateFormat");
        this.timeFormat = dataMap.getString("timeFormat");
        this.colorLight = dataMap.getInt("colorLight");
        this.colorDark = dataMap.getInt("colorDark");
        this.colorAccent = dataMap.getInt("colorAccent");
    }

    public void saveTo(DataMap dataMap) {
        dataMap.putString("dateFormat", dateFormat);
        dataMap.putString("timeFormat", timeFormat);
        dataMap.putInt("colorLight", colorLight);
        dataMap.putInt("colorDark", colorDark);
        dataMap.putInt("colorAccent", colorAccent);
    }
}
