/*
 * Each nested shadow stands alone; they share no state.
 */
package com.gt.android.BTServiceS8.host;

import android.content.Context;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.Locale;

/**
 * Host settings (@Config shadows) for the phone's audio services that Robolectric leaves without a
 * far end: the installed text-to-speech engine and the audio output the Visualizer effect captures.
 */
public class PhoneAudio {

    /**
     * The text-to-speech engine: like an installed engine it binds 100 ms after a TextToSpeech is
     * made and reports SUCCESS to its OnInitListener; it has a voice for English (US) only.
     */
    @Implements(TextToSpeech.class)
    public static class TtsEngine extends ShadowTextToSpeech {
        @Implementation
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                String packageName, boolean useFallback) {
            super.__constructor__(context, listener, engine, packageName, useFallback);
            addLanguageAvailability(Locale.US);
            if (listener != null) {
                // Always SUCCESS here; a device's engine may report ERROR.
                new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onInit(TextToSpeech.SUCCESS), 100);
            }
        }
    }

    /**
     * The audio output as the Visualizer effect sees it: the capture sizes (128 to 1024 samples) and
     * the fastest capture rate (20 Hz) a phone reports. Captures come from ShadowVisualizer's source.
     */
    @Implements(Visualizer.class)
    public static class OutputMix extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // In millihertz, so 20 Hz; fixed here, where a device asks its effect.
            return 20000;
        }
    }
}
