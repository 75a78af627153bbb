/*
 * Receives script messages at trace, info and error severity.
 */
package pl.veldevex.globalservice.scripting.ast;

public interface ASTLog {
	
	public void trace(final String message);

	public void info(final String message);
	
	public void error(final String message);
}
