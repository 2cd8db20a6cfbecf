/*
 * Defaults for the parallax switch and for the time and date pattern strings.
 */
package cz.evnovex.watchfacepainter;

public class Constants {
    public static final boolean DEFAULT_PARALLAX_EFFECT = true;
    public static final String DEFAULT_TIME_FORMAT = "h:mm";
    public static final String DEFAULT_DATE_FORMAT = "MMM d, yyyy";
}
