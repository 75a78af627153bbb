/*
 * Helper object for scripts that creates collections, converts values to hex and can end a run
 * with a sleep request.
 */
package pl.veldevex.globalservice.scripting.env;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import pl.veldevex.globalservice.scripting.ast.AST;
import pl.veldevex.globalservice.utils.StringUtils;

/**
 * Window with methods available for scripts
 */
public class ScriptWindow
{
	/**
	 * Never returns normally: it throws AST.ReturnException carrying a SleepResponse, which
	 * unwinds script execution.
	 */
	public void returnSleep(int time)
	{
		throw new AST.ReturnException(new SleepResponse(time));
	}

	/**
	 * A String is encoded with the platform default charset. Any other non-null type gives an
	 * empty string.
	 */
	public String toHex(Object obj)
	{
		if(obj == null)
			return null;

		if(obj instanceof byte[])
			return StringUtils.toHexString((byte[])obj);
		else if(obj instanceof String)
			return StringUtils.toHexString(((String)obj).getBytes());
		else
			return "";
	}

	public ArrayList newArray() 
	{
		return new ArrayList();
	}

	public HashMap newHashMap()
	{
		return new HashMap();
	}

	public LinkedList newLinkedList()
	{
		return new LinkedList();
	}
}
