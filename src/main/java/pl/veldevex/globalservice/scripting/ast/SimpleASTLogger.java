/*
 * Prints each log message to standard output as prefix, timestamp, level and name.
 */
package pl.veldevex.globalservice.scripting.ast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleASTLogger implements ASTLog {

	private final String prefix;
	private final String name;
	private final static SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
	public SimpleASTLogger(String prefix, String name) {
		this.prefix = prefix;
		this.name = name;
	}

	private String formatMessage(String level, String message) {
		String date = null;
		// SimpleDateFormat is not thread-safe, so the one shared formatter is locked while it
		// formats.
		synchronized (sf) {
			date = sf.format(new Date());
		}
		return prefix + "|" + date + "[" + level + "]" + name +" | " + message;
	}
	
	@Override
	public void trace(String message) {
		System.out.println(formatMessage("TRACE", message));
	}

	@Override
	public void info(String message) {
		// The trailing space pads the level to five characters, like TRACE and ERROR, so the
		// columns line up.
		System.out.println(formatMessage("INFO ", message));
	}

	@Override
	public void error(String message) {
		System.out.println(formatMessage("ERROR", message));
	}

}
