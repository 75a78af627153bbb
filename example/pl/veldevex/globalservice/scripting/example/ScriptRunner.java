/*
 * The library's start: runs a script file as a host would.
 * Arguments: a folder and the name of a script in it.
 */
package pl.veldevex.globalservice.scripting.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import pl.veldevex.globalservice.scripting.ast.AST;
import pl.veldevex.globalservice.scripting.ast.AST.ASTNode;
import pl.veldevex.globalservice.scripting.ast.ASTContext;
import pl.veldevex.globalservice.scripting.ast.SimpleASTLogger;
import pl.veldevex.globalservice.scripting.compiler.ScriptParseException;
import pl.veldevex.globalservice.scripting.compiler.ScriptParser;
import pl.veldevex.globalservice.scripting.compiler.ScriptPreprocessor;
import pl.veldevex.globalservice.scripting.env.ConsoleLog;
import pl.veldevex.globalservice.scripting.env.JavaEnv;
import pl.veldevex.globalservice.scripting.env.ScriptStorage;
import pl.veldevex.globalservice.scripting.env.ScriptWindow;
import pl.veldevex.globalservice.scripting.env.SleepResponse;

/**
 * Takes a folder and a script name from the command line, runs the script once with four host
 * objects, and prints how the script ended.
 */
public class ScriptRunner
{
	/**
	 * Reads args[0] first, so an empty argument list fails at once with
	 * ArrayIndexOutOfBoundsException; a single argument fails at args[1].
	 */
	public static void main(String args[]) throws IOException
	{
		final File folder = new File(args[0]);
		// Every name the preprocessor asks for, the main script and anything it pulls in, is
		// resolved against the same folder; a missing file yields null, which the preprocessor
		// reports as "Missing required file" (see PreprocessorTest).
		String source = ScriptPreprocessor.preprocess(args[1], new ScriptPreprocessor.PreprocessorScriptSource() {
			public InputStream getScript(String name)
			{
				try {
					return new FileInputStream(new File(folder, name));
				} catch(FileNotFoundException e) {
					return null;
				}
			}
		});

		ASTNode code;
		try {
			code = ScriptParser.compile(source);
		} catch(ScriptParseException e) {
			// A parse error is printed to stderr as "name:exception" and the process exits with
			// status 1.
			System.err.println(args[1] + ":" + e);
			System.exit(1);
			// Java does not know that System.exit never returns, so this return is what lets code
			// count as assigned below.
			return;
		}

		ASTContext context = new ASTContext(new SimpleASTLogger("example", args[1]));
		// These four names are the only globals the script can reach besides what it defines
		// itself.
		context.add("window", new ScriptWindow());
		context.add("console", new ConsoleLog());
		context.add("java", new JavaEnv());
		context.add("storage", new ScriptStorage());

		Object result = AST.execute(context, code);
		// window.returnSleep stops the script and yields a SleepResponse (EnvTest shows lines
		// after it never run), so only that case prints a delay in seconds.
		if(result instanceof SleepResponse)
			System.out.println("Sleep: " + ((SleepResponse)result).time + " s");
		else
			System.out.println("Result: " + result);
	}
}
