package pl.veldevex.globalservice.utils;

import java.util.Arrays;

/**
 * Growing array of ints
 */
public class IntArray
{
	private int data[];
	private int size;

	public IntArray(int initialCapacity)
	{
		data = new int[initialCapacity];
	}

	public void add(int value)
	{
		if(size == data.length)
			data = Arrays.copyOf(data, size * 2 + 1);
		data[size++] = value;
	}

	public int[] toArray()
	{
		// The copy holds only the added values, not the spare capacity.
		return Arrays.copyOf(data, size);
	}

	/**
	 * Element by element, a shorter prefix first
	 */
	public static int compare(int a[], int b[])
	{
		return Arrays.compare(a, b);
	}
}
