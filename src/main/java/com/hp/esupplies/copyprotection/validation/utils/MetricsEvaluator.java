package com.hp.esupplies.copyprotection.validation.utils;

/**
 * All buffers are sized by the fixed sample size and order, allocated on first use and reused.
 * Returned arrays are overwritten by the next call, so callers must copy what they keep.
 */
public class MetricsEvaluator {

	public MetricsEvaluator(final int aSampleSize, final int anOrder) {
		fSampleSize = aSampleSize;
		fOrder = anOrder;
	}

	/*
	 * Calculates polynomial coefficients by least squares fitting.
	 * 
	 * @param aValues    x values, looked up through anIndices
	 * @param anIndices  indices used as y values
	 * @param aStart     first index position of the sample
	 * @param anEnd      last index position of the sample
	 * @return           calculated coefficients
	 */

	public double[] polyfit(final short[] aValues, final int [] anIndices, final int aStart, final int anEnd) {
		// The buffers and the decomposer are sized for fSampleSize, so a range of any other length
		// is rejected.
		if(anEnd - aStart + 1 != fSampleSize)
			throw new IndexOutOfBoundsException();

		fVander = MatHelpers.vandermond(aValues, anIndices, aStart, anEnd, fOrder, fVander);

		// Created once as fSampleSize x (fOrder + 1).
		if( fQRDecomposer == null )
			fQRDecomposer = new QRDecomposer(fVander.length, fVander[0].length);
		fQRDecomposer.decompose(fVander);
		double[][] theQ = fQRDecomposer.getQ();
		double[][] theR = fQRDecomposer.getR();

		fInverseR = MatHelpers.invertTopTriangle(theR, fInverseR);
		fTransposedQ = MatHelpers.transpose(theQ, fTransposedQ);
		fQU = MatHelpers.multiple(fTransposedQ, anIndices, aStart, fQU);
		// Coefficients are R^-1 Q^T y with the indices as y, ordered highest power first like the
		// Vandermonde columns.
		fPolynomialCoefficients = MatHelpers.multiple(fInverseR, fQU, fPolynomialCoefficients);
		
		return fPolynomialCoefficients;
	}

	public double[][] corrcoef(final short[] aValues, final int [] anIndices, final int aStart, final int anEnd) {
		if(anEnd - aStart + 1 != fSampleSize)
			throw new IndexOutOfBoundsException();

		fCorrelationCoeficients = Correlation.calculateCorrelationCoeficients(aValues, anIndices, aStart, anEnd, fCorrelationCoeficients);
		return fCorrelationCoeficients;
	}

	public int getSampleSize() {
		return fSampleSize;
	}

	private double[][] fVander = null;
	private QRDecomposer fQRDecomposer = null;
	private double[][] fInverseR = null;
	private double[][] fTransposedQ = null;
	private double[] fQU = null;
	private double[] fPolynomialCoefficients = null;
	private double[][] fCorrelationCoeficients = null;

	private final int fSampleSize;
	private final int fOrder;
}
