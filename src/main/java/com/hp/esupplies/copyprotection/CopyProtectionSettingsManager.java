/*
 * Supplies the capture and validation settings for label verification, reading a few from the
 * app's private SharedPreferences section and returning fixed defaults for the rest. The
 * validate-QR-only flag, which defaults to true, drives several other values. In that mode, the
 * flash mode comes from storage and one capture sample is taken with default acceptance metrics.
 * Otherwise, the flash alternates, two samples are taken, and the metric thresholds below are
 * applied. Setters write immediately with commit and report false if anything throws, including a
 * null context.
 */
package com.hp.esupplies.copyprotection;

import android.content.Context;
import android.content.SharedPreferences;

import com.hp.esupplies.copyprotection.validation.AcceptableMetricValues;

public class CopyProtectionSettingsManager
{

	//------------------------------------------------------------------------
	// Public Constants
	//------------------------------------------------------------------------
	
	public static final CopyProtectionSettingsManager defaultManager = new CopyProtectionSettingsManager();
	
	//------------------------------------------------------------------------
	// Public Methods
	//------------------------------------------------------------------------
	
	public String getVerificationServerURL(Context aContext)
	{
		// Ignores the context and always returns the default server address.
		return kDEFAULT_VERIFICATION_SERVER;
	}
	
	//------------------------------------------------------------------------
	
	public FlashMode getFlashMode(Context aContext)
	{
        // Outside QR-only mode, the stored flash mode is ignored and alternating flash is
        // returned.
        if (!getValidateQROnly(aContext)) {
            return FlashMode.kFLASH_ALTERNATE;
        }

		SharedPreferences theSettings = getSettings(aContext);
		// Value 1 is the ordinal of kFLASH_OFF, so a null context or a missing setting means flash
		// off; stored values outside the enum's ordinals also fall back to off.
		int theFlashValue = 1; //default off

		if (theSettings != null)
			theFlashValue = theSettings.getInt("FlashMode", theFlashValue);

		FlashMode[] theValues = FlashMode.values();
		FlashMode theResult = theFlashValue >= 0 && theFlashValue < theValues.length ? theValues[theFlashValue] : FlashMode.kFLASH_OFF;
		return theResult;
	}
	
	//------------------------------------------------------------------------
	
	public boolean setFlashMode(Context aContext, FlashMode aMode)
	{
		boolean theResult = false;
		
		try
		{
			int theModeValue = 0;
			
			FlashMode[] theValues = FlashMode.values();
			// Finds the ordinal by scanning values(). A mode that is not found, including null,
			// stores 0, which is kFLASH_ON.
			for (int i = 0; i < theValues.length; i++)
			{
				FlashMode theCurrentValue = theValues[i];
				if (theCurrentValue.equals(aMode))
				{
					theModeValue = i;
					break;
				}
			}

			SharedPreferences theSettings = getSettings(aContext);
			// A null context makes getSettings return null, so edit() throws and the catch turns
			// that into a false result.
			SharedPreferences.Editor theEditor = theSettings.edit();
			
			theEditor.putInt(kFLASH_MODE_KEY, theModeValue);
			theEditor.commit();
			
			theResult = true;
		}
		catch (Exception e)
		{
		}
		
		return theResult;
	}
	
	//------------------------------------------------------------------------
	
	public boolean startAlternameModeWithFlashOn(Context aContext)
	{
		// Defaults to true when nothing is stored or the context is null.
		return getBoolean(aContext, kALTERNATE_FLASH_ON_KEY, true);
	}
	
	//------------------------------------------------------------------------
	
	public boolean setStartAlternameModeWithFlashOn(Context aContext, boolean aValue)
	{
		return setBoolean(aContext, kALTERNATE_FLASH_ON_KEY, aValue);
	}
	
	//------------------------------------------------------------------------
	
	public int getCaptureSamplesCount(Context aContext)
	{
        // Takes one sample in QR-only mode, and the default of 2 otherwise.
        return getValidateQROnly(aContext) ? 1 : kDEFAULT_SAMPLES_COUNT;
	}
	
	//------------------------------------------------------------------------
	
	public int getMaxSessionDuration(Context aContext)
	{
		return kDEFAULT_SESSION_DURATION;
	}
	
	//------------------------------------------------------------------------
	
	public int getOverallCaptureDuration(Context aContext)
	{
		return kDEFAULT_OVERALL_DURATION;
	}
	
	//------------------------------------------------------------------------
	
	public int getZoom(Context aContext)
	{
		SharedPreferences theSettings = getSettings(aContext);
		// Zoom reads as 0 with a null context, but as -1 (the default) when the key is missing;
		// any negative stored value is normalised to -1.
		int theResult = 0;
		
		if (theSettings != null)
			theResult = theSettings.getInt(kZOOM_KEY, kDEFAULT_ZOOM);
		
		if (theResult < 0)
			theResult = -1;
		
		return theResult;
	}
	
	//------------------------------------------------------------------------
	
    public boolean setZoom(Context aContext, int aZoom)
	{
		boolean theResult = false;
		
		try
		{
			SharedPreferences theSettings = getSettings(aContext);
			SharedPreferences.Editor theEditor = theSettings.edit();
			
			// Negative values are stored as -1, the same value getZoom normalises to.
			theEditor.putInt(kZOOM_KEY, aZoom < 0 ? -1 : aZoom);
			theEditor.commit();
			
			theResult = true;
		}
		catch (Exception e)
		{
		}
		
		return theResult;
	}
	

	//------------------------------------------------------------------------
	
	public boolean getCropToSecurityLabel(Context aContext)
	{
		return true;
	}
	
	//------------------------------------------------------------------------
	
	public int getMinQRSize(Context aContext)
	{
		return kDEFAULT_MIN_QR_SIZE;
	}
	
	//------------------------------------------------------------------------
	
	public float getMaxQRDimensionsRatio(Context aContext)
	{
		return kMAX_QR_DIM_RATIO;
	}
	
	//------------------------------------------------------------------------
	
	public float getMinSharpness(Context aContext)
	{
		return kDEFAULT_MIN_SHARPNESS;
	}
	
	//------------------------------------------------------------------------

	public boolean getSkipSharpnessFlag(Context aContext)
	{
		return false;
	}
	
	//------------------------------------------------------------------------
	
	public int getMaxLuminance(Context aContext)
	{
		return kDEFAULT_MAX_LUMINANCE;
	}
	
	//------------------------------------------------------------------------
	
	public boolean getSkipLuminanceFlag(Context aContext)
	{
		return true;
	}
	
	//------------------------------------------------------------------------
	
	public int getMaxECCError(Context aContext)
	{
		return kDEFAULT_MAX_ECC_ERROR;
	}
	
	//------------------------------------------------------------------------
	
	public int getJPEGQuality(Context aContext)
	{
		return kDEFAULT_JPEG_QUALITY;
	}
	
	//------------------------------------------------------------------------
        
    public AcceptableMetricValues  getAcceptableMetricValues(Context aContext)
    {
           // QR-only mode uses the no-argument AcceptableMetricValues. Otherwise, luminance is
           // converted from a percentage to a fraction; for example, 20 becomes 0.2.
           return getValidateQROnly(aContext) ?
                new AcceptableMetricValues() :
                new AcceptableMetricValues(
                getMinQRSize(aContext),
                getMaxQRDimensionsRatio(aContext),
                getMinSharpness(aContext),
                getSkipSharpnessFlag(aContext),
                getMaxLuminance(aContext) / 100.0f,
                getSkipLuminanceFlag(aContext),
                getMaxECCError(aContext)
            );
    }

    //------------------------------------------------------------------------

    public boolean getValidateQROnly(Context aContext)
    {
        // Defaults to true, so with no stored flag the QR-only path is taken.
        return getBoolean(aContext, kVALIDATE_QR_ONLY_KEY, true);
    }

    //------------------------------------------------------------------------

    public boolean setValidateQROnly(Context aContext, boolean aValue)
    {
            return setBoolean(aContext, kVALIDATE_QR_ONLY_KEY, aValue);
    }

	//------------------------------------------------------------------------
	
	SharedPreferences getSettings(Context aContext)
	{
		// A null context gives null settings; getters then use their defaults, and setters fail
		// through their catch.
		SharedPreferences theResult = aContext != null ? aContext.getSharedPreferences(kSECTION, Context.MODE_PRIVATE) : null;
		
		return theResult;
	}

	//------------------------------------------------------------------------
	// Types
	//------------------------------------------------------------------------
	
	public enum FlashMode
	{
		/**
		 * setFlashMode stores these ordinals and getFlashMode reads them, so reordering constants
		 * changes the meaning of saved values.
		 */
		kFLASH_ON,
		kFLASH_OFF,
		kFLASH_ALTERNATE

	}
	
	//------------------------------------------------------------------------
	// Private Constants
	//------------------------------------------------------------------------
	
	private static final String kZOOM_KEY = "Zoom";

	/**
	 * Name of the private preferences file that holds every stored key below.
	 */
	private static final String kSECTION				= "com.hp.eSupplies.labelverifier";	
	private static final String kFLASH_MODE_KEY			= "FlashMode";
	private static final String kVALIDATE_QR_ONLY_KEY   = "ValidateQROnly";
	private static final String kALTERNATE_FLASH_ON_KEY 	= "AlternateFlashOn";

	private static final String kDEFAULT_VERIFICATION_SERVER = "https://www.vendor.example/go/qr?id=cp_discover";
	private static final String kTEST_VERIFICATION_SERVER    = "http://vendor.example/go/qr?id=cp_discover_uat";
	
	/**
	 * -1 is the value to which every negative zoom is normalised.
	 */
	private static final int kDEFAULT_ZOOM           = -1;
	private static final int kDEFAULT_SAMPLES_COUNT  = 2;
	/**
	 * Expressed as a percentage; getAcceptableMetricValues divides it by 100.
	 */
	private static final int kDEFAULT_MAX_LUMINANCE  = 20;
	private static final int kDEFAULT_MIN_QR_SIZE    = 120;
	private static final int kDEFAULT_MAX_ECC_ERROR  = 4;
	private static final int kDEFAULT_SESSION_DURATION = 5;
	private static final int kDEFAULT_OVERALL_DURATION = 20;
	private static final float kDEFAULT_MIN_SHARPNESS  = 2.5f;
	private static final float kMAX_QR_DIM_RATIO       = 1.2f; //20%
	private static final int kDEFAULT_JPEG_QUALITY   = 85;
	
	//------------------------------------------------------------------------
	// Private Methods
	//------------------------------------------------------------------------
	
	private boolean getBoolean(Context aContext, String aKey, boolean aDefaultValue)
	{
		// Returns the default without reading preferences when the context is null.
		SharedPreferences theSettings = getSettings(aContext);
		boolean theResult = aDefaultValue;
		
		if (theSettings != null)
		{
			theResult = theSettings.getBoolean(aKey, aDefaultValue);
		}
		
		return theResult;
	}

	//------------------------------------------------------------------------
	
	private boolean setBoolean(Context aContext, String aKey, boolean aValue)
	{
		boolean theResult = false;
		
		try
		{
			SharedPreferences theSettings = getSettings(aContext);
			// Any exception, including one from a null context, is caught and reported as false;
			// commit writes to storage before returning.
			SharedPreferences.Editor theEditor = theSettings.edit();
			
			theEditor.putBoolean(aKey, aValue);
			theEditor.commit();
			
			theResult = true;
		}
		catch (Exception e)
		{
		}
		
		return theResult;
	}

	//------------------------------------------------------------------------
}
