package cz.evnovex.bokehwatchface.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class IOUtil
{
	/**
	 * Reads the whole stream and decodes it with the given charset; the stream is left open.
	 */
	public static String streamToString(InputStream in, String charset) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// read returns -1 at the end of the stream. An empty stream gives an empty string.
		while ((count = in.read(buffer)) >= 0)
		{
			out.write(buffer, 0, count);
		}
		return out.toString(charset);
	}

	/**
	 * Downloads and decodes an image; null when the data is no image.
	 */
	public static Bitmap getBitmapFromURL(String url) throws IOException
	{
		// The finally block closes the stream even when decoding throws.
		InputStream in = new URL(url).openStream();
		try
		{
			return BitmapFactory.decodeStream(in);
		}
		finally
		{
			in.close();
		}
	}
}
