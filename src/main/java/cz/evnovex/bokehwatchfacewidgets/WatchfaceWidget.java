/*
 * Operations a widget service performs when the watch face asks: WatchfaceWidgetServiceBase
 * implements it and calls each method from its message handler, one per request code (MSG_CREATE,
 * MSG_DESTROY, MSG_SUBSCRIBE, MSG_UNSUBSCRIBE, MSG_CONFIGURATION_CHANGED).
 */
package cz.evnovex.bokehwatchfacewidgets;

import android.os.RemoteException;

public interface WatchfaceWidget {
    void create(int half, boolean roundDisplay, int burnProtection, boolean lowBitAmbient, int imageWidth, int imageHeight, float textSizeSmall, float textSizeBig, final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom, WatchfaceWidgetConfiguration configuration) throws RemoteException;

    void destroy() throws RemoteException;

    void subscribe(boolean higherUpdateRate) throws RemoteException;

    void unsubscribe() throws RemoteException;

    void onConfigurationChanged(WatchfaceWidgetConfiguration configuration) throws RemoteException;
}
