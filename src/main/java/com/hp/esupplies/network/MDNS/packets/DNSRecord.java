package com.hp.esupplies.network.MDNS.packets;

/**
 * Holds one resource record read from a DNSMessageInputStream. The DNSEntry constructor consumes
 * the leading part, then this class reads a 32-bit TTL and the record data. parseRecordData reads
 * the data length and picks a payload by record type: a name for PTR, server info for SRV and raw
 * bytes otherwise, each wrapped as IRecordData. Callers check getType to know what getData
 * returns: a String, an IServerInfo, or a byte array that may be null.
 */
public class DNSRecord extends DNSEntry
{

	// - Sub types

	private static class PTRRecordData implements IRecordData
	{

		// - Parameters

		private final String fName;

		// - Creation

		PTRRecordData(final DNSMessageInputStream anInput, int aLength)
		{
			super();
			// The length is not used; the bytes consumed follow the encoded name, whose
			// compression pointers are resolved by readName.
			fName = anInput.readName();
		}

		// - IRecordData impl

		@Override
		public IRecordData.RecordDataType getType()
		{
			return IRecordData.RecordDataType.TYPE_NAME;
		}

		@Override
		public Object getData()
		{
			return fName;
		}

	}

	private static class SRVRecordData implements IRecordData
	{

		// - Sub types

		private static class ServerInfo implements IServerInfo
		{

			// - Parameters

			private final int fPort;
			private final String fHostName;

			// - Creation

			ServerInfo(final DNSMessageInputStream anInput, final int aLength)
			{
				// Priority and weight are read only to advance the stream; for data bytes 00 00 00
				// 00 02 7B the port becomes 0x027B, which is 635.
				super();
				// priority
				anInput.readUnsignedShort();
				// weight
				anInput.readUnsignedShort();
				// port
				fPort = anInput.readUnsignedShort();
				// host name
				fHostName = anInput.readName();
			}

			// - IServerInfo impl

			@Override
			public String getHostName()
			{
				return fHostName;
			}

			@Override
			public int getPort()
			{
				return fPort;
			}

		}

		// - Parameters

		private final ServerInfo fServerInfo;

		// - Creation

		SRVRecordData(final DNSMessageInputStream anInput, final int aLength)
		{
			super();
			fServerInfo = new ServerInfo(anInput, aLength);
		}

		// - IRecordData impl

		@Override
		public IRecordData.RecordDataType getType()
		{
			return IRecordData.RecordDataType.TYPE_SERVER_INFO;
		}

		@Override
		public Object getData()
		{
			return fServerInfo;
		}

	}
	private static class DefaultRecordData implements IRecordData
	{

		// - Parameters

		private final byte fData[];

		// - Creation

		DefaultRecordData(final DNSMessageInputStream anInput, final int aLength)
		{
			super();
			fData = anInput.readBytes(aLength);
		}
		DefaultRecordData()
		{
			super();
			// Used when the length is unusable, so getData then returns null rather than an array.
			fData = null;
		}

		// - IRecordData impl

		@Override
		public IRecordData.RecordDataType getType()
		{
			return IRecordData.RecordDataType.TYPE_RAW_BYTES;
		}

		@Override
		public Object getData()
		{
			return fData;
		}

	}

	public interface IRecordData
	{

		public enum RecordDataType
		{
			// -- types
			// - raw type
			TYPE_RAW_BYTES,
			// - name type
			TYPE_NAME,
			// - server info type

			TYPE_SERVER_INFO

		}

		// - Sub types

		public interface IServerInfo
		{

			// - Queries

			public String getHostName();

			public int getPort();

		}

		// - Queries

		public RecordDataType getType();

		public Object getData();

	}

	// - Parameters

	private final int fTTL;
	private final IRecordData fData;

	// - Crreation

	DNSRecord(final DNSMessageInputStream inputStream)
	{
		super(inputStream);

		// read ttl
		fTTL = inputStream.readInt();
		// parse record data
		fData = parseRecordData(inputStream);
	}

	// - Queries

	public final int getTTL()
	{
		// The TTL is built from two unsigned shorts, so a value above 0x7FFFFFFF is returned as a
		// negative int.
		return fTTL;
	}

	public final IRecordData getData()
	{
		return fData;
	}

	// - Local helpers

	private IRecordData parseRecordData(DNSMessageInputStream anInput)
	{
		IRecordData theResult = null;
		// read entry data length

		int theLength = anInput.readUnsignedShort();
		// Data is read only when the declared length is positive and fits in the unread bytes;
		// otherwise none of it is consumed and an empty DefaultRecordData is returned.
		if (theLength > 0 && theLength <= anInput.available())
		{

			switch (getRecordType())
			{
				case TYPE_PTR:
				{
					theResult = new PTRRecordData(anInput, theLength);
					break;
				}
				case TYPE_SRV:
				{
					theResult = new SRVRecordData(anInput, theLength);
					break;
				}
				default:
				{
					theResult = new DefaultRecordData(anInput, theLength);
					break;
				}
			}

		}
		else
		{
			theResult = new DefaultRecordData();
		}
		return theResult;
	}

}
