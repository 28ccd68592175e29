/*
 * Reads a stream of DIME-style records and returns one DIMEmessage per message. Each record is a
 * 12-byte bit-packed header followed by options, ID, type and data fields, each padded to a 4-byte
 * boundary. parseResponse decodes each header through BitToInt, then pulls the fields through
 * readField and readData. Data bytes are appended to a file under tpDir rather than kept in
 * memory, and the chunks after a record with CF set append to the same file. Parsing stops at the
 * record with ME set, at a version change between records, or when the stream ends or fails.
 */
package com.hp.sdd.nerdcomm.devcom;

import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DIMEParser {
	public final static String TAG = "DIMEParser";
	private boolean mIsDebuggable = false;

	/**
	 * Holds one message's header values and its decoded option, ID and type strings; the data
	 * itself lives in the file named by DATA_PATH. For a chunked message, the header fields
	 * reflect the last chunk read.
	 */
	public class DIMEmessage {
		Integer VERSION;
		Integer MB;
		Integer ME;
		Integer CF;
		Integer TYPE_T;
		Integer RESERVED;
		Integer OPTIONS_LENGTH;
		Integer ID_LENGTH;
		Integer TYPE_LENGTH;
		Integer DATA_LENGTH;
		String OPTIONS = "";
		String ID = "";
		
		String TYPE = "";
		String DATA_PATH = "";
	}

	public ArrayList<DIMEmessage> parseResponse(String localIPAddress,
			InputStream iss, String tpDir) {
		// Only the first 12 bytes of this buffer are used, to hold the header.
		byte[] buffer = new byte[2000];
		InputStream is = null;
		ArrayList<DIMEmessage> dimeMessages = new ArrayList<DIMEmessage>();

		long startTime = System.currentTimeMillis();

		int nthrecord = 0;

		int oldVersion = -1;
		boolean differentVersions = false;
		DIMEmessage partial = null;

		try {
			// When iss is null, localIPAddress is opened as a file path instead. Either stream is
			// closed in the finally block, so a caller-supplied stream cannot be reused
			// afterwards.
			if (iss != null) {
				is = iss;
			} else {
				File file = new File(localIPAddress);
				is = new FileInputStream(file);
			}

			DIMEmessage dm;

			while (true) {
				// read the 12 byte record header
				int lBytRead = 0;
				while (lBytRead < 12) {
					int lRead = is.read(buffer, lBytRead, 12 - lBytRead);
					if (lRead < 0)
						throw new EOFException();
					lBytRead += lRead;
				}

				// The header is 96 bits, or 12 bytes: version 5, MB 1, ME 1, CF 1, a skipped 4-bit
				// field, RESERVED 4, then three 16-bit lengths and a 32-bit data length.
				BitToInt bs = new BitToInt(buffer);
				int version = bs.readBits(5);

				if (oldVersion == -1)
					oldVersion = version;
				else {
					// A version that differs from the first record's ends the loop right after
					// this header, before any of its fields are read.
					if (oldVersion != version) {
						differentVersions = true;
						if (mIsDebuggable)
							Log.d(TAG, "****** VERSION MISMATCH********* current version:" + version + " oldVersion: " + oldVersion);
					}
				}

				int MB = bs.readBits(1);
				int ME = bs.readBits(1);
				int CF = bs.readBits(1);
				bs.readBits(4);
				int RESERVED = bs.readBits(4);
				int OPTIONS_LENGTH = bs.readBits(16);
				int ID_LENGTH = bs.readBits(16);
				int TYPE_LENGTH = bs.readBits(16);
				int DATA_LENGTH = bs.readBits(32);

				nthrecord++;

				File dirFile;

				// a chunked record continues the previous message
				if (dimeMessages.size() > 0
						&& 1 == dimeMessages.get(dimeMessages.size() - 1).CF) {
					dm = dimeMessages.get(dimeMessages.size() - 1);
					dirFile = new File(dm.DATA_PATH);
				} else {
					dm = new DIMEmessage();
					dimeMessages.add(dm);

					// Files are numbered by message position, so the third message writes to
					// tpDir/3. Deleting the file first matters because data is appended, and a
					// file left from an earlier parse would otherwise keep growing.
					dm.DATA_PATH = tpDir + "/" + dimeMessages.size();
					dirFile = new File(dm.DATA_PATH);
					dirFile.delete();
				}

				dm.ME = ME;
				dm.CF = CF;
				dm.TYPE_LENGTH = TYPE_LENGTH;

				dm.RESERVED = RESERVED;
				dm.OPTIONS_LENGTH = OPTIONS_LENGTH;
				dm.ID_LENGTH = ID_LENGTH;
				dm.TYPE_LENGTH = TYPE_LENGTH;
				dm.DATA_LENGTH = DATA_LENGTH;

				if (nthrecord < 5) {
					if (mIsDebuggable)
					Log.d(TAG, "version: " + version + " MB: " + MB + " ME: " + ME
							+ " CF: " + CF + " TYPE_T " + dm.TYPE_LENGTH
							+ " RESERVED " + dm.RESERVED + " OPTIONS_LENGTH: "
							+ dm.OPTIONS_LENGTH + " ID_LENGTH: " + dm.ID_LENGTH
							+ " TYPE_LENGTH " + dm.TYPE_LENGTH + " DATA_LENGTH "
							+ dm.DATA_LENGTH + " CHUNK_NUMBER:" + nthrecord);
				}

				if (differentVersions)
					break;

				// From here until the record is fully read, partial names this message, so a
				// failure drops the whole message, including chunks already appended.
				partial = dm;
				int bytesCount = 0;

				if (dm.OPTIONS_LENGTH > 0)
					dm.OPTIONS = readField(is, dm.OPTIONS_LENGTH, 0, null);

				if (dm.ID_LENGTH > 0) {
					if (dm.OPTIONS_LENGTH > 0) {
						// This is the padding after the options field: a length of 5 leaves 3
						// bytes to reach the next multiple of 4, and readData skips them before
						// reading the ID.
						if (dm.OPTIONS_LENGTH % 4 == 0)
							bytesCount = 0;
						else
							bytesCount = 4 - dm.OPTIONS_LENGTH % 4;
					} else
						bytesCount = 0;

					dm.ID = readField(is, dm.ID_LENGTH, bytesCount, null);
				}
				if (dm.TYPE_LENGTH > 0) {
					if (dm.ID_LENGTH > 0) {
						if (dm.ID_LENGTH % 4 == 0)
							bytesCount = 0;
						else
							bytesCount = 4 - dm.ID_LENGTH % 4;
					} else
						bytesCount = 0;

					dm.TYPE = readField(is, dm.TYPE_LENGTH, bytesCount, null);
				}

				// The type field's padding is skipped at the start of the data read rather than
				// separately.
				if (dm.TYPE_LENGTH > 0) {
					if (dm.TYPE_LENGTH % 4 == 0)
						bytesCount = 0;
					else
						bytesCount = 4 - dm.TYPE_LENGTH % 4;
				} else
					bytesCount = 0;

				if (dm.DATA_LENGTH > 0) {
					// The file is opened in append mode so each chunk of a chunked message extends
					// the same file.
					FileOutputStream fos = new FileOutputStream(dirFile, true);
					try {
						readField(is, dm.DATA_LENGTH, bytesCount, fos);
					} finally {
						fos.close();
					}
				}

				// skip the padding of the data field so the next header starts aligned
				if (ME != 1 && dm.DATA_LENGTH % 4 != 0)
					readField(is, 4 - dm.DATA_LENGTH % 4, 0, null);

				partial = null;
				// A record with ME set ends parsing; any bytes after it stay unread in the stream,
				// which is then closed.
				if (ME == 1 || differentVersions)
					break;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// a record cut off midway leaves its message incomplete, so it is dropped
			if (partial != null)
				dimeMessages.remove(partial);
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					if (mIsDebuggable)
						Log.e(TAG,
							"parseResponse callSOAPServer: Error closing stream."
									+ e);
					e.printStackTrace();
				}
			}
		}

		if (mIsDebuggable)
			Log.d(TAG,
				"time: " + (System.currentTimeMillis() - startTime)
						+ " chunks: " + nthrecord);

		return dimeMessages;
	}

	private String readField(InputStream is, int dataLength, int bytesCount,
			OutputStream os) throws IOException {
		// Turning null into an exception sends a short or failed read to parseResponse's
		// IOException handler, which drops the partial message.
		String value = readData(is, dataLength, bytesCount, os);
		if (value == null)
			throw new IOException("incomplete DIME record");
		return value;
	}

	/**
	 * Skips bytesCountConst leading bytes, then delivers dataLengthConst bytes. They go to os when
	 * it is given, otherwise they are returned as a string in the default charset. A length of 0
	 * or less returns "". Returns null if the stream ends or fails before the field is complete.
	 */
	private String readData(InputStream is, int dataLengthConst,
			int bytesCountConst, OutputStream os) {

		byte[] buffer = new byte[2000];
		int bytesRead;
		String retValue = "";

		int dataLength = dataLengthConst;

		if (dataLength > 0) {
			int dataLengthActual = dataLength;
			int bytesCount = bytesCountConst;
			// dataLength counts padding plus field, while dataLengthActual counts field bytes
			// only. The loop ends when dataLengthActual reaches 0, so no bytes of the next field
			// are consumed.
			dataLength += bytesCount;

			int bytesToBeRead;
			int totalBytesRead = 0;

			if (mIsDebuggable)
				Log.v(TAG, "readData bytesToBeWritten: " + dataLengthActual);

			while (true) {
				if (dataLength <= 0)
					break;
				// At most 2000 bytes, the buffer size, are requested per read call.
				bytesToBeRead = (dataLength >= 2000) ? 2000 : dataLength;
				try {
					bytesRead = is.read(buffer, 0, bytesToBeRead);
					if (bytesRead < 0)
						return null;
					if (bytesRead > 0) {
						totalBytesRead += bytesRead;

						// skip the leading padding bytes of the previous field
						int skipped = (bytesCount < bytesRead) ? bytesCount : bytesRead;
						if (os != null)
							os.write(buffer, skipped, bytesRead - skipped);
						else
							retValue += new String(buffer, skipped, bytesRead
									- skipped);

						dataLength -= bytesRead;

						dataLengthActual -= (bytesRead - skipped);
						bytesCount -= skipped;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				if (dataLengthActual < 1)
					break;
			}
		}

		return retValue;
	}

	/**
	 * Reads unsigned bit fields from a byte array in sequence, keeping a byte offset and a bit
	 * offset within that byte between calls.
	 */
	class BitToInt {
		private final byte[] mBuffer;
		private int mCurrentbitOffset;
		public int mCurrentbyteOffset;

		public BitToInt(byte[] buffer) {
			mBuffer = buffer;
		}

		// reads numBits bits, most significant bit first
		public int readBits(int numBits) {
			if (numBits < 1 || numBits > 32)
				throw new IllegalArgumentException();
			int lValue = 0;

			// The partly read current byte is finished first. Example: after readBits(5), a call
			// to readBits(1) has 3 bits available, uses mask 0x04 and leaves the bit offset at 6.
			if (mCurrentbitOffset > 0) {
				int availableBits = 8 - mCurrentbitOffset;
				int lNb = ((numBits < availableBits) ? numBits : availableBits);
				int lNotReadbits = availableBits - lNb;
				int lMask = (0xFF >> (8 - lNb)) << lNotReadbits;
				lValue = (mBuffer[mCurrentbyteOffset] & lMask) >> lNotReadbits;
				numBits -= lNb;
				mCurrentbitOffset += lNb;
				if (mCurrentbitOffset == 8) {
					mCurrentbitOffset = 0;
					mCurrentbyteOffset++;
				}
			}

			// Reaching here with bits still to read means the bit offset is 0, either unchanged or
			// reset above, so whole bytes can be taken directly.
			if (numBits > 0) {
				while (numBits >= 8) {
					// A 32-bit read whose first bit is set comes back as a negative int.
					lValue = (lValue << 8) | (mBuffer[mCurrentbyteOffset] & 0xFF);

					mCurrentbyteOffset++;
					numBits -= 8;
				}

				if (numBits > 0) {
					int lNotReadbits = 8 - numBits;
					int lMask = (0xFF >> lNotReadbits) << lNotReadbits;
					// Trailing bits come from the top of the next byte; reading 5 bits from a
					// fresh byte uses mask 0xF8 and a shift of 3.
					lValue = (lValue << numBits)
							| ((mBuffer[mCurrentbyteOffset] & lMask) >> lNotReadbits);
					mCurrentbitOffset += numBits;
				}
			}

			return lValue;
		}
	}
}
