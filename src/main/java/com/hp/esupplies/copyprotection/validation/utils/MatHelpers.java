/*
 * Dense double[][] helpers that serve as the building blocks of a least-squares polynomial fit.
 * They build a Vandermonde design matrix from looked-up values, transpose a matrix, multiply a
 * matrix by a vector, and invert an upper-triangular matrix. Each method takes an optional result
 * holder, which is reused when non-null so repeated calls avoid allocating. The holder's shape is
 * not checked and must already match. Column counts come from row 0, so inputs must be rectangular
 * with at least one row.
 */
package com.hp.esupplies.copyprotection.validation.utils;

import java.lang.reflect.Array;

public class MatHelpers {

	/**
	 * The result holder must be cols x rows, the reverse of aMatrix.
	 */
	public static double[][] transpose(final double[][] aMatrix, final double[][] aResultHolder) {
		final int theRows = aMatrix.length;
		final int theCols = aMatrix[0].length;

		final double[][] theResult;
		if (aResultHolder != null) 
			theResult = aResultHolder;
		else {
			final int[] theDimensions = { theCols, theRows };
			theResult = (double[][])Array.newInstance(double.class, theDimensions);
		}
		
		for( int i = 0; i < theRows; ++i ) {
			for( int j = 0; j < theCols; ++j ) {
				theResult[j][i] = aMatrix[i][j];
			}
		}
		return theResult;
	}

	/**
	 * Computes result[i] as the sum over j of aMatrix[i][j]*aColumn[j]. aColumn needs at least as
	 * many entries as aMatrix has columns.
	 */
	public static double[] multiple(final double[][] aMatrix,
			final double[] aColumn, final double[] aResultHolder) {
		final int theRows = aMatrix.length;
		final int theCols = aMatrix[0].length;

		final double[] theResult;
		if (aResultHolder != null) 
			theResult = aResultHolder;
		else {
			theResult = new double[theRows];
		}
		
		for( int i = 0; i < theRows; ++i ) {
			double theSum = 0;
			for( int j = 0; j < theCols; ++j )
				theSum += aMatrix[i][j] * aColumn[j];
			theResult[i] = theSum;
		}
		
		return theResult;
	}

	public static double[] multiple(final double[][] aMatrix,
			final int[] aColumn, final double[] aResultHolder) {
		return multiple(aMatrix, aColumn, 0, aResultHolder);
	}

	/**
	 * Reads the vector as a slice of the int array starting at aStartColumnPosition, widening each
	 * element to double. Example: a start of 5 with 3 columns reads aColumn[5] to aColumn[7].
	 */
	public static double[] multiple(final double[][] aMatrix,
			final int[] aColumn, final int aStartColumnPosition,
			final double[] aResultHolder) {
		final int theRows = aMatrix.length;
		final int theCols = aMatrix[0].length;

		final double[] theResult;
		if (aResultHolder != null) 
			theResult = aResultHolder;
		else {
			theResult = new double[theRows];
		}
		
		for( int i = 0; i < theRows; ++i ) {
			double theSum = 0;
			for( int j = 0; j < theCols; ++j ) {
				theSum += aMatrix[i][j] * aColumn[j + aStartColumnPosition];
			}
			theResult[i] = theSum;
		}
		
		return theResult;
	}

	/**
	 * Each row is x^order, ..., x, 1 with the highest power first, where x is
	 * aValues[anIndices[aStart+i]]. Example: order 2 and x = 3 give the row {9, 3, 1}.
	 */
	public static double[][] vandermond(final short[] aValues, final int[] anIndices, final int aStart, final int anEnd, final int anOrder,
			               final double[][]aResultHolder) {
		final int theSize = anEnd - aStart + 1;

		final double[][] theResult;
		if (aResultHolder != null) 
			theResult = aResultHolder;
		else {
			final int[] theDimensions = { theSize, anOrder + 1 };
			theResult = (double[][])Array.newInstance(double.class, theDimensions);
		}
		
		for( int i = 0; i < theSize; ++i ) {
			final double theX = aValues[anIndices[aStart + i]];
			double theValue = theX;
			// Fills the columns right to left while multiplying, so column j holds x^(order-j).
			// Order 0 skips this loop and leaves only the column of ones.
			for( int j = anOrder - 1; j >= 0; --j ) {
				theResult[i][j] = theValue;
				theValue *= theX;
			}
			theResult[i][anOrder] = 1;
		}
		return theResult;
	}

	/**
	 * Builds the inverse row by row. Entries below the diagonal are zero, the diagonal holds
	 * reciprocals, and entries above it come from earlier entries of the same row. A zero diagonal
	 * entry yields infinities. The holder must not be aMatrix itself.
	 */
	public static double[][] invertTopTriangle(final double[][] aMatrix, final double[][] aResultHolder) {
		final int theSize = aMatrix.length;
		final double[][] theResult;
		if (aResultHolder != null) 
			theResult = aResultHolder;
		else {
			final int[] theDimensions = { theSize, theSize };
			theResult = (double[][])Array.newInstance(double.class, theDimensions);
		}
		
		for( int i = 0; i < theSize; ++i ) {
			for( int j = 0; j < theSize; ++j ) {
				if( i > j )
					theResult[i][j] = 0;
				else if( i == j ) {
					theResult[i][j] = (double)1 / aMatrix[i][i];
				} else {
					double theSum = 0;
					// Terms with k < i are zero because they were cleared earlier in this row.
					// Example: R = [[2,4],[0,1]] gives inverse[0][1] = -(0.5*4)/1 = -2.
					for( int k = 0; k < j; ++k ) {
						theSum += theResult[i][k] * aMatrix[k][j];
					}
					theResult[i][j] = -theSum / aMatrix[j][j];
				}
			}
		}
		return theResult;
	}

}
