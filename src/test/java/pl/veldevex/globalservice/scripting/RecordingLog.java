/*
 * Records each message an ASTLog receives as one "LEVEL message" string. has matches by prefix, so
 * a test can check messages whose endings vary, such as exception text.
 */
package pl.veldevex.globalservice.scripting;

import java.util.ArrayList;
import java.util.List;

import pl.veldevex.globalservice.scripting.ast.ASTLog;

/** Test helper: an ASTLog that keeps its lines as "LEVEL message". */
public class RecordingLog implements ASTLog {
	public final List<String> lines = new ArrayList<>();

	public void trace(String message) { lines.add("TRACE " + message); }

	public void info(String message) { lines.add("INFO " + message); }

	public void error(String message) { lines.add("ERROR " + message); }

	public boolean has(String start) {
		return lines.stream().anyMatch(l -> l.startsWith(start));
	}
}
