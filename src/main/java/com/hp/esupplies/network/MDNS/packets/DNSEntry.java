package com.hp.esupplies.network.MDNS.packets;

import com.hp.esupplies.network.MDNS.types.MDNSConstants;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

/**
 * What questions and records share on the wire: a name, a type and a class whose top bit is the
 * unique flag (RFC 6762 sections 5.4 and 10.2).
 */
public class DNSEntry
{

	// - Parameters

	private final String fName;
	private final MDNSRecordType fRecordType;
	private final MDNSRecordClass fRecordClass;
	private final boolean fUnique;

	// - Creation

	/**
	 * Reads name, type and class. A message that ends before them is malformed and throws
	 * IllegalArgumentException, which makes the whole message unreadable.
	 */
	DNSEntry(final DNSMessageInputStream anInput) throws IllegalArgumentException
	{
		super();
		fName = anInput.readName();
		final int theType = anInput.readUnsignedShort();
		final int theClass = anInput.readUnsignedShort();
		if (theType < 0 || theClass < 0)
		{
			throw new IllegalArgumentException("DNS entry runs past the end of the message");
		}
		fRecordType = MDNSRecordType.typeForIndex(theType);
		fRecordClass = MDNSRecordClass.classForIndex(theClass & MDNSConstants.kCLASS_MASK);
		fUnique = (theClass & MDNSConstants.kCLASS_UNIQUE) != 0;
	}

	DNSEntry(final String aName, final MDNSRecordType aRecordType, final MDNSRecordClass aRecordClass,
			final boolean isUnique)
	{
		super();
		fName = aName;
		fRecordType = aRecordType;
		fRecordClass = aRecordClass;
		fUnique = isUnique;
	}

	// - Queries

	/** The dotted name with its trailing dot, for example "Office._ipp._tcp.local.". */
	public final String getName()
	{
		return fName;
	}

	public final MDNSRecordType getRecordType()
	{
		return fRecordType;
	}

	public final MDNSRecordClass getRecordClass()
	{
		return fRecordClass;
	}

	public final boolean isUnique()
	{
		return fUnique;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "{" + fName + " " + fRecordType + " " + fRecordClass
				+ (fUnique ? " unique" : "") + "}";
	}

}
