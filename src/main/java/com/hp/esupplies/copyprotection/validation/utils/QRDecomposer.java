package com.hp.esupplies.copyprotection.validation.utils;

import java.lang.reflect.Array;

/**
 * For an m x n matrix A with m >= n, the QR decomposition is an m x n
 * orthogonal matrix Q and an n x n upper triangular matrix R so that
 * A = Q*R.
 *
 * The Q and R factors can be retrieved via the getQ() and getR()
 * methods.
 *
 * Construct a QR decomposition object. Internal storage is
 * initialized to the size specified (rowsCount x columnsCount).
 */
class QRDecomposer  {
	private double[][] fQR = null;
	private double[] fRdiag = null;
	private double[][] fQ = null;
	private double[][] fR = null;
	private final int fRowsCount;
	private final int fColumnsCount;
	
	/**
	 * Shape is fixed here, and decompose accepts only matrices of exactly this size.
	 */
	public QRDecomposer(int rowsCount, int columnsCount) {
    	fRowsCount = rowsCount;
    	fColumnsCount = columnsCount;
	}

	///
	/// QR decomposition computed by Householder reflections.
	///
	///<param name="aValue">Rectangular matrix
	
	public void decompose(double[][] aValue) {
		if (aValue.length != fRowsCount || aValue[0].length != fColumnsCount)
			throw new IndexOutOfBoundsException();

		// Initialize.
		if (fQR == null) {
			final int[] theDimensions = { fRowsCount, fColumnsCount };
			fQR = (double[][]) Array.newInstance(double.class, theDimensions);
		}
			
		// The input is copied, so aValue is unchanged. Afterwards fQR holds the Householder
		// vectors on and below the diagonal and R above it.
		for (int i = 0; i < fRowsCount; ++i) {
			System.arraycopy(aValue[i], 0, fQR[i], 0, fColumnsCount);
		}
		if( fRdiag == null )
			fRdiag = new double[fColumnsCount];
		// Main loop.
		for (int k = 0; k < fColumnsCount; ++k) {
			// Compute 2-norm of k-th column.
			double theNorm = 0;
			for (int i = k; i < fRowsCount; ++i) {
				// Accumulating sqrt(a^2 + b^2) element by element yields the 2-norm of the column
				// from row k down.
				theNorm = norm(theNorm, fQR[i][k]);
			}

			// An all-zero column is skipped and leaves zero on R's diagonal.
			if (theNorm != 0) {

				// Form k-th Householder vector.
				if (fQR[k][k] < 0) {
					theNorm = -theNorm;
				}
				for (int i = k; i < fRowsCount; ++i) {
					fQR[i][k] /= theNorm;
				}
				fQR[k][k] += 1;


				// Apply transformation to remaining columns.
				for (int j = k + 1; j < fColumnsCount; ++j) {
					double s = 0;
					for (int i = k; i < fRowsCount; ++i) {
						s += fQR[i][k] * fQR[i][j];
					}
					s = -s / fQR[k][k];
					for (int i = k; i < fRowsCount; ++i) {
						fQR[i][j] += s * fQR[i][k];
					}
				}
			}
			// Kept separately because fQR[k][k] now belongs to the Householder vector.
			fRdiag[k] = -theNorm;
		}
	}

	///
	/// Generate and return getQ from the QR decomposition
	///
	///<returns>getQ matrix
	public double[][] getQ() {
		// Applies the stored reflections in reverse order to identity columns to form the thin Q.
		// decompose must run first, and the same array is returned and overwritten on every call.
		if (fQ == null) {
			final int[] theDimensions = { fRowsCount, fColumnsCount };
			fQ = (double[][]) Array.newInstance(double.class, theDimensions);
		}
		for (int k = fColumnsCount-1; k >= 0; --k) {
			for (int i = 0; i < fRowsCount; ++i) {
				fQ[i][k] = 0;
			}
			fQ[k][k] = 1;
			for (int j = k; j < fColumnsCount; ++j) {
				// A zero leading entry means no reflection was applied for column k.
				if (fQR[k][k] != 0) {
					double s = 0;
					for (int i = k; i < fRowsCount; ++i) {
						s += fQR[i][k] * fQ[i][j];
					}
					s = -s / fQR[k][k];
					for (int i = k; i < fRowsCount; ++i) {
						fQ[i][j] += s * fQR[i][k];
					}
				}
			}
		}
		return fQ;
	}

	///
	/// Return R from the QR decomposition
	///
	///<returns>R matrix
	public double[][] getR() {
		// Reused array; entries below the diagonal are zeroed explicitly on every call.
		if (fR == null) {
			final int[] theDimensions = { fColumnsCount, fColumnsCount };
			fR = (double[][]) Array.newInstance(double.class, theDimensions);

		}
		
		for (int i = 0; i < fColumnsCount; ++i) {
			for (int j = 0; j < fColumnsCount; ++j) {
				if (i < j) {
					fR[i][j] = fQR[i][j];
				} else if (i == j) {
					fR[i][j] = fRdiag[i];
				} else {
					fR[i][j] = 0;
				}
			}
		}
		return fR;
	}

	///
	/// sqrt(a^2 + b^2)
	///
	private static double norm(double a, double b) {
		return Math.sqrt(a * a + b * b);
	}
}
