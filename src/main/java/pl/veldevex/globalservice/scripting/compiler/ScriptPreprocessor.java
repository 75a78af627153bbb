/*
 * Expands a named script and every script it pulls in into one text buffer, fetching each script
 * from a PreprocessorScriptSource. A first line starting with //#MACRO declares comma-separated
 * parameter names, and later lines have each name replaced by the matching argument. A //#CALL
 * line names another script followed by backslash-separated arguments; that script is expanded
 * recursively in place between //CALL and //ENDCALL marker lines. All output goes into one shared
 * buffer, so toString returns everything processed so far, and getUsedFiles lists each distinct
 * name fetched.
 */
package pl.veldevex.globalservice.scripting.compiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

import pl.veldevex.globalservice.utils.StringUtils;

public class ScriptPreprocessor {
	public final static String MACRO_PREFIX = "//#MACRO";
	public final static String CALL_PREFIX = "//#CALL";

	private final PreprocessorScriptSource ss;
	private final StringBuffer sb;
	private final HashSet usedFiles;

	public ScriptPreprocessor(PreprocessorScriptSource ss)
	{
		sb = new StringBuffer(2048);
		usedFiles = new HashSet();
		this.ss = ss;
	}

	/**
	 * Throws IllegalArgumentException when the source has no such script. The finally blocks close
	 * the reader, the stream reader and the raw stream, in the reverse order of their creation.
	 */
	private void process(String name, String[] args) throws java.io.IOException
	{
		InputStream is = ss.getScript(name);
		if(is == null)
			throw new IllegalArgumentException("Missing required file: " + name);
		usedFiles.add(name);

		try {
			InputStreamReader isr = new InputStreamReader(is);

			try {
				BufferedReader br = new BufferedReader(isr);

				try {
					int lineNr = 0;

					String line;
					String params[] = new String[0];
		
					while ((line = br.readLine()) != null) {
						// Only the very first line can be a header, since lineNr counts consumed
						// lines; a later //#MACRO line is treated as ordinary text. An entry that
						// trims to empty fails with IOException.
						if(lineNr == 0 && line.startsWith(MACRO_PREFIX))
						{
							String in[] = StringUtils.split(line.substring(MACRO_PREFIX.length(), line.length()).trim(), ",");
							params = new String[in.length];
							for(int i = 0; i < in.length; i++)
							{
								String v = in[i].trim();
								if(v.length() == 0)
									throw new IOException("Missing paramter name in " + name);
								params[i] = v;
							}

							++lineNr;
							// The header is replaced by a marker line that names the script and
							// its arguments, which are concatenated with no separator.
							sb.append("//INCLUDED '").append(name).append("': ");
							for(int i = 0; i < args.length; i++)
								sb.append(args[i]);
							sb.append('\n');
						} else
						if(line.startsWith(CALL_PREFIX))
						{
							String cmd = line.substring(CALL_PREFIX.length()).trim();
							// For "//#CALL lib\x\y" the first piece names the script and the rest,
							// x and y, become its arguments.
							String cmdParams[] = StringUtils.split(cmd, "\\");
							String cmdArgs[] = new String[cmdParams.length - 1];
							System.arraycopy(cmdParams, 1, cmdArgs, 0, cmdArgs.length);
 
							++lineNr;
							sb.append("//CALL ").append(cmd).append('\n');
							process(cmdParams[0], cmdArgs);
							sb.append("//ENDCALL ").append(cmd).append('\n');
						} else
						{
							// Substitution is plain text replacement in declaration order, so any
							// occurrence of a name inside other text is also replaced. Extra
							// arguments are ignored, and a name without an argument stays as
							// written. //#CALL lines are never substituted.
							if(lineNr > 0 && params.length > 0)
							{
								for(int i = 0; i < params.length && i < args.length; i++)
								{
									line = StringUtils.replace(line, params[i], args[i]);
								}
							}

							sb.append(line).append('\n');
							++lineNr;
						}
					}

				} finally {
					br.close();
				}

			} finally {
				isr.close();
			}

		} finally {
			is.close();
		}
	}

	public void process(String name) throws java.io.IOException
	{
		process(name, new String[0]);
	}

	public String[] getUsedFiles()
	{
		return (String[])usedFiles.toArray(new String[usedFiles.size()]);
	}

	public String toString()
	{
		return sb.toString();
	}

	/**
	 * One-shot form; the list of used files is discarded.
	 */
	public static String preprocess(String name, PreprocessorScriptSource ss) throws IOException
	{
		ScriptPreprocessor pr = new ScriptPreprocessor(ss);
		pr.process(name, new String[0]);
		return pr.sb.toString();
	}

	public interface PreprocessorScriptSource
	{
		InputStream getScript(String name);
	}
}
