/*
 * Integer codes for the messages exchanged with a widget service: its handler dispatches on the
 * MSG_ request codes, and replies carrying rendered images use MSG_IMAGE_DATA.
 */
package cz.evnovex.bokehwatchfacewidgets;

public class Constants {
    public static final int MSG_ERROR = 0;
    public static final int MSG_CREATE = 1;
    /**
     * Lies outside the 0 to 5 range of the other MSG_ codes, so they never share a value.
     */
    public static final int MSG_IMAGE_DATA = 1000;
    public static final int MSG_DESTROY = 2;
    public static final int MSG_SUBSCRIBE = 3;
    public static final int MSG_UNSUBSCRIBE = 4;
    public static final int MSG_CONFIGURATION_CHANGED = 5;
    public static final int RESPONSE_SUCCESS = 0;
    public static final int RESPONSE_ERROR = 1;
    public static final int LEFT_HALF = 0;
    public static final int TOP_HALF = 1;
    public static final int RIGHT_HALF = 2;
    public static final int BOTTOM_HALF = 3;
}
