package com.hp.esupplies;

import com.hp.esupplies.express.InAppExp;

/**
 * The build's variant, as DistributionVersionChecker reads it. The Maven build makes one variant:
 * the trunk flavour in its release type, with the in-app experience not forced.
 */
public final class BuildConfig {
    public static final String FLAVOR = "trunk";
    public static final String BUILD_TYPE = "release";
    public static final InAppExp FORCE_INAPPEXP = SureBuildConfig.FORCE_INAPPEXP;

    private BuildConfig() {
    }
}
