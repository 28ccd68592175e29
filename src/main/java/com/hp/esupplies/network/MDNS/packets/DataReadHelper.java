/*
 * Decodes a given number of bytes from a stream as UTF-8 style text into a StringBuilder,
 * appending one character per lead byte.
 */
package com.hp.esupplies.network.MDNS.packets;

import java.io.ByteArrayInputStream;

public final class DataReadHelper
{

	// - Reading

	public static boolean readUTF(final byte[] aBuffer, final int aStart, final int aLength, final StringBuilder aString)
	{
		final ByteArrayInputStream theInputStream = new ByteArrayInputStream(aBuffer, aStart, aLength);
		return readUTF(theInputStream, aLength, aString);
	}

	public static boolean readUTF(final ByteArrayInputStream anInputStream, final int aLength, final StringBuilder aString)
	{
		if (anInputStream != null)
		{
			boolean werErrors = false;
			int count = 0;
			while (count < aLength)
			{
				// get first part
				int theByteIndex = anInputStream.read();
				int theMask = (theByteIndex >> 4);
				// The lead byte's top four bits pick the width: 0 to 7 is one byte, 12 and 13 two,
				// 14 three; for C3 A9 the result is ((0xC3&0x1F)<<6)|(0xA9&0x3F) = 233.
				switch (theMask)
				{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					{
						count += 1;
						break;
					}
					case 12:
					case 13:
					{
						count += 2;
						if (count > aLength)
						{
							// A character that would run past aLength stops decoding and returns
							// false, leaving the earlier characters appended.
							return werErrors;
						}
						theByteIndex = (((theByteIndex & 0x1F) << 6) | (anInputStream.read() & 0x3F));
						break;
					}
					case 14:
					{
						count += 3;
						if (count > aLength)
						{
							return werErrors;
						}
						theByteIndex = (((theByteIndex & 0x0F) << 12) | ((anInputStream.read() & 0x3F) << 6) | ((anInputStream.read() & 0x3F) << 0));
						break;
					}
					default:
					{
						count += 2;
						if (count > aLength)
						{
							return werErrors;
						}
						theByteIndex = (((theByteIndex & 0x3F) << 4) | (anInputStream.read() & 0x0F));
						break;
					}
				}
				aString.append((char) theByteIndex);
			}
			// True is returned only when the whole length was decoded.
			werErrors = true;
			return werErrors;
		}
		return false;
	}

}
