package com.sollenor.tasks2.Cache;

import com.sollenor.tasks2.Wrappers.DlxFeature;

public class ServerFeaturesCache {
    private static DlxFeature[] features;

    /**
     * Store the DLX features
     * @param features
     */
    public static void setCache(DlxFeature[] features){
        ServerFeaturesCache.features = features;
    }

    /**
     * Check if the feature is enabled
     * @param name
     * @return True if it's enabled, false otherwise
     */
    public static boolean isFeatureEnabled(String name) {
        boolean isEnabled = false;

        if(features == null)
            return isEnabled;

        for(int i=0; i < features.length; i++){
            if(features[i].InternalName.equals(name)) {
                isEnabled = features[i].IsEnabled;
                break;
            }
        }
        return isEnabled;
    }
}
