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
    
    
    public AcceptableMetricValues(int aMinQRSize, float aMinSharpness, boolean aSkipSharpnessFlag, float aMaxLuminance, boolean aSkipLuminanceFlag, int aMaxECCError)
    {
        fMinQRSize = aMinQRSize;
        fMinSharpness = aMinSharpness;
        fSkipSharpness = aSkipSharpnessFlag;
        fMaxLuminance = aMaxLuminance;
        fSkipLuminance = aSkipLuminanceFlag;
        fMaxECCValue = aMaxECCError;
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
