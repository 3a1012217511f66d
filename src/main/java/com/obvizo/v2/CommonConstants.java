package com.obvizo.v2;

public class CommonConstants {
    /** The app's deep-link scheme, the same as the VIEW filter's in the manifest. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "obvizo://";
}
