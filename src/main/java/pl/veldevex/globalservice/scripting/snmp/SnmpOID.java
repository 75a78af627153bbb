/*
 * Object identifier stored as an int array. It can be built from an int array, from BER-encoded
 * bytes or from dotted text. Equality and ordering both go through IntArray.compare, and the hash
 * is computed once and then cached. Prefix tests and prefix replacement work component by
 * component.
 */
package pl.veldevex.globalservice.scripting.snmp;

import org.json.JSONSerializable;

import pl.veldevex.globalservice.utils.IntArray;

public class SnmpOID implements Comparable, JSONSerializable {
	private final int oid[];
	/**
	 * Integer.MAX_VALUE means the hash has not been computed yet; an OID whose real hash equals
	 * that value is recomputed on every call.
	 */
	private transient int hc = Integer.MAX_VALUE; // Hashcode

	public SnmpOID(int oid[])
	{
		this.oid = oid;
	}

	public SnmpOID(byte rawOid[])
	{
		// Decodes BER content octets. The first byte packs the first two components as 40*x+y, so
		// 0x2b gives 1 and 3. Each later component is base-128, with the high bit marking
		// continuation, so 0x86 0x48 gives (6<<7)+0x48 = 840. A continuation byte in the last
		// position throws IllegalArgumentException.
		if(rawOid == null || rawOid.length == 0)
		{
			oid = new int[0];
			return;
		}

		IntArray tmp = new IntArray(24);
		
		int b = rawOid[0] & 0xff;
		tmp.add(b / 40);
		tmp.add(b % 40);
		for(int i = 1; i < rawOid.length; i++)
		{
			b = rawOid[i] & 0xff;
			int v = 0;
			while((b & 0x80) == 0x80)
			{
				if(i + 1 >= rawOid.length)
					throw new IllegalArgumentException();

				v = (v << 7) + (b & 0x7f);
				b = rawOid[++i] & 0xff;
			}
			tmp.add((v << 7) + b);
		}

		oid = tmp.toArray();
	}

	public SnmpOID(String str)
	{
		// Each dot-separated part goes through Integer.parseInt, so an empty part such as a
		// trailing dot throws NumberFormatException.
		IntArray tmp = new IntArray(24);
		int i = 0;
		while(true)
		{
			int e = str.indexOf('.', i);
			if(e == -1)
			{
				tmp.add(Integer.parseInt(str.substring(i, str.length())));
				break;
			} else
				tmp.add(Integer.parseInt(str.substring(i, e)));
			i = e + 1;
		}

		oid = tmp.toArray();
	}

	public String toString()
	{
		String res = "";

		for(int i = 0; i < oid.length; i++)
		{
			if(i > 0)
				res += '.';

			res += oid[i];
		}

		return res;
	}

	public boolean equals(Object obj)
	{
		// Anything that is not an SnmpOID, null included, compares as 1 and so is never equal.
		return compareTo(obj) == 0;
	}

	public int compareTo(Object o)
	{
		if(o == null || !(o instanceof SnmpOID))
			return 1;

		SnmpOID other = (SnmpOID)o;

		return IntArray.compare(oid, other.oid);
	}

	public int hashCode()
	{
		if(oid == null)
			return 0;
	
		if(hc != Integer.MAX_VALUE)
			return hc;

		// Computes h*17+component over all components; for example, 1.3 gives 1*17+3 = 20.
		int hc = 0;
		for(int i = 0; i < oid.length; i++)
			hc = hc * 17 + oid[i];
		this.hc = hc;

		return hc;
	}

	public int[] getOid()
	{
		return oid;
	}

	public Object toJSON()
	{
		return toString();
	}
	
	public boolean startsWith(SnmpOID prefix)
	{
		// A null prefix matches every OID.
		if(prefix == null)
			return true;
		
		if(oid.length < prefix.oid.length)
			return false;
		
		for(int i = 0; i < prefix.oid.length; i++)
		{
			if(oid[i] != prefix.oid[i])
				return false;
		}
		return true;
	}
	
	public boolean startsWith(String prefix)
	{
		if(prefix == null)
			return true;
		
		return startsWith(new SnmpOID(prefix));
	}
	
	/**
	 * Get last component of OID
	 */
	public int getLast()
	{
		// Throws ArrayIndexOutOfBoundsException on an empty OID.
		return oid[oid.length - 1];
	}
	
	public int getLast(int n)
	{
		// Counts from the end, with n=0 as the last component: getLast(1) on 1.3.6 gives 3. If n
		// is at or past the length, the result is -1.
		if(n >= oid.length)
			return -1;

		return oid[oid.length - n - 1];
	}
	
	/**
	 * Get component from OID
	 */	
	public int get(int n)
	{
		if(n < 0 || n >= oid.length)
			return -1;
		
		return oid[n];
	}
	
	/**
	 * Replace prefix with given one
	 */
	public SnmpOID replacePrefix(SnmpOID replacement)
	{
		if(replacement == null)
			return null;
		int newOid[] = oid.clone();

		final int limit = Math.min(newOid.length, replacement.oid.length);
		for(int i = 0; i < limit; i++)
		{
			newOid[i] = replacement.oid[i];
		}
	
		return new SnmpOID(newOid);
	}
	
	public SnmpOID replacePrefix(String replacement)
	{
		if(replacement == null)
			return this;
		
		return replacePrefix(new SnmpOID(replacement));
	}
}
