package com.sollenor.tasks2.utils;

public class ServerVersionUtils {

    private static final int newSigningAPISupport = 753;
    private static final int accountDuplicateSwitchingSupport = 754;
    private static final int actionPasswordConfirmationSupport = 755;
    private static final int serverFeatureCacheSupport = 756;
    /**
     * Shares 756 with the feature cache threshold, so both checks switch on at the same server
     * version.
     */
    private static final int signingInfoConfirmationSupport = 756;
    private static final int asicSignatureSupport = 757;


    /**
     * Returns true if 753 and higher
     *
     * @param serverVersion - version
     */
    public static boolean isNewSigningAPISupported(int serverVersion) {
        return serverVersion >= newSigningAPISupport;
    }


    /**
     * Returns {@code true} if version is not older then 754
     *
     * @param serverVersion version
     */
    public static boolean isAccountDuplicateSwitchingSupported(int serverVersion) {
        // Inclusive bound: 754 returns true, 753 returns false.
        return serverVersion >= accountDuplicateSwitchingSupport;
    }


    /**
     * Returns true if 755 and higher
     *
     * @param serverVersion - version
     */
    public static boolean isActionPasswordConfirmationSupported(int serverVersion) {
        return serverVersion >= actionPasswordConfirmationSupport;
    }


    /**
     * Returns true if 756 and higher
     *
     * @param serverVersion - version
     */
    public static boolean isFeaturesCacheSupported(int serverVersion) {
        return serverVersion >= serverFeatureCacheSupport;
    }


    /**
     * Returns true if 756 and higher
     *
     * @param serverVersion - version
     */
    public static boolean isSigningInfoConfirmationSupported(int serverVersion) {
        return serverVersion >= signingInfoConfirmationSupport;
    }

    /**
     * Returns true if 757 and higher
     *
     * @param serverVersion - version
     */
    public static boolean isASiCSignatureSupported(int serverVersion) {
        // Versions are plain integers compared numerically, so 757 and 800 pass while 756 fails.
        return serverVersion >= asicSignatureSupport;
    }
}
