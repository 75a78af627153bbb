/*
 * Checks ScriptPreprocessor against scripts held in a map; the lambda source returns null for any
 * unknown name. One test expands a //#CALL into a //#MACRO file with its parameters substituted,
 * then runs the result. The other test checks the messages for a missing file and for an empty
 * parameter name.
 */
package pl.veldevex.globalservice.scripting;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import pl.veldevex.globalservice.scripting.ast.AST;
import pl.veldevex.globalservice.scripting.ast.ASTContext;
import pl.veldevex.globalservice.scripting.compiler.ScriptParser;
import pl.veldevex.globalservice.scripting.compiler.ScriptPreprocessor;

public class PreprocessorTest {

	private final Map<String, String> files = new HashMap<>();

	private final ScriptPreprocessor.PreprocessorScriptSource source =
		name -> files.containsKey(name) ? new ByteArrayInputStream(files.get(name).getBytes()) : null;

	@Test
	public void includesFilesWithMacroArguments() throws IOException {
		// //#CALL names the file, then backslash-separated arguments that bind in order to the
		// macro's VAR and AMOUNT.
		files.put("main", "x = 1;\n//#CALL add\\x\\5\nreturn x;");
		files.put("add", "//#MACRO VAR, AMOUNT\nVAR = VAR + AMOUNT; // VAR grows");
		String text = ScriptPreprocessor.preprocess("main", source);
		// Substitution also reaches the trailing comment ("VAR grows" becomes "x grows"); the call
		// is framed by //INCLUDED and //ENDCALL lines, and the output ends with a newline.
		assertEquals("x = 1;\n//CALL add\\x\\5\n//INCLUDED 'add': x5\nx = x + 5; // x grows\n//ENDCALL add\\x\\5\nreturn x;\n", text);
		// x = 1 followed by x = x + 5 returns 6.
		assertEquals(6, AST.execute(new ASTContext(), ScriptParser.compile(text)));

		ScriptPreprocessor pr = new ScriptPreprocessor(source);
		pr.process("main");
		assertEquals(text, pr.toString());
		String used[] = pr.getUsedFiles();
		Arrays.sort(used);
		assertArrayEquals(new String[] { "add", "main" }, used);
	}

	@Test
	public void refusesMissingFileAndMissingParameterName() {
		try {
			ScriptPreprocessor.preprocess("nope", source);
			fail();
		} catch (Exception e) {
			assertEquals("Missing required file: nope", e.getMessage());
		}
		// Both an empty name between commas and a bare //#MACRO with no names give the same
		// message.
		for (String macro : new String[] { "//#MACRO A,,B", "//#MACRO" }) {
			files.put("m", macro + "\nA = 1;");
			try {
				ScriptPreprocessor.preprocess("m", source);
				fail(macro);
			} catch (IOException e) {
				assertEquals("Missing paramter name in m", e.getMessage());
			}
		}
	}
}
