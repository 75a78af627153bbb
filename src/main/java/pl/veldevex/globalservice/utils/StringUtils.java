package pl.veldevex.globalservice.utils;

import java.util.ArrayList;

public class StringUtils
{
	private final static char HEX[] = "0123456789abcdef".toCharArray();

	/**
	 * Two lowercase hex digits a byte
	 */
	public static String toHexString(byte data[])
	{
		return toHexString(data, "");
	}

	/**
	 * Two lowercase hex digits a byte, separator between bytes
	 */
	public static String toHexString(byte data[], char separator)
	{
		return toHexString(data, String.valueOf(separator));
	}

	private static String toHexString(byte data[], String separator)
	{
		// Three chars a byte fits a one-char separator; longer separators make the buffer grow.
		StringBuffer sb = new StringBuffer(data.length * 3);
		for(int i = 0; i < data.length; i++)
		{
			if(i > 0)
				sb.append(separator);
			// The mask drops sign bits: byte 0xc8 (-56) >> 4 is -4, and -4 & 0xf is 0xc, so "c8".
			sb.append(HEX[(data[i] >> 4) & 0xf]).append(HEX[data[i] & 0xf]);
		}
		return sb.toString();
	}

	/**
	 * Reads what toHexString(bytes, separator) wrote: two hex digits a byte, one separator char between
	 */
	public static byte[] fromHexString(String hex)
	{
		// This expects exactly one separator char between bytes: "ca:00:1f" has 8 chars, giving (8
		// + 1) / 3 = 3 bytes.
		byte res[] = new byte[(hex.length() + 1) / 3];
		for(int i = 0; i < res.length; i++)
			res[i] = (byte)Integer.parseInt(hex.substring(i * 3, i * 3 + 2), 16);
		return res;
	}

	/**
	 * Splits on literal separator, empty pieces are kept
	 */
	public static String[] split(String str, String separator)
	{
		ArrayList res = new ArrayList();
		int start = 0;
		int end;
		while((end = str.indexOf(separator, start)) != -1)
		{
			res.add(str.substring(start, end));
			start = end + separator.length();
		}
		// The piece after the last separator is always added, so "a,b," gives "a", "b" and "".
		res.add(str.substring(start));
		return (String[])res.toArray(new String[res.size()]);
	}

	/**
	 * Replaces every occurrence of literal text
	 */
	public static String replace(String str, String what, String with)
	{
		return str.replace(what, with);
	}
}
