package cz.evnovex.bokehwatchface.util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil
{
	public static String getLocaleString(JSONObject array) throws JSONException
	{
		return getLocaleString(array, Locale.getDefault());
	}
	
	public static String getLocaleString(JSONObject array, Locale locale) throws JSONException
	{
		return getLocaleString(array, locale.getLanguage());
	}
	
	/**
	 * Looks up the value under the given language key, falling back to the "en" key; getString
	 * throws JSONException when neither key is present.
	 */
	public static String getLocaleString(JSONObject array, String locale) throws JSONException
	{
		return array.has(locale) ? array.getString(locale) : array.getString("en");
	}
}
