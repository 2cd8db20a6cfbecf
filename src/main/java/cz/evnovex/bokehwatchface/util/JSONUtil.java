/*
 * Picks a localized string from a JSON object keyed by language code, falling back to the "en"
 * entry when that language is absent.
 */
package cz.evnovex.bokehwatchface.util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil
{
	public static String getLocaleString(JSONObject localized) throws JSONException
	{
		return getLocaleString(localized, Locale.getDefault());
	}
	
	public static String getLocaleString(JSONObject localized, Locale locale) throws JSONException
	{
		// Only the language part is used, so a German-Austrian locale looks up "de"; if neither
		// that key nor "en" exists, getString throws JSONException.
		return getLocaleString(localized, locale.getLanguage());
	}
	
	public static String getLocaleString(JSONObject localized, String locale) throws JSONException
	{
		return localized.has(locale) ? localized.getString(locale) : localized.getString("en");
	}
}
