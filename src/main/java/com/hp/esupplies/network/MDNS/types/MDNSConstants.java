package com.hp.esupplies.network.MDNS.types;

/**
 * mDNS protocol values (RFC 6762). The channel's port and interface can be pointed elsewhere with
 * system properties, so that tests and tries talk to a stand-in on this machine's loopback
 * interface only: "esupplies.mdns.interface" (a network interface name such as "lo"; unset means
 * the Wi-Fi interface the app picks itself) and "esupplies.mdns.port" (used with it).
 */
public final class MDNSConstants
{

	// - Settings

	public static final String kPORT_PROPERTY = "esupplies.mdns.port";
	public static final String kINTERFACE_PROPERTY = "esupplies.mdns.interface";

	// - Addresses

	/** the mDNS multicast group */
	public static final String kMDNS_GROUP = "224.0.0.251";
	/** the mDNS port */
	public static final int kMDNS_PORT = 5353;

	// - Message header flags (RFC 1035 section 4.1.1, RFC 6762 section 18)

	/** a standard query: QR 0, opcode 0 */
	public static final int kFLAGS_QUERY = 0x0000;
	/** a response: QR 1, AA 1 */
	public static final int kFLAGS_RESPONSE = 0x8400;
	/** the QR bit */
	public static final int kFLAGS_QR_MASK = 0x8000;

	// - Class field

	/** top bit of the class field: unicast-response in questions, cache-flush in records */
	public static final int kCLASS_UNIQUE = 0x8000;
	/** the class value proper */
	public static final int kCLASS_MASK = 0x7FFF;

	// - Sizes

	/** the largest mDNS message, RFC 6762 section 17 */
	public static final int kMAX_MESSAGE_SIZE = 9000;
	/** header length in bytes */
	public static final int kHEADER_SIZE = 12;

	// - Helpers

	/** The port set for tests and tries, else kMDNS_PORT. Read at each call. */
	public static int getPort()
	{
		return Integer.getInteger(kPORT_PROPERTY, kMDNS_PORT);
	}

	/** The interface name set for tests and tries, or null for the normal Wi-Fi choice. */
	public static String getInterfaceName()
	{
		final String theName = System.getProperty(kINTERFACE_PROPERTY);
		return (theName == null || theName.length() == 0) ? null : theName;
	}

	private MDNSConstants()
	{
	}

}
