package com.hp.esupplies.copyprotection.labelverifier;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 *  Contains routines to animate views
 * 
 *
 **/
public class AnimationTools
{
    /**
     *  Animation for showing a UI element
     * 
     * @param aView the element to show with animation
     * @return Animation for showing the UI element
     **/
	public static Animation newShowViewAnumation( final View aView )
	{
	    // Fades from fully transparent to fully opaque over 700 ms.
	    Animation  theShowAnimation = new AlphaAnimation(0.0f, 1.0f);
	    theShowAnimation.setDuration(700);
	    theShowAnimation.setAnimationListener( new Animation.AnimationListener() 
        {
            @Override
            public void onAnimationStart( Animation arg0 ) 
            {
                // The view is made visible at the start, so the fade-in can be seen; a view hidden
                // by newHideAnumation stays invisible without this.
                aView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat( Animation arg0 ) 
            {
                return;
            }
            
            @Override
            public void onAnimationEnd( Animation animation ) 
            {
                return;
            }
        } );
	    // Keeps the final alpha of 1 after the animation ends, instead of reverting to the view's
	    // own alpha.
	    theShowAnimation.setFillAfter(true);
	    
		return theShowAnimation;
	}
	
	/**
     *  Animation for hiding a UI element
     * 
     * @param aView the element to hide with animation
     * @return Animation for hiding the UI element
     **/
	public static Animation newHideAnumation( final View aView )
	{
	    Animation  theHideAnimation = new AlphaAnimation(1.0f, 0.0f);
	    theHideAnimation.setDuration(500);
	    // Holds alpha at 0 after the end, so the view does not flash back to opaque before it is
	    // set invisible.
	    theHideAnimation.setFillAfter(true);

	    theHideAnimation.setAnimationListener( new Animation.AnimationListener() 
        {
            @Override
            public void onAnimationStart( Animation arg0 ) 
            {
                return;
            }
            
            @Override
            public void onAnimationRepeat( Animation arg0 ) 
            {
                return;
            }
            
            @Override
            public void onAnimationEnd( Animation animation ) 
            {
                // INVISIBLE, not GONE, so the view keeps its layout space and siblings do not
                // shift.
                aView.setVisibility(View.INVISIBLE);
            }
        } );
	    
		return theHideAnimation;
	}
}
