package com.hp.esupplies.network.MDNS.types;

/**
 * The kinds of a DNS name label, told by the two top bits of its length byte (RFC 1035 section
 * 4.1.4): 00 a standard label of up to 63 bytes, 11 a compression pointer whose 14 low bits are
 * the offset of an earlier name in the message, 01 an extended label (RFC 6891), 10 unused.
 */
public enum MDNSLabel
{
	// - Kinds

	Standard(0x00),
	Extended(0x40),
	Unknown(0x80),
	Compressed(0xC0);

	// - Constants

	/** the two top bits of a length byte */
	public static final int kLABEL_MASK = 0xC0;
	/** the six low bits: a standard label's length, or the high part of a pointer's offset */
	public static final int kLABEL_NOT_MASK = 0x3F;
	/** longest standard label */
	public static final int kMAX_LABEL_LENGTH = 63;

	// - Parameters

	private final int fIndex;

	// - Creation

	MDNSLabel(final int anIndex)
	{
		fIndex = anIndex;
	}

	// - Queries

	public int getIndex()
	{
		return fIndex;
	}

	public static MDNSLabel labelForByteIndex(final int aByteIndex)
	{
		final int theKind = aByteIndex & kLABEL_MASK;
		for (final MDNSLabel theLabel : values())
		{
			if (theLabel.fIndex == theKind)
			{
				return theLabel;
			}
		}
		return Unknown;
	}

	public static int labelValueForIndex(final int aByteIndex)
	{
		return aByteIndex & kLABEL_NOT_MASK;
	}

}
