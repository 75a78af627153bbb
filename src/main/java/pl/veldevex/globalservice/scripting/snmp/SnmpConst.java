/*
 * Shared SNMP constants: PDU type bytes, result codes and one fixed OID.
 */
package pl.veldevex.globalservice.scripting.snmp;

public class SnmpConst
{
	/**
	 * 0xa0 and 0xa1 are the BER context tags for the GetRequest and GetNextRequest PDUs.
	 */
	public final static byte TYPE_GET = (byte)0xa0;
	public final static byte TYPE_GET_NEXT = (byte)0xa1;

	public final static int ERR_NONE = 0;

	public final static int ERR_MESSAGE_TOO_LARGE = 1;

	public final static int ERR_OBJECT_NOT_FOUND = 2;

	public final static int ERR_INVALID_TYPE = 3;

	public final static int ERR_SET_READONLY = 4;

	public final static int ERR_GENERAL_ERROR = 5;

	/**
	 * Codes from 0x0101 upward are kept apart from the small codes and cover transport outcomes.
	 */
	public final static int ERR_IO_EXCEPTION = 0x0101;

	public final static int ERR_TIMEOUT = 0x0102;
	
	public final static int ERR_NO_RESPONSE = 0x0103;

	/** Stan licznika */
	public final static SnmpOID OID_MAIN_COUNTER = new SnmpOID("1.3.6.1.2.1.43.10.2.1.4.1.1");
}
