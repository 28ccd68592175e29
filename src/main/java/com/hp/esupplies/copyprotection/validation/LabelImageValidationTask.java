/*
 * Checks a captured preview frame of a security label on a worker thread and reports a
 * LabelImageValidationResult back through a Handler. run builds the result through the subclass,
 * then processResult may rotate the frame and decodes a QR code, first with a global-histogram
 * binarizer and then with a hybrid one. The decode only counts if its corners fall inside a set
 * region of the preview. The QR corner points feed the result's transformation matrix and
 * validation, and only a valid result goes on to error-correction, sharpness and luminance
 * metrics. The thread's interrupt flag is checked between stages, and once it is set the listener
 * is never called.
 */
package com.hp.esupplies.copyprotection.validation;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.Version;
import com.hp.esupplies.copyprotection.scan.ScanSettings;

import java.util.Hashtable;
import java.util.Map;

@SuppressWarnings({"TryFinallyCanBeTryWithResources", "ThrowFromFinallyBlock", "SynchronizeOnNonFinalField", "RefusedBequest"})
public abstract class LabelImageValidationTask implements Runnable {

	// Receives the finished result on the thread whose Looper backs sHandler, not on the worker
	// thread.
	public interface EventListerer {

		public void onLabelImageValidated(final LabelImageValidationResult aResult);

	}

	// The no-argument Handler binds to the Looper of the thread that first initializes this class,
	// so that thread must have a Looper.
	private static final Handler sHandler = new Handler();

	private final EventListerer fListener;
	private final AcceptableMetricValues fAcceptableMetrics;
	// Holds a private copy of the caller's frame, so later changes to the caller's array do not
	// reach this task.
	private final byte fImageData[];
	private final ScanSettings fScanSettings;

	private String fBarcodeDecode;

	LabelImageValidationTask(final byte anImageData[],
	                         final ScanSettings aScanSettings,
	                         final AcceptableMetricValues anAcceptableMetrics,
	                         final EventListerer aListener,
	                         final String aBarcodeDecode) {
		fImageData = anImageData != null ? new byte[anImageData.length] : null;
		if (fImageData != null) { System.arraycopy(anImageData, 0, fImageData, 0, anImageData.length); }
		fScanSettings = aScanSettings;
		fListener = aListener;
		fAcceptableMetrics = anAcceptableMetrics;
		fBarcodeDecode = aBarcodeDecode;
	}

    @Override
	public void run() {
		// The result is created before the timer starts, so its setup is left out of the logged
		// processing time.
		final LabelImageValidationResult theResult = initValidationResult(fImageData, fScanSettings);
		// currentThreadTimeMillis counts CPU time used by this thread, not wall-clock time, so
		// waiting is not measured.
		final long theStartTime = SystemClock.currentThreadTimeMillis();
		try {
			// Any exception is only logged, and the finally block still posts the partly filled
			// result unless the thread was interrupted.
			this.processResult(theResult);
        } catch (Exception theException) {
            this.logError("Validation error", theException);
		} finally {
			// Earlier checks leave the flag set, so an interrupt at any point is still seen here.
			if (!this.isInterrupted() && fListener != null) {
				sHandler.post(new Runnable() {

                    @Override
					public void run() {
						fListener.onLabelImageValidated(theResult);
					}

				});
			}
			logMessage("Processing time: %d ms", SystemClock.currentThreadTimeMillis() - theStartTime);
		}
	}

	// Returns the current thread's interrupt status without clearing it, so every call sees it.
	protected final boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}

	protected final AcceptableMetricValues getAcceptableMetricValues() {
		return fAcceptableMetrics;
	}

	// Sharpness and luminance run only after the picture passed validation, so the transformation
	// matrix and the QR corner points are already set; each metric can be switched off through the
	// acceptable metric values.
	protected void processAdditionalInfo(final LabelImageValidationResult aResult, final LuminanceSource anImageSource, final BinaryBitmap aBinaryBitmap) {
		if (!fAcceptableMetrics.shouldSkipSharpness()) {
			aResult.getValidationLogger().startOperation("Sharpness evaluation");
			final Matrix theMatrix = aResult.getTransformationMatrix();
			// The test area is in template coordinates; the four corners go clockwise from
			// top-left and are mapped into image coordinates by the result's matrix.
			final RectF theTestArea = SecurityLabelTemplate.template.getSharpnessTestArea();
			//Transformed test area
			final float thePoints[] = {theTestArea.left,  theTestArea.top,
			                           theTestArea.right, theTestArea.top,
			                           theTestArea.right, theTestArea.bottom,
			                           theTestArea.left,  theTestArea.bottom};

			theMatrix.mapPoints(thePoints);
			final SharpnessEvaluator theEvaluator =
					new SharpnessEvaluator(anImageSource,
							new PointF(thePoints[0], thePoints[1]),
							new PointF(thePoints[2], thePoints[3]),
							new PointF(thePoints[4], thePoints[5]),
							new PointF(thePoints[6], thePoints[7]));
			final double[] theSharpness = theEvaluator.calculateSharpness();
			aResult.setSharpness(theSharpness, fAcceptableMetrics);

			aResult.getValidationLogger().endOperation();
		}
		if (!fAcceptableMetrics.shouldSkipLuminance()) {
			aResult.getValidationLogger().startOperation("Luminance evaluation");
			final float theLuminanceUniformity = LuminanceEvaluator.calculateLuminanceUniformity(anImageSource, aBinaryBitmap,
			                                                                               aResult.getTopLeftPositionPoint(),
			                                                                               aResult.getTopRightPositionPoint(),
			                                                                               aResult.getBottomLeftPositionPoint(),
			                                                                               null/* aRefImage */);

			// A negative uniformity is not stored, so the result keeps whatever luminance value it
			// already had.
			if(theLuminanceUniformity >= 0) {
				aResult.setLuminanceUniformity(theLuminanceUniformity, fAcceptableMetrics);
			}
			aResult.getValidationLogger().endOperation();
		}
	}

	// Logging hooks do nothing here; subclasses override them to emit messages.
	protected void logMessage(final String aFormat, final Object... anArgs) {
	}

	protected void logError(final String aMessage, final Exception anException) {
	}

	private void processResult(final LabelImageValidationResult aResult) {
		if(!this.isInterrupted()) {
			logMessage("Validating picture");
			aResult.getValidationLogger().startLogging();
			aResult.getValidationLogger().startOperation("QR recognition");
            byte[] imageData = aResult.getImageData();
            // Width and height come from the preview size, not the picture size, because the frame
            // data is a preview frame.
            final int height=fScanSettings.getPreviewSize().y;
            final int width=fScanSettings.getPreviewSize().x;

            // When the maximum picture width equals either picture dimension the frame is used as
            // is; otherwise it is rotated.
            if( (fScanSettings.getMaxPictureSize().x==fScanSettings.getPictureSize().y) ||
                (fScanSettings.getMaxPictureSize().x==fScanSettings.getPictureSize().x))
            {
                //do nothing; no rotation needed.
            }
            else
            {
                // The buffer holds width*height luma bytes followed by half as many chroma bytes.
                // Luma is copied column by column, reading rows of length height from the bottom
                // up. For width 4 and height 2 the source indices come out as 6, 4, 2, 0, then 7,
                // 5, 3, 1.
                byte[] rotateImageData = new byte[width * height * 3 / 2];
                int i=0;
                for(int x = 0; x <height; x++)
                    for(int y = width - 1; y >=0 ; y--)
                    {
                        rotateImageData[i] = imageData[y * height + x];
                        i++;
                    }

                // Chroma bytes are filled from the end of the buffer backwards in pairs. Each pair
                // is written x first, then x-1, so in the output the two bytes keep their source
                // order.
                i=width * height * 3 / 2 - 1;
                for(int x = height - 1; x > 0 ; x = x - 2)
                    for(int y = 0; y < width / 2; y++) {
                        rotateImageData[i] = imageData[width*height+y*height + x];
                        i--;
                        rotateImageData[i] = imageData[width * height + y * height + (x - 1)];
                        i--;
                    }
                aResult.setImageData(rotateImageData);
            }

            final LuminanceSource theImageLuminancesource = getLuminanceSource(aResult.getImageData(), aResult.getScanSettings());

			// The cheaper global-histogram binarizer is tried first; the hybrid binarizer is tried
			// only if that decode fails or lands outside the expected region.
			BinaryBitmap theBinaryBitmap = theImageLuminancesource != null ? new BinaryBitmap(new GlobalHistogramBinarizer(theImageLuminancesource)) : null;

			Result theBarcodeRecognitionResult = theBinaryBitmap != null ? recognizeBarcode(theBinaryBitmap) : null;

			if (theBarcodeRecognitionResult == null) {
				theBinaryBitmap = theImageLuminancesource != null ? new BinaryBitmap(new HybridBinarizer(theImageLuminancesource)) : null;
				theBarcodeRecognitionResult = theBinaryBitmap != null ? recognizeBarcode(theBinaryBitmap) : null;
			}

			aResult.getValidationLogger().endOperation();

			if (this.isInterrupted()) {
				this.logMessage("Error reading picture barcode");
				aResult.getValidationLogger().stopLogging();
			} else {
				//process barcode result
				ResultPoint orientationPoints[] = null;
				if (theBarcodeRecognitionResult != null) {
					if (theBarcodeRecognitionResult.getText() != null) {
						aResult.setBarcodeData(theBarcodeRecognitionResult.getText());
					}

					// The version is read from whichever bitmap produced the accepted decode,
					// global or hybrid.
					final Version theQRVersion = QRCodeDetection.getQRVersion(theBinaryBitmap);
					if (theQRVersion != null) {
						aResult.setQRVersion(theQRVersion.getVersionNumber());
					}

					orientationPoints = theBarcodeRecognitionResult.getResultPoints();
				}

				// The reader reports the corners as bottom-left, top-left, top-right, and for a
				// fourth point the alignment pattern; missing points leave those positions unset.
				final int theResultPointsCount = orientationPoints != null ? orientationPoints.length : 0;
				if (theResultPointsCount > 0) {
					aResult.setBottomLeftPositionPoint(orientationPoints[0]);
				}

				if (theResultPointsCount > 1) {
					aResult.setTopLeftPositionPoint(orientationPoints[1]);
				}

				if (theResultPointsCount > 2) {
					aResult.setTopRigthPositionPoint(orientationPoints[2]);
				}
				if (theResultPointsCount > 3) {
					aResult.setAlignmentPoint(orientationPoints[3]);
				}

				// The matrix and validation run even without a decode, and validation then works
				// on a result with no position points.
				aResult.calculateTransformationMatrix();
				aResult.performValidation(fAcceptableMetrics);

				if (aResult.isValid()) {
					logMessage("Picture is valid. Processing additional info.");

					final Map<ResultMetadataType,Object>theMetadata=theBarcodeRecognitionResult.getResultMetadata();
					if(theMetadata != null) {
						// Each metadata value is cast inside its own try, so a missing or wrongly
						// typed entry is logged and the other value is still read.
						try {
							final String theCorrectionLevel=(String)theMetadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
							if(theCorrectionLevel!=null) {
								aResult.setErrorCorrectionLevel(theCorrectionLevel);
							}
						} catch(Exception e) {
							logMessage("Exception setting correction level: " +e.toString());
						}
						try {
							final Integer theCorrectionValue=(Integer)theMetadata.get(ResultMetadataType.ERRORS_CORRECTED);
							if(theCorrectionValue != null) {
								aResult.setErrorCorrectionValue(theCorrectionValue, fAcceptableMetrics);
							}
						} catch(Exception e) {
							logMessage("Exception setting correction valuel: " +e.toString());
						}
					}

					processAdditionalInfo(aResult, theImageLuminancesource, theBinaryBitmap);
				}
				else {
					this.logMessage("Picture is invalid");
				}
				aResult.getValidationLogger().stopLogging();
			}
		}
	}

	// Returns null when decoding throws a ReaderException or when the decoded corners fail the
	// location check. Decode hints limit the reader to QR codes and ask it to try harder.
	private Result recognizeBarcode(final BinaryBitmap aBarcodeBitmap) {
		final Reader theReader = this.getBarcodeReader();
		Result theBarcodeRecognitionResult = null;
		try {
			final Hashtable hints = new Hashtable(2);
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);

			theBarcodeRecognitionResult = theReader.decode(aBarcodeBitmap, hints);
			final ResultPoint[] podLocationPoints = theBarcodeRecognitionResult.getResultPoints();
			final boolean qrLocPass = checkBarcodeLocation(podLocationPoints);
			if(!qrLocPass){
				theBarcodeRecognitionResult= null;
			}
		}
		catch (ReaderException theException) {
			this.logMessage("Exception %s", theException.toString());
		} finally {
			// The reader is reused by this thread, so it is reset after every attempt, whether or
			// not it succeeded.
			theReader.reset();
		}
		return theBarcodeRecognitionResult;
	}

	private Reader getBarcodeReader() {
		// Each worker thread keeps its own lazily created QRCodeReader, so one reader is never
		// used by two threads at once.
		Reader theReader=sReaderHolder.get();
		if (theReader==null) {
			theReader=new QRCodeReader();
			sReaderHolder.set(theReader);
		}
		return theReader;
	}

	/**
	 * Returns true if the barcode lies in the expected area of the preview
	 */
	private boolean checkBarcodeLocation(ResultPoint point[]) {
		// Needs at least three points, indexed 0 bottom-left, 1 top-left and 2 top-right as the
		// reader reports them.
		final float xTopRight = point[2].getX();
				final float xTopLeft = point[1].getX();
		final float yTopRight = point[2].getY();
		final float yTopLeft = point[1].getY();
		final float yBottomLeft = point[0].getY();
		final Rect prvwRect = fScanSettings.getPrvwRect();
		final float prvwRectTop = (float) prvwRect.top;
		final float prvwRectLft = (float) prvwRect.left;
		final float prvwRectRt = (float) prvwRect.right;
		final float prvwRectBtm = (float) prvwRect.bottom;
		final float xRatio = fScanSettings.getXScreenPrvwRatio();
		final float yRatio = fScanSettings.getYScreenPrvwRatio();
		final float prvwHt = prvwRectBtm - prvwRectTop;
		final float prvwWdth = prvwRectRt - prvwRectLft;
		// Preview bounds are scaled by the screen-to-preview ratios into frame coordinates, and
		// each threshold is a fraction of the scaled preview size.
		final float yMinThresh = prvwRectTop * yRatio + (prvwHt * yRatio * 0.40f);
		final float yMaxThresh = prvwRectTop * yRatio + (prvwHt * yRatio * 0.70f);
		final float xMinThresh = prvwRectLft * xRatio + (prvwWdth * xRatio * 0.40f);
		final float xMaxThresh = prvwRectLft * xRatio + (prvwWdth * xRatio * 0.60f);
		final float xMinThreshLeft = prvwRectLft * xRatio + (prvwWdth * xRatio * 0.40f);
		final float xMaxThreshLeft = prvwRectLft * xRatio + (prvwWdth * xRatio * 0.60f);
		final float xMaxThreshLeftBtm = prvwRectLft * xRatio + (prvwWdth * xRatio * 0.25f);
		// The top edge must be level within 5 units and 27 to 35 percent of the preview width.
		// Top-right x must be 40 to 60 percent across and top-right y below the 40 percent line.
		// Top-left x must lie between the left edge and 25 percent, and bottom-left above the
		// bottom. For a preview from 0 to 1000 with ratio 1, top-left x must be 0–250, top-right x
		// 400–600 and the edge 270–350 long.
		return (	(Math.abs(yTopRight - yTopLeft) < 5.0f)
				&& 	((xTopRight - xTopLeft) > (prvwWdth * xRatio * 0.27))
				&& 	((xTopRight - xTopLeft) < (prvwWdth * xRatio * 0.35))
				&& (yTopRight > yMinThresh)
				&& (yBottomLeft < prvwRectBtm * yRatio)
				&& (xTopRight > xMinThresh && xTopRight < xMaxThresh)
				&& (xTopLeft > prvwRectLft * xRatio)
				&& (xTopLeft < xMaxThreshLeftBtm));
	}

	// May return null; then no decoding is tried and the result is validated with no barcode data
	// or points.
	protected abstract LuminanceSource getLuminanceSource(byte[] aImageData, final ScanSettings aScanSettings);

	protected abstract LabelImageValidationResult initValidationResult( 	byte[] aImageData,
				 															ScanSettings aScanSettings);

	// Holds one reader per thread.
	private static final ThreadLocal<Reader> sReaderHolder = new ThreadLocal<Reader>();

}
