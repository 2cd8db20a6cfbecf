/*
 * Base for bound widget services that talk to the watch face through Messenger objects. onBind
 * hands out the binder of a Messenger whose IncomingHandler turns each request code into a call on
 * the abstract WatchfaceWidget methods. MSG_CREATE also stores the request's replyTo messenger,
 * which sendData later uses to push rendered bitmaps back as PNG bytes, and onUnbind clears it
 * again. Images can therefore only be delivered between a MSG_CREATE and the next unbind. Failures
 * in dispatch or sending are only printed, never rethrown.
 */
package cz.evnovex.bokehwatchfacewidgets;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public abstract class WatchfaceWidgetServiceBase extends Service implements WatchfaceWidget {
    private static final String TAG = "WatchfaceWidgetServiceBase";
    /**
     * The handler is built while the service object is constructed, so it runs on that thread's
     * looper and handles requests one at a time.
     */
    private final Messenger incomingMessenger = new Messenger(new IncomingHandler());
    private Messenger outgoingMessenger = null;

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind received");
        return incomingMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "onUnbind received");
        boolean retval = super.onUnbind(intent);
        outgoingMessenger = null;
        return retval;
    }

    private void reportException(Throwable ex) {
        ex.printStackTrace();
    }

    /**
     * Encodes data as PNG into the bundle key imageData, and ambientData, when it isn't null, into
     * imageDataAmbient, then sends both in one MSG_IMAGE_DATA message. The quality argument 0 has
     * no effect on lossless PNG.
     */
    protected void sendData(Bitmap data, Bitmap ambientData) {
        Log.v(TAG, "sendData received");
        try {
            final Message msg = Message.obtain(null, Constants.MSG_IMAGE_DATA);
            final Bundle bundle = new Bundle();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            data.compress(Bitmap.CompressFormat.PNG, 0, os);
            os.flush();
            os.close();
            bundle.putByteArray("imageData", os.toByteArray());
            if (ambientData != null) {
                os = new ByteArrayOutputStream();
                ambientData.compress(Bitmap.CompressFormat.PNG, 0, os);
                os.flush();
                os.close();
                bundle.putByteArray("imageDataAmbient", os.toByteArray());
            }
            msg.setData(bundle);
            try {
                // Before MSG_CREATE or after onUnbind, outgoingMessenger is null, and the
                // exception from this call is printed here.
                outgoingMessenger.send(msg);
                Log.v(TAG, "dataSent");
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        } catch (Throwable ex) {
            reportException(ex);
        }
    }

    class IncomingHandler extends Handler {
        private static final String TAG = "IncomingHandler";

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case Constants.MSG_CREATE:
                        Log.v(TAG, "MSG_CREATE received");
                        outgoingMessenger = msg.replyTo;
                        final Bundle data = msg.getData();
                        // These Bundle keys must match the ones the sender writes; a missing key
                        // reads as 0, false or null rather than failing.
                        create(data.getInt("half"), data.getBoolean("isRound"), data.getInt("burnProtection"), data.getBoolean("lowBitAmbient"), data.getInt("width"), data.getInt("height"), data.getFloat("textSizeSmall"), data.getFloat("textSizeBig"), data.getInt("paddingLeft"), data.getInt("paddingTop"), data.getInt("paddingRight"), data.getInt("paddingBottom"), new WatchfaceWidgetConfiguration(data.getString("dateFormat"), data.getString("timeFormat"), data.getInt("colorLight"), data.getInt("colorDark"), data.getInt("colorAccent")));
                        break;
                    case Constants.MSG_DESTROY:
                        Log.v(TAG, "MSG_DESTROY received");
                        destroy();
                        break;
                    case Constants.MSG_SUBSCRIBE:
                        Log.v(TAG, "MSG_SUBSCRIBE received");
                        subscribe(msg.getData().getBoolean("frequent"));
                        break;
                    case Constants.MSG_UNSUBSCRIBE:
                        Log.v(TAG, "MSG_UNSUBSCRIBE received");
                        unsubscribe();
                        break;
                    case Constants.MSG_CONFIGURATION_CHANGED:
                        Log.v(TAG, "MSG_CONFIGURATION_CHANGED received");
                        final Bundle data2 = msg.getData();
                        onConfigurationChanged(new WatchfaceWidgetConfiguration(data2.getString("dateFormat"), data2.getString("timeFormat"), data2.getInt("colorLight"), data2.getInt("colorDark"), data2.getInt("colorAccent")));
                        break;
                }
            } catch (Throwable ex) {
                reportException(ex);
            }
        }
    }
}
