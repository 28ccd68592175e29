/*
 * Stores the label verifier's preferences in one private SharedPreferences file and reads them
 * back with defaults and range checks. Each getter returns a fallback when the Context is null,
 * the key is absent or the stored value is out of range. Each setter replaces or clamps bad input,
 * commits synchronously and returns true unless an exception was thrown, which it swallows. Enum
 * settings are stored as each constant's position in values(), so reordering constants changes
 * what stored numbers mean. getAcceptableMetricValues gathers several stored thresholds into one
 * object for validation.
 */
package com.hp.esupplies.copyprotection.labelverifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import com.hp.esupplies.copyprotection.validation.AcceptableMetricValues;

/**
 * The class has no instance fields, and every call reopens the preferences through getSettings, so
 * any two instances read and write the same data.
 */
public class SettingsManager {

  /**
   * Ready-made instance for callers; because no state lives in the object, it behaves exactly like
   * a new SettingsManager.
   */
  public final static SettingsManager defaultManager   = new SettingsManager();

  /**
   * Preference keys. Renaming any of these strings leaves values already stored under the old key
   * unreachable, and readers fall back to defaults.
   */
  private static final String         kSERVER_URL_KEY  = "VerificationServer";
  private static final String         kFLASH_MODE_KEY  = "FlashMode";
  private static final String         kHIGHRES_MODE_KEY = "HighResMode";
  private static final String         kAUTOFOCUS_MODE_KEY  = "AutofocusMode";
  private static final String         kSAMPLES_COUNT_KEY = "SamplesCount";
  private static final String         kMIN_QR_SIZE_KEY = "MinQRSize";
  private static final String         kMIN_SHARPNESS_KEY = "MinSharpness";
  private static final String         kSKIP_SHARPNESS_KEY = "SkipSharpness";
  private static final String         kMAX_LUMINANCE_KEY = "MaxLuminance";
  private static final String         kSKIP_LUMINANCE_KEY = "SkipLuminance";
  private static final String         kMAX_ECC_ERROR_KEY = "MaxECError";
  private static final String         kJPEG_QUALITY_KEY = "JPEGQuality";
  private static final String         kJPEG_QUALITY_KEY_HI_RES = "JPEGQualityHiRes";
  private static final String         kZOOM_KEY = "Zoom";
  
  /**
   * Fallbacks used when a key is absent or when a stored or given value fails its range check.
   */
  private static final int            kDEFAULT_MIN_QR_SIZE = 120;
  private static final float          kDEFAULT_MIN_SHARPNESS = 2.5f;
  private static final int            kDEFAULT_MAX_LUMINANCE = 20;
  private static final int            kDEFAULT_MAX_ECC_ERROR = 15;
  private static final int            kDEFAULT_JPEG_QUALITY = 85;
  private static final int            kDEFAULT_JPEG_QUALITY_HI_RES = 75;
  
  private static final String         kENDUSER_FILE_SAVE_MODE_KEY = "EUFileSaveMode";
  private static final String         kSERVER_TIMINGS_FILE_SAVE_MODE_KEY = "ServerFileMode";
  private static final String         kLAST_SETTINGS_PAGE_KEY = "CurrentSettingsPage";
  
  /**
   * Upper bound enforced only by setCaptureSamplesCount. The getter does not cap values on read.
   */
  private static final int            kMAX_SAMPLE_COUNT = 2;
  private static final String         kSESSION_DURATION_KEY = "SessionDuration";
  private static final int            kDEFAULT_SESSION_DURATION = 5;
  
  private static final String         kOVERALL_DURATION_KEY = "OverallDuration";
  private static final int            kDEFAULT_OVERALL_DURATION = 10;
  private static final int            kDEFAULT_SETTINGS_PAGE = 0;
  
  private static final String         kORIENTATION_MODE_KEY = "OrientationMode";
  private static final String         kCROP_TO_SECURITY_LABEL_KEY = "CropToSecurityLabel";
  
  private static final int            kDEFAULT_SAMPLES_COUNT = 2;
  private static final int            kDEFAULT_ZOOM = 0;
  
  /**
   * Name of the single preferences file that holds every setting here, opened with MODE_PRIVATE.
   */
  private static final String         kSECTION = "com.hp.eSupplies.labelverifier"; 

  /**
   * This function should return true if the Settings UI should be displayed:
   * @param aContext - application context
   * @return true if settings screen should be displayed to the user.
   */
  public boolean shouldDisplaySettings(Context aContext) {
    // Only a null URL shows the settings screen. An empty string, which setVerificationServerURL
    // stores for blank input, is not null and does not by itself trigger it.
    return (getVerificationServerURL(aContext) == null);
  }

  public String getVerificationServerURL(Context aContext) {
    
    SharedPreferences theSettings = getSettings(aContext);
    String theURL = null;
    String theDefaultServerURL = null;

    // Resource names are resolved at run time. getIdentifier returns 0 for an unknown name, and
    // getString then throws.
    Resources res = aContext.getResources();
    res.getString(res.getIdentifier("mic_server_url_uat", "string", aContext.getPackageName()));
    // The release URL is the value returned when no URL has been stored.
    theDefaultServerURL = res.getString(res.getIdentifier("mic_server_url_release", "string", aContext.getPackageName()));
    
    // A stored value wins over the resource default, even an empty string.
    if(theSettings != null) {
      theURL = theSettings.getString(kSERVER_URL_KEY, theDefaultServerURL);
    } else {
    	theURL = theDefaultServerURL;
    }
    
    return theURL;
    
  }
  
  /**
   * Blank or null input stores an empty string rather than removing the key, so later reads return
   * "" instead of the resource URL. A null Context makes getSettings return null, and edit() then
   * throws inside the try, so the method returns false.
   */
  public boolean setVerificationServerURL(Context aContext, String anURL) {
    
    boolean theResult = false;
    
    try {
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      if(anURL != null && anURL.length() != 0) {
        try {
          // perform minimal validation of the given URL:
          Uri theURi = Uri.parse(anURL);
          String theScheme = theURi.getScheme();
          if(theScheme == null || theScheme.length() == 0){
            anURL = Uri.parse("http://" + theURi.toString()).toString();
          }
        } catch(Exception e) {
        }
        theEditor.putString(kSERVER_URL_KEY, (anURL != null ? anURL : ""));
      } else {
        theEditor.putString(kSERVER_URL_KEY, "");
      }
      // The boolean from commit() is not checked, so true here only means that no exception was
      // thrown.
      theEditor.commit();
      theResult = true;
    } catch(Exception e){      
    }
        
    return theResult;    
  }

  /**
   * The setting is stored as an ordinal. The default 2 selects the third constant,
   * kFLASH_ALTERNATE, and so does any out-of-range number. For example, stored 1 gives kFLASH_OFF
   * and stored 7 gives kFLASH_ALTERNATE.
   */
  public FlashMode getFlashMode(Context aContext) {
    
    int theFlashValue = 2;
    SharedPreferences theSettings = getSettings(aContext);
    if(theSettings != null) {
      theFlashValue = theSettings.getInt(kFLASH_MODE_KEY, 2);
    }
    
    FlashMode[] theValues = FlashMode.values();
    FlashMode theResult = ((theFlashValue >= 0) && (theFlashValue < theValues.length))
                          ? theValues[theFlashValue] : FlashMode.kFLASH_ALTERNATE;
    return theResult;
    
  }
  
  /**
   * Writes aMode's index in values(). A null aMode equals no constant, so 0 (kFLASH_ON) is stored.
   */
  public boolean setFlashMode(Context aContext, FlashMode aMode) {
    
    boolean theResult = false;
    int theModeValue = 0;
    try {
      FlashMode[] theValues = FlashMode.values();
      for(int i=0; i < theValues.length; i++) {
        if(theValues[i].equals(aMode)) {
          theModeValue = i;
          break;
        }
      }
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putInt(kFLASH_MODE_KEY, theModeValue);
      theEditor.commit();
      theResult = true;
    } catch(Exception e){      
    }
    return theResult;
  }

  /**
   * The default 0 and any out-of-range number both give kHIGHRES_ON.
   */
  public HighResMode getHighResMode(Context aContext) {

    int theHighResValue = 0;
    SharedPreferences theSettings = getSettings(aContext);
    if(theSettings != null) {
      theHighResValue = theSettings.getInt(kHIGHRES_MODE_KEY, 0);
    }

    HighResMode[] theValues = HighResMode.values();
    HighResMode theResult = ((theHighResValue >= 0) && (theHighResValue < theValues.length))
                          ? theValues[theHighResValue] : HighResMode.kHIGHRES_ON;
    return theResult;

  }
  
  /**
   * A null aMode matches nothing and stores 0, which reads back as kHIGHRES_ON.
   */
  public boolean setHighResMode(Context aContext, HighResMode aMode) {

    boolean theResult = false;
    int theModeValue = 0;
    try {
      HighResMode[] theValues = HighResMode.values();
      for(int i=0; i < theValues.length; i++) {
        if(theValues[i].equals(aMode)) {
          theModeValue = i;
          break;
        }
      }
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putInt(kHIGHRES_MODE_KEY, theModeValue);
      theEditor.commit();
      theResult = true;
    } catch(Exception e){
    }
    return theResult;
  }
  
  /**
   * The default 1 and any out-of-range number both give kSENSOR.
   */
  public AutofocusMode getAutofocusMode(Context aContext) {
    
    int theAutofocusValue = 1;
    SharedPreferences theSettings = getSettings(aContext);
    if(theSettings != null) {
      theAutofocusValue = theSettings.getInt(kAUTOFOCUS_MODE_KEY, 1);
    }
    
    AutofocusMode[] theFocusValues = AutofocusMode.values();
    AutofocusMode theResult = ((theAutofocusValue >= 0) && (theAutofocusValue < theFocusValues.length))
                          ? theFocusValues[theAutofocusValue] : AutofocusMode.kSENSOR;
    return theResult;
    
  }
  
  /**
   * A null aMode stores 0, which reads back as kTIMED, not the read default kSENSOR.
   */
  public boolean setAutofocusMode(Context aContext, AutofocusMode aMode) {
    
    boolean theResult = false;
    int theModeValue = 0;
    try {
      AutofocusMode[] theFocusValues = AutofocusMode.values();
      for(int i=0; i < theFocusValues.length; i++) {
        if(theFocusValues[i].equals(aMode)) {
          theModeValue = i;
          break;
        }
      }
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putInt(kAUTOFOCUS_MODE_KEY, theModeValue);
      theEditor.commit();
      theResult = true;
    } catch(Exception e){      
    }
    return theResult;
  }
  
  /**
   * A null Context leaves 0, and zero or negative stored values are replaced too, so the result is
   * at least 2. Stored values above kMAX_SAMPLE_COUNT pass through unchanged.
   */
  public int getCaptureSamplesCount(Context aContext) {
    
    SharedPreferences theSettings = getSettings(aContext);
    int theResult = 0;
    if(theSettings != null) {
      theResult = theSettings.getInt(kSAMPLES_COUNT_KEY, kDEFAULT_SAMPLES_COUNT);
    }
    
    if(theResult <= 0) theResult = kDEFAULT_SAMPLES_COUNT;
    
    return theResult;
    
  }
  
  /**
   * Counts outside 1..kMAX_SAMPLE_COUNT are stored as the maximum, not the default. For example, 5
   * and -1 both store 2, while 1 stores 1.
   */
  public boolean setCaptureSamplesCount(Context aContext, int aCount) {

    boolean theResult = false;
    try {
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putInt(kSAMPLES_COUNT_KEY, (aCount <= 0 || aCount > kMAX_SAMPLE_COUNT) ? kMAX_SAMPLE_COUNT : aCount);
      theEditor.commit();
      theResult = true;
    } catch(Exception e) {
    }
    return theResult;
  }  
 
  /**
   * Non-positive or missing values become 5. The unit is not fixed here.
   */
  public int getMaxSessionDuration(Context aContext) {
    
    SharedPreferences theSettings = getSettings(aContext);
    int theResult = 0;
    if(theSettings != null) {
      theResult = theSettings.getInt(kSESSION_DURATION_KEY, kDEFAULT_SESSION_DURATION);
    }
    
    if(theResult <= 0) theResult = kDEFAULT_SESSION_DURATION;
    
    return theResult;
    
  }
  
  /**
   * Zero or negative input is stored as the default 5.
   */
  public boolean setMaxSessionDuration(Context aContext, int aDuration) {

    boolean theResult = false;
    try {
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putInt(kSESSION_DURATION_KEY, (aDuration <= 0) ? kDEFAULT_SESSION_DURATION : aDuration);
      theEditor.commit();
      theResult = true;
    } catch(Exception e) {
    }
    return theResult;
  }
  
  /**
   * Pairs with setOverallDuration through kOVERALL_DURATION_KEY. Non-positive or missing values
   * become 10.
   */
  public int getOverallCaptureDuration(Context aContext) {
    
    SharedPreferences theSettings = getSettings(aContext);
    int theResult = 0;
    if(theSettings != null) {
      theResult = theSettings.getInt(kOVERALL_DURATION_KEY, kDEFAULT_OVERALL_DURATION);
    }
    
    if(theResult <= 0) theResult = kDEFAULT_OVERALL_DURATION;
    
    return theResult;
    
  }
  
  /**
   * Zero or negative input is stored as the default 10.
   */
  public boolean setOverallDuration(Context aContext, int aDuration) {

    boolean theResult = false;
    try {
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putInt(kOVERALL_DURATION_KEY, (aDuration <= 0) ? kDEFAULT_OVERALL_DURATION : aDuration);
      theEditor.commit();
      theResult = true;
    } catch(Exception e) {
    }
    return theResult;
  }

  /**
   * Because the default is 0, the <= 0 check maps both 0 and negatives to 0. Positive values pass
   * unchanged, with no upper bound.
   */
  public int getZoom(Context aContext) {

    SharedPreferences theSettings = getSettings(aContext);
    int theResult = 0;
    if(theSettings != null) {
      theResult = theSettings.getInt(kZOOM_KEY, kDEFAULT_ZOOM);
    }

    if(theResult <= 0) theResult = kDEFAULT_ZOOM;

    return theResult;

  }

  /**
   * Negative input is stored as 0. Zero and above are stored as given.
   */
  public boolean setZoom(Context aContext, int aZoom) {

    boolean theResult = false;
    try {
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putInt(kZOOM_KEY, (aZoom < 0) ? kDEFAULT_ZOOM : aZoom);
      theEditor.commit();
      theResult = true;
    } catch(Exception e) {
    }
    return theResult;
  }

  /**
   * Returns true when the Context is null or the key was never written.
   */
  public boolean getCropToSecurityLabel(Context aContext) {
    
    SharedPreferences theSettings = getSettings(aContext);
    boolean theResult = true;
    if(theSettings != null) {
      theResult = theSettings.getBoolean(kCROP_TO_SECURITY_LABEL_KEY, true);
    }
    
    return theResult;
    
  }
  
  public boolean setCropToSecurityLabel(Context aContext, boolean aValue) {
    
    boolean theResult = false;
    try {
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putBoolean(kCROP_TO_SECURITY_LABEL_KEY, aValue);
      theEditor.commit();
      theResult = true;
    } catch(Exception e) {
    }
    return theResult;
  }
  
  /**
   * Read through getInt, so a negative stored value becomes 120 while zero is kept.
   */
  public int getMinQRSize(Context aContext) {
    return getInt(aContext, kMIN_QR_SIZE_KEY, kDEFAULT_MIN_QR_SIZE);
  }
  
  /**
   * Negative input is stored as 120 by setInt.
   */
  public boolean setMinQRSize(Context aContext, int aMinSize) {
    return setInt(aContext, kMIN_QR_SIZE_KEY, aMinSize, kDEFAULT_MIN_QR_SIZE);
  }

  /**
   * Only negative values revert to 2.5, so zero is an accepted threshold.
   */
  public float getMinSharpness(Context aContext) {
    
    SharedPreferences theSettings = getSettings(aContext);
    float theResult = kDEFAULT_MIN_SHARPNESS;
    if(theSettings != null) {
      theResult = theSettings.getFloat(kMIN_SHARPNESS_KEY, kDEFAULT_MIN_SHARPNESS);
    }
    
    if(theResult < 0) theResult = kDEFAULT_MIN_SHARPNESS;
    
    return theResult;
    
  }
  
  /**
   * NaN fails the >= 0.0 comparison, so it is stored as 2.5, as are negative inputs.
   */
  public boolean setMinSharpness(Context aContext, float aMinSharpness) {

    boolean theResult = false;
    try {
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putFloat(kMIN_SHARPNESS_KEY, aMinSharpness >= 0.0 ? aMinSharpness : kDEFAULT_MIN_SHARPNESS);
      theEditor.commit();
      theResult = true;
    } catch(Exception e) {
    }
    return theResult;
  }
  
  /**
   * Defaults to false, so the sharpness check is not skipped unless it was set.
   */
  public boolean getSkipSharpnessFlag(Context aContext) {
    return getBoolean(aContext, kSKIP_SHARPNESS_KEY, false);
  }
  
  public boolean setSkipSharpnessFlag(Context aContext, boolean aValue) {
    return setBoolean(aContext, kSKIP_SHARPNESS_KEY, aValue);
  }

  /**
   * The value is a whole percent. getInt already turns negatives into 20, and this check also
   * turns values above 100 into 20, so the result is always in 0..100.
   */
  public int getMaxLuminance(Context aContext) {
    
    int theResult = getInt(aContext, kMAX_LUMINANCE_KEY, kDEFAULT_MAX_LUMINANCE);
    if(theResult > 100) {
      theResult = kDEFAULT_MAX_LUMINANCE;
    }
    return theResult;
    
  }
  
  /**
   * Values above 100 become 20 here, and negatives become 20 inside setInt.
   */
  public boolean setMaxLuminance(Context aContext, int aLuminance) {
    return setInt(aContext, kMAX_LUMINANCE_KEY, (aLuminance > 100 ? kDEFAULT_MAX_LUMINANCE : aLuminance), kDEFAULT_MAX_LUMINANCE);
  }
  
  /**
   * Defaults to true, so the luminance check is skipped unless it was set otherwise.
   */
  public boolean getSkipLuminanceFlag(Context aContext) {
    return getBoolean(aContext, kSKIP_LUMINANCE_KEY, true);
  }
  
  public boolean setSkipLuminanceFlag(Context aContext, boolean aValue) {
    return setBoolean(aContext, kSKIP_LUMINANCE_KEY, aValue);
  }
  
  /**
   * Read through getInt, so negatives become 15.
   */
  public int getMaxECCError(Context aContext) {
    return getInt(aContext, kMAX_ECC_ERROR_KEY, kDEFAULT_MAX_ECC_ERROR);
  }
  
  public boolean setMaxECCError(Context aContext, int aMinSize) {
    return setInt(aContext, kMAX_ECC_ERROR_KEY, aMinSize, kDEFAULT_MAX_ECC_ERROR);
  }
  
  /**
   * Valid quality is 1..100. Anything else, including a stored 0, reads as 85, while 100 is
   * returned as is.
   */
  public int getJPEGQuality(Context aContext) {
    int theResult = getInt(aContext, kJPEG_QUALITY_KEY, kDEFAULT_JPEG_QUALITY);
    if(theResult <= 0 || theResult > 100) {
      theResult = kDEFAULT_JPEG_QUALITY;
    }
    return theResult;
  }
  
  /**
   * The range is checked before setInt, so out-of-range input is saved as 85.
   */
  public boolean setJPEGQuality(Context aContext, int aQuality) {
    return setInt(aContext, kJPEG_QUALITY_KEY, ((aQuality > 0 && aQuality <= 100) ? aQuality: kDEFAULT_JPEG_QUALITY), kDEFAULT_JPEG_QUALITY);
  }

  /**
   * Same range rule as getJPEGQuality, with 75 as the fallback.
   */
  public int getJPEGQualityHiRes(Context aContext) {
    int theResult = getInt(aContext, kJPEG_QUALITY_KEY_HI_RES, kDEFAULT_JPEG_QUALITY_HI_RES);
    if(theResult <= 0 || theResult > 100) {
      theResult = kDEFAULT_JPEG_QUALITY_HI_RES;
    }
    return theResult;
  }

  /**
   * Out-of-range input is saved as 75.
   */
  public boolean setJPEGQualityHiRes(Context aContext, int aQuality) {
    return setInt(aContext, kJPEG_QUALITY_KEY_HI_RES, ((aQuality > 0 && aQuality <= 100) ? aQuality: kDEFAULT_JPEG_QUALITY_HI_RES), kDEFAULT_JPEG_QUALITY_HI_RES);
  }

  /**
   * The missing-key default 1 gives kPRIVATE, but an out-of-range stored number gives kPUBLIC.
   */
  public EUFileSaveMode getEUFileSaveMode(Context aContext) {
    
    int theEUFileSaveValue = 1;
    SharedPreferences theSettings = getSettings(aContext);
    if(theSettings != null) {
      theEUFileSaveValue = theSettings.getInt(kENDUSER_FILE_SAVE_MODE_KEY, 1);
    }
    
    EUFileSaveMode[] theEUFileSaveValues = EUFileSaveMode.values();
    EUFileSaveMode theResult = ((theEUFileSaveValue >= 0) && (theEUFileSaveValue < theEUFileSaveValues.length))
                          ? theEUFileSaveValues[theEUFileSaveValue] : EUFileSaveMode.kPUBLIC;
    return theResult;
    
  }
  
  /**
   * The index starts at 1, so a null aMode stores kPRIVATE.
   */
  public boolean setEUFileSaveMode(Context aContext, EUFileSaveMode aMode) {
    
    boolean theResult = false;
    int theModeValue = 1;
    try {
      EUFileSaveMode[] theEUFileSaveValues = EUFileSaveMode.values();
      for(int i=0; i < theEUFileSaveValues.length; i++) {
        if(theEUFileSaveValues[i].equals(aMode)) {
          theModeValue = i;
          break;
        }
      }
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putInt(kENDUSER_FILE_SAVE_MODE_KEY, theModeValue);
      theEditor.commit();
      theResult = true;
    } catch(Exception e){      
    }
    return theResult;
  }
  
  /**
   * The default 1 and any out-of-range number both give kServerFile_OFF.
   */
  public ServerTimingsFileMode getServerFileMode(Context aContext) {
    
    int theFileSaveMode = 1;
    SharedPreferences theSettings = getSettings(aContext);
    if(theSettings != null) {
      theFileSaveMode = theSettings.getInt(kSERVER_TIMINGS_FILE_SAVE_MODE_KEY, 1);
    }
    
    ServerTimingsFileMode[] theValues = ServerTimingsFileMode.values();
    ServerTimingsFileMode theResult = ((theFileSaveMode >= 0) && (theFileSaveMode < theValues.length))
                          ? theValues[theFileSaveMode] : ServerTimingsFileMode.kServerFile_OFF;
    return theResult;
    
  }
  
  /**
   * A null aMode stores 1, which reads back as kServerFile_OFF.
   */
  public boolean setServerFileMode(Context aContext, ServerTimingsFileMode aMode) {
    
    boolean theResult = false;
    int theModeValue = 1;
    try {
      ServerTimingsFileMode[] theValues = ServerTimingsFileMode.values();
      for(int i=0; i < theValues.length; i++) {
        if(theValues[i].equals(aMode)) {
          theModeValue = i;
          break;
        }
      }
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putInt(kSERVER_TIMINGS_FILE_SAVE_MODE_KEY, theModeValue);
      theEditor.commit();
      theResult = true;
    } catch(Exception e){      
    }
    return theResult;
  }
  
  /**
   * Max luminance is passed as a fraction of its stored percent, so the default 20 becomes 0.2f.
   * The six values are read one after another, each through its own getter and checks.
   */
  public AcceptableMetricValues getAcceptableMetricValues(Context aContext) {
    return new AcceptableMetricValues(getMinQRSize(aContext), getMinSharpness(aContext),
                                      getSkipSharpnessFlag(aContext), getMaxLuminance(aContext)/100.0f,
                                      getSkipLuminanceFlag(aContext), getMaxECCError(aContext));
  }
  
  /**
   * Negative stored pages read as 0. There is no upper bound.
   */
  public int getLastSelectedSettingsPage(Context aContext) {
    return getInt(aContext, kLAST_SETTINGS_PAGE_KEY, kDEFAULT_SETTINGS_PAGE);
  }
  
  /**
   * Negative pages are stored as 0.
   */
  public boolean setLastSelectedSettingsPage(Context aContext, int aPage) {
    return setInt(aContext, kLAST_SETTINGS_PAGE_KEY, aPage, kDEFAULT_SETTINGS_PAGE);
  }
  
  /**
   * The stored format depends on this constant order: kFLASH_ALTERNATE must stay at index 2 for
   * the getter's default to select it.
   */
  public enum FlashMode{
    kFLASH_ON,
    kFLASH_OFF,
    kFLASH_ALTERNATE
  }
  
  /**
   * Index 0 (kHIGHRES_ON) is both the missing-key default and the out-of-range fallback.
   */
  public enum HighResMode{
	  kHIGHRES_ON,
	  kHIGHRES_OFF
  }

  /**
   * kSENSOR must stay at index 1 to match the getter's default.
   */
  public enum AutofocusMode{
    kTIMED,
    kSENSOR
  }
  
  /**
   * Index 1 is the missing-key default, while index 0 is the out-of-range fallback.
   */
  public enum EUFileSaveMode{
    kPUBLIC,
    kPRIVATE
  }
  
  /**
   * Index 1 (kServerFile_OFF) is both the missing-key default and the out-of-range fallback.
   */
  public enum ServerTimingsFileMode{
    kServerFile_ON,
    kServerFile_OFF
  }
  
  /**
   * Returns null for a null Context. Getters check for that null, while setters let edit() throw
   * inside their try and return false.
   */
  SharedPreferences getSettings(Context aContext) {
    return (aContext != null) ? aContext.getSharedPreferences(kSECTION, Context.MODE_PRIVATE) : null;
  }
  
  /**
   * A null Context or a missing key yields the default. Negative values are replaced as well, but
   * zero passes through.
   */
  private int getInt(Context aContext, String aKey, int aDefaultValue) {
    SharedPreferences theSettings = getSettings(aContext);
    int theResult = aDefaultValue;
    if(theSettings != null) {
      theResult = theSettings.getInt(aKey, aDefaultValue);
    }
    
    if(theResult < 0) theResult = aDefaultValue;
    
    return theResult;
  }
  
  /**
   * Negative values are stored as aDefaultValue. Callers that need a tighter range check it before
   * calling.
   */
  private boolean setInt(Context aContext, String aKey, int aValue, int aDefaultValue) {
    boolean theResult = false;
    try {
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putInt(aKey, (aValue >= 0 ? aValue : aDefaultValue));
      theEditor.commit();
      theResult = true;
    } catch(Exception e){      
    }
    return theResult;
  }
  
  /**
   * Returns aDefaultValue when the Context is null or the key is absent.
   */
  private boolean getBoolean(Context aContext, String aKey, boolean aDefaultValue) {
    SharedPreferences theSettings = getSettings(aContext);
    boolean theResult = aDefaultValue;
    if(theSettings != null) {
      theResult = theSettings.getBoolean(aKey, aDefaultValue);
    }
    
    return theResult;
  }
  
  /**
   * Returns false for a null Context because edit() is reached on a null reference inside the try.
   */
  private boolean setBoolean(Context aContext, String aKey, boolean aValue) {
    boolean theResult = false;
    try {
      SharedPreferences theSettings = getSettings(aContext);
      SharedPreferences.Editor theEditor = theSettings.edit();
      theEditor.putBoolean(aKey, aValue);
      theEditor.commit();
      theResult = true;
    } catch(Exception e){      
    }
    return theResult;
  }
}
