package com.hp.esupplies.copyprotection.validation;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Finds the affine matrix that maps three original points onto three transformed points.
 */
class TransformationResolver {

	/**
	 * Resolves the transformation matrix from the points transformation.
	 * 
	 * The method generates the transformation matrix required to map the given
	 * originalPoints to the given transformedPoints.
	 * 
	 * @param anOriginalPoints
	 *            The original points. The number of points should be at least 3
	 *            and the max number of points that will be considered is 3.
	 * @param aTransformedPoints
	 *            The transformed points. The number of points should be at
	 *            least 3 and the max number of points that will be considered
	 *            is 3.
	 * @return A Matrix representing the general transformation resolved from
	 *         passed points.
	 */
	static Matrix getTransformationMatrix(PointF[] anOriginalPoints, PointF[] aTransformedPoints) {
		Matrix theMatrix = null;
		// Both arrays need at least three points or the result is null; only the first three of
		// each are used.
		if ((aTransformedPoints != null) && (aTransformedPoints.length >= 3) && (anOriginalPoints != null)
				&& (anOriginalPoints.length >= 3)) {
			// We need 6 equations
			float[][] theCoefficients = new float[6][6];
			float[] theValues = new float[6];
			PointF theOrigPoint;
			// Each point gives two equations: row 2i is x' = a*x + b*y + c and row 2i+1 is y' =
			// d*x + e*y + f, with the unknowns ordered a to f.
			for (int i = 0; i < 3; i++) {
				theOrigPoint = anOriginalPoints[i];
				theCoefficients[2 * i][0] = theOrigPoint.x;
				theCoefficients[2 * i][1] = theOrigPoint.y;
				theCoefficients[2 * i][2] = 1f;
				theCoefficients[2 * i][3] = theCoefficients[2 * i][4] = theCoefficients[2 * i][5] = 0f;
				theCoefficients[2 * i + 1][3] = theOrigPoint.x;
				theCoefficients[2 * i + 1][4] = theOrigPoint.y;
				theCoefficients[2 * i + 1][5] = 1f;
				theCoefficients[2 * i + 1][0] = theCoefficients[2 * i + 1][1] = theCoefficients[2 * i + 1][2] = 0f;
				theValues[2 * i] = aTransformedPoints[i].x;
				theValues[2 * i + 1] = aTransformedPoints[i].y;
			}
			float[] theResult = Gauss(theCoefficients, theValues);
			// The solved a to f fill the first two rows in the row-major order setValues expects;
			// the fixed last row 0, 0, 1 keeps the matrix affine.
			float[] theMatrixValues = { theResult[0], theResult[1], theResult[2], theResult[3], theResult[4], theResult[5],
					0f, 0f, 1f };
			theMatrix = new Matrix();
			theMatrix.setValues(theMatrixValues);
		}
		return theMatrix;
	}

	/**
	 * The method solves the linear systems defined by the given coefficients
	 * using the linear elimination method (Gauss-Jordan Method).
	 * 
	 * @param ioCoefficients
	 *            Input: The coefficients of the linear system to solve. The
	 *            dimension of the first layer in the array is the number of
	 *            equations in the system (rows) while the dimension in the
	 *            second layer in the array is the number of variables (columns).
	 *            The array is modified at the computation.
	 * 
	 * @param ioValues
	 *            Input: The result of the application of the the equation
	 *            system. Output: The values sent as input parameter and
	 *            modified at the computation.
	 * 
	 * @return the array of values to solve the problem with the given equations
	 */
	private static float[] Gauss(float[][] ioCoefficients, float[] ioValues) {
		int theLength = ioCoefficients.length;
		// The result aliases ioValues, so the caller's values array is overwritten with the
		// solution.
		float[] theResult = ioValues;
		float theTemp;
		float x;
		for (int i = 0; i < theLength; i++) {
			// Partial pivoting picks the row with the largest magnitude in column i, which keeps
			// float rounding error down.
			int theBest = i;
			for (int j = i + 1; j < theLength; j++) {
				if (Math.abs(ioCoefficients[theBest][i]) < Math.abs(ioCoefficients[j][i])) {
					theBest = j;
				}
			}
			// Coefficient rows and right-hand values are swapped together so each equation stays
			// intact.
			float[] theTempRow = ioCoefficients[i];
			ioCoefficients[i] = ioCoefficients[theBest];
			ioCoefficients[theBest] = theTempRow;

			theTemp = theResult[i];
			theResult[i] = theResult[theBest];
			theResult[theBest] = theTemp;

			// Starts at i + 1 so the pivot itself is not divided before the other entries use it.
			// If all three original points lie on one line, a pivot is zero and float division
			// gives infinity or NaN, not an exception.
			for (int j = i + 1; j < theLength; j++) {
				ioCoefficients[i][j] /= ioCoefficients[i][i];
			}
			theResult[i] /= ioCoefficients[i][i];

			// Eliminates column i from every other row, above and below, so no back substitution
			// is needed and theResult holds the solution at the end. Columns up to i are never
			// read again, so k starts at i + 1.
			for (int j = 0; j < theLength; j++) {
				x = ioCoefficients[j][i];
				if ((j != i) && (x != 0.0f)) {
					for (int k = i + 1; k < theLength; k++) {
						ioCoefficients[j][k] -= ioCoefficients[i][k] * x;
					}
					theResult[j] -= theResult[i] * x;
				}
			}
		}
		return theResult;
	}
}
