package com.hp.esupplies.copyprotection.validation;

import android.graphics.ImageFormat;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.hp.esupplies.copyprotection.scan.ScanSettings;

/**
 * Validation task for preview frames. It carries the JPEG quality into the result it creates.
 */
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
		// Only NV21 and YUY2 frames get a luminance source; other formats return null. The source
		// covers the whole frame with no crop.
		if ((theFormat == ImageFormat.NV21) || (theFormat == ImageFormat.YUY2))
		{
			theResult = new PlanarYUVLuminanceSource( anImageData, width, height, 0, 0, width, height, false );
		}
		return theResult;
	}

}
