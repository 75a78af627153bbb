package pl.veldevex.globalservice.utils;

import java.util.Arrays;

public class ByteArray
{
	/**
	 * Element by element on unsigned bytes, a shorter prefix first
	 */
	public static int compare(byte a[], byte b[])
	{
		// Bytes count as 0..255, so 0x80 sorts after 0x02.
		return Arrays.compareUnsigned(a, b);
	}
}
