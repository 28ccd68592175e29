/*
 * Represents a straight 2D line as one coordinate given linearly by the other. The driving axis is
 * the one with the larger extent, so the stored slope magnitude is at most 1. getNextPoint walks a
 * point along the line, getPerpendicular builds a crossing line through a given point, and
 * distance gives the Euclidean length between two points.
 */
package com.hp.esupplies.copyprotection.validation.utils;

import android.graphics.PointF;

public class Line {

	public Line(PointF aPoint1, PointF aPoint2) {
		float theDeltaX = aPoint2.x - aPoint1.x; 
		float theDeltaY = aPoint2.y - aPoint1.y;
		
		boolean theIterateByX;
		
		float theCoeficient;
		float theOffset;
		// Driving by y for steep lines avoids dividing by a near-zero delta x. If both points
		// coincide, 0/0 makes the coefficient NaN.
		if( Math.abs(theDeltaY) > Math.abs(theDeltaX) ) {
			theIterateByX = false; 
			theCoeficient = theDeltaX / theDeltaY;
			// Example: from (1,0) to (2,4), delta y 4 exceeds delta x 1, which gives coefficient
			// 0.25, offset 1 and the line x = 0.25y + 1.
			theOffset = aPoint1.x - aPoint1.y * theCoeficient;
		} else {
			theIterateByX = true; 
			theCoeficient = theDeltaY / theDeltaX;
			theOffset = aPoint1.y - aPoint1.x * theCoeficient;
		}
		
		fCoeficient = theCoeficient;
		fOffset = theOffset;
		fIterateByX = theIterateByX;
	}

	/**
	 * anOffset advances the driving coordinate, not the distance along the line. The true step
	 * length is anOffset*sqrt(1+coef^2). The method returns false only for a null point.
	 */
	public final boolean getNextPoint(PointF ioPoint, float anOffset) {
		if( ioPoint == null )
			return false;

		if( fIterateByX ) {
			ioPoint.x += anOffset;
			ioPoint.y = ioPoint.x * fCoeficient + fOffset;
		} else {
			ioPoint.y += anOffset;
			ioPoint.x = ioPoint.y * fCoeficient + fOffset;
		}
			
		return true;
	}

	public final Line getPerpendicular(PointF aPoint) {
		if( aPoint == null )
			return null;
		
		Line theResult;
		if( fIterateByX ) {
			// A perpendicular has the negative reciprocal slope. Writing it with the other axis
			// driving turns that into just -coef, with no division.
			final float theCoefficient = -fCoeficient;
			final float theOffset = aPoint.x - aPoint.y * theCoefficient;
			theResult = new Line(theCoefficient, theOffset, false);
		} else {
			final float theCoefficient = -fCoeficient;
			final float theOffset = aPoint.y - aPoint.x * theCoefficient;
			theResult = new Line(theCoefficient, theOffset, true);
		}

		return theResult;
	}
	
	public static float distance(PointF aPoint1, PointF aPoint2) {
		if( aPoint1 == null || aPoint2 == null )
			return 0;
		
		final float theXDelta = Math.abs(aPoint1.x - aPoint2.x);
		final float theYDelta = Math.abs(aPoint1.y - aPoint2.y);

		return (float)Math.sqrt(theXDelta * theXDelta + theYDelta * theYDelta);
	}

	/**
	 * Used by getPerpendicular to set the three fields directly.
	 */
	private Line(float aCoefficient, float anOffset, boolean anIterateByX) {
		fCoeficient = aCoefficient;
		fOffset = anOffset;
		fIterateByX = anIterateByX;
	}
	
	/**
	 * The slope of the dependent coordinate over the driving one. fOffset is the dependent value
	 * when the driving coordinate is 0.
	 */
	private final float fCoeficient;
	private final float fOffset;
	private final boolean fIterateByX;
}
