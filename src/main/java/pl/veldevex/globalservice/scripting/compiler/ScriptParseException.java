/*
 * Parse error that carries the source and a character offset, converted at construction into a
 * 1-based line and column for toString.
 */
package pl.veldevex.globalservice.scripting.compiler;

public class ScriptParseException extends RuntimeException {
	
	private static final long serialVersionUID = 7152166238798372630L;
	private final String input;
	private final int pos;
	
	private final int lineNumber;
	private final int linePos;
	private final int lineStart;
	
	
	public ScriptParseException(String input, final int pos, String message) {
		super(message);
		this.input = input;
		this.pos = pos;
		int c = 0;
		int ln = 1;
		int lls = 0;
		while (c < pos) {
			if (input.charAt(c) == '\n') {
				ln+=1;
				lls = c+1;
			}
			c++;
		}
		lineStart = lls;
		lineNumber = ln;
		linePos = pos - lls + 1;
	}

	public String getInput() {
		return input;
	}

	public int getPos() {
		return pos;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getLinePos() {
		return linePos;
	}
	
	public String toString() {
		return lineNumber + ":" + linePos + " " + getMessage();
	}
	
}
