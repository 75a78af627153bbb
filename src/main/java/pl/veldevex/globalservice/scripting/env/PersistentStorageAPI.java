/*
 * Abstracts where persistent data lives: save opens a stream for writing and load opens one for
 * reading it back.
 */
package pl.veldevex.globalservice.scripting.env;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface PersistentStorageAPI
{
	public OutputStream save() throws IOException;

	public InputStream load() throws IOException;
}
