/*
 * Gives scripts reflective access to Java classes, plus system properties and the clock. Lookup
 * and construction failures are written to the current AST context's error log and returned as
 * null instead of thrown.
 */
package pl.veldevex.globalservice.scripting.env;

import pl.veldevex.globalservice.scripting.ast.AST;

public class JavaEnv
{
	/**
	 * Loads the class and then uses its no-argument constructor through Class.newInstance. Any
	 * failure at either step yields null.
	 */
	public Object newInstance(String className)
	{
		Class c;
		try {
			c = Class.forName(className);
		} catch(ClassNotFoundException e) {
			AST.getCurrentContext().error("Class for name '" + className + "' not found. Exception: " + e.toString());
			return null;
		}

		try {
			return c.newInstance();
		} catch(Exception e) {
			AST.getCurrentContext().error("Excetion while creating new instance of class: " + c.getName() + " with exception: " + e);
		}
		return null;
	}

	public Class forName(String className)
	{
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			AST.getCurrentContext().error("Class for name '" + className + "' not found. Exception: " + e);
			return null;
		}
	}

	public String getSystemProperty(String name)
	{
		return System.getProperty(name);
	}

	/**
	 * Get current time as UNIX timestamp
	 */
	public int time()
	{
		// Seconds since the epoch, truncated to int.
		return (int)(System.currentTimeMillis() / 1000);
	}
}
