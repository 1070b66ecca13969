/*
 * Builds the five-band parametric EQ bank that a device name starts with, either flat or a
 * model-specific preset, and reports which band numbers are excluded for a given name. Names are
 * matched ignoring case. The list includes "Seiren Muse_MMCX", the form
 * DeviceModels.appendMmcxSuffix produces. A null name is treated like a listed model everywhere in
 * this class.
 */
package com.gt.android.BTServiceS8;

import audio.eq.parametric.model.bank.EqBank;

/**
 * EqualizerPresets - Model-specific EQ preset factory
 */
public class EqualizerPresets {

    /**
     * Returns a five-band bank for null or any of the twelve listed names, and null for every
     * other name, so callers must handle a null result. Bands are addressed as 1 to 5. When flat
     * is true, the gain of every band is 0.
     */
    public static EqBank createEqualizer(String deviceName, boolean flat) {
        if (deviceName == null
            || deviceName.equalsIgnoreCase("MFB-H7100")
            || deviceName.equalsIgnoreCase("Adibla Urban")
            || deviceName.equalsIgnoreCase("Seiren Soul")
            || deviceName.equalsIgnoreCase("Seiren Air")
            || deviceName.equalsIgnoreCase("Seiren Muse")
            || deviceName.equalsIgnoreCase("Seiren Muse_MMCX")
            || deviceName.equalsIgnoreCase("Seiren Tech")
            || deviceName.equalsIgnoreCase("Flex L Air")
            || deviceName.equalsIgnoreCase("Flex L Soul")
            || deviceName.equalsIgnoreCase("MFB-NB5100A")
            || deviceName.equalsIgnoreCase("MFB-NB5100S")
            || deviceName.equalsIgnoreCase("Flex Wave")) {

            EqBank eq = new EqBank(5);
            // The bank's user-mode flag always mirrors flat.
            eq.setUserMode(flat);
            // The flat layout spaces the centre frequencies by a factor of 4 (50, 200, 800, 3200,
            // 12800 Hz), all with Q 0.7.
            if (flat) {
                eq.getBand(1).getFrequency().setValue(50.0f);
                eq.getBand(1).getGain().setValue(0.0f);
                eq.getBand(1).getQ().setValue(0.7f);
                eq.getBand(2).getFrequency().setValue(200.0f);
                eq.getBand(2).getGain().setValue(0.0f);
                eq.getBand(2).getQ().setValue(0.7f);
                eq.getBand(3).getFrequency().setValue(800.0f);
                eq.getBand(3).getGain().setValue(0.0f);
                eq.getBand(3).getQ().setValue(0.7f);
                eq.getBand(4).getFrequency().setValue(3200.0f);
                eq.getBand(4).getGain().setValue(0.0f);
                eq.getBand(4).getQ().setValue(0.7f);
                eq.getBand(5).getFrequency().setValue(12800.0f);
                eq.getBand(5).getGain().setValue(0.0f);
                eq.getBand(5).getQ().setValue(0.7f);
            } else {
                // A null name reaches this point through the outer check but fails this test. In
                // the non-flat case it therefore gets the same bands 1–3 as MFB-H7100 and Adibla
                // Urban: 80, 200 and 380 Hz with gains 1.5, 3 and 6.
                if (deviceName != null
                    && !deviceName.equalsIgnoreCase("MFB-H7100")
                    && !deviceName.equalsIgnoreCase("Adibla Urban")) {
                    // Each branch sets only bands 1–3. Together the four branches cover every
                    // listed name other than MFB-H7100 and Adibla Urban, so no band is left unset.
                    if (deviceName.equalsIgnoreCase("Seiren Soul")
                        || deviceName.equalsIgnoreCase("Flex L Soul")
                        || deviceName.equalsIgnoreCase("MFB-NB5100S")) {
                        eq.getBand(1).getFrequency().setValue(3000.0f);
                        eq.getBand(1).getGain().setValue(-7.0f);
                        eq.getBand(1).getQ().setValue(1.5f);
                        eq.getBand(2).getFrequency().setValue(150.0f);
                        eq.getBand(2).getGain().setValue(-5.0f);
                        eq.getBand(2).getQ().setValue(1.0f);
                        eq.getBand(3).getFrequency().setValue(380.0f);
                        eq.getBand(3).getGain().setValue(5.0f);
                        eq.getBand(3).getQ().setValue(0.5f);
                    } else if (deviceName.equalsIgnoreCase("Seiren Air")
                               || deviceName.equalsIgnoreCase("Flex L Air")
                               || deviceName.equalsIgnoreCase("MFB-NB5100A")) {
                        eq.getBand(1).getFrequency().setValue(3000.0f);
                        eq.getBand(1).getGain().setValue(-6.0f);
                        eq.getBand(1).getQ().setValue(1.0f);
                        eq.getBand(2).getFrequency().setValue(800.0f);
                        eq.getBand(2).getGain().setValue(2.0f);
                        eq.getBand(2).getQ().setValue(1.0f);
                        eq.getBand(3).getFrequency().setValue(380.0f);
                        eq.getBand(3).getGain().setValue(5.0f);
                        eq.getBand(3).getQ().setValue(0.5f);
                    } else if (deviceName.equalsIgnoreCase("Seiren Muse")
                               || deviceName.equalsIgnoreCase("Seiren Muse_MMCX")) {
                        // Muse keeps the same frequencies and Q values as the Soul preset, but
                        // with every gain at 0.
                        eq.getBand(1).getFrequency().setValue(3000.0f);
                        eq.getBand(1).getGain().setValue(0.0f);
                        eq.getBand(1).getQ().setValue(1.5f);
                        eq.getBand(2).getFrequency().setValue(150.0f);
                        eq.getBand(2).getGain().setValue(0.0f);
                        eq.getBand(2).getQ().setValue(1.0f);
                        eq.getBand(3).getFrequency().setValue(380.0f);
                        eq.getBand(3).getGain().setValue(0.0f);
                        eq.getBand(3).getQ().setValue(0.5f);
                    } else if (deviceName.equalsIgnoreCase("Seiren Tech")
                               || deviceName.equalsIgnoreCase("Flex Wave")) {
                        eq.getBand(1).getFrequency().setValue(5000.0f);
                        eq.getBand(1).getGain().setValue(2.5f);
                        eq.getBand(1).getQ().setValue(1.0f);
                        eq.getBand(2).getFrequency().setValue(650.0f);
                        eq.getBand(2).getGain().setValue(1.5f);
                        eq.getBand(2).getQ().setValue(1.0f);
                        eq.getBand(3).getFrequency().setValue(380.0f);
                        eq.getBand(3).getGain().setValue(5.0f);
                        eq.getBand(3).getQ().setValue(0.5f);
                    }
                } else {
                    // Reached for MFB-H7100, Adibla Urban and a null name.
                    eq.getBand(1).getFrequency().setValue(80.0f);
                    eq.getBand(1).getGain().setValue(1.5f);
                    eq.getBand(1).getQ().setValue(0.7f);
                    eq.getBand(2).getFrequency().setValue(200.0f);
                    eq.getBand(2).getGain().setValue(3.0f);
                    eq.getBand(2).getQ().setValue(0.7f);
                    eq.getBand(3).getFrequency().setValue(380.0f);
                    eq.getBand(3).getGain().setValue(6.0f);
                    eq.getBand(3).getQ().setValue(0.7f);
                }
                // Bands 4 and 5 are shared by every non-flat preset: 2500 Hz and 8000 Hz at 0
                // gain, Q 0.7.
                eq.getBand(4).getFrequency().setValue(2500.0f);
                eq.getBand(4).getGain().setValue(0.0f);
                eq.getBand(4).getQ().setValue(0.7f);
                eq.getBand(5).getFrequency().setValue(8000.0f);
                eq.getBand(5).getGain().setValue(0.0f);
                eq.getBand(5).getQ().setValue(0.7f);
            }
            return eq;
        }
        // Reached for any non-null name outside the list, for example "GBH-S880".
        return null;
    }

    /**
     * True only when band is 5 and the name is null or one of the eleven listed names. Seiren Air
     * and Seiren Tech are absent, so ("Seiren Air", 5) gives false, while ("Seiren Soul", 5) gives
     * true.
     */
    public static boolean isBand5Excluded(String deviceName, int band) {
        return (deviceName == null
            || deviceName.equalsIgnoreCase("MFB-H7100")
            || deviceName.equalsIgnoreCase("Adibla Urban")
            || deviceName.equalsIgnoreCase("Seiren Soul")
            || deviceName.equalsIgnoreCase("Seiren Muse")
            || deviceName.equalsIgnoreCase("Seiren Muse_MMCX")
            || deviceName.equalsIgnoreCase("Flex L Air")
            || deviceName.equalsIgnoreCase("Flex L Soul")
            || deviceName.equalsIgnoreCase("Flex Wave")
            || deviceName.equalsIgnoreCase("MFB-NB5100A")
            || deviceName.equalsIgnoreCase("MFB-NB5100S"))
            && band == 5;
    }

    /**
     * True only when band is 3 and the name is null or one of all twelve names that
     * createEqualizer accepts. For example, ("Seiren Tech", 3) gives true and ("Seiren Tech", 2)
     * gives false.
     */
    public static boolean isBand3Excluded(String deviceName, int band) {
        return (deviceName == null
            || deviceName.equalsIgnoreCase("MFB-H7100")
            || deviceName.equalsIgnoreCase("Adibla Urban")
            || deviceName.equalsIgnoreCase("Seiren Soul")
            || deviceName.equalsIgnoreCase("Seiren Air")
            || deviceName.equalsIgnoreCase("Seiren Muse")
            || deviceName.equalsIgnoreCase("Seiren Muse_MMCX")
            || deviceName.equalsIgnoreCase("Seiren Tech")
            || deviceName.equalsIgnoreCase("Flex L Air")
            || deviceName.equalsIgnoreCase("Flex L Soul")
            || deviceName.equalsIgnoreCase("Flex Wave")
            || deviceName.equalsIgnoreCase("MFB-NB5100A")
            || deviceName.equalsIgnoreCase("MFB-NB5100S"))
            && band == 3;
    }
}
