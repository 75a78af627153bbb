/*
 * Backs persistent storage with a single file.
 */
package pl.veldevex.globalservice.scripting.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PersistentStorageFileImpl implements PersistentStorageAPI
{
	private final File file; 

	public PersistentStorageFileImpl(File file)
	{
		this.file = file;
	}

	/**
	 * Returns null instead of throwing when the file does not exist yet, so callers must check for
	 * null.
	 */
	public InputStream load() throws IOException
	{
		if(!file.exists())
			return null;
		return new FileInputStream(file);
	}

	/**
	 * FileOutputStream truncates existing content; the caller owns the stream and must close it.
	 */
	public OutputStream save() throws IOException
	{
		return new FileOutputStream(file);
	}
}
