/*
 * Listens for Wearable data layer changes and routes each changed item by its URI path to a
 * BokehWatchFaceService setter. Date and time formats arrive as raw text bytes, the parallax flag
 * as a single byte, and the half-extension package inside a DataMap. handleDataItem is public and
 * static, so other code can feed it items without this service.
 */
package cz.evnovex.bokehwatchface;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

public class SettingsListenerService extends WearableListenerService
{
    public SettingsListenerService()
    {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents)
    {
        // The setters run under this app's own identity rather than the caller's; finally restores
        // the caller's identity even if a handler throws.
        final long origId = Binder.clearCallingIdentity();
        try
        {
            for (DataEvent event : dataEvents)
            {
                // Deleted items are skipped, so removing a setting does not reset it.
                if (event.getType() == DataEvent.TYPE_CHANGED)
                {
                    handleDataItem(SettingsListenerService.this, event.getDataItem());
                }
            }
        }
        finally
        {
            Binder.restoreCallingIdentity(origId);
        }
    }

    /**
     * Unknown paths fall through the switch and are ignored.
     */
    public static void handleDataItem(Context context, DataItem dataItem)
    {
        Uri uri = dataItem.getUri();
        byte[] payload = dataItem.getData();

        switch (uri.getPath())
        {
            case "/settings/dateFormat":
                // new String(byte[]) decodes with the platform default charset.
                updateDateFormat(context, new String(payload));
                break;
            case "/settings/timeFormat":
                updateTimeFormat(context, new String(payload));
                break;
            case "/settings/parallaxEffect":
                // Only the first byte is read: 1 turns parallax on, any other value turns it off,
                // and an empty payload throws.
                updateParallaxEffect(context, payload[0] == 1);
                break;
            case "/extensions":
                DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                // The package name comes from the halfExtensionPackage key; if the key is absent,
                // getString returns null and that null is passed on.
                updateExtensions(context, dataMap.getString("halfExtensionPackage"));
                break;
        }
    }

    private static void updateDateFormat(Context context, String dateFormat)
    {
        BokehWatchFaceService.setDateFormat(context, dateFormat);
    }

    private static void updateTimeFormat(Context context, String timeFormat)
    {
        BokehWatchFaceService.setTimeFormat(context, timeFormat);
    }

    private static void updateParallaxEffect(Context context, boolean parallaxEffect)
    {
        BokehWatchFaceService.setParallaxEffect(context, parallaxEffect);
    }

    private static void updateExtensions(Context context, String halfPackageName)
    {
        BokehWatchFaceService.setHalfPackageName(context, halfPackageName);
    }
}
