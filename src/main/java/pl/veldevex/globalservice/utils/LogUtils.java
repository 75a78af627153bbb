package pl.veldevex.globalservice.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils
{
	/**
	 * Exception with its stack trace as text
	 */
	public static String toString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		// Autoflush pushes each printed line into sw before it is read.
		t.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}
}
