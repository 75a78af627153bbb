/*
 * Runs scripts end to end: source is compiled by ScriptParser, executed by AST.execute in an
 * ASTContext, and the returned value is compared. The tests cover syntax error positions, control
 * flow, logging of uncaught errors and stray break or continue, and calls into plain Java objects
 * and an ASTObject. They also cover hand-built trees, serialized code, left grouping of operators,
 * unsigned byte array comparison, scoping between parent and child contexts, and the
 * SimpleASTLogger line format.
 */
package pl.veldevex.globalservice.scripting;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.HashMap;

import org.junit.Test;

import pl.veldevex.globalservice.scripting.ast.AST;
import pl.veldevex.globalservice.scripting.ast.AST.ASTNode;
import pl.veldevex.globalservice.scripting.ast.ASTContext;
import pl.veldevex.globalservice.scripting.ast.ASTObject;
import pl.veldevex.globalservice.scripting.ast.SimpleASTLogger;
import pl.veldevex.globalservice.scripting.compiler.ScriptLexer;
import pl.veldevex.globalservice.scripting.compiler.ScriptParseException;
import pl.veldevex.globalservice.scripting.compiler.ScriptParser;
import pl.veldevex.globalservice.scripting.env.JavaEnv;
import pl.veldevex.globalservice.scripting.env.ScriptWindow;

public class ScriptEngineTest {

	/**
	 * Trace: the loop skips 2 via continue and breaks at 5, giving s = "0134"; the while stops
	 * when n is 3; sum(3, 1) is 3 + 1 + 2 arguments = 6; 7 / 2 stays integer 3, while 1.5 * 2
	 * gives 3.0.
	 */
	private static final String LANGUAGE = String.join("\n",
		"function sum(a, b) { return a + b + arguments.size(); }",
		"s = \"\";",
		"for (i = 0; i < 10; i = i + 1) {",
		"  if (i == 2) { continue; }",
		"  if (i >= 5 && !(i == 7) || i > 100) { break; }",
		"  s = s + i;",
		"}",
		"n = 0;",
		"while (true) { n = n + 1; if (n != 3) { continue; } else { break; } }",
		"return s + \":\" + sum(n, 4 % 3) + \":\" + (7 / 2) + \":\" + (1.5 * 2);");

	private static Object run(String script) {
		return AST.execute(new ASTContext(), ScriptParser.compile(script));
	}

	@Test
	public void compilesAndReportsSyntaxErrorPosition() {
		assertNotNull(new ScriptParser(new ScriptLexer("x = 1")).parse());
		try {
			ScriptParser.compile("x = 1;\ny = (2 + ;");
			fail();
		} catch (ScriptParseException e) {
			// Line numbers count from 1, so the error on the second source line reports 2.
			assertEquals(2, e.getLineNumber());
			assertEquals(11, e.getLinePos());
		}
	}

	@Test
	public void runsTheLanguage() {
		assertEquals("0134:6:3:3.0", run(LANGUAGE));
		// The first part gives false without evaluating x.y, and the second gives true without it;
		// reading x.y on null would otherwise fail, as the next test shows.
		assertEquals("false,true,true", run("x = null; return (x != null && x.y == 1) + \",\" + (x == null || x.y == 1) + \",\" + (false && false || true)"));
	}

	@Test
	public void logsUncaughtErrorsAndStrayBreakOrContinue() {
		RecordingLog log = new RecordingLog();
		ASTContext c = new ASTContext(log);
		// An uncaught error is returned as the result object instead of being thrown out of
		// execute, and it is also logged.
		assertTrue(AST.execute(c, ScriptParser.compile("x = null; x.y")) instanceof Exception);
		AST.execute(c, ScriptParser.compile("break"));
		AST.execute(c, ScriptParser.compile("continue"));
		assertTrue(log.has("ERROR Got uncaught exception: "));
		assertTrue(log.has("ERROR Break without loop statement!"));
		assertTrue(log.has("ERROR Continue without loop statement!"));
	}

	@Test
	public void callsJava() {
		ASTContext c = new ASTContext();
		c.add("big", BigInteger.TEN);
		c.add("java", new JavaEnv());
		c.add("window", new ScriptWindow());
		c.add("obj", new ASTObject() {
			final HashMap fields = new HashMap();
			// Every method call on obj arrives here by name, so obj.twice(4) yields "twice" plus 4
			// * 2, giving "twice8".
			public Object call(String name, Object args[]) { return name + AST.toInt(args[0]) * 2; }
			public Object getField(String name) { return fields.get(name); }
			public Object setField(String name, Object value) { return fields.put(name, value); }
		});
		Object res = AST.execute(c, ScriptParser.compile(
			"p = java.newInstance(\"java.awt.Point\"); p.x = 3; obj.size = p.x + p.y; t = big.pow(10).longValue();"
			+ "return big.add(\"5\") + \"|\" + \"abcdef\".substring(\"2\") + \"|\" + obj.size + \"|\" + obj.twice(4) + \"|\" + toHex(\"A\")"
			+ " + \"|\" + (p.getX() / 2) + \",\" + (p.getX() && 1) + \"|\" + (t + 1) + \",\" + (t + t > t);"));
		// Trace: big.add("5") gives 15 and substring("2") gives "cdef", so string arguments are
		// converted to the parameter types. p.y defaults to 0, so obj.size is 3. toHex("A") is 41,
		// and getX() returns a double, so halving it gives 1.5. t is 10^10 held as a long, so t +
		// 1 and t + t stay exact.
		assertEquals("15|cdef|3|twice8|41|1.5,true|10000000001,true", res);
	}

	@Test
	public void runsAnAstBuiltInCode() {
		// Built without the parser: store x = 6 * 7, then return x.toString(), which gives the
		// string "42".
		ASTNode code = AST.code(new ASTNode[] {
			AST.op_store("x", AST.bin_op("*", AST.op_const(6), AST.op_const(7))),
			AST.op_return(AST.call(AST.op_load("x"), "toString")) });
		assertEquals("42", AST.execute(new ASTContext(), code));
		try {
			// bin_op rejects an unknown operator when the node is built, not when it runs.
			AST.bin_op("**", AST.op_const(1), AST.op_const(2));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Invalid operator: '**'", e.getMessage());
		}
	}

	@Test
	public void serializedScriptRunsAgain() throws Exception {
		// Compiled code survives a round trip through bytes and gives the same result as the
		// original.
		ASTNode back = AST.deserialize(AST.serialize(ScriptParser.compile(LANGUAGE)));
		assertEquals("0134:6:3:3.0", AST.execute(new ASTContext(), back));
	}

	@Test
	public void operatorsOfOneLevelGroupToTheLeft() {
		// Equal-level operators group to the left: 10 - 3 - 2 is 5, not 9; 8 / 4 / 2 is 1, not 4;
		// "a" + 1 + 2 becomes "a12", not "a3".
		assertEquals(5, run("x = 10 - 3 - 2; return x"));
		assertEquals(1, run("return 8 / 4 / 2"));
		assertEquals("a12", run("return \"a\" + 1 + 2"));
	}

	@Test
	public void blockTakesStatementAfterClosingBrace() {
		// A statement may follow an if block's closing brace with no semicolon, yet inside a block
		// two statements with no separator are a parse error.
		assertEquals(1, run("function f(n) { if (n > 1) { n = 1; } return n; } return f(5);"));
		try {
			ScriptParser.compile("{ a = 1 b = 2 }");
			fail();
		} catch (ScriptParseException e) {
			assertEquals("Expected ; or } but got b", e.getMessage());
		}
	}

	@Test
	public void comparesByteArraysUnsigned() {
		ASTContext c = new ASTContext();
		// 0x80 is -128 as a signed byte but 128 unsigned, so b < a holds only under unsigned
		// comparison; c is a prefix of b, so it sorts first, and == compares contents, so b == d.
		c.add("a", new byte[] { 1, (byte) 0x80 });
		c.add("b", new byte[] { 1, 2 });
		c.add("c", new byte[] { 1 });
		c.add("d", new byte[] { 1, 2 });
		assertEquals("true,true,true,true,false", AST.execute(c, ScriptParser.compile(
			"return (b == d) + \",\" + (b < a) + \",\" + (c < b) + \",\" + (a >= d) + \",\" + (b != d)")));
	}

	@Test
	public void contextsReachThroughParents() {
		ASTContext root = new ASTContext();
		root.add("a", 1);
		// set on a name the parent already holds writes to the parent, a new name such as b stays
		// in the child, and add defines in the child, shadowing the parent's a.
		ASTContext child = new ASTContext(root);
		child.set("a", 2);
		child.set("b", 3);
		assertEquals(2, root.get("a"));
		assertNull(root.get("b"));
		child.add("a", 5);
		assertEquals(5, child.get("a"));
		assertEquals(2, root.get("a"));
	}

	@Test
	public void simpleLoggerFormat() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The logger prints to System.out, so the stream is swapped and restored in finally even
		// if error throws.
		System.setOut(new PrintStream(buf, true));
		try {
			new SimpleASTLogger("host", "job").error("boom");
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().trim().matches("host\\|\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d\\[ERROR\\]job \\| boom"));
	}
}
