/*
 * Single callback through which a vibration mode value is handed over.
 */
package com.gt.android.BTServiceS8;

/**
 * Receives the headset's vibration mode ("preference_sys_vibration"): 1 on, 0 off.
 */
public interface VibrationSetting {
    void apply(int mode);
}
