/*
 * Represents one mDNS message, either parsed from a received datagram or built locally as an
 * outgoing query. The parsing constructor reads the header and then every question and resource
 * record through one DNSMessageInputStream, so name-compression state is kept across the whole
 * packet. The building constructors start with no questions; addQuestion appends them and getData
 * serializes the header plus the questions only. Both lists stay null until something is added, so
 * either getter can return null.
 */
package com.hp.esupplies.network.MDNS.packets;

import com.hp.esupplies.network.MDNS.types.MDNSConstants;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

import java.net.DatagramPacket;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class DNSMessage
{

	// - Parameters

	private final int fIdentifier; // message identifier
	private final int fFlags; // flags combination for a request
	private final boolean fMulticastFlag;

	private List<DNSQuestion> fQuestions = null;
	private List<DNSRecord> fAnswers;

	// - Create/Initialize/Finalize

	public DNSMessage(DatagramPacket anIncomeDatagram)
	{
		super();
		// A message counts as multicast when the sender's port equals the mDNS port; a reply from
		// any other port is treated as unicast.
		fMulticastFlag = anIncomeDatagram.getPort() == MDNSConstants.kMDNS_PORT;
		// read DNS message header
		DNSMessageInputStream theStream = new DNSMessageInputStream(anIncomeDatagram.getData(),
				anIncomeDatagram.getLength());
		// Header fields come in wire order: identifier, flags, then the question, answer,
		// authority and additional counts, each a big-endian 16-bit value.
		fIdentifier = theStream.readUnsignedShort();
		fFlags = theStream.readUnsignedShort();
		int theQuestionsCount = theStream.readUnsignedShort();
		int theAnswersCount = theStream.readUnsignedShort();
		int theAuthoritiesCount = theStream.readUnsignedShort();
		int theAdditionalsCount = theStream.readUnsignedShort();

		// read questions and answers
		if (theQuestionsCount > 0)
		{
			fQuestions = new LinkedList<DNSQuestion>();
			for (int i = 0; i < theQuestionsCount; ++i)
			{
				DNSQuestion theQuestion = new DNSQuestion(theStream);
				fQuestions.add(theQuestion);
			}
		}

		// Answer, authority and additional records are read into one list in packet order, so
		// callers cannot tell the sections apart; for example, counts of 1, 0 and 2 give three
		// records.
		int theTotalAnswersCount = theAnswersCount + theAuthoritiesCount + theAdditionalsCount;
		if (theTotalAnswersCount > 0)
		{
			fAnswers = new LinkedList<DNSRecord>();
			for (int i = 0; i < theTotalAnswersCount; ++i)
			{
				DNSRecord theAnswer = new DNSRecord(theStream);
				fAnswers.add(theAnswer);
			}
		}
	}

	public DNSMessage(int aFlags, int unicastId)
	{
		this(aFlags, true, unicastId); // default is to create multicast message
	}

	public DNSMessage(int aFlags, boolean isMulticast, int unicastId)
	{
		super();
		fIdentifier = unicastId;
		fFlags = aFlags;
		fMulticastFlag = isMulticast;
	}

	// - Queries

	public final Collection<? extends DNSQuestion> getQuestions()
	{
		return fQuestions;
	}

	public final Collection<? extends DNSRecord> getAllAnswers()
	{
		return fAnswers;
	}

	public final boolean isMulticast()
	{
		return fMulticastFlag;
	}

	public final int getIdentifier()
	{
		return fIdentifier;
	}

	public final int getFlags()
	{
		return fFlags;
	}

	public byte[] getData()
	{

		DNSMessageOutputStream theBufferedStream = new DNSMessageOutputStream(1460); // initially allocate as much as
																						// possible

		// write out header
		theBufferedStream.writeShort(getIdentifier()); // ids
		theBufferedStream.writeShort(getFlags()); // request flags
		// Only the question count can be non-zero, because getData never writes records, even for
		// a message that was parsed with answers.
		theBufferedStream.writeShort(fQuestions != null ? fQuestions.size() : 0); // write questions count(no writeable
																					// answers - this is message for
																					// requester)
		theBufferedStream.writeShort(0); // answers count
		theBufferedStream.writeShort(0); // authority resource records count
		theBufferedStream.writeShort(0); // additional resource records count

		if (fQuestions != null)
		{
			// write records
			for (final DNSQuestion theQuestion : fQuestions)
			{
				theQuestion.write(theBufferedStream);
			}
		}
		return theBufferedStream.toByteArray();
	}

	public void addQuestion(String aName, MDNSRecordType aRecordType, MDNSRecordClass anRecordClass, boolean isUnique)
	{
		// check params
		if (aName != null)
		{
			final DNSQuestion theQuestion = new DNSQuestion(aName, aRecordType, anRecordClass, isUnique);
			// The list is created on first use; until then getData writes a question count of
			// zero.
			if (fQuestions == null)
			{
				fQuestions = new LinkedList<DNSQuestion>();
			}
			fQuestions.add(theQuestion);
		}
	}

}
