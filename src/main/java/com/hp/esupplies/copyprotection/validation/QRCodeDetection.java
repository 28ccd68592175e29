package com.hp.esupplies.copyprotection.validation;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.detector.Detector;

import java.util.Map;

/**
 * The QR steps that the validation needs beside decoding: locating a code without decoding it,
 * and the version (size) of a located code. Both run ZXing's QR detector.
 */
final class QRCodeDetection {

	private QRCodeDetection() {
	}

	/**
	 * Locates a QR code without decoding it. The result has no text; its points are, in order,
	 * bottom-left, top-left, top-right and, when found, the alignment pattern.
	 */
	static Result detect(BinaryBitmap aBitmap, Map<DecodeHintType, ?> aHints) throws NotFoundException, FormatException {
		final DetectorResult theDetected = new Detector(aBitmap.getBlackMatrix()).detect(aHints);
		return new Result(null, null, theDetected.getPoints(), BarcodeFormat.QR_CODE);
	}

	/**
	 * The version of the QR code found in the bitmap, from the number of its modules; null when
	 * no code is found.
	 */
	static Version getQRVersion(BinaryBitmap aBitmap) {
		try {
			final DetectorResult theDetected = new Detector(aBitmap.getBlackMatrix()).detect(null);
			return Version.getProvisionalVersionForDimension(theDetected.getBits().getHeight());
		} catch (NotFoundException | FormatException e) {
			return null;
		}
	}
}
