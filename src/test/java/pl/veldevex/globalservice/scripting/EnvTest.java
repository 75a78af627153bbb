/*
 * Tests the host objects a script sees and the file-backed storage. One script calls console,
 * java, window and storage in turn. The test then checks the recorded log lines, what storage kept
 * and the SleepResponse that ended the run. The second test writes bytes through
 * PersistentStorageFileImpl inside a JUnit temporary folder and reads them back.
 */
package pl.veldevex.globalservice.scripting;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.veldevex.globalservice.scripting.ast.AST;
import pl.veldevex.globalservice.scripting.ast.ASTContext;
import pl.veldevex.globalservice.scripting.compiler.ScriptParser;
import pl.veldevex.globalservice.scripting.env.ConsoleLog;
import pl.veldevex.globalservice.scripting.env.JavaEnv;
import pl.veldevex.globalservice.scripting.env.PersistentStorageFileImpl;
import pl.veldevex.globalservice.scripting.env.ScriptStorage;
import pl.veldevex.globalservice.scripting.env.ScriptWindow;
import pl.veldevex.globalservice.scripting.env.SleepResponse;

public class EnvTest {

	/**
	 * JUnit creates a fresh directory before each test and deletes it afterwards, so saved files
	 * never leak between runs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scriptEnvironment() {
		RecordingLog log = new RecordingLog();
		ASTContext c = new ASTContext(log);
		ScriptStorage storage = new ScriptStorage();
		c.add("console", new ConsoleLog());
		c.add("java", new JavaEnv());
		c.add("window", new ScriptWindow());
		c.add("storage", storage);
		// window.returnSleep(30) ends execution, so the final storage line never runs;
		// storage.get("c") is "String/" because "String" comes from the class's simple name and
		// "/" from file.separator.
		Object res = AST.execute(c, ScriptParser.compile(String.join("\n",
			"console.log(\"count\", 2); console.debug(\"d\"); console.warn(\"w\");",
			"sb = java.newInstance(\"java.lang.StringBuilder\");",
			"sb.append(java.forName(\"java.lang.String\").getSimpleName()).append(java.getSystemProperty(\"file.separator\"));",
			"java.newInstance(\"no.such.Klass\");",
			"storage.put(\"a\", 1); storage.set(\"b\", 2); storage.setItem(\"c\", sb.toString());",
			"storage.remove(\"a\"); storage.removeItem(\"b\");",
			"m = window.newHashMap(); m.put(\"list\", window.newLinkedList()); m.put(\"array\", window.newArray());",
			"storage.setItem(\"m\", m); storage.setItem(\"hex\", window.toHex(storage.get(\"c\")));",
			"storage.setItem(\"time\", java.time());",
			"window.returnSleep(30);",
			"storage.setItem(\"after\", 1);")));
		assertEquals(30, ((SleepResponse) res).time);
		assertNull(storage.getItem("after"));
		// As asserted, console.log is recorded at INFO, debug at TRACE and warn at ERROR, with
		// arguments joined by spaces.
		assertTrue(log.lines.containsAll(java.util.Arrays.asList("INFO count 2", "TRACE d", "ERROR w")));
		// An unknown class is logged rather than stopping the script, because later lines still
		// store their values.
		assertTrue(log.has("ERROR Class for name 'no.such.Klass' not found."));
		assertNull(storage.get("a"));
		assertNull(storage.get("b"));
		assertEquals("String/", storage.get("c"));
		// Each char of "String/" becomes two hex digits, for example 'S' gives 53 and '/' gives
		// 2f.
		assertEquals("537472696e672f", storage.get("hex"));
		HashMap m = (HashMap) storage.get("m");
		assertTrue(m.get("list") instanceof LinkedList && m.get("array") instanceof ArrayList);
		// java.time() returns whole seconds as an Integer; five seconds of slack cover a slow run.
		assertEquals(System.currentTimeMillis() / 1000, (Integer) storage.get("time"), 5);
	}

	@Test
	public void fileStorageSavesAndLoads() throws Exception {
		PersistentStorageFileImpl fs = new PersistentStorageFileImpl(new File(tmp.getRoot(), "state.bin"));
		// Before the first save the file does not exist, and load returns null.
		assertNull(fs.load());
		// try-with-resources closes the stream so the bytes are on disk before load reads them.
		try (OutputStream os = fs.save()) {
			os.write(new byte[] { 1, 2, 3 });
		}
		assertArrayEquals(new byte[] { 1, 2, 3 }, fs.load().readAllBytes());
	}
}
