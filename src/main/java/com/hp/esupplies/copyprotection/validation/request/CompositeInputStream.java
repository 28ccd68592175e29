package com.hp.esupplies.copyprotection.validation.request;

import com.hp.esupplies.debugSupport.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Class used to generate an InputStream based on other input streams. Used to
 * generate the streams requested to the validation servers.
 * 
 */
class CompositeInputStream extends InputStream {

	/**
	 * {@link RequestSendingProgressListener} used to inform the objects
	 * interested of the progress of the data sent to the server.
	 */
	private final RequestSendingProgressListener fProgressListener;

	/**
	 * List of {@link InputStream} used to generate the composite stream.
	 */
	private final LinkedList<InputStream> fStreams;

	/**
	 * {@link OutputStream} to store a file with the data that is feeded
	 * through the composite stream. Value <code>null</code> indicates that no
	 * data is to be stored.
	 */
	private OutputStream fDumpStream = null;

	/**
	 * Builds a composite stream with the given streams
	 * 
	 * @param aStreams
	 *            The streams where the composite stream is to be built. Cannot
	 *            be null.
	 */
	public CompositeInputStream(InputStream... aStreams) {
		// Streams are read in the order given here.
		fStreams = new LinkedList<InputStream>();
		for (InputStream theStream : aStreams) {
			fStreams.add(theStream);
		}
		fDumpStream = null;
		fProgressListener = null;
	}

	/**
	 * Builds a composite stream with the given streams
	 * 
	 * @param aStreams
	 *            The streams where the composite stream is to be built. Cannot
	 *            be null.
	 * @param aProgressListener
	 *            The listener to be notified of the progress of the reading of
	 *            the stream. The purpose is tracing traffic to the servers.
	 * @param aDumpFilePath
	 *            The path where the data flowing through the composite stream
	 *            is to be stored. Value <code>null</code> indicates that no
	 *            data is to be stored.
	 */
	public CompositeInputStream(Collection<? extends InputStream> aStreams,
			RequestSendingProgressListener aProgressListener, String aDumpFilePath) {
		fStreams = new LinkedList<InputStream>();
		fStreams.addAll(aStreams);
		fProgressListener = aProgressListener;
		try {
			// Any failure, including a null path, leaves fDumpStream null, which turns dumping
			// off. false truncates an existing file.
			fDumpStream = new FileOutputStream(aDumpFilePath, false);
		} catch (Exception anException) {
			Logger.traceFormat("Error creating the dump file at %s", aDumpFilePath);
			fDumpStream = null;
		}
	}

	@Override
	public int available() throws IOException {
		// Sums what each remaining part reports. MultipartRequestFormatter uses this as the
		// content length, so it must be called before any reading.
		int theLength = 0;
		for (InputStream thePart : fStreams) {
			theLength += thePart.available();
		}
		return theLength;
	}

	@Override
	public int read() throws IOException {
		int theResult = -1;
		// Exhausted parts are closed and removed, so the head of the list is always the part still
		// being read.
		while (!fStreams.isEmpty()) {
			InputStream theStream = fStreams.getFirst();
			theResult = theStream.read();
			if (theResult == -1) {
				theStream.close();
				fStreams.removeFirst();
			} else {
				break;
			}
		}
		if ((theResult != -1) && (fDumpStream != null)) {
			fDumpStream.write(theResult);
		}
		// The listener is also called at the end of the data, with -1.
		if (fProgressListener != null) {
			fProgressListener.onDataRequested(theResult);
		}
		return theResult;
	}

	@Override
	public int read(byte[] aBuffer, int anOffset, int aLength) throws IOException {
		int theTotalCount = 0;
		// Clamps the length to the space left in the buffer after anOffset.
		if (aBuffer.length - anOffset < aLength) {
			aLength = aBuffer.length - anOffset;
		}
		int theCurrentOffset = anOffset;
		// One call can span several parts to fill the requested length. With aLength 0 the loop
		// never runs and the call reports -1.
		while ((theTotalCount < aLength) && !fStreams.isEmpty()) {
			InputStream theStream = fStreams.getFirst();
			int theResult = theStream.read(aBuffer, theCurrentOffset, (aLength - theTotalCount));
			// A part that returns 0 or -1 is treated as finished and dropped.
			if (theResult > 0) {
				theTotalCount += theResult;
				theCurrentOffset += theResult;
			} else {
				theStream.close();
				fStreams.removeFirst();
			}
		}
		if ((theTotalCount > 0) && (fDumpStream != null)) {
			fDumpStream.write(aBuffer, anOffset, theTotalCount);
			fDumpStream.flush();
		}
		// No bytes copied means every part is exhausted, so this reports end of stream.
		theTotalCount = (theTotalCount == 0) ? -1 : theTotalCount;
		if (fProgressListener != null) {
			fProgressListener.onDataRequested(theTotalCount);
		}
		return theTotalCount;
	}

	@Override
	public long skip(long aNumber) throws IOException {
		long theResult = 0;
		// A part that skips nothing is treated as finished and dropped.
		while ((theResult < aNumber) && !fStreams.isEmpty()) {
			InputStream theStream = fStreams.getFirst();
			long theSkippedCount = theStream.skip(aNumber - theResult);
			if (theSkippedCount > 0) {
				theResult += theSkippedCount;
			} else {
				theStream.close();
				fStreams.removeFirst();
			}
		}
		return theResult;
	}

	@Override
	public void close() throws IOException {
		for (InputStream theStream : fStreams) {
			theStream.close();
		}
		// The end of data is reported here only if some parts were still unread.
		if ((fProgressListener != null) && !fStreams.isEmpty()) {
			fProgressListener.onDataRequested(-1);
		}
		fStreams.clear();
		if (fDumpStream != null) {
			fDumpStream.flush();
			fDumpStream.close();
			Logger.trace("-- Closing the dump stream");
		}
	}
}
