/*
 * Base for SNMP clients. Subclasses supply get and getNext over SnmpOID, setting the community,
 * and close; the String overloads parse dotted text into an SnmpOID and delegate.
 */
package pl.veldevex.globalservice.scripting.snmp;

public abstract class SnmpLib {
	public abstract void setCommunity(final String community);

	public abstract SnmpData get(final SnmpOID oid);
	public abstract SnmpData getNext(final SnmpOID oid);

	public abstract void close();
	
	public SnmpData get(final String oid)
	{
		return get(new SnmpOID(oid));
	}
	
	public SnmpData getNext(final String oid)
	{
		return getNext(new SnmpOID(oid));
	}
}
