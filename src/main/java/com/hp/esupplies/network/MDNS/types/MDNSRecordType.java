package com.hp.esupplies.network.MDNS.types;

/**
 * DNS resource record types (RFC 1035, RFC 3596, RFC 2782) that mDNS service discovery uses.
 * Any other wire value reads as TYPE_UNKNOWN.
 */
public enum MDNSRecordType
{
	// - Types

	TYPE_UNKNOWN(0),
	/** IPv4 host address */
	TYPE_A(1),
	/** domain name pointer: service type to service instance */
	TYPE_PTR(12),
	/** text strings: the service's key/value properties */
	TYPE_TXT(16),
	/** IPv6 host address */
	TYPE_AAAA(28),
	/** server selection: host and port of a service instance */
	TYPE_SRV(33),
	/** any type, in questions only */
	TYPE_ANY(255);

	// - Parameters

	private final int fIndex;

	// - Creation

	MDNSRecordType(final int anIndex)
	{
		fIndex = anIndex;
	}

	// - Queries

	/** The 16-bit value written on the wire. */
	public int getIndex()
	{
		return fIndex;
	}

	public static MDNSRecordType typeForIndex(final int anIndex)
	{
		for (final MDNSRecordType theType : values())
		{
			if (theType.fIndex == anIndex)
			{
				return theType;
			}
		}
		return TYPE_UNKNOWN;
	}

}
