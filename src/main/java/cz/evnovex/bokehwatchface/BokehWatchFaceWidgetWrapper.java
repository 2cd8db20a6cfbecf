/*
 * Binds to an extension service in a chosen package and talks to it through Messenger messages,
 * turning the WatchfaceWidget calls into outgoing messages and handing rendered bitmaps back to a
 * listener. Call bind first and wait for onWrapperConnected before anything else. Until then, and
 * after unbind or a disconnect, every outgoing call is silently skipped because the bound flag is
 * false. Replies come back through incomingMessenger, which create and onConfigurationChanged
 * attach as replyTo. The service connection, the bound flag and both messengers are shared state
 * that the connection callbacks and unbind keep in step.
 */
package cz.evnovex.bokehwatchface;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import cz.evnovex.bokehwatchfacewidgets.Constants;
import cz.evnovex.bokehwatchfacewidgets.WatchfaceWidget;
import cz.evnovex.bokehwatchfacewidgets.WatchfaceWidgetConfiguration;

import java.util.HashMap;

@SuppressLint("LongLogTag")
public class BokehWatchFaceWidgetWrapper implements WatchfaceWidget
{
    public static class WrapperNotBoundException extends Exception {}
    private static final String TAG = "BokehWatchFaceWidgetWrapper";
    public BokehWatchFaceWidgetWrapper()
    {
    }

    /**
     * Set true only in onServiceConnected and false on unbind or disconnect; each outgoing method
     * checks it before touching outgoingMessenger.
     */
    private boolean bound = false;
    public boolean isBound()
    {
        return bound;
    }

    /**
     * The listener is stored before binding because onServiceConnected calls it directly, so it
     * must be non-null. The return value of bindService only says the request was accepted; the
     * connection exists once onWrapperConnected fires.
     */
    public boolean bind(final Context context, final WatchFaceWidgetListener listener, String packageName)
    {
        Log.i(TAG, "Binding to the service");
        // The service is found by its action name, limited to packageName so only that extension
        // package can answer; BIND_AUTO_CREATE starts the service if it is not running.
        Intent i = new Intent("cz.evnovex.bokehwatchface.ext.HalfExtension");
        i.setPackage(packageName);
        this.listener = listener;
        return context.bindService(i, connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    /**
     * State is cleared here by hand because Android does not call onServiceDisconnected for a
     * deliberate unbind; the listener is not told. Call only after a bind that returned true.
     */
    public void unbind(final Context context)
    {
        Log.i(TAG, "Unbinding from the service");
        context.unbindService(connection);
        outgoingMessenger = null;
        bound = false;
    }

    private HashMap<Integer, ResultCallback> mapResults = new HashMap<>();

    private WatchFaceWidgetListener listener = null;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Service connected");
            outgoingMessenger = new Messenger(service);
            bound = true;
            listener.onWrapperConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service disconnected");
            outgoingMessenger = null;
            bound = false;
            if (listener != null) {
                listener.onWrapperDisconnected();
            }
        }
    };

    /**
     * The no-argument Handler takes the Looper of the thread that builds this wrapper, so incoming
     * image messages are handled on that thread.
     */
    private final Messenger incomingMessenger = new Messenger(new IncomingHandler());

    private Messenger outgoingMessenger = null;

    /**
     * Create, destroy, subscribe, unsubscribe and configuration changed go out; only image data
     * comes in. Unknown incoming codes are ignored.
     */
    private void handleIncoming(int message, Bundle data)
    {
        switch (message)
        {
            // rendered images from the extension
            case Constants.MSG_IMAGE_DATA:
                handleImages(data);
                break;
        }
    }

    /**
     * Decodes the main image and an optional ambient image from the message bundle and passes both
     * to the listener.
     */
    private void handleImages(Bundle data)
    {
        try
        {
            // If imageData is missing, buffer.length throws; the catch below only prints the stack
            // trace, so the listener gets nothing for that message.
            byte[] buffer = data.getByteArray("imageData");
            Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

            // The ambient image is optional; without it the listener receives null for bmpAmbient.
            buffer = data.getByteArray("imageDataAmbient");
            Bitmap bmpAmbient = null;
            if (buffer != null)
            {
                bmpAmbient = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            }

            listener.onDataReceived(bmp, bmpAmbient);
        }
        catch (Throwable ex)
        {
            handleException(ex);
        }
    }

    private void handleException(Throwable exception)
    {
        exception.printStackTrace();
    }

    /**
     * Bound to incomingMessenger; forwards the message code and its bundle to handleIncoming.
     */
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            handleIncoming(msg.what, msg.getData());
        }
    }

    /**
     * Sends the screen geometry, burn-in and low-bit flags, text sizes, paddings and the widget
     * configuration as one bundle. The key strings must match what the extension reads. replyTo
     * lets the extension send MSG_IMAGE_DATA back. send throws RemoteException if the service
     * process has died.
     */
    @Override
    public void create(int half, boolean isRound, int burnProtection, boolean lowBitAmbient, int width, int height,
                       float textSizeSmall, float textSizeBig, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                       WatchfaceWidgetConfiguration widgetConfiguration)  throws RemoteException
    {
        if (isBound())
        {
            Bundle data = new Bundle();
            data.putInt("half", half);
            data.putBoolean("isRound", isRound);
            data.putInt("burnProtection", burnProtection);
            data.putBoolean("lowBitAmbient", lowBitAmbient);
            data.putInt("width", width);
            data.putInt("height", height);
            data.putFloat("textSizeSmall", textSizeSmall);
            data.putFloat("textSizeBig", textSizeBig);
            data.putInt("paddingLeft", paddingLeft);
            data.putInt("paddingTop", paddingTop);
            data.putInt("paddingRight", paddingRight);
            data.putInt("paddingBottom", paddingBottom);

            data.putString("dateFormat", widgetConfiguration.dateFormat);
            data.putString("timeFormat", widgetConfiguration.timeFormat);
            data.putInt("colorLight", widgetConfiguration.colorLight);
            data.putInt("colorDark", widgetConfiguration.colorDark);
            data.putInt("colorAccent", widgetConfiguration.colorAccent);

            Message msg = Message.obtain(null, Constants.MSG_CREATE);
            msg.setData(data);
            msg.replyTo = incomingMessenger;
            Log.i(TAG, "Sending create message");
            outgoingMessenger.send(msg);
        }
    }

    /**
     * Carries only the five configuration fields that create also sends, so geometry set at create
     * is left as it was.
     */
    @Override
    public void onConfigurationChanged(WatchfaceWidgetConfiguration widgetConfiguration) throws RemoteException
    {
        if (isBound())
        {
            Bundle data = new Bundle();

            data.putString("dateFormat", widgetConfiguration.dateFormat);
            data.putString("timeFormat", widgetConfiguration.timeFormat);
            data.putInt("colorLight", widgetConfiguration.colorLight);
            data.putInt("colorDark", widgetConfiguration.colorDark);
            data.putInt("colorAccent", widgetConfiguration.colorAccent);

            Message msg = Message.obtain(null, Constants.MSG_CONFIGURATION_CHANGED);
            msg.setData(data);
            msg.replyTo = incomingMessenger;
            Log.i(TAG, "Sending configuration changed message");
            outgoingMessenger.send(msg);
        }
    }

    /**
     * Carries no data and no replyTo.
     */
    @Override
    public void destroy() throws RemoteException
    {
        if (isBound()) {
            Log.i(TAG, "Sending destroy message");
            outgoingMessenger.send(Message.obtain(null, Constants.MSG_DESTROY));
        }
    }

    /**
     * The frequent flag is the only payload, and replyTo is not set here, so replies depend on the
     * messenger given at create.
     */
    @Override
    public void subscribe(boolean frequent) throws RemoteException
    {
        if (isBound())
        {
            Bundle data = new Bundle();
            data.putBoolean("frequent", frequent);
            Message msg = Message.obtain(null, Constants.MSG_SUBSCRIBE);
            msg.setData(data);

            Log.i(TAG, "Sending subscribe message");
            outgoingMessenger.send(msg);
        }
    }

    @Override
    public void unsubscribe() throws RemoteException
    {
        if (isBound())
        {
            Log.i(TAG, "Sending unsubscribe message");
            outgoingMessenger.send(Message.obtain(null, Constants.MSG_UNSUBSCRIBE));
        }
    }

    /**
     * onDataReceived runs on the handler's thread; the connect and disconnect callbacks come from
     * the ServiceConnection.
     */
    public interface WatchFaceWidgetListener
    {
        void onDataReceived(Bitmap bmp, Bitmap bmpAmbient);

        void onWrapperConnected();

        void onWrapperDisconnected();
    }
}
