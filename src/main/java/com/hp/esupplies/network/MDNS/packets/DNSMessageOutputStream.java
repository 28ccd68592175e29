package com.hp.esupplies.network.MDNS.packets;

import com.hp.esupplies.network.MDNS.types.MDNSLabel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes DNS wire format, big-endian. Names are compressed (RFC 1035 section 4.1.4): each name
 * suffix written once is remembered by its offset, and a later name that ends in it writes a
 * two-byte pointer there instead.
 */
public class DNSMessageOutputStream extends ByteArrayOutputStream
{

	// - Constants

	/** pointers hold 14 bits, so only names starting below this can be pointed at */
	private static final int kMAX_POINTER_OFFSET = 0x3FFF;

	// - Parameters

	private final Map<String, Integer> fNames = new HashMap<String, Integer>();

	// - Creation

	public DNSMessageOutputStream(final int aSize)
	{
		super(aSize);
	}

	// - Writing helpers

	public void writeByte(final int aValue)
	{
		write(aValue & 0xFF);
	}

	public void writeShort(final int aValue)
	{
		writeByte(aValue >> 8);
		writeByte(aValue);
	}

	/**
	 * Writes aName, dotted with or without the trailing dot ("a.b." and "a.b" are the same name),
	 * as labels ending in a zero byte or in a pointer to an earlier copy of its tail. A service
	 * instance name (RFC 6763 section 4.1) keeps its instance part as one label, dots and all:
	 * "Office v1.2._ipp._tcp.local" is "Office v1.2", "_ipp", "_tcp", "local". A label longer than
	 * 63 bytes cannot be written and throws IllegalArgumentException.
	 */
	public void writeName(final String aName)
	{
		String theRest = aName.endsWith(".") ? aName.substring(0, aName.length() - 1) : aName;
		int theLabelEnd = instanceLabelEnd(theRest);
		while (theRest.length() > 0)
		{
			final Integer thePointer = fNames.get(theRest);
			if (thePointer != null)
			{
				writeShort((MDNSLabel.Compressed.getIndex() << 8) | thePointer.intValue());
				return;
			}
			if (count <= kMAX_POINTER_OFFSET)
			{
				fNames.put(theRest, count);
			}
			if (theLabelEnd < 0)
			{
				theLabelEnd = theRest.indexOf('.');
			}
			final String theLabel = (theLabelEnd < 0) ? theRest : theRest.substring(0, theLabelEnd);
			final byte[] theBytes = theLabel.getBytes(StandardCharsets.UTF_8);
			if (theBytes.length == 0 || theBytes.length > MDNSLabel.kMAX_LABEL_LENGTH)
			{
				throw new IllegalArgumentException("Bad label in DNS name: " + aName);
			}
			writeByte(theBytes.length);
			write(theBytes, 0, theBytes.length);
			theRest = (theLabelEnd < 0) ? "" : theRest.substring(theLabelEnd + 1);
			theLabelEnd = -1;
		}
		writeByte(0);
	}

	// - Local helpers

	/**
	 * Where the instance label of "<instance>._service._tcp.<domain>" (or _udp) ends, or -1 when
	 * aName has no instance part.
	 */
	private static int instanceLabelEnd(final String aName)
	{
		int theProtocol = aName.lastIndexOf("._tcp.");
		if (theProtocol < 0)
		{
			theProtocol = aName.lastIndexOf("._udp.");
		}
		final int theService = (theProtocol > 0) ? aName.lastIndexOf('.', theProtocol - 1) : -1;
		return (theService > 0 && aName.charAt(theService + 1) == '_' && aName.charAt(0) != '_') ? theService : -1;
	}

}
