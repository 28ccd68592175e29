/*
 * Measures the sharpness of a four-cornered test area of a luminance image. The constructor clips
 * the area's bounding box to the image and records the area's side lengths. calculateSharpness
 * collects the area's luminances, sorts them, and uses the places where the sorted values step up
 * to count how many pixels share each level. It then picks the smallest count lying between the
 * largest counts of the lower and upper halves. MetricsEvaluator's polyfit and corrcoef run on a
 * window of up to 31 entries around that point, and the window slides while the correlation does
 * not drop.
 */
package com.hp.esupplies.copyprotection.validation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Environment;
import android.os.SystemClock;

import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.hp.esupplies.copyprotection.validation.utils.Line;
import com.hp.esupplies.copyprotection.validation.utils.MetricsEvaluator;
import com.hp.esupplies.debugSupport.Logger;

import java.util.Arrays;

public class SharpnessEvaluator
{
	/**
	 * Added to the fitted coefficient so that a zero coefficient does not give a zero divisor in
	 * the sharpness formula.
	 */
	private static final double			kEPS = 2.2e-52;

	private final LuminanceSource	fLiminances;
	private final ConvexArea		fTestArea;

	/**
	 * Bounding box of the test area clipped to the image; rows and columns are later read as
	 * half-open ranges [start, end).
	 */
	private int						fStartRow;
	private int						fEndRow;
	private int						fStartColumn;
	private int						fEndColumn;

	// calculated in the constructor
	private final int				fWidth;
	private final int				fHeight;

	public SharpnessEvaluator( final LuminanceSource anImageLuminances, final PointF aTestAreaPoint1, final PointF aTestAreaPoint2, final PointF aTestAreaPoint3, final PointF aTestAreaPoint4 )
	{
		fLiminances = anImageLuminances;
		fTestArea = new ConvexArea( aTestAreaPoint1, aTestAreaPoint2, aTestAreaPoint3, aTestAreaPoint4 );

		final int theWidth = fLiminances.getWidth();
		final int theHeight = fLiminances.getHeight();
		// Casting truncates the area's edges, and each limit is then clamped to 0..size-1.
		fStartRow = (int) fTestArea.top;
		if (fStartRow < 0)
			fStartRow = 0;
		if (fStartRow >= theHeight)
			fStartRow = theHeight - 1;
		fEndRow = (int) fTestArea.bottom;
		if (fEndRow < 0)
			fEndRow = 0;
		if (fEndRow >= theHeight)
			fEndRow = theHeight - 1;

		fStartColumn = (int) fTestArea.left;
		if (fStartColumn < 0)
			fStartColumn = 0;
		if (fStartColumn >= theWidth)
			fStartColumn = theWidth - 1;
		fEndColumn = (int) fTestArea.right;
		if (fEndColumn < 0)
			fEndColumn = 0;
		if (fEndColumn >= theWidth)
			fEndColumn = theWidth - 1;

		// Width is the longer of the p1-p2 and p3-p4 distances and height the longer of p1-p4 and
		// p2-p3, both truncated to int.
		fWidth = (int) Math.max( Line.distance( aTestAreaPoint1, aTestAreaPoint2 ), Line.distance( aTestAreaPoint3, aTestAreaPoint4 ) );
		fHeight = (int) Math.max( Line.distance( aTestAreaPoint1, aTestAreaPoint4 ), Line.distance( aTestAreaPoint2, aTestAreaPoint3 ) );
		
		Logger.traceFormat( "*** Sharpness: Width: %d, height: %d", fWidth, fHeight );
	}

	/**
	 * @return {cross-correlation, sharpness, area height, area ratio}
	 */
	public double[] calculateSharpness()
	{
		double[] theResults = new double [4];
		theResults[3] = theResults[2] = theResults[1] = theResults[0] = 0.0d;
		double theSharpnessMetricCoefficient = 0.0d;
		double theCrossCorrelationCoefficient = 0.0d;
		int thePixelsLength = 0;
		final long theStartTime = SystemClock.currentThreadTimeMillis();
		try
		{
			// create arrays and fill them with pixels data
			final int theMaxPixelsSize = (fEndRow - fStartRow) * (fEndColumn - fStartColumn);
			// Sized as an upper bound, since fillPixelsData reads at most fEndColumn -
			// fStartColumn columns in each of the fEndRow - fStartRow rows.
			short[] thePixels = new short[theMaxPixelsSize];
			thePixelsLength = fillPixelsData( thePixels );
			// Sorting makes the luminances non-decreasing, so each positive step marks the end of
			// one level and the start of the next.
			Arrays.sort( thePixels, 0, thePixelsLength );

			final int[] theIndices = new int[thePixelsLength - 1];
			// For example, sorted {3, 3, 5, 5, 5, 9} gives step indices {1, 4}, and delta then
			// gives {3}, the number of pixels at level 5.
			final int theIndicesLength = findPositiveDiffs( thePixels, thePixelsLength, theIndices );
			// With fewer than two steps there is no count to analyse, so this returns all zeros
			// without logging.
			if (theIndicesLength < 2) 	return ( theResults );

			final int[] theDeltaIndices = delta( theIndices, theIndicesLength );
			final int theDeltaIndicesLength = theDeltaIndices.length;
			// Splits the counts in two: for 9 counts theN2 is round(4.5) = 5, so the first search
			// covers 0..5 and the second 6..8, both ends inclusive.
			final int theN2 = Math.round( theDeltaIndicesLength / 2.0f );
			int theIndex1 = indexOfMaximum( theDeltaIndices, 0, theN2 );
			if (theIndex1 == -1)
				theIndex1 = 0;
			int theIndex2 = indexOfMaximum( theDeltaIndices, theN2 + 1, theDeltaIndicesLength - 1 );
			// An empty upper half yields -1, and the split point is used instead.
			if (theIndex2 == -1)
				theIndex2 = theN2;
			// The smallest count between the two largest ones is the valley that the fitting
			// window centres on.
			final int theIndex = indexOfMinimum( theDeltaIndices, theIndex1, theIndex2 );

			int theStart = Math.max( 0, theIndex - 15 );
			// The window spans up to 31 entries, clipped at 0 and at the count length, and
			// MetricsEvaluator is sized to end - start + 1.
			int theEnd = Math.min( theDeltaIndicesLength, theIndex + 15 );
			MetricsEvaluator theEvaluator = new MetricsEvaluator( theEnd - theStart + 1, 1 );
			final double[] theCoeffients = theEvaluator.polyfit( thePixels, theIndices, theStart, theEnd );
			theSharpnessMetricCoefficient = theCoeffients[0];
			final double[][] theCoor = theEvaluator.corrcoef( thePixels, theIndices, theStart, theEnd );
			// The [1][0] entry of the corrcoef matrix is taken as the correlation, and the first
			// polyfit coefficient is taken as the sharpness coefficient.
			theCrossCorrelationCoefficient = theCoor[1][0];

			// 1) now shift the interval to the right until the cross correlation become decrease or end of interval
			// reached
			double[][] theCorrelations;
			int k = 1;
			// Slides the window one step per pass and stops when it becomes empty or the
			// correlation falls. An equal correlation keeps going, so the last accepted window
			// sets both coefficients.
			for (;;)
			{
				theStart = Math.max( 0, theIndex - 15 + k );
				theEnd = Math.min( theDeltaIndicesLength, theIndex + 15 + k );
				if (theStart >= theEnd)
					break;
				final int theSampleSize = theEnd - theStart + 1;
				// A new evaluator is made only when clipping changes the window size.
				if (theEvaluator.getSampleSize() != theSampleSize)
					theEvaluator = new MetricsEvaluator( theSampleSize, 1 );
				theCorrelations = theEvaluator.corrcoef( thePixels, theIndices, theStart, theEnd );
				if (theCorrelations[1][0] < theCrossCorrelationCoefficient)
					break;
				theSharpnessMetricCoefficient = theEvaluator.polyfit( thePixels, theIndices, theStart, theEnd )[0];
				theCrossCorrelationCoefficient = theCorrelations[1][0];
				k++;
			}

			// 2) now shift the interval to the left
			k = -1;
			// The same search to the left of the centre window. It is compared against the best
			// correlation found so far, so a left window must match or beat the rightward result.
			for (;;)
			{
				theStart = Math.max( 0, theIndex - 15 + k );
				theEnd = Math.min( theDeltaIndicesLength, theIndex + 15 + k );
				if (theStart >= theEnd)
					break;
				final int theSampleSize = theEnd - theStart + 1;
				if (theEvaluator.getSampleSize() != theSampleSize)
					theEvaluator = new MetricsEvaluator( theSampleSize, 1 );
				theCorrelations = theEvaluator.corrcoef( thePixels, theIndices, theStart, theEnd );
				if (theCorrelations[1][0] < theCrossCorrelationCoefficient)
					break;
				theSharpnessMetricCoefficient = theEvaluator.polyfit( thePixels, theIndices, theStart, theEnd )[0];
				theCrossCorrelationCoefficient = theCorrelations[1][0];
				k--;
			}
		}
		catch (final Exception theException)
		{
			// Any exception keeps whatever coefficients had been reached; a zero pixel count, for
			// instance, fails when the indices array is allocated.
			Logger.trace( "*** Sharpness: got an exception", theException );
		}

		theResults = new double [4];
		theResults[0] = theCrossCorrelationCoefficient;
		// Sharpness equals pixelCount / (100 * coefficient), so 1000 pixels with coefficient 2
		// give 5. With no pixels the inner division gives infinity and the value becomes 0.
		theResults[1] = 1.0f / ( ( kEPS + theSharpnessMetricCoefficient) / thePixelsLength * 100f);
		theResults[2] = fHeight;
		// Width over height of the area, both taken from the constructor's side lengths.
		theResults[3] = fWidth / theResults[2];


		Logger.traceFormat( "*** Sharpness: Cross-Correlation= %.4f, Sharpness Metric=%.4f, Area height=%d, Area ratio=%.4f, processing time: %d ms",
		                    theResults[0], theResults[1], (int) theResults[2], theResults[3], SystemClock.currentThreadTimeMillis() - theStartTime );

		return ( theResults );
	}
	
	/**
	 * Loads an image from the LabelVerifier_Sharpness folder of external storage and evaluates a
	 * fixed area of it, with the result only logged. decodeFile returns null for a missing or
	 * undecodable file, which makes the next line throw.
	 */
	public static void testSharpness( final String aFile )
	{
    	final String root = Environment.getExternalStorageDirectory().toString() + "/LabelVerifier_Sharpness/";
		final Bitmap theBitmap = BitmapFactory.decodeFile( root + aFile );
		final int theBitmapWidth = theBitmap.getWidth();
		final int theBitmapHeight = theBitmap.getHeight();
		final int[] thePixels = new int[theBitmapWidth * theBitmapHeight];
		theBitmap.getPixels( thePixels, 0, theBitmapWidth, 0, 0, theBitmapWidth, theBitmapHeight );
		final LuminanceSource theSource = new RGBLuminanceSource( theBitmapWidth, theBitmapHeight, thePixels );
		final SharpnessEvaluator theEval = new SharpnessEvaluator( theSource,
		                                                           new PointF( 120f, 337f ),
		                                                           new PointF( 273f, 337f ),
		                                                           new PointF( 120f, 495f ),
		                                                           new PointF( 273f, 495f ) );
		theEval.calculateSharpness();
	}


	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Helper private methods
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * fill in the array with luminances of the pixels inside the test area
	 * 
	 * @param aPixels
	 * @return number of pixels filled in
	 */
	private int fillPixelsData( final short[] aPixels )
	{
		final byte[] theLuminances = fLiminances.getMatrix();
		final int theWidth = fLiminances.getWidth();
		int thePixelsLength = 0;

		PointF theLeftRowPoint = new PointF();
		PointF theRightRowPoint = new PointF();
		// Rows run from fStartRow up to but excluding fEndRow, and rows the area does not cross
		// are skipped.
		for (int theRow = fStartRow; theRow < fEndRow; theRow++ )
		{
			if (!fTestArea.getRowLimits( theRow, theLeftRowPoint, theRightRowPoint ))
				continue;
			// The area's crossing points on this row are truncated and clipped to the box, which
			// keeps the pixel count within the array sized in calculateSharpness.
			int theStartColumn = (int) theLeftRowPoint.x;
			if (theStartColumn < fStartColumn)
				theStartColumn = fStartColumn;
			int theEndColumn = (int) theRightRowPoint.x;
			if (theEndColumn > fEndColumn)
				theEndColumn = fEndColumn;

			final int theRowPosition = theRow * theWidth;
			for (int theColumn = theStartColumn; theColumn < theEndColumn; theColumn++ )
			{
				final int thePosition = theRowPosition + theColumn;
				final int thePixel = 0xFF & theLuminances[thePosition];

				aPixels[thePixelsLength++ ] = (short) thePixel;
			}
		}

		return thePixelsLength;
	}

	/**
	 * @param aPixels
	 * @param aPixelsLength
	 * @param anIndices
	 *            receives the indices of positive derivatives
	 * @return indices of positive derivatives count
	 */
	private int findPositiveDiffs( final short[] aPixels, final int aPixelsLength, final int[] anIndices )
	{
		int theCount = 0;

		for (int i = 0; i < aPixelsLength - 1; i++ )
		{
			// Index i is recorded when the next value is larger, so i is the last pixel of its
			// level; anIndices needs room for aPixelsLength - 1 entries at most.
			if (aPixels[i + 1] - aPixels[i] > 0)
			{
				anIndices[theCount++ ] = i;
			}
		}

		return theCount;
	}

	/**
	 * @param aData
	 * @param aDataLength
	 * @return array of size aDataLength-1 containing aData[i+1]-aData[i]
	 */
	private int[] delta( final int[] aData, final int aDataLength )
	{
		// aDataLength must be at least 1; for example {1, 4, 6} gives {3, 2}.
		final int[] theDelta = new int[aDataLength - 1];

		for (int i = 0; i < aDataLength - 1; i++ )
			theDelta[i] = aData[i + 1] - aData[i];

		return theDelta;
	}

	private int indexOfMaximum( final int[] aData, final int aStart, final int anEnd )
	{
		// Scans aStart..anEnd inclusive, returns -1 for an empty range and keeps the first index
		// on ties.
		int theIndex = -1;
		int theMaxValue = Integer.MIN_VALUE;

		for (int i = aStart; i <= anEnd; i++ )
		{
			final int theValue = aData[i];
			if (theValue > theMaxValue)
			{
				theMaxValue = theValue;
				theIndex = i;
			}
		}
		return theIndex;
	}

	private int indexOfMinimum( final int[] aData, final int aStart, final int anEnd )
	{
		// Mirrors indexOfMaximum for the smallest value, with the same inclusive range, -1 on
		// empty input and first index on ties.
		int theIndex = -1;
		int theMinValue = Integer.MAX_VALUE;

		for (int i = aStart; i <= anEnd; i++ )
		{
			final int theValue = aData[i];
			if (theValue < theMinValue)
			{
				theMinValue = theValue;
				theIndex = i;
			}
		}
		return theIndex;
	}
}
