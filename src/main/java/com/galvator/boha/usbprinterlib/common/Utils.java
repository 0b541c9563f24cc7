/*
 * Static helpers for a USB printer library. They turn bitmaps into 1-bit data (threshold test,
 * error-diffusion dithering and MSB-first row packing), format byte buffers as hex, and convert
 * between longs and bytes. They also decode printer job ids and firmware versions, and produce a
 * per-install client id. The static contrast value is the shared darkness threshold for
 * isPixelBlack and the one-argument ditherBitmap. The client id is cached in a static field and
 * persisted to SharedPreferences.
 */
package com.galvator.boha.usbprinterlib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Utils
{

	private static void log(String msg)
	{
		Log.d("Utils", msg);
	}

	/**
	 * Darkness threshold on the 0 to 1 scale of invertedLuminance; setContrast changes it
	 * process-wide.
	 */
	private static float contrast = 0.8f;

	public static void setContrast(float val)
	{
		contrast = val;
		log("contrast:" + contrast);
	}

	/**
	 * Packs each row MSB-first, one bit per pixel, with 8 pixels per byte. A pixel sets its bit
	 * unless it is exactly opaque white (-1) or fully transparent black (0). Each row gets
	 * width/8+1 bytes: a 10-pixel row uses 2 bytes, with columns 8 and 9 in bits 7 and 6, and a
	 * 16-pixel row leaves its third byte at 0.
	 */
	public static byte[][] parseBitmap(Bitmap bitmap)
	{
		int height = bitmap.getHeight();
		int width = bitmap.getWidth() / 8 + 1;
		int pixel = 0;
		byte[][] data = new byte[height][width];
		for (int y = 0; y < bitmap.getHeight(); y++)
		{
			for (int x = 0; x < bitmap.getWidth(); x += 8)
			{
				int _byte = 0x00;
				for (int p = 0; p < 8; p++)
				{
					int xC = x + p;
					if (xC < bitmap.getWidth())
					{
						pixel = bitmap.getPixel(xC, y);
						boolean isPixelBlack = (pixel != -1) && (pixel != 0);
						if (isPixelBlack)
						{
							_byte = _byte | (1 << (7 - p));
						}
					}
				}
				data[y][x / 8] = (byte) _byte;
			}
		}
		return data;
	}

	/**
	 * Returns darkness from 0 to 1, scaled by alpha. Opaque black gives 1.0, opaque white gives 0,
	 * and any fully transparent colour returns 0 early.
	 */
	public static float invertedLuminance(int color)
	{
		float alpha = (float) ((color >> 24) & 0xFF) / 255;
		if (0.0f == alpha)
		{
			return 0f;
		}
		float red = (float) ((color >> 16) & 0xFF) / 255;
		float green = (float) ((color >> 8) & 0xFF) / 255;
		float blue = (float) (color & 0xFF) / 255;
		// Weighted sum of the channels using the standard luma coefficients; subtracting it from 1
		// turns brightness into darkness.
		float alumin = 0.2126f * red + 0.7152f * green + 0.0722f * blue;
		alumin = (1 - alumin) * alpha;
		return alumin;
	}

	public static boolean isPixelBlack(int color)
	{
		float alumin = Utils.invertedLuminance(color);

		return alumin > contrast;
	}

	public static Bitmap ditherBitmap(final Bitmap bitmap)
	{
		return ditherBitmap(bitmap, contrast);
	}

	/**
	 * Returns null for a null bitmap or one narrower than 8 pixels. The contrast parameter shadows
	 * the static field.
	 */
	public static Bitmap ditherBitmap(final Bitmap bitmap, final float contrast)
	{
		if (null == bitmap)
			return null;
		final int width = bitmap.getWidth();
		if (width < 8)
			return null;
		final int buffWidth = width;
		int[] buf1 = new int[buffWidth];
		int[] buf2 = new int[buffWidth];
		int[] rawBitmap = new int[width];
		// For example, contrast 0.8 gives THRESHOLD 204, so a pixel needs effective darkness above
		// 204 to turn black.
		final int THRESHOLD = Math.round(255.0f * contrast);
		Bitmap modifiedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
		for (int y = 0; y < bitmap.getHeight(); y++)
		{
			bitmap.getPixels(rawBitmap, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++)
			{
				int rawPixel = rawBitmap[x];
				float alumin = Utils.invertedLuminance(rawPixel);
				final int light = Math.round(alumin * 255.0f);
				// buf1 holds the error accumulated for the current row and buf2 the error for the
				// next row; accumulated error is subtracted from the pixel's darkness.
				final int PixelEff = light - buf1[x];
				boolean black = PixelEff > THRESHOLD;
				// diffuse the quantization error to neighbouring pixels of this and the next row
				int error = (black ? 255 : 0) - PixelEff;
				// The seven weights add up to 16/16. For example, a black pixel at darkness 230
				// gives error 25, and integer division adds 6 to buf1[x+1], lowering the next
				// pixel's effective darkness to light-6.
				if ((x + 1) < width)
				{
					buf1[x + 1] += error * 4 / 16;
					buf2[x + 1] += error * 2 / 16;
				}
				if ((x + 2) < width)
				{
					buf1[x + 2] += error * 3 / 16;
					buf2[x + 2] += error * 1 / 16;
				}
				if (x >= 1)
				{
					buf2[x - 1] += error * 1 / 16;
				}
				if (x >= 2)
				{
					buf2[x - 2] += error * 2 / 16;
				}
				buf2[x] += error * 3 / 16;
				int output = (black) ? Color.BLACK : Color.WHITE;
				rawBitmap[x] = output;

			}
			// Swapping makes the next-row buffer current; the old current buffer is zeroed so it
			// can collect the following row's error.
			int[] temp = buf1;
			buf1 = buf2;
			buf2 = temp;
			for (int x = 0; x < (width); x++)
			{
				buf2[x] = 0;
			}

			modifiedBitmap.setPixels(rawBitmap, 0, width, 0, y, width, 1);
		}
		return modifiedBitmap;
	}


	/**
	 * Shows at most the first 16 bytes as comma-separated two-digit hex, for example {01, ff}; an
	 * empty buffer gives {}.
	 */
	public static String hexBufferToStringShort(byte[] buffer)
	{
		if (null == buffer)
		{
			return "(null)";
		}
		int blength = buffer.length;
		if (blength > 16)
			blength = 16;
		if (blength == 0)
		{
			return "{}";
		}
		ArrayList<String> entries = new ArrayList<String>(blength);
		for (int i = 0; i < blength; i++)
		{
			int b0 = buffer[i] & 0xFF;
			entries.add(String.format("%02x", b0));
		}
		String txt = TextUtils.join(", ", entries);
		return "{" + txt + "}";
	}

	public static String hexBufferToStringShort(byte[] buffer, int offset, int leng)
	{
		if (null == buffer)
		{
			return "(null)";
		}
		// A leng of 0 means the rest of the buffer from offset; larger values are capped there.
		int blength = (0 == leng) ? buffer.length - offset : leng;
		// Caps the count at the bytes remaining after offset; a null buffer returns before any
		// index is used.
		if (blength > buffer.length - offset)
			blength = buffer.length - offset;
		if (blength == 0)
		{
			return "{}";
		}
		ArrayList<String> entries = new ArrayList<String>(blength);
		for (int i = 0; i < blength; i++)
		{
			int b0 = buffer[offset + i] & 0xFF;
			entries.add(String.format("%02x", b0));
		}
		String txt = TextUtils.join(" ", entries);
		return "{" + txt + "}";
	}


	public static String hexBufferToString(byte[] buffer)
	{
		return hexBufferToString(buffer, 0, 0, false);
	}

	public static String hexBufferToString(byte[] buffer, int blength)
	{
		return hexBufferToString(buffer, 0, blength, false);
	}

	public static String hexBufferToString(byte[] buffer, int offset, int leng)
	{
		return hexBufferToString(buffer, offset, leng, false);
	}

	/**
	 * Writes one line per 16 bytes, each starting with a 4-digit hex index. leng 0 means
	 * buffer.length, and the value is used as the end index of the loop, not as a count from
	 * offset.
	 */
	public static String hexBufferToString(byte[] buffer, int offset, int leng, boolean binary)
	{
		StringBuilder str = new StringBuilder(1024);
		str.append("HexBuf:");
		if (null == buffer)
		{
			str.append(" (null)");
		}
		else
		{
			int blength = (0 == leng) ? buffer.length : leng;
			str.append(" [" + blength + "]\n");
			for (int i = offset; i < blength; i += 0x10)
			{
				str.append(String.format("%04x:", i));
				for (int j = 0; j < 0x10; j++)
				{
					int k = i + j;
					if (k < blength)
					{
						int b0 = buffer[k] & 0xFF;
						str.append(String.format(" %02x", b0));
					}
					else
					{
						// Pads the last short line so later columns stay aligned.
						str.append("  -");
					}
				}
				if (binary)
				{
					str.append(" ");
					for (int j = 0; j < 0x10; j++)
					{
						int k = i + j;
						if (k < blength)
						{
							// Bytes are cast straight to char, so 0x80 to 0xFF become large chars
							// that pass the 0x20 test and are printed, not dotted.
							char b0 = (char) buffer[k];
							if (b0 >= 0x20)
							{
								str.append(String.format("%c", b0));
							}
							else
							{
								str.append(".");
							}
						}
						else
						{
							str.append("   ");
						}
					}
				}
				str.append("\n");
			}
		}
		return str.toString();
	}

	public static void printHexBuffer(byte[] buffer, int blength)
	{
		log(Utils.hexBufferToString(buffer, blength));
	}

	public static void printHexBuffer(byte[] buffer)
	{
		log(Utils.hexBufferToString(buffer, 0));
	}

	/**
	 * The upper bound is checked first, so when minValue exceeds maxValue the result is minValue.
	 */
	public static int clamp(int val, int minValue, int maxValue)
	{
		if (val > maxValue)
			val = maxValue;
		if (val < minValue)
			val = minValue;
		return val;
	}

	/**
	 * Both inputs must be non-null, otherwise an AssertionError is thrown; the result holds
	 * buffer1's bytes followed by buffer2's.
	 */
	public static byte[] joinBuffers(byte[] buffer1, byte[] buffer2)
	{
		if (null == buffer1)
		{
			throw new AssertionError();
		}
		if (null == buffer2)
		{
			throw new AssertionError();
		}
		byte[] result = new byte[buffer1.length + buffer2.length];
		int iResult = 0;
		for (int i = 0; i < buffer1.length; i++, iResult++)
			result[iResult] = buffer1[i];
		for (int i = 0; i < buffer2.length; i++, iResult++)
			result[iResult] = buffer2[i];
		return result;
	}

	public static byte[] resizeBuffer(byte[] buffer, int newSize)
	{
		if ((null == buffer) || (newSize <= 0))
			return null;
		// Returns the same array when the size already matches; otherwise it returns a new array
		// that copies min(length, newSize) bytes and leaves the rest zero.
		if (newSize == buffer.length)
			return buffer;
		byte[] newBuffer = new byte[newSize];
		for (int i = 0; i < buffer.length && i < newSize; i++)
			newBuffer[i] = buffer[i];
		return newBuffer;
	}

	public static byte[] getMacAddress()
	{        // hardware address of the wlan0 interface, or null
		byte[] macAddressInfo = null;
		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces)
			{
				if (intf.getName().equalsIgnoreCase("wlan0"))
				{
					macAddressInfo = intf.getHardwareAddress();
					// If wlan0 reports no address the loop keeps searching. Any exception is
					// logged and the method returns whatever was found before it.
					if (macAddressInfo != null)
					{
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			log("cannot get mac address");
			ex.printStackTrace();
		}
		return macAddressInfo;
	}

	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static long uniqueID = 0;

	private static long generateId(Context context)
	{
		if (null == context)
		{
			throw new AssertionError();
		}
		return UUID.randomUUID().getLeastSignificantBits();
	}

	private static long readId(Context context)
	{
		if (null == context)
		{
			throw new AssertionError();
		}
		return context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE).getLong(PREF_UNIQUE_ID, 0L);
	}

	/**
	 * Tries sources in order until one is non-zero: the in-memory cache, SharedPreferences, a MAC
	 * address of at least 8 bytes, and the low 64 bits of a random UUID. Zero always means unset.
	 * The chosen value is committed back to preferences on every call, and synchronized guards the
	 * shared static.
	 */
	public static synchronized long getUniqueClientId(Context context)
	{
		if (0L == uniqueID)
		{
			uniqueID = readId(context);
		}
		if (0L == uniqueID)
		{
			byte[] macAddrs = getMacAddress();
			if ((null != macAddrs) && (macAddrs.length >= 8))
			{
				uniqueID = Utils.bytesToLong(macAddrs);
			}
		}
		if (0L == uniqueID)
		{
			uniqueID = generateId(context);
		}

		SharedPreferences preferences = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREF_UNIQUE_ID, uniqueID);
		editor.commit();
		return uniqueID;
	}


	/**
	 * Big-endian: 0x0102030405060708 becomes {01,02,03,04,05,06,07,08}; bytesToLong reverses it.
	 */
	public static byte[] longToBytes(long x)
	{
		final int nrBytes = 8;
		byte retBytes[] = new byte[nrBytes];
		long lVal = x;
		for (int i = (nrBytes - 1); i >= 0; i--)
		{
			retBytes[i] = (byte) (lVal & 0xFF);
			lVal = lVal >> 8;
		}
		return retBytes;
	}

	public static long bytesToLong(byte[] bytes)
	{
		if ((null == bytes) || (bytes.length < 8))
			return 0;
		long lVal = 0;
		for (int i = 0; i < 8; i++)
		{
			// The & 0xFF stops negative bytes from sign-extending across the upper bits.
			long bVal = (((long) bytes[i]) & 0xFF);
			lVal = lVal << 8;
			lVal = lVal | bVal;
		}
		return lVal;
	}

	/**
	 * The printer id sits in bits 28 to 30, so 0x30000005 gives 3. Negative ids are returned
	 * unchanged.
	 */
	public static int JobIdToPRID(int jobId)
	{
		if (jobId < 0)
			return jobId;
		return (jobId >> 0x1C) & 0x7;
	}

	/**
	 * Lacks the negative check of JobIdToPRID, so negative ids still yield their bits 28 to 30,
	 * for example "0007" for -1.
	 */
	public static String JobIdToStringPRID(int jobId)
	{
		int prid = (jobId >> 0x1C) & 0x7;
		return String.format("%04x", prid);
	}

	/**
	 * Negative ids print in decimal, for example "#(-1)"; others print as four hex digits, for
	 * example "#0003".
	 */
	public static String PRID(int prid)
	{
		String result;
		if (prid < 0)
		{
			result = "#(" + prid + ")";
		}
		else
		{
			result = String.format("#%04x", prid);
		}
		return result;
	}

	public static String JobIdString(int jobId)
	{
		switch (jobId)
		{
			case Constants.JOBID_UNDEFINED:
				return "UNDEFINED";
			case Constants.JOBID_OVERFLOW:
				return "OVERFLOW";
			case Constants.JOBID_WRONG_PRID:
				return "WRONG_PRID";
			default:
				// Shows the printer id and the low 28 bits in decimal, so 0x30000005 prints
				// "#3:5".
				return "#" + JobIdToPRID(jobId) + ":" + (jobId & 0x0fffffff);
		}
	}


	/**
	 * Returns null for a missing or unsuccessful response.
	 */
	public static String firmwareVersionFromPrinterResponse(PrinterResponse response)
	{
		if (null == response)
			return null;
		if (!response.success)
			return null;
		String firmwareVersion = "";
		int val = response.value;
		// Reads the low byte first and adds a dot after each byte, so value 0x0203 gives "3.2.".
		for (int i = 0; i < 2; i++)
		{
			int v2 = val & 0xFF;
			String valStr = String.format("%d.", v2);
			firmwareVersion += valStr;
			val = val >> 8;
		}
		return firmwareVersion;
	}
}
