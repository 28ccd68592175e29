/*
 * Holds the geometry of the security label in template coordinates: a standard layout of 274 x 274
 * and a hi-res layout of 650 x 580, each with three anchor points. Detected anchor positions are
 * paired with these anchors in bottom-left, top-left, top-right order and handed to
 * TransformationResolver to get a matrix. Mapping the template bounds through that matrix in
 * getEnclosingRect gives an image rectangle, optionally padded and clamped. A single shared
 * instance is exposed through the template field.
 */
package com.hp.esupplies.copyprotection.validation;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.hp.esupplies.copyprotection.validation.utils.Line;

/**
 * Contains the anchor points of the code
 * As well as Location and size of the entire Code
 */
public final class SecurityLabelTemplate
{
	/**
	 * The only instance, since the constructor is private.
	 */
	public	static final SecurityLabelTemplate	template = new SecurityLabelTemplate();

	private	static final float					kMARGIN	= 10f;

	private final float							fMinimumCodeSize;

	private final RectF							fBounds = new RectF( 0, 0, 274, 274 );
	private final RectF							fBoundsHiRes = new RectF( 0, 0, 650, 580 );	
	
	private final RectF							fSharpnessTestArea = new RectF( 48, 158, 132, 242 );		
	
	/**
	 * Standard anchors resolve to (50, 240), (50, 160) and (130, 160), so top-left to top-right
	 * spans 80 units.
	 */
	private final PointF						fBottomLeftPositionPoint = new PointF( fBounds.left + 50, fBounds.bottom - 34 );
	private final PointF						fTopLeftPositionPoint = new PointF( fBounds.left + 50, fBounds.top + 160 );
	private final PointF						fTopRigthPositionPoint = new PointF( fBounds.right - 144, fBounds.top + 160 );

	/**
	 * Hi-res anchors resolve to (95, 515), (95, 330) and (302, 330).
	 */
	private final PointF						fBottomLeftPositionPointHiRes = new PointF( fBoundsHiRes.left + 95, fBoundsHiRes.bottom - 65 );
	private final PointF						fTopLeftPositionPointHiRes = new PointF( fBoundsHiRes.left + 95, fBoundsHiRes.top + 330 );
	private final PointF						fTopRigthPositionPointHiRes = new PointF( fBoundsHiRes.right - 348, fBoundsHiRes.top + 330 );	
	
	private final PointF[]						fAnchorPoints;
	/**
	 * Not final because getTransformationMatrixHiRes rebuilds it from the hi-res points on every
	 * call.
	 */
	private PointF[]							fAnchorPointsHiRes;

	private SecurityLabelTemplate()
	{
		fMinimumCodeSize = 120;

		fAnchorPoints = new PointF[] { fBottomLeftPositionPoint, fTopLeftPositionPoint, fTopRigthPositionPoint };
	}

	/**
	 * Returns null unless all three points are given; the detected points are passed in the same
	 * order as fAnchorPoints so each one pairs with its anchor.
	 */
	public Matrix getTransformationMatrix( final PointF aBottomLeft, final PointF aTopLeft, final PointF aTopRigth )
	{
		Matrix theResult = null;
		if (( aBottomLeft != null ) && ( aTopLeft != null ) && ( aTopRigth != null ))
		{
			final PointF[] thePoints = new PointF[] { aBottomLeft, aTopLeft, aTopRigth };
			theResult = TransformationResolver.getTransformationMatrix( fAnchorPoints, thePoints );
		}
		return theResult;
	}

	public Matrix getTransformationMatrixHiRes( final PointF aBottomLeft, final PointF aTopLeft, final PointF aTopRigth )
	{
		fAnchorPointsHiRes = new PointF[] { fBottomLeftPositionPointHiRes, fTopLeftPositionPointHiRes, fTopRigthPositionPointHiRes };
		
		Matrix theResult = null;
		if (( aBottomLeft != null ) && ( aTopLeft != null ) && ( aTopRigth != null ))
		{
			final PointF[] thePoints = new PointF[] { aBottomLeft, aTopLeft, aTopRigth };
			theResult = TransformationResolver.getTransformationMatrix( fAnchorPointsHiRes, thePoints );
		}
		return theResult;
	}	
	
	
	/**
	 * The label's bounds, from (0, 0), in an image where its code measures aCodeSize pixels between
	 * the top-left and top-right position points.
	 */
	public Rect getMinimumBounds( final int aCodeSize )
	{
		// The anchor span is 80, so for example aCodeSize 120 gives scale 1.5 and a 411 x 411
		// rectangle.
		final float theScale = aCodeSize / Line.distance( fTopLeftPositionPoint, fTopRigthPositionPoint );
		return new Rect( 0, 0, Math.round( fBounds.width() * theScale ), Math.round( fBounds.height() * theScale ) );
	}

	public RectF getBounds()
	{
		// Returns the field itself, so a caller that changes the rectangle changes it for every
		// user of the shared template.
		return fBounds;
	}

	public RectF getBoundsHiRes()
	{
		return fBoundsHiRes;
	}	

	public float getMinimumCodeSize()
	{
		return fMinimumCodeSize;
	}

	public RectF getSharpnessTestArea()
	{
		return fSharpnessTestArea;
	}
	
	
	
	/**
	 * aTransformMatrix must be non-null; hiResModePic chooses which bounds are mapped.
	 */
	public Rect getEnclosingRect( final Matrix aTransformMatrix, final float anExtraSpace, final Point aSizeToConstrain, boolean hiResModePic)
	{
		RectF bounds = new RectF(0f, 0f, 0f, 0f);
		
		if (!hiResModePic) bounds = getBounds();
		else bounds = getBoundsHiRes();
		
		// Corners as x,y pairs in the order top-left, bottom-left, bottom-right, top-right;
		// mapPoints overwrites them in place.
		final float[] thePoints = new float[] { bounds.left, bounds.top, bounds.left, bounds.bottom, bounds.right, bounds.bottom, bounds.right, bounds.top };

		aTransformMatrix.mapPoints( thePoints );

		// Axis-aligned box around the mapped corners. Minima are truncated to int, and maxima are
		// truncated and then increased by one so the far edge is included.
		final Rect theRect = new Rect( //
			                          (int) Math.min( Math.min( thePoints[0], thePoints[2] ), Math.min( thePoints[4], thePoints[6] ) ), //
			                          (int) Math.min( Math.min( thePoints[1], thePoints[3] ), Math.min( thePoints[5], thePoints[7] ) ), //
			                          (int) (Math.max( Math.max( thePoints[0], thePoints[2] ), Math.max( thePoints[4], thePoints[6] ) ) + 1),
			                          (int) (Math.max( Math.max( thePoints[1], thePoints[3] ), Math.max( thePoints[5], thePoints[7] ) ) + 1) );

		// try to make the rectangle square - it is better to transform to N x N square
		if (anExtraSpace > 0.001f)
		{
			// anExtraSpace is a fraction of the box size added on each side; for example 0.1 on a
			// 100 x 80 box pads 10 horizontally and 8 vertically.
			int xExtraLeft = (int) (theRect.width() * anExtraSpace); // will be used later
			int yExtraTop = (int) (theRect.height() * anExtraSpace);

			final float ratioWdthHt = Math.abs((float) theRect.width() / theRect.height());
			// Between ratios 0.8 and 2, the shorter side gets half the size difference added on
			// each side to approach a square. Continuing the 100 x 80 example, ratio 1.25 adds 10
			// to the vertical padding, giving 120 x 116. At a ratio of 0.8 or below, no squaring
			// is done.
			if ( ratioWdthHt > 0.8)
			{
				if ( ratioWdthHt < 2.0)
				{
					if (theRect.width() < theRect.height()) xExtraLeft += (theRect.height() - theRect.width()) / 2;
					else  yExtraTop += (theRect.width() - theRect.height()) / 2;
				}
				else
				{
					if (theRect.width() < theRect.height()) xExtraLeft += (theRect.height() - theRect.width())/1;
					else  yExtraTop += (theRect.width() - theRect.height())/1;					
				}
			}		
					
			theRect.left -= (xExtraLeft);
			theRect.top -= (yExtraTop);
			theRect.right += (xExtraLeft);
			theRect.bottom += (yExtraTop);
		}

		// Clamps to the image: left and top stay at or above 0, while right and bottom stay at
		// most size - 1.
		if (aSizeToConstrain != null)
		{
			if (theRect.left<0) theRect.left = 0;
			if (theRect.top<0) theRect.top = 0;
			if (theRect.right>=aSizeToConstrain.x) theRect.right = aSizeToConstrain.x - 1;
			if (theRect.bottom>=aSizeToConstrain.y) theRect.bottom = aSizeToConstrain.y - 1;
		}
				
		return (theRect);
	}
}
