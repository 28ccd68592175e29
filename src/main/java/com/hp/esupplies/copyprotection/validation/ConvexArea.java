package com.hp.esupplies.copyprotection.validation;

import android.graphics.PointF;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Represent convex area in 2d space with four vertices.
 */
public class ConvexArea
{
    private final PointF fLeftPoint;
    private final PointF fTopPoint;
    private final PointF fRightPoint;
    private final PointF fBottomPoint;
    
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    
    /**
     * Creates {@link ConvexArea} from four points.
     * 
     * @param aPoint1 - Area's vertex 
     * @param aPoint2 - Area's vertex 
     * @param aPoint3 - Area's vertex 
     * @param aPoint4 - Area's vertex 
     */
    public ConvexArea(PointF aPoint1, PointF aPoint2, PointF aPoint3, PointF aPoint4)
    {
        LinkedList<PointF> thePoints = new LinkedList<PointF>();
        thePoints.add(aPoint1);
        thePoints.add(aPoint2);
        thePoints.add(aPoint3);
        thePoints.add(aPoint4);
        
        fLeftPoint = getLeftPoint(thePoints);
        thePoints.remove(fLeftPoint);
        fTopPoint = getTopPoint(thePoints);
        thePoints.remove(fTopPoint);
        fRightPoint = getRightPoint(thePoints);
        thePoints.remove(fRightPoint);
        fBottomPoint = thePoints.getFirst();
        
        left = Math.min(Math.min( aPoint1.x, aPoint2.x), Math.min( aPoint3.x, aPoint4.x));
        top = Math.min(Math.min( aPoint1.y, aPoint2.y), Math.min( aPoint3.y, aPoint4.y));
        right = Math.max(Math.max( aPoint1.x, aPoint2.x), Math.max( aPoint3.x, aPoint4.x));
        bottom = Math.max(Math.max( aPoint1.y, aPoint2.y), Math.max( aPoint3.y, aPoint4.y));
    }
    
    /**
     * Tells is the point is inside this convex.
     * 
     * @param x - point's x coordinate.
     * @param y - point's y coordinate.
     * @return <code>true</code> if the point is inside convex area.
     */
    public boolean isInside(float x, float y)
    {
        return compare(x, y, fLeftPoint, fTopPoint) > 0 
                && compare(x, y, fTopPoint, fRightPoint) < 0
                && compare(x, y, fBottomPoint, fRightPoint) < 0
                && compare(x, y, fLeftPoint, fBottomPoint) > 0;
    }
    
    /**
     * Calculates left and right borders' coordinates for the specified height.
     * 
     * @param y - the height in the area where to calculate borders' position.
     * @param outPointLeft - left border position to fill. 
     * @param outPointRight - right border position to fill.
     * @return <code>true</code> if the area has value at the specified height.
     */
    public boolean getRowLimits(int y, PointF outPointLeft, PointF outPointRight)
    {
        boolean theInside;
        
        if(y < top || y > bottom)
        {
            theInside = false;
        }
        else
        {
            theInside = true;
            
            if(y < fLeftPoint.y)
            {
                outPointLeft.x = getXInstersection(y, fLeftPoint, fTopPoint);
            }
            else
            {
                outPointLeft.x = getXInstersection(y, fLeftPoint, fBottomPoint);
            }
            
            if(y < fRightPoint.y || fBottomPoint.y == fRightPoint.y)
            {
                outPointRight.x = getXInstersection(y, fTopPoint, fRightPoint);
            }
            else
            {
                outPointRight.x = getXInstersection(y, fBottomPoint, fRightPoint);
            }
            
            outPointLeft.y = outPointRight.y = y;
        }
        
        return theInside;
    }
    
    private static int compare(float x, float y, PointF aStart, PointF anEnd)
    {
        return anEnd.x == aStart.x ? Float.compare(x, aStart.x) :
               anEnd.y == aStart.y ? Float.compare(y, aStart.y) :
                                     Float.compare((x - aStart.x)/(anEnd.x - aStart.x), (y - aStart.y)/(anEnd.y - aStart.y));
        
    }
    
    private static float getXInstersection(float y, PointF aStart, PointF anEnd)
    {
        return (anEnd.x - aStart.x)*(y - aStart.y)/(anEnd.y - aStart.y) + aStart.x;
    }
    
    private static PointF getLeftPoint(Collection<? extends PointF> aPoints)
    {
        PointF theResult = null;
        
        for(PointF thePoint : aPoints)
        {
            if(theResult == null || 
               thePoint.x < theResult.x || 
               (thePoint.x == theResult.x && thePoint.y < theResult.y))
            {
                theResult = thePoint;
            }
        }
        
        return theResult;
    }
    
    private static PointF getTopPoint(Collection<? extends PointF> aPoints)
    {
        PointF theResult = null;
        
        for(PointF thePoint : aPoints)
        {
            if(theResult == null || 
               thePoint.y < theResult.y || 
               (thePoint.y == theResult.y && thePoint.x < theResult.x))
            {
                theResult = thePoint;
            }
        }
        
        return theResult;
    }
    
    private static PointF getRightPoint(Collection<? extends PointF> aPoints)
    {
        PointF theResult = null;
        
        for(PointF thePoint : aPoints)
        {
            if(theResult == null || 
               thePoint.x > theResult.x || 
               (thePoint.x == theResult.x && thePoint.y < theResult.y))
            {
                theResult = thePoint;
            }
        }
        
        return theResult;
    }
}
