/*
 * Tests the SNMP value types. SnmpOID is built from dotted text or BER bytes, then compared,
 * indexed and given a new prefix. SnmpData is checked for values, errors and JSON round trips.
 * SnmpLib's string overloads are checked to parse the id and hand it to the SnmpOID methods.
 */
package pl.veldevex.globalservice.scripting;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import pl.veldevex.globalservice.scripting.snmp.SnmpConst;
import pl.veldevex.globalservice.scripting.snmp.SnmpData;
import pl.veldevex.globalservice.scripting.snmp.SnmpLib;
import pl.veldevex.globalservice.scripting.snmp.SnmpOID;

public class SnmpTest {

	private static final SnmpOID OID = new SnmpOID("1.3.6.1.4.1.311.2");

	@Test
	public void objectIds() {
		// 0x2b is 43 = 1 * 40 + 3, giving "1.3"; a byte with its high bit set carries seven bits
		// into the next, so 0x82 0x37 is 2 * 128 + 55 = 311.
		SnmpOID ber = new SnmpOID(new byte[] { 0x2b, 6, 1, 4, 1, (byte) 0x82, 0x37, 2 });
		assertEquals("1.3.6.1.4.1.311.2", ber.toString());
		assertEquals(OID, ber);
		assertEquals(OID.hashCode(), ber.hashCode());
		// 0x81 0x80 0x00 gives 1 * 16384 + 0 * 128 + 0 = 16384.
		assertEquals("1.3.6.1.4.1.16384", new SnmpOID(new byte[] { 0x2b, 6, 1, 4, 1, (byte) 0x81, (byte) 0x80, 0 }).toString());
		// Components compare as numbers left to right with a prefix first, so 10 sorts after 9
		// even though "10" < "9" as text.
		assertTrue(new SnmpOID("1.3.6").compareTo(new SnmpOID("1.3.6.1")) < 0);
		assertTrue(new SnmpOID("1.3.6.1").compareTo(new SnmpOID("1.3.7")) < 0);
		assertTrue(new SnmpOID("1.3.10").compareTo(new SnmpOID("1.3.9")) > 0);
		assertTrue(OID.startsWith("1.3.6") && !OID.startsWith("1.3.7"));
		// get is zero-based and returns -1 past the end; getLast(1) counts back one from the last
		// component.
		assertEquals(311, OID.get(6));
		assertEquals(-1, OID.get(8));
		assertEquals(2, OID.getLast());
		assertEquals(311, OID.getLast(1));
		// The first two components are replaced by 1.4 and the rest are kept.
		assertEquals("1.4.6.1.4.1.311.2", OID.replacePrefix("1.4").toString());
		assertEquals("1.3.6.1.2.1.43.10.2.1.4.1.1", SnmpConst.OID_MAIN_COUNTER.toString());
		assertEquals((byte) 0xa1, SnmpConst.TYPE_GET_NEXT);
	}

	@Test
	public void resultValues() throws Exception {
		// 7 is printed as requestTag and 4 comes back from getTag (see jsonRoundTrip); the value
		// is four bytes, read as an IPv4 address or as hex.
		SnmpData ip = new SnmpData(OID, 7, OID, 4, new byte[] { 10, 0, 0, (byte) 200 });
		assertTrue(ip.isOk() && !ip.isError());
		assertEquals("10.0.0.200", ip.toIP());
		assertEquals("0a0000c8", ip.toHex());
		assertEquals("SnmpPacket[requestOID=1.3.6.1.4.1.311.2 requestTag=7 errorCode=0 responseOID=1.3.6.1.4.1.311.2 value=HEX:0a0000c8]", ip.toString());
		SnmpData text = new SnmpData(OID, 7, OID, 4, "zażółć".getBytes("UTF-8"));
		assertEquals("zażółć", text.asString("UTF-8"));
		SnmpData name = new SnmpData(OID, 7, OID, 4, "Printer");
		assertEquals("Printer", SnmpData.getString(name));
		assertArrayEquals("Printer".getBytes(), SnmpData.getBytes(name));
		// This form carries only an error code, so getString and toIP return null.
		SnmpData error = new SnmpData(OID, 7, SnmpConst.ERR_TIMEOUT);
		assertTrue(error.isError());
		assertNull(SnmpData.getString(error));
		assertNull(error.toIP());
	}

	@Test
	public void jsonRoundTrip() {
		SnmpData bytes = new SnmpData(OID, 1, OID, 4, new byte[] { (byte) 0xca, 0, 0x1f });
		// toTestJSON writes raw bytes as colon-separated hex pairs.
		assertEquals("ca:00:1f", bytes.toTestJSON().get("valueRaw"));
		// The JSON is turned to text and parsed back into a Map, the form the Map constructor
		// reads.
		SnmpData back = new SnmpData(new JSONObject(bytes.toJSON().toString()).toMap());
		assertEquals(OID, back.getRequestOID());
		assertEquals(OID, back.getResponseOID());
		assertArrayEquals((byte[]) bytes.getValue(), (byte[]) back.getValue());
		assertEquals(4, back.getTag());

		SnmpData error = new SnmpData(new JSONObject(new SnmpData(OID, 1, SnmpConst.ERR_OBJECT_NOT_FOUND).toJSON().toString()).toMap());
		assertEquals(OID, error.getRequestOID());
		assertEquals(SnmpConst.ERR_OBJECT_NOT_FOUND, error.getErrorCode());
		assertNull(error.getValue());
	}

	@Test
	public void libraryParsesIds() {
		// Only the SnmpOID overloads are defined; the string calls below must reach them with the
		// parsed id.
		SnmpLib lib = new SnmpLib() {
			public void setCommunity(String community) {}
			public SnmpData get(SnmpOID oid) { return new SnmpData(oid, 0, oid, 2, "get"); }
			public SnmpData getNext(SnmpOID oid) { return new SnmpData(oid, 0, oid, 2, "next"); }
			public void close() {}
		};
		assertEquals(OID, lib.get("1.3.6.1.4.1.311.2").getRequestOID());
		assertEquals("next", lib.getNext("1.3.6.1.4.1.311.2").getValue());
	}
}
