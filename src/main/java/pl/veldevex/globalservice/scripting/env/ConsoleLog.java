/*
 * Gives scripts a console-like object whose call method sends the joined arguments to the current
 * AST context's log levels. Field reads and writes do nothing and return null.
 */
package pl.veldevex.globalservice.scripting.env;

import pl.veldevex.globalservice.scripting.ast.AST;
import pl.veldevex.globalservice.scripting.ast.ASTObject;

public class ConsoleLog implements ASTObject
{
	/**
	 * Joins the arguments with single spaces; StringBuffer.append renders a null argument as
	 * "null".
	 */
	private static String concat(Object args[])
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0 ; i < args.length ; i++)
		{
			if(i > 0)
				sb.append(' ');
			sb.append(args[i]);
		}
		return sb.toString();
	}

	public Object getField(String field)
	{
		return null;
	}

	public Object setField(String field, Object value)
	{
		return null;
	}

	/**
	 * info and log go to info, debug and trace go to trace, and error and warn go to error. Any
	 * other name is ignored, and every call returns null.
	 */
	public Object call(String method, Object args[])
	{
		if("info".equals(method) || "log".equals(method))
			AST.getCurrentContext().info(concat(args));
		if("debug".equals(method) || "trace".equals(method))
			AST.getCurrentContext().trace(concat(args));
		if("error".equals(method) || "warn".equals(method))
			AST.getCurrentContext().error(concat(args));
		return null;
	}
}
