package com.hp.esupplies.network.MDNS.types;

/**
 * DNS record classes. On the mDNS wire the class field's top bit is not part of the class: in a
 * question it asks for a unicast reply, in a record it marks a unique ("cache flush") record
 * (RFC 6762 sections 5.4 and 10.2). See MDNSConstants.kCLASS_MASK and kCLASS_UNIQUE.
 */
public enum MDNSRecordClass
{
	// - Classes

	CLASS_UNKNOWN(0),
	/** the Internet */
	CLASS_IN(1),
	/** any class, in questions only */
	CLASS_ANY(255);

	// - Parameters

	private final int fIndex;

	// - Creation

	MDNSRecordClass(final int anIndex)
	{
		fIndex = anIndex;
	}

	// - Queries

	public int getIndex()
	{
		return fIndex;
	}

	/** aValue without the top (unique) bit. */
	public static MDNSRecordClass classForIndex(final int anIndex)
	{
		for (final MDNSRecordClass theClass : values())
		{
			if (theClass.fIndex == anIndex)
			{
				return theClass;
			}
		}
		return CLASS_UNKNOWN;
	}

}
