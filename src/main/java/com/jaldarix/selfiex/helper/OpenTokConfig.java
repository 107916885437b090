package com.jaldarix.selfiex.helper;

/**
 * OpenTok settings.
 */
public class OpenTokConfig {
    /**
     * Compile-time constant: readers inline it, so changing it needs them rebuilt.
     */
    public static final String API_KEY = "YOUR_OPENTOK_API_KEY";                    // OpenTok API key
}
