/*
 * Holds the outcome of one SNMP query: the requested OID plus either an error code, or a response
 * OID, type tag and value. It converts the value for scripts into hex, a dotted IP or decoded
 * text. It also round-trips through JSON: toJSON writes the request, then either the error or an
 * optional response, value or hex valueRaw, and the tag. The Map constructor reads that shape back
 * and uses the request OID when no response is given. toTestJSON produces a different shape that
 * omits the tag.
 */
package pl.veldevex.globalservice.scripting.snmp;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONSerializable;

import pl.veldevex.globalservice.utils.StringUtils;

public class SnmpData implements JSONSerializable
{
	private final SnmpOID requestOID;
	private final int requestTag;
	private final int tag;
	private final int errorCode;
	private final SnmpOID responseOID;
	private final Object value;

	/**
	 * Error form: tag is 0, and there is no response OID and no value.
	 */
	public SnmpData(SnmpOID requestOID, int requestTag, int errorCode)
	{
		this.requestOID = requestOID;
		this.requestTag = requestTag;
		this.errorCode = errorCode;
		tag = 0;
		responseOID = null;
		value = null;
	}

	/**
	 * Success form; the error code is fixed at ERR_NONE.
	 */
	public SnmpData(SnmpOID requestOID, int requestTag, SnmpOID responseOID, int tag, Object value)
	{
		this.requestOID = requestOID;
		this.requestTag = requestTag;
		this.errorCode = SnmpConst.ERR_NONE;
		this.responseOID = responseOID;
		this.tag = tag;
		this.value = value;
	}

	public boolean isError()
	{
		return errorCode != SnmpConst.ERR_NONE;
	}

	public boolean isOk()
	{
		return errorCode == SnmpConst.ERR_NONE;
	}

	public Object getValue()
	{
		return value;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public SnmpOID getRequestOID()
	{
		return requestOID;
	}

	public SnmpOID getResponseOID()
	{
		return responseOID;
	}

	public String toString()
	{
		String str;
		if(value instanceof byte[])
			str = "HEX:" + StringUtils.toHexString((byte[])value);
		else
		if(value instanceof String)
			str = "\"" + value + "\"";
		else
			str = String.valueOf(value);

		return "SnmpPacket[requestOID=" + requestOID + " requestTag=" + requestTag + " errorCode=" + errorCode + " responseOID=" + responseOID + " value=" + str + "]";
	}

	public Object toJSON()
	{
		JSONObject res = new JSONObject();
		res.put("request", requestOID);
		if(errorCode != SnmpConst.ERR_NONE)
			res.put("error", errorCode);
		else
		{
			// The response is written only when it differs from the request, which matches the Map
			// constructor's fallback. Byte arrays are written as colon-separated hex under
			// valueRaw so they survive JSON.
			if(!requestOID.equals(responseOID))
				res.put("response", responseOID);

			if(value instanceof byte[])
				res.put("valueRaw", StringUtils.toHexString((byte[])value, ':'));
			else
				res.put("value", value);
			res.put("tag", tag);
		}
		return res;
	}

	public String toHex()
	{
		if(value == null)
			return null;

		// Unlike ScriptWindow.toHex, other types give null here, not an empty string.
		if(value instanceof byte[])
			return StringUtils.toHexString((byte[])value);
		else
		if(value instanceof String)
			return StringUtils.toHexString(((String)value).getBytes());
		else
			return null;
	}

	public String toIP()
	{
		if(value == null)
			return null;

		if(value instanceof byte[])
		{
			byte rawIp[] = (byte[])value;
			// Only 4-byte arrays become dotted quads, with each byte masked to 0..255:
			// {10,0,(byte)200,1} gives 10.0.200.1. Anything else falls through to String.valueOf,
			// which prints a byte array as an identity string.
			if(rawIp.length == 4)
				return new StringBuffer().append(rawIp[0] & 0xff).append(".").append(rawIp[1] & 0xff).append(".").append(rawIp[2] & 0xff).append(".").append(rawIp[3] & 0xff).toString();
		}

		return String.valueOf(value);
	}

	public String asString(String encoding)
	{
		if(value == null)
			return null;

		if(value instanceof byte[])
		{
			// An unknown encoding name falls back to the platform default charset instead of
			// failing.
			try{
				if(encoding != null)
					return new String((byte[])value, encoding);
				else
					return new String((byte[])value);
			} catch(UnsupportedEncodingException e) {
				// ignore
				return new String((byte[])value);
			}
		} else
			return String.valueOf(value);
	}

	public String asString()
	{
		return asString(null);
	}

	public JSONObject toTestJSON()
	{
		// Always writes response, adds request only when there is no response OID, and never
		// writes the tag.
		JSONObject res = new JSONObject();
		res.put("response", responseOID);
		if(responseOID == null)
			res.put("request", requestOID);
		if(errorCode != SnmpConst.ERR_NONE)
			res.put("error", errorCode);
		else
		if(value instanceof byte[])
			res.put("valueRaw", StringUtils.toHexString((byte[])value, ':'));
		else
			res.put("value", value);
		return res;
	}

	public int getTag()
	{
		return tag;
	}

	/**
	 * Reads the toJSON shape. requestTag is not stored in JSON, so it becomes 0. On success the
	 * tag entry must be present, because its Number is unboxed directly.
	 */
	public SnmpData(Map json)
	{
		requestOID = new SnmpOID((String)json.get("request"));
		requestTag = 0;
		Number errorCode = (Number)json.get("error");
		if(errorCode != null)
		{
			this.errorCode = errorCode.intValue();
			value = null;
			responseOID = null;
			tag = 0;
		}
		else
		{
			this.errorCode = SnmpConst.ERR_NONE;
			String responseOID = (String)json.get("response");
			if(responseOID != null)
				this.responseOID = new SnmpOID(responseOID);
			else
				this.responseOID = requestOID;
			String raw = (String)json.get("valueRaw");
			// valueRaw takes precedence over value and is decoded from hex.
			if(raw != null)
				value = StringUtils.fromHexString(raw);
			else
				value = json.get("value");
			tag = ((Number)json.get("tag")).intValue();
		}
	}
	
	public static String getString(SnmpData data)
	{
		// Returns null unless the data exists, carries no error and holds a String.
		if(data == null || data.errorCode != SnmpConst.ERR_NONE || !(data.value instanceof String))
			return null;
		
		return (String)data.value;
	}
	
	public static byte[] getBytes(SnmpData data)
	{
		if(data.value instanceof byte[])
			return (byte[])data.value;
		
		String d = getString(data);
		if(d == null)
			return null;
		
		byte res[] = new byte[d.length()];
		for (int i = 0; i < res.length; i++) {
			res[i] = (byte)(d.charAt(i) & 0xff);
		}
		return res;
	}
}
