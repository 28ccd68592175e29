package com.hp.esupplies.network.MDNS.packets;

import com.hp.esupplies.network.MDNS.types.MDNSConstants;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

/**
 * A question: name, type and class. Its unique flag is the "unicast response" bit (RFC 6762
 * section 5.4).
 */
public class DNSQuestion extends DNSEntry
{

	// - Creation

	DNSQuestion(final DNSMessageInputStream anInput)
	{
		super(anInput);
	}

	DNSQuestion(final String aName, final MDNSRecordType aRecordType, final MDNSRecordClass aRecordClass,
			final boolean isUnique)
	{
		super(aName, aRecordType, aRecordClass, isUnique);
	}

	// - Writing

	void write(final DNSMessageOutputStream anOutput)
	{
		anOutput.writeName(getName());
		anOutput.writeShort(getRecordType().getIndex());
		anOutput.writeShort(getRecordClass().getIndex() | (isUnique() ? MDNSConstants.kCLASS_UNIQUE : 0));
	}

}
