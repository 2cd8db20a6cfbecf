/*
 * Walks a view tree and sets typefaces loaded from the app's assets on its text views. The
 * Activity and Dialog overloads start from the window's decor view. The recursive overload
 * descends through view groups. Each text view uses its String tag as the asset path, or otherwise
 * the default path. Loaded typefaces are kept in a static map shared by all calls, so an asset
 * that loads successfully is not read again.
 */
package cz.evnovex.bokehwatchface.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

public class TypefaceUtils
{
    private static Typeface typefaceNormal = null, typefaceBold = null;
    private static HashMap<String, Typeface> typefaces = new HashMap();

    public static void applyTypefaces(Activity activity)
    {
        applyTypefaces(activity, activity.getWindow().getDecorView());
    }

    public static void applyTypefaces(Dialog dlg)
    {
        applyTypefaces(dlg.getContext(), dlg.getWindow().getDecorView());
    }

    public static void applyTypefaces(Context context, View view)
    {
        // With no default, text views lacking a String tag keep their current typeface.
        applyTypefaces(context, view, null);
    }

    // A String tag on a TextView names the font asset to apply; loaded fonts are cached by asset path
    public static void applyTypefaces(Context context, View view, String defaultTypeface)
    {
        // Buttons and other TextView subclasses are handled here and are never descended into.
        if (view instanceof TextView)
        {
            Object tag = view.getTag();
            // A String tag wins over the default; a missing or non-String tag falls through to the
            // default path.
            if (tag instanceof String)
            {
                Typeface tf = typefaces.get(tag);
                if (tf == null)
                {
                    tf = Typeface.createFromAsset(context.getAssets(), tag.toString());
                    typefaces.put((String) tag, tf);
                }
                
                if (tf != null)
                {
                    ((TextView) view).setTypeface(tf);
                }
            }
            else if (defaultTypeface != null)
            {
                Typeface tf = typefaces.get(defaultTypeface);
                if (tf == null)
                {
                    tf = Typeface.createFromAsset(context.getAssets(), defaultTypeface);
                    typefaces.put(defaultTypeface, tf);
                }
                
                if (tf != null)
                {
                    ((TextView) view).setTypeface(tf);
                }
            }
        }
        else if (view instanceof ViewGroup)
        {
            // Each child is visited in index order with the same default, so nested groups are
            // handled recursively.
            for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); idx++)
            {
                applyTypefaces(context, ((ViewGroup) view).getChildAt(idx), defaultTypeface);
            }
        }
    }
}
