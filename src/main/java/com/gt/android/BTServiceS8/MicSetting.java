/*
 * One-method callback through which an int microphone setting is handed to its implementer.
 */
package com.gt.android.BTServiceS8;

/**
 * Receives the headset's microphone setting ("preference_sys_mic").
 */
public interface MicSetting {
    void apply(int mic);
}
