/*
 * Turns a Serializable object into bytes with ObjectOutputStream and back with ObjectInputStream;
 * reading needs the same classes on the classpath.
 */
package pl.veldevex.globalservice.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Standard Java serialization to and from bytes
 */
public class SerializationUtils
{
	public static byte[] serialize(Object obj) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		// Closing flushes the object stream's buffer into bos; calling toByteArray before this
		// could return truncated data.
		oos.close();
		return bos.toByteArray();
	}

	public static Object deserialize(byte data[]) throws IOException
	{
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return ois.readObject();
		} catch(ClassNotFoundException e) {
			// ClassNotFoundException is wrapped so callers only have to handle IOException.
			throw new IOException("Class not found while reading: " + e.getMessage(), e);
		} finally {
			ois.close();
		}
	}
}
