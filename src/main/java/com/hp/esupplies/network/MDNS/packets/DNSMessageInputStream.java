package com.hp.esupplies.network.MDNS.packets;

import android.util.SparseArray;

import com.hp.esupplies.network.MDNS.types.MDNSLabel;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads DNS wire format. fNames caches, by byte offset of a label, the full name from that label
 * on, so later compression pointers can resolve to it.
 */
public class DNSMessageInputStream extends ByteArrayInputStream
{

	// - Parameters

	private final SparseArray<String> fNames;

	// - Creation

	public DNSMessageInputStream(final byte[] aBuffer)
	{
		this(aBuffer, 0, aBuffer.length);
	}

	public DNSMessageInputStream(final byte[] aBuffer, final int aLength)
	{
		this(aBuffer, 0, aLength);
	}

	public DNSMessageInputStream(final byte[] aBuffer, final int anOffset, final int aLength)
	{
		super(aBuffer, anOffset, aLength);
		fNames = new SparseArray<String>();
	}

	// - Reading helpers

	public int readByte()
	{
		return read();
	}

	public int readUnsignedShort()
	{
		// Big-endian. Past the end, read() returns -1, so the result is -1 rather than a 16-bit
		// value.
		return (read() << 8 | read());
	}

	public int readInt()
	{
		// A first short of 0x8000 or more gives a negative int, for example 0x8000,0x0001 becomes
		// 0x80000001.
		return (readUnsignedShort() << 16 | readUnsignedShort());
	}

	public byte[] readBytes(final int aLength)
	{
		byte[] theBytes = new byte[aLength];
		// If fewer bytes remain, the rest of the array stays zero.
		read(theBytes, 0, aLength);
		return theBytes;
	}

	/**
	 * Returns a dotted name with a trailing dot, for example "a.b.".
	 */
	public String readName()
	{
		Map<Integer, StringBuilder> theNames = new HashMap<Integer, StringBuilder>();
		StringBuilder theBuffer = new StringBuilder();
		// a compressed label may only refer to a name that starts before this one
		final int theNameStart = pos;

		boolean theCompletionFlag = false;
		while (!theCompletionFlag)
		{
			int theLength = read();
			// Also stops at end of buffer, where read() returns -1.
			if (theLength <= 0)
			{
				// Zero length means we've reached the end of the name
				break;
			}

			switch (MDNSLabel.labelForByteIndex(theLength))
			{
				// This is a normal DNS label: read the bytes into a string
				case Standard:
				{
					// Offset of the length byte, which is what compression pointers refer to.
					int theOffset = pos - 1;
					StringBuilder theLabel = new StringBuilder();
					theLabel = readUTF(theLength, theLabel).append('.');
					theBuffer.append(theLabel);
					// Earlier labels receive this label too. For "a.b." at offsets 12 and 14, the
					// cache ends up holding 12 as "a.b." and 14 as "b.".
					for (StringBuilder thePreviousLabel : theNames.values())
					{
						thePreviousLabel.append(theLabel);
					}
					theNames.put(theOffset, theLabel);
					break;
				}
				// This is a compressed label. Read the offset and recursively
				// call this method to read the name
				case Compressed:
				{
					// 14-bit offset made of the length byte's low bits and the next byte.
					int theIndex = (MDNSLabel.labelValueForIndex(theLength) << 8) | read();
					// Only pointers to before this name are followed, so a pointer can never loop
					// back into the name being read.
					String theCompressedLabel = (theIndex < theNameStart) ? getCompressedLabel(theIndex) : null;
					if (theCompressedLabel != null && theCompressedLabel.length() > 0)
					{
						theBuffer.append(theCompressedLabel);
						for (StringBuilder thePreviousLabel : theNames.values())
						{
							thePreviousLabel.append(theCompressedLabel);
						}
					}
					// A pointer always ends the name.
					theCompletionFlag = true;
				}
			}
		}
		for (Map.Entry<Integer, StringBuilder> theEntry : theNames.entrySet())
		{
			fNames.put(theEntry.getKey().intValue(), theEntry.getValue().toString());
		}
		return theBuffer.toString();
	}

	/**
	 * Reads a one-byte length, then that many bytes, so at most 255.
	 */
	public String readNonNameString()
	{
		int theLength = read();
		StringBuilder theBuffer = new StringBuilder();
		theBuffer = readUTF(theLength, theBuffer);
		return theBuffer.toString();
	}

	// - Local helpers

	private StringBuilder readUTF(int aLength, StringBuilder aBuffer)
	{
		DataReadHelper.readUTF(this, aLength, aBuffer);
		return aBuffer;
	}

	/**
	 * Retrieve a previously read FQN for the offset specified
	 */
	private String getCompressedLabel(int anOffset)
	{
		String theCompressedLabel = fNames.get(anOffset);

		// If the offset did not refer to a previously read FQN,
		// and if the offset is valid, read the name
		if (theCompressedLabel == null && anOffset < pos)
		{
			int theCurrentPosition = pos;
			pos = anOffset;
			theCompressedLabel = readName();
			pos = theCurrentPosition;
		}

		// An unresolved offset is cached as "". It still returns null this time, but later lookups
		// find the empty string.
		if (theCompressedLabel == null)
		{
			// Cache an invalid offset as an empty string: this is to cover
			// a case where part of a packet has been dropped, possibly because
			// we can't allocate an appropriate buffer. If a compressed name
			// refers to a missing portion of the packet, it finds the empty
			// string rather than looping trying to read beyond what data
			// exists.
			fNames.put(anOffset, "");
		}
		return theCompressedLabel;
	}
}
