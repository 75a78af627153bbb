/*
 * Wraps one HashMap so scripts can use several naming styles, get/getItem, put/set/setItem and
 * remove/removeItem, on the same entries.
 */
package pl.veldevex.globalservice.scripting.env;

import java.util.HashMap;

/**
 * Key-value storage available for scripts
 */
public class ScriptStorage
{
	private HashMap data;

	public ScriptStorage()
	{
		data = new HashMap();
	}

	public Object get(String field)
	{
 		return data.get(field);
	}

	public Object getItem(String field)
	{
		return data.get(field);
	}

	/**
	 * put and set return the previous value, or null if there was none; setItem discards it.
	 */
	public Object put(String field, Object value)
	{
		return data.put(field, value);
	}

	public Object set(String field, Object value)
	{
		return data.put(field, value);
	}

	public void setItem(String field, Object value)
	{
		data.put(field, value);
	}

	public void removeItem(String field)
	{
		data.remove(field);
	}

	public void remove(String field)
	{
		data.remove(field);
	}

	/**
	 * Shows the map's contents, for logging.
	 */
	public String toString()
	{
		return data.toString();
	}
}
