package com.renmenia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Renmenia's host activity.
 *
 * Extends Capacitor's BridgeActivity so the Capacitor bridge is loaded and
 * the app's native plugins are available.
 *
 * Plugins are registered before super.onCreate() so the bridge picks them up.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Native plugins must be registered before super.onCreate()
        // so the bridge picks them up.
        registerPlugin(GeoQuestPlugin.class);
        registerPlugin(HealthBridgePlugin.class);
        registerPlugin(MotionActivityPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate(), which is what creates the bridge and its WebView.
        clampFontScale();
    }

    /**
     * Cap the WebView text zoom at the normal scale so a large system font
     * does not enlarge the web content. Smaller-than-normal zoom
     * (fontScale < 1.0) is allowed — only growth is capped.
     */
    private void clampFontScale() {
        // The bridge or WebView may be unavailable here, so any failure leaves the default zoom.
        try {
            float scale = getResources().getConfiguration().fontScale;
            // Only growth is capped: a system fontScale of 1.3 gives 100 percent, while 0.85 gives
            // 85, so smaller fonts still shrink the web content.
            int percent = Math.round(Math.min(scale, 1.0f) * 100f);
            getBridge().getWebView().getSettings().setTextZoom(percent);
        } catch (Exception ignored) {
            // Best-effort — on failure the default zoom is left in place.
        }
    }
}
