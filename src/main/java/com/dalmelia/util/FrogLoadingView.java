/*
 * Plays an animated GIF loading indicator read from assets, choosing the file by screen density
 * and by a white or black variant. A self-reposting Runnable invalidates the view about every 33
 * ms while it is attached and visible. onDraw picks the frame from system uptime modulo the movie
 * length, so the animation runs continuously without stored frame state.
 */
package com.dalmelia.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class FrogLoadingView extends View {

	private final float FPS= 30.0f;
	private final long ANIM_INTERVAL= (long) (1000/FPS);

	private long mMovieDuration;
	private Movie mMovie;

	private Handler mHandler;
	/**
	 * Reposts itself after each invalidate, so one post starts a loop that lasts until
	 * removeCallbacks in stopLoading.
	 */
	private Runnable mAnimationRunnable= new Runnable() {
		
		@Override
		public void run() {
			postInvalidate();
			mHandler.postDelayed(mAnimationRunnable,ANIM_INTERVAL);
		}
		
	};

	public FrogLoadingView(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		mHandler= new Handler();
		init();
	}

	/**
	 * Chains through both other constructors, each of which calls init(), so the default spinner
	 * is decoded once per constructor in the chain.
	 */
	public FrogLoadingView(Context context) {
		this(context,null);
		init();
	}

	public FrogLoadingView(Context context,AttributeSet attrs) {
		this(context,attrs,-1);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		final int minw= getPaddingLeft()+getPaddingRight()+getSuggestedMinimumWidth();
		int w= resolveSizeAndState(minw,widthMeasureSpec,1);
		// Ask for a height based on the resolved width
		int h= resolveSizeAndState(View.MeasureSpec.getSize(w),heightMeasureSpec,0);
		// Zero sizes fall back to fixed pixels; for example, both specs UNSPECIFIED with no
		// padding or minimum resolve to 0 and become 400 by 300.
		if(w==0){
			w= 400;
		}
		if(h==0){
			h= 300;
		}
		setMeasuredDimension(w,h);
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);
	}

	/**
	 * Loads the default spinner (called from the constructors).
	 */
	private final void init(){
		setOnWhite();
	}

	private void loadSpinner(String path) {
		try {
			AssetManager am= getContext().getAssets();
			InputStream is= am.open(path);
			try {
				mMovie= Movie.decodeStream(is);
			} finally {
				is.close();
			}
			// Flooring the duration at 1 keeps the modulo in onDraw from dividing by zero for a
			// GIF that reports no length.
			mMovieDuration= Math.max(mMovie.duration(),1);
		} catch(IOException e) {
			throw new RuntimeException("Unable to load spinner GIF",e);
		}		
	}

	private String getDensityString() {
		String strDensity;
		DisplayMetrics metrics= getResources().getDisplayMetrics();

		// Densities not listed here, such as low density, fall back to the hdpi asset.
		switch(metrics.densityDpi){
		case DisplayMetrics.DENSITY_MEDIUM:
			strDensity= "mdpi";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			strDensity= "hdpi";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			strDensity= "xhdpi";
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			strDensity= "xxhdpi";
			break;
		case DisplayMetrics.DENSITY_TV:
			strDensity= "tvdpi";
			break;
		default:
			strDensity= "hdpi";
			break;
		}
		return strDensity;
	}

	private String spinnerFilename() {
		String density= getDensityString();
		// For example, an xhdpi screen yields spinner/xhdpi.gif, and the black variant yields
		// spinner/xhdpi_onblack.gif.
		return "spinner/"+density+".gif";
	}

	private String spinnerFilenameOnBlack() {
		String density= getDensityString();
		return "spinner/"+density+"_onblack.gif";
	}

	public void setOnWhite() {
		loadSpinner(spinnerFilename());
	}
	
	public void setOnBlack() {
		loadSpinner(spinnerFilenameOnBlack());		
	}

	

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startLoading();
	}

	@Override
	protected void onVisibilityChanged(View changedView,int visibility) {
		super.onVisibilityChanged(changedView,visibility);
		switch(visibility){
		case View.INVISIBLE:
		case View.GONE:
			stopLoading();
			break;
		case View.VISIBLE:
			startLoading();
		default:
			break;
		}
	}

	private void startLoading() {
		//To start loading a movie, we simply tell the handle to start
		//sending invalidate messages.
		mHandler.postDelayed(mAnimationRunnable,30);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopLoading();
	}

	private void stopLoading() {
		mHandler.removeCallbacks(mAnimationRunnable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		long now= SystemClock.uptimeMillis();

		// For example, a 1200 ms movie at uptime 10500 ms shows the frame at 10500 % 1200 = 900
		// ms.
		int relTime= (int) (now%mMovieDuration);

		mMovie.setTime(relTime);
		mMovie.draw(canvas,0,0);
	}

}
