/*
 * Validation task for camera preview frames. It creates PreviewFrameValidationResult objects
 * carrying the configured JPEG quality. It also hands ZXing a luminance source built from the
 * frame's luma bytes, whose location depends on the preview pixel format.
 */
package com.hp.esupplies.copyprotection.validation;

import android.graphics.ImageFormat;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.hp.esupplies.copyprotection.scan.ScanSettings;

public class PreviewFrameValidationTask extends LabelImageValidationTask
{
	private final int	fJPEGQuality;

	public PreviewFrameValidationTask( final byte[] anImageData, final ScanSettings aScanSettings, final AcceptableMetricValues anAcceptableValues, final int aJPEGQuality, final EventListerer aListener, final String aBarcodeDecode )
	{
		super( anImageData, aScanSettings, anAcceptableValues, aListener, aBarcodeDecode );
		this.fJPEGQuality = aJPEGQuality;
	}

	@Override
	protected LabelImageValidationResult initValidationResult( byte[] anImageData, ScanSettings aSettings )
	{
		return new PreviewFrameValidationResult( anImageData, aSettings, fJPEGQuality );
	}

	@Override
	protected LuminanceSource getLuminanceSource( final byte[] anImageData, final ScanSettings aSettings )
	{
		LuminanceSource theResult = null;
		int width = aSettings.getPreviewSize().x;
		int height = aSettings.getPreviewSize().y;
		final int theFormat = aSettings.getPreviewPixelFormat();
		if (theFormat == ImageFormat.NV21)
		{
			// In NV21 the first width*height bytes are the luma plane, so the frame is passed as
			// is; the last argument tells ZXing not to mirror it horizontally.
			theResult = new PlanarYUVLuminanceSource( anImageData, width, height, 0, 0, width, height, false );
		}
		else if (theFormat == ImageFormat.YUY2)
		{
			theResult = new PlanarYUVLuminanceSource( extractYUY2Luma( anImageData, width * height ), width, height, 0, 0, width, height, false );
		}
		// Any preview format other than NV21 or YUY2 yields null.
		return theResult;
	}

	/**
	 * YUY2 interleaves bytes as Y0 U Y1 V, so luma sits on even offsets: bytes {Y0, U, Y1, V} give
	 * {Y0, Y1}. The input must hold at least 2 * aPixelCount bytes.
	 */
	static byte[] extractYUY2Luma( final byte[] anImageData, final int aPixelCount )
	{
		final byte[] theLuma = new byte[aPixelCount];
		for (int i = 0; i < aPixelCount; i++)
		{
			theLuma[i] = anImageData[2 * i];
		}
		return theLuma;
	}

}
