/*
 * Checks DeviceModels' static rules: which model strings count as compatible, legacy or supported,
 * how names map to model codes and gain the MMCX suffix, and which firmware dates and tiers apply.
 * The firmware checks read the latest device and its firmware date from SYS_Pref, so firmware()
 * writes both before each such call.
 */
package com.gt.android.BTServiceS8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelsTest {

    /**
     * Robolectric's application for the running test; every preference read and write in this
     * class goes through it.
     */
    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stores the model and firmware date that the firmware checks read. commit() writes
     * synchronously, so the next assertion already sees both values.
     */
    private void firmware(String model, String date) {
        context().getSharedPreferences("SYS_Pref", 0).edit()
            .putString("preference_sys_latest_device", model)
            .putString("preference_sys_firmwareVersion", date).commit();
    }

    @Test
    public void prefixModelsMatchAnySuffixOthersOnlyExactly() {
        // Prefix matching is case-sensitive. A model with text after a known prefix passes, the
        // same prefix in lower case fails, and null gives false rather than an exception.
        assertTrue(DeviceModels.isCompatibleModel("GBH-S880 v2"));
        assertFalse(DeviceModels.isCompatibleModel("Seiren Soul 2"));
        assertFalse(DeviceModels.isCompatibleModel("gbh-s880"));
        assertFalse(DeviceModels.isCompatibleModel(null));
        // A model can be legacy-compatible and still not supported; the two checks answer
        // separately.
        assertTrue(DeviceModels.isLegacyCompatModel("GBH-S850"));
        assertFalse(DeviceModels.isSupportedModel("GBH-S850"));
    }

    @Test
    public void modelCodeAndMmcxSuffix() {
        // A display name maps to its code even when given in lower case, while a string that is
        // already a code comes back unchanged.
        assertEquals("MFB-C7200M", DeviceModels.toMfbModelCode("seiren muse"));
        assertEquals("MFB-NB5100A", DeviceModels.toMfbModelCode("MFB-NB5100A"));
        // Without the MMCX preference the name is returned as is. Once the preference is true,
        // _MMCX is appended, but only to models that take it, as the third call shows.
        assertEquals("Seiren Muse", DeviceModels.appendMmcxSuffix(context(), "Seiren Muse"));
        context().getSharedPreferences("SYS_Pref", 0).edit()
            .putBoolean("preference_mmcx_use_other", true).commit();
        assertEquals("Seiren Muse_MMCX", DeviceModels.appendMmcxSuffix(context(), "Seiren Muse"));
        assertEquals("Seiren Air", DeviceModels.appendMmcxSuffix(context(), "Seiren Air"));
    }

    @Test
    public void firmwareDateBoundaries() {
        // The same model is checked on each side of its firmware cutoff: the earlier date reads as
        // old firmware and the later one as new, for both checks.
        firmware("Flex L Soul", "Apr 14 2019");
        assertFalse(DeviceModels.isNewFirmwareModel("Flex L Soul", context()));
        assertFalse(DeviceModels.isPostMayFirmware("Flex L Soul", context()));
        firmware("Flex L Soul", "May 15 2019");
        assertTrue(DeviceModels.isNewFirmwareModel("Flex L Soul", context()));
        assertTrue(DeviceModels.isPostMayFirmware("Flex L Soul", context()));
        // The model argument decides here: a different model passes while the stored device is
        // another one.
        assertTrue(DeviceModels.isNewFirmwareModel("Flex Wave", context()));

        // isFirmwareUpdateNeeded takes only a context, so it reads model and date from the
        // preferences. One day later flips the answer for this model, while another model with
        // that later date needs no update.
        firmware("MFB-E8600", "Dec 15 2017");
        assertFalse(DeviceModels.isFirmwareUpdateNeeded(context()));
        firmware("MFB-E8600", "Dec 16 2017");
        assertTrue(DeviceModels.isFirmwareUpdateNeeded(context()));
        firmware("GBH-S880", "Dec 16 2017");
        assertFalse(DeviceModels.isFirmwareUpdateNeeded(context()));
    }

    @Test
    public void tiersAndLevels() {
        // Tiers are per model, with -1 for a model outside the tier table. getLevelForIndex maps
        // index 3 to 10 and a negative index to 0.
        assertEquals(4, DeviceModels.getModelTier("Adibla Urban", context()));
        assertEquals(5, DeviceModels.getModelTier("Flex Wave", context()));
        assertEquals(-1, DeviceModels.getModelTier("GBH-S880", context()));
        assertEquals(10, DeviceModels.getLevelForIndex(3));
        assertEquals(0, DeviceModels.getLevelForIndex(-1));
    }
}
