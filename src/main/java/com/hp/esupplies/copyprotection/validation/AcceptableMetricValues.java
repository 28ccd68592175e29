package com.hp.esupplies.copyprotection.validation;

/**
 * Value of metric that is considered as acceptable value.
 */
public final class AcceptableMetricValues
{
    private final int        fMinQRSize;
    private final float      fMinSharpness;
    private final boolean    fSkipSharpness;
    private final float      fMaxLuminance;
    private final boolean    fSkipLuminance;
    private final int        fMaxECCValue;
    private final float      fMaxQRDimensionsRatio;
    private final boolean    fValidateQROnly;
    
    
    public AcceptableMetricValues(int aMinQRSize, float aMinSharpness, boolean aSkipSharpnessFlag, float aMaxLuminance, boolean aSkipLuminanceFlag, int aMaxECCError)
    {
        this(aMinQRSize, Float.MAX_VALUE, aMinSharpness, aSkipSharpnessFlag, aMaxLuminance, aSkipLuminanceFlag, aMaxECCError, false);
    }

    /**
     * Values for a full label check that also bound the code's perspective: the longer of its
     * width and height over the shorter, e.g. 1.2 for 20%.
     */
    public AcceptableMetricValues(int aMinQRSize, float aMaxQRDimensionsRatio, float aMinSharpness, boolean aSkipSharpnessFlag, float aMaxLuminance, boolean aSkipLuminanceFlag, int aMaxECCError)
    {
        this(aMinQRSize, aMaxQRDimensionsRatio, aMinSharpness, aSkipSharpnessFlag, aMaxLuminance, aSkipLuminanceFlag, aMaxECCError, false);
    }

    /**
     * Values for a check of the QR code alone: the code must be read inside the frame, and no
     * size, sharpness, luminance or error-correction limit applies.
     */
    public AcceptableMetricValues()
    {
        this(0, Float.MAX_VALUE, 0f, true, Float.MAX_VALUE, true, Integer.MAX_VALUE, true);
    }

    private AcceptableMetricValues(int aMinQRSize, float aMaxQRDimensionsRatio, float aMinSharpness, boolean aSkipSharpnessFlag, float aMaxLuminance, boolean aSkipLuminanceFlag, int aMaxECCError, boolean aValidateQROnlyFlag)
    {
        fMinQRSize = aMinQRSize;
        fMaxQRDimensionsRatio = aMaxQRDimensionsRatio;
        fMinSharpness = aMinSharpness;
        fSkipSharpness = aSkipSharpnessFlag;
        fMaxLuminance = aMaxLuminance;
        fSkipLuminance = aSkipLuminanceFlag;
        fMaxECCValue = aMaxECCError;
        fValidateQROnly = aValidateQROnlyFlag;
    }

    /**
     * @return the largest accepted ratio of the code's longer side to its shorter side
     */
    public final float getMaxQRDimensionsRatio()
    {
        return this.fMaxQRDimensionsRatio;
    }

    /**
     * @return whether only the QR code is checked
     */
    public final boolean validateQROnly()
    {
        return this.fValidateQROnly;
    }

    /**
     * @return the fMinQRSize
     */
    public final int getMinQRSize()
    {
        return this.fMinQRSize;
    }

    /**
     * @return the fMinSharpness
     */
    public final float getMinSharpness()
    {
        return this.fMinSharpness;
    }

    /**
     * @return the fSkipSharpness
     */
    public final boolean shouldSkipSharpness()
    {
        return this.fSkipSharpness;
    }

    /**
     * @return the fMaxLuminance
     */
    public final float getMaxLuminanceUniformity()
    {
        return this.fMaxLuminance;
    }

    /**
     * @return the fSkipLuminance
     */
    public final boolean shouldSkipLuminance()
    {
        return this.fSkipLuminance;
    }
    
    /**
     * @return the fMaxECCValue
     */
    public final int getMaxECCErrorValue()
    {
        return this.fMaxECCValue;
    }
}
