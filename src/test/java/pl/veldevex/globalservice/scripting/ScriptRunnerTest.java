/*
 * Runs ScriptRunner.main on the sample scripts with System.out captured and restored in finally.
 * It checks two log lines and that "Sleep: 60 s" is printed last. The folder path is relative, so
 * the working directory must contain example/scripts.
 */
package pl.veldevex.globalservice.scripting;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import pl.veldevex.globalservice.scripting.example.ScriptRunner;

public class ScriptRunnerTest {

	@Test
	public void runsTheSample() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ScriptRunner.main(new String[] { "example/scripts", "main.script" });
		} finally {
			System.setOut(out);
		}
		String text = buf.toString();
		assertTrue(text, text.contains("[INFO ]main.script | Threshold warnLevel set to 10"));
		assertTrue(text, text.contains("[INFO ]main.script | Pages printed: 30 high (30)"));
		assertTrue(text, text.endsWith("Sleep: 60 s" + System.lineSeparator()));
	}
}
