/*
 * Builds Android Bundle parameter sets for analytics events. Each method creates a fresh Bundle
 * with fixed key names such as content_type, item_id, character, item_category and value. The
 * value key holds a double, an int or a string depending on the method, so code reading one event
 * cannot assume its type from another.
 */
package com.briviLin.analytics;

import android.os.Bundle;

public class AnalyticsBundles {

    public static Bundle contentTypeBundle(String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        return bundle;
    }

    public static Bundle contentItemBundle(String contentType, String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        bundle.putString("item_id", itemId);
        return bundle;
    }

    public static Bundle contentTypeWithValue(String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        // The value is a fixed 10.0 stored as a double, whatever the content type.
        bundle.putDouble("value", 10);
        return bundle;
    }

    public static Bundle characterWithValue(String character) {
        Bundle bundle = new Bundle();
        bundle.putString("character", character);
        bundle.putDouble("value", 20);
        return bundle;
    }

    public static Bundle categoryToggleBundle(String type, boolean enabled) {
        Bundle bundle = new Bundle();
        bundle.putString("item_category", type);
        // Here value is a string, Enable for true and Disable for false, not a number.
        bundle.putString("value",enabled ? "Enable" : "Disable");
        return bundle;
    }

    public static Bundle characterValueBundle(String character, int id, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt("value",value);
        bundle.putString("character", character);
        return bundle;
    }
    public static Bundle characterIntBundle(String character, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt("value",value);
        bundle.putString("character", character);
        return bundle;
    }
}
