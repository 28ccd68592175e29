/*
 * Computes the 2x2 sample covariance matrix and the Pearson correlation coefficients between x
 * values looked up in a short array and the int indices used to look them up, which serve as y.
 * The index array is read only at positions aStart to anEnd inclusive.
 * calculateCorrelationCoeficients first fills the covariance matrix and then rescales it in place.
 * A non-null holder is overwritten and returned; otherwise a new 2x2 array is allocated.
 */
package com.hp.esupplies.copyprotection.validation.utils;

import java.lang.reflect.Array;

class Correlation {

	public static double[][] calculateCorrelationCoeficients(
			final short[] aValues, final int[] anIndices, final int aStart, final int anEnd,
			double[][] aResultHolder) {
		
		double[][] theResult = Correlation.calculateCovarianceMatrix(aValues, anIndices, aStart, anEnd, aResultHolder);
		
		// Divides the covariance by the product of standard deviations. If either variance is
		// zero, the covariance is zero too, so the result is 0/0, which is NaN.
		double c01 = theResult[0][1] / Math.sqrt(theResult[0][0] * theResult[1][1]);
		double c10 = theResult[1][0] / Math.sqrt(theResult[1][1] * theResult[0][0]);

		// The diagonal is set to exactly 1 instead of being divided, so rounding cannot push it
		// off 1.
		theResult[0][0] = 1; 
		theResult[0][1] = c01;
		theResult[1][0] = c10;
		theResult[1][1] = 1; 
		
		return theResult;
	}

	@SuppressWarnings("boxing")
	static double[][] calculateCovarianceMatrix(
			final short[] aValues, final int[] anIndices, final int aStart, final int anEnd,
			final double[][] aResultHolder) {
		// A size of 1 passes this check, but the divisions by theSize - 1 below then give NaN.
		final int theSize = anEnd - aStart + 1;
		if (theSize <= 0)
			throw new IndexOutOfBoundsException();

		double[][] theResult;
		if (aResultHolder != null) 
			theResult = aResultHolder;
		else {
			final int[] theDimensions = { 2, 2 };
			theResult = (double[][])Array.newInstance(double.class, theDimensions);
		}
		
		int theSumX = 0;
		double theSumY = 0;
		
		// First pass: the sums for both means. The second loop then sums deviations from those
		// means.
		for( int i = aStart; i <= anEnd; ++i ) {
			final int theY = anIndices[i];
			double theX = aValues[theY];
			theSumX += theX;
			theSumY += theY;
		}


		final double theMeanX = (double) theSumX / theSize;
		final double theMeanY = theSumY / theSize;

		double theSum11 = 0;
		double theSum12 = 0;
		double theSum21 = 0;
		double theSum22 = 0;
		for( int i = aStart; i <= anEnd; ++i ) {
			final int theY = anIndices[i];
			final double theX = aValues[theY];
			theSum11 += (theX - theMeanX) * (theX - theMeanX);
			theSum12 += (theX - theMeanX) * (theY - theMeanY);
			theSum21 += (theY - theMeanY) * (theX - theMeanX);
			theSum22 += (theY - theMeanY) * (theY - theMeanY);
		}

		// Dividing by n-1 gives the sample covariance. Example: x = {1,3} and y = {0,1} give means
		// 2 and 0.5, and sums 2, 1, 1 and 0.5. The correlation is then 1/sqrt(2*0.5) = 1.
		theResult[0][0] = theSum11 / (theSize - 1);
		theResult[0][1] = theSum12 / (theSize - 1);
		theResult[1][0] = theSum21 / (theSize - 1);
		theResult[1][1] = theSum22 / (theSize - 1);
		
		return theResult;
		
	}
}
