/*
 * Sorts device model name strings into overlapping groups by exact or prefix match, and adds a few
 * helpers: a custom dialog with one or two buttons, a free-space check on external storage, and
 * firmware-date checks. Every group test returns false, or -1 for the tier, on a null name, and
 * compares case-sensitively; toMfbModelCode is the one method here that ignores case. The firmware
 * checks read the "SYS_Pref" shared preferences on each call and parse stored dates with the "MMM
 * dd yyyy" pattern in Locale.US. A stored value in any other format fails to parse, which those
 * methods log and treat as false. The class holds no state.
 */
package com.gt.android.BTServiceS8;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * DeviceModels - Model detection and device capability utility
 */
public class DeviceModels {

    /**
     * Maps index 0, 1, 2 and 3 to 3, 5, 7 and 10 in that order. Any other index, negatives
     * included, gives 0, a value none of the four valid indices can produce, so 0 marks an index
     * out of range.
     */
    public static int getLevelForIndex(int index) {
        switch (index) {
            case 0: return 3;
            case 1: return 5;
            case 2: return 7;
            case 3: return 10;
            default: return 0;
        }
    }

    /**
     * The first check gives 4 for two exact names and the second gives 5 for nine names. Null and
     * every other string give -1, and that includes prefix variants such as "MFB-H7100X", because
     * matching uses equals.
     */
    public static int getModelTier(String model, Context context) {
        if (model == null) return -1;
        if (model.equals("MFB-H7100") || model.equals("Adibla Urban")) return 4;
        if (model.equals("Seiren Soul") || model.equals("Seiren Air")
            || model.equals("Seiren Muse") || model.equals("Seiren Tech")
            || model.equals("Flex L Soul") || model.equals("Flex L Air")
            || model.equals("MFB-NB5100A") || model.equals("MFB-NB5100S")
            || model.equals("Flex Wave")) return 5;
        return -1;
    }

    /**
     * Resolves both string resources through the context before delegating to showDialog. A
     * resolved title is passed as a String, so the title row stays visible on this path.
     */
    public static AlertDialog createDialogFromResIds(Context context,
                                                     int titleRes, int messageRes,
                                                     View.OnClickListener positiveClick,
                                                     View.OnClickListener negativeClick) {
        String title = context.getString(titleRes);
        String message = context.getString(messageRes);
        return showDialog(context, title, message, positiveClick, negativeClick);
    }

    /**
     * Builds the dialog from the custom_dialog layout rather than the builder's own title and
     * buttons. The dialog is already showing when this returns. The positive listener runs after
     * the dialog is dismissed and receives the OK button as its view.
     */
    public static AlertDialog showDialog(final Context context, String title, String message,
                                         final View.OnClickListener positiveClick,
                                         final View.OnClickListener negativeClick) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent because AlertDialog.Builder.setView attaches it
        // afterwards.
        View view = inflater.inflate(R.layout.custom_dialog, null);

        LinearLayout lin = view.findViewById(R.id.lltitle);
        TextView text = view.findViewById(R.id.title);
        TextView msgView = view.findViewById(R.id.message);
        final Button okButton = view.findViewById(R.id.dialog_btn_ok);
        final Button cancelButton = view.findViewById(R.id.dialog_btn_cancel);

        // A null title hides the whole title row (lltitle), not just the text view, so no empty
        // header space is left.
        if (title != null) {
            text.setText(title);
        } else {
            lin.setVisibility(View.GONE);
        }

        msgView.setText(message);

        // Because the dialog is not cancelable, back presses and outside touches do not close it,
        // and only the buttons below can. The dialog must exist before the listeners are set,
        // since each listener dismisses it.
        final AlertDialog dialog = new AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .show();

        // The dialog is dismissed before the caller's callback runs, so that callback can open a
        // new dialog without the old one on top. A null positive listener still lets OK close the
        // dialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (positiveClick != null) {
                    positiveClick.onClick(okButton);
                }
            }
        });

        // When no negative listener is given, the cancel button is hidden, which leaves OK as the
        // only way out of the dialog.
        if (negativeClick != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (negativeClick != null) {
                        negativeClick.onClick(cancelButton);
                    }
                }
            });
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        return dialog;
    }

    /**
     * Adds "_MMCX" only when the stored "preference_mmcx_use_other" flag is true and the name is
     * exactly "Seiren Muse". EqualizerPresets.createEqualizer accepts the resulting "Seiren
     * Muse_MMCX" name.
     */
    public static String appendMmcxSuffix(Context context, String deviceName) {
        SharedPreferences prefs = context.getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
        boolean mmcxEnabled = prefs.getBoolean("preference_mmcx_use_other", false);
        // Example: with the flag true, "Seiren Muse" becomes "Seiren Muse_MMCX", while "Seiren
        // Air" is returned unchanged. With the flag false or missing, every name is returned
        // unchanged.
        return (!mmcxEnabled || !isSeirenMuse(deviceName))
            ? deviceName
            : deviceName + "_MMCX";
    }

    /**
     * Translates seven display names to MFB codes, ignoring case: "seiren air" gives "MFB-C7200A".
     * Any other name, including names that are already codes such as "MFB-NB5100S", is returned as
     * given. deviceName must not be null, since equalsIgnoreCase is called on it.
     */
    public static String toMfbModelCode(String deviceName) {
        return deviceName.equalsIgnoreCase("Seiren Soul") ? "MFB-C7200S" :
               deviceName.equalsIgnoreCase("Seiren Air") ? "MFB-C7200A" :
               deviceName.equalsIgnoreCase("Seiren Muse") ? "MFB-C7200M" :
               deviceName.equalsIgnoreCase("Seiren Tech") ? "MFB-C7200T" :
               deviceName.equalsIgnoreCase("Flex L Soul") ? "MFB-NB7100S" :
               deviceName.equalsIgnoreCase("Flex L Air") ? "MFB-NB7100A" :
               deviceName.equalsIgnoreCase("Flex Wave") ? "MFB-BC8100" :
               deviceName;
    }

    /**
     * 10485760 bytes is 10 × 1024 × 1024. The comparison is strict, so exactly 10 MiB free gives
     * false.
     */
    public static boolean hasFreeStorage() {
        return getAvailableStorageBytes() > 10485760L;
    }

    /**
     * Decides from the last stored device name. Eleven names always give true, whatever their
     * firmware. MFB-E8600 depends on its stored firmware date, and every other name gives false.
     */
    public static boolean isFirmwareUpdateNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
        // The default device "GBH-S880" falls in neither branch below, so with no stored device
        // the result is false.
        String deviceCode = prefs.getString("preference_sys_latest_device", "GBH-S880");
        String currentFw = prefs.getString("preference_sys_firmwareVersion", "Dec 16 2017");
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.US);
        boolean needed = false;

        // These names give true without the firmware date being read.
        if (deviceCode.equals("Seiren Soul") || deviceCode.equals("Seiren Air")
            || deviceCode.equals("Seiren Muse") || deviceCode.equals("Seiren Tech")
            || deviceCode.equals("Flex L Soul") || deviceCode.equals("Flex L Air")
            || deviceCode.equals("MFB-NB5100S") || deviceCode.equals("MFB-NB5100A")
            || deviceCode.equals("Flex Wave") || deviceCode.equals("MFB-E3300")
            || deviceCode.equals("MFB-E3100 Plus")) {
            needed = true;
        } else if (deviceCode.equals("MFB-E8600")) {
            try {
                // The firmware default equals the minimum date, so an MFB-E8600 with no stored
                // firmware counts as needing the update.
                Date fwDate = sdf.parse(currentFw);
                Date minDate = sdf.parse("Dec 16 2017");
                // The result is true when the firmware date is on or after Dec 16 2017. For
                // example, "Dec 16 2017" gives true and "Nov 30 2017" gives false.
                needed = !fwDate.before(minDate);
            } catch (Exception e) {
                // A parse failure leaves needed at false.
                e.printStackTrace();
            }
        }
        return needed;
    }

    public static boolean isExternalStorageMounted() {
        // Read-only and other states give false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Accepts the four Seiren names plus Flex L Soul, Flex L Air, Flex Wave and both MFB-NB5100
     * codes. These are the same nine names that getModelTier ranks 5.
     */
    public static boolean isSeirenFamily(String deviceName) {
        return deviceName != null && (deviceName.equals("Seiren Soul")
            || deviceName.equals("Seiren Air")
            || deviceName.equals("Seiren Muse")
            || deviceName.equals("Seiren Tech")
            || deviceName.equals("Flex L Soul")
            || deviceName.equals("Flex Wave")
            || deviceName.equals("MFB-NB5100S")
            || deviceName.equals("MFB-NB5100A")
            || deviceName.equals("Flex L Air"));
    }

    /**
     * Five names are new-firmware models outright. Flex L Soul and Flex L Air qualify only when
     * their stored firmware date is strictly after Apr 14 2019. All other names, and null, give
     * false.
     */
    public static boolean isNewFirmwareModel(String deviceName, Context context) {
        if (deviceName == null) return false;
        if (deviceName.equals("MFB-E3100 Plus") || deviceName.equals("MFB-E3300")
            || deviceName.equals("MFB-NB5100A") || deviceName.equals("MFB-NB5100S")
            || deviceName.equals("Flex Wave")) {
            return true;
        }
        if (deviceName.equals("Flex L Soul") || deviceName.equals("Flex L Air")) {
            SharedPreferences prefs = context.getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
            // The default "Sep 19 2017" is before the boundary, so a Flex L model with no stored
            // firmware gives false.
            String fw = prefs.getString("preference_sys_firmwareVersion", "Sep 19 2017");
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.US);
            try {
                Date current = sdf.parse(fw);
                Date boundary = sdf.parse("Apr 14 2019");
                // The test is strict: "Apr 14 2019" gives false and "Apr 15 2019" gives true.
                // isPostMayFirmware uses an inclusive test against a different date.
                return current.after(boundary);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Measures the space free to the app on the primary external storage volume, as available
     * blocks times block size.
     */
    private static long getAvailableStorageBytes() {
        String path = Environment.getExternalStorageDirectory().toString();
        StatFs stat = new StatFs(path);
        // The cast makes the multiplication run in long. For example, 2,000,000 blocks × 4096
        // bytes = 8,192,000,000, which would overflow int arithmetic.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Covers the Flex names, both MFB-NB5100 codes, and MFB-E3300 and MFB-E3100 Plus. It leaves
     * out the Seiren names that isSeirenFamily includes.
     */
    public static boolean isFlexFamily(String deviceName) {
        return deviceName != null && (deviceName.equals("Flex L Soul")
            || deviceName.equals("Flex Wave")
            || deviceName.equals("MFB-NB5100S")
            || deviceName.equals("MFB-NB5100A")
            || deviceName.equals("Flex L Air")
            || deviceName.equals("MFB-E3300")
            || deviceName.equals("MFB-E3100 Plus"));
    }

    /**
     * Uses the same five always-true names as isNewFirmwareModel. For Flex L Soul and Flex L Air
     * the boundary is May 15 2019 and it is inclusive.
     */
    public static boolean isPostMayFirmware(String deviceName, Context context) {
        if (deviceName == null) return false;
        if (deviceName.equals("MFB-E3100 Plus") || deviceName.equals("MFB-E3300")
            || deviceName.equals("MFB-NB5100A") || deviceName.equals("MFB-NB5100S")
            || deviceName.equals("Flex Wave")) {
            return true;
        }
        if (deviceName.equals("Flex L Soul") || deviceName.equals("Flex L Air")) {
            try {
                SharedPreferences prefs = context.getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
                    String fw = prefs.getString("preference_sys_firmwareVersion", "Sep 19 2017");
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.US);
                Date current = sdf.parse(fw);
                Date boundary = sdf.parse("May 15 2019");
                // "May 15 2019" gives true and "May 14 2019" gives false. A parse failure falls
                // through to false.
                return !current.before(boundary);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean isH7100Model(String deviceName) {
        return deviceName != null && deviceName.equals("MFB-H7100");
    }

    /**
     * Exact matches only, so no GBH- name passes. isExtendedSupportModel accepts the same set of
     * names.
     */
    public static boolean isSupportedModel(String model) {
        return model != null && (model.equals("MFB-H7100")
            || model.equals("Adibla Urban")
            || model.equals("MFB-N5100")
            || model.equals("MFB-N5500")
            || model.equals("MFB-E7100")
            || model.equals("MFB-E8600")
            || model.equals("Seiren Soul")
            || model.equals("Seiren Air")
            || model.equals("Seiren Muse")
            || model.equals("Seiren Tech")
            || model.equals("Flex L Soul")
            || model.equals("Flex Wave")
            || model.equals("MFB-NB5100S")
            || model.equals("MFB-NB5100A")
            || model.equals("Flex L Air")
            || model.equals("MFB-E3300")
            || model.equals("MFB-E3100 Plus"));
    }

    /**
     * GBH-S730, GBH-S860, MFB-E8600, GBH-S880 and GBH-G850 match by prefix, so suffixed variants
     * such as "GBH-S880X" pass. All other names must match exactly. GBH-S840, GBH-S850, GBH-S851
     * and GBH-S870 are absent here but present in isLegacyCompatModel.
     */
    public static boolean isCompatibleModel(String model) {
        return model != null && (model.startsWith("GBH-S730")
            || model.startsWith("GBH-S860")
            || model.startsWith("MFB-E8600")
            || model.startsWith("GBH-S880")
            || model.equals("MFB-H7100")
            || model.equals("Adibla Urban")
            || model.startsWith("GBH-G850")
            || model.equals("Seiren Soul")
            || model.equals("Seiren Air")
            || model.equals("Seiren Muse")
            || model.equals("Seiren Tech")
            || model.equals("MFB-N5100")
            || model.equals("MFB-N5500")
            || model.equals("Flex L Soul")
            || model.equals("Flex L Air")
            || model.equals("Flex Wave")
            || model.equals("MFB-NB5100S")
            || model.equals("MFB-NB5100A")
            || model.equals("MFB-E3300")
            || model.equals("MFB-E3100 Plus")
            || model.equals("MFB-E7100"));
    }

    /**
     * GBH-S730 is the only prefix match and the only GBH name accepted. Flex Wave is included
     * here, but MFB-E3300, MFB-E3100 Plus and MFB-E7100 are not.
     */
    public static boolean isHeadphoneModel(String model) {
        return model != null && (model.startsWith("GBH-S730")
            || model.equals("MFB-H7100")
            || model.equals("Adibla Urban")
            || model.equals("Seiren Soul")
            || model.equals("Seiren Air")
            || model.equals("Seiren Muse")
            || model.equals("Seiren Tech")
            || model.equals("MFB-N5100")
            || model.equals("Flex L Soul")
            || model.equals("Flex L Air")
            || model.equals("Flex Wave")
            || model.equals("MFB-NB5100S")
            || model.equals("MFB-NB5100A")
            || model.equals("MFB-N5500"));
    }

    public static boolean isSeirenOrE8600Model(String deviceName) {
        return deviceName != null && (deviceName.equals("Seiren Soul")
            || deviceName.equals("Seiren Air")
            || deviceName.equals("Seiren Muse")
            || deviceName.equals("Seiren Tech")
            || deviceName.equals("MFB-E8600"));
    }

    public static boolean isSeirenMuse(String deviceName) {
        return deviceName != null && deviceName.equals("Seiren Muse");
    }

    /**
     * GBH-S730 and GBH-S880 match by prefix, and MFB-N5500 must match exactly.
     */
    public static boolean isS730S880OrN5500(String model) {
        return model != null && (model.startsWith("GBH-S730")
            || model.startsWith("GBH-S880")
            || model.equals("MFB-N5500"));
    }

    public static boolean isGbhS870(String model) {
        return model != null && model.equals("GBH-S870");
    }

    public static boolean isUnsupportedModel(String model) {
        return false;
    }

    /**
     * The same names as isSeirenFamily without Flex Wave.
     */
    public static boolean isSeirenOrFlexNb5100(String deviceName) {
        return deviceName != null && (deviceName.equals("Seiren Soul")
            || deviceName.equals("Seiren Air")
            || deviceName.equals("Seiren Muse")
            || deviceName.equals("Seiren Tech")
            || deviceName.equals("Flex L Soul")
            || deviceName.equals("Flex L Air")
            || deviceName.equals("MFB-NB5100S")
            || deviceName.equals("MFB-NB5100A"));
    }

    /**
     * Accepts exactly the names isSupportedModel accepts, listed in a different order. A change to
     * either list needs the same change in the other to keep the two in step.
     */
    public static boolean isExtendedSupportModel(String deviceName) {
        return deviceName != null && (deviceName.equals("MFB-N5100")
            || deviceName.equals("MFB-N5500")
            || deviceName.equals("MFB-H7100")
            || deviceName.equals("Adibla Urban")
            || deviceName.equals("MFB-E7100")
            || deviceName.equals("Seiren Soul")
            || deviceName.equals("Seiren Air")
            || deviceName.equals("Seiren Muse")
            || deviceName.equals("Seiren Tech")
            || deviceName.equals("Flex L Soul")
            || deviceName.equals("Flex L Air")
            || deviceName.equals("Flex Wave")
            || deviceName.equals("MFB-NB5100S")
            || deviceName.equals("MFB-NB5100A")
            || deviceName.equals("MFB-E3300")
            || deviceName.equals("MFB-E3100 Plus")
            || deviceName.equals("MFB-E8600"));
    }

    /**
     * Adds GBH-S840, GBH-S850, GBH-S851 and GBH-S870 to what isCompatibleModel accepts. Here
     * GBH-S860, GBH-S880 and MFB-E8600 need exact matches, so "GBH-S880X" passes isCompatibleModel
     * but fails this test.
     */
    public static boolean isLegacyCompatModel(String model) {
        return model != null && (model.startsWith("GBH-S730")
            || model.equals("GBH-S840")
            || model.equals("GBH-S850")
            || model.equals("GBH-S851")
            || model.equals("GBH-S860")
            || model.equals("MFB-E8600")
            || model.equals("GBH-S870")
            || model.equals("GBH-S880")
            || model.equals("MFB-H7100")
            || model.equals("Adibla Urban")
            || model.startsWith("GBH-G850")
            || model.equals("Seiren Soul")
            || model.equals("Seiren Air")
            || model.equals("Seiren Muse")
            || model.equals("Seiren Tech")
            || model.equals("MFB-N5100")
            || model.equals("MFB-N5500")
            || model.equals("Flex L Soul")
            || model.equals("Flex L Air")
            || model.equals("Flex Wave")
            || model.equals("MFB-NB5100S")
            || model.equals("MFB-NB5100A")
            || model.equals("MFB-E3300")
            || model.equals("MFB-E3100 Plus")
            || model.equals("MFB-E7100"));
    }

    /**
     * Mixes GBH codes with the four Seiren names and MFB-N5500. GBH-S840, MFB-N5100 and the Flex
     * names are not included.
     */
    public static boolean isGbhGroupModel(String model) {
        return model != null && (model.startsWith("GBH-S730")
            || model.equals("GBH-S850")
            || model.equals("GBH-S851")
            || model.equals("GBH-S860")
            || model.equals("MFB-E8600")
            || model.equals("GBH-S870")
            || model.equals("GBH-S880")
            || model.startsWith("GBH-G850")
            || model.equals("Seiren Soul")
            || model.equals("Seiren Air")
            || model.equals("Seiren Muse")
            || model.equals("Seiren Tech")
            || model.equals("MFB-N5500"));
    }

    public static boolean isFlexWave(String model) {
        return model != null && model.equals("Flex Wave");
    }

    /**
     * Every entry is exact except the GBH-G850 prefix. GBH-S730 and all Seiren and Flex names are
     * absent.
     */
    public static boolean isGbhHighEndModel(String model) {
        return model != null && (model.equals("GBH-S850")
            || model.equals("GBH-S851")
            || model.equals("GBH-S860")
            || model.equals("MFB-E8600")
            || model.equals("GBH-S870")
            || model.equals("GBH-S880")
            || model.startsWith("GBH-G850")
            || model.equals("MFB-E7100"));
    }

    /**
     * The first test is a prefix, so it already matches "GBH-S851" and any other name starting
     * "GBH-S850". GBH-S870 must match exactly.
     */
    public static boolean isGbhS850Group(String model) {
        return model != null && (model.startsWith("GBH-S850")
            || model.equals("GBH-S851")
            || model.equals("GBH-S870"));
    }

    public static boolean isLastCallSelectableModel(String model) {
        return false;
    }

    /**
     * GBH-S730 matches by prefix, and the two MFB-N5 codes must match exactly.
     */
    public static boolean isGbhS730OrN5Model(String model) {
        return model != null && (model.startsWith("GBH-S730")
            || model.equals("MFB-N5100")
            || model.equals("MFB-N5500"));
    }

    /**
     * The same names as isGbhS730OrN5Model plus MFB-H7100 and Adibla Urban.
     */
    public static boolean isMfbH7100OrN5Model(String model) {
        return model != null && (model.startsWith("GBH-S730")
            || model.equals("MFB-H7100")
            || model.equals("Adibla Urban")
            || model.equals("MFB-N5100")
            || model.equals("MFB-N5500"));
    }

    public static boolean isMfbH7100OrAdibla(String model) {
        return model != null && (model.equals("MFB-H7100")
            || model.equals("Adibla Urban"));
    }

    /**
     * isSeirenFamily's nine names plus MFB-H7100 and Adibla Urban, which together are every name
     * getModelTier ranks 4 or 5.
     */
    public static boolean isSeirenOrFlexAdvanced(String model) {
        return model != null && (model.equals("MFB-H7100")
            || model.equals("Adibla Urban")
            || model.equals("Seiren Soul")
            || model.equals("Seiren Air")
            || model.equals("Seiren Muse")
            || model.equals("Seiren Tech")
            || model.equals("Flex L Soul")
            || model.equals("Flex Wave")
            || model.equals("MFB-NB5100S")
            || model.equals("MFB-NB5100A")
            || model.equals("Flex L Air"));
    }

    /**
     * Like isSeirenOrFlexAdvanced, but without Flex Wave and with the GBH-S730 prefix, MFB-N5100
     * and MFB-N5500 added.
     */
    public static boolean isMidRangeModel(String model) {
        return model != null && (model.startsWith("GBH-S730")
            || model.equals("MFB-H7100")
            || model.equals("Adibla Urban")
            || model.equals("Seiren Soul")
            || model.equals("Seiren Air")
            || model.equals("Seiren Muse")
            || model.equals("Seiren Tech")
            || model.equals("MFB-N5100")
            || model.equals("MFB-N5500")
            || model.equals("Flex L Soul")
            || model.equals("MFB-NB5100S")
            || model.equals("MFB-NB5100A")
            || model.equals("Flex L Air"));
    }

    /**
     * The same names as isLegacyCompatModel except GBH-S840, with the same prefix and exact rules.
     */
    public static boolean isFullFeatureModel(String model) {
        return model != null && (model.startsWith("GBH-S730")
            || model.equals("GBH-S850")
            || model.equals("GBH-S851")
            || model.equals("GBH-S860")
            || model.equals("MFB-E8600")
            || model.equals("GBH-S870")
            || model.equals("GBH-S880")
            || model.equals("MFB-H7100")
            || model.equals("Adibla Urban")
            || model.startsWith("GBH-G850")
            || model.equals("Seiren Soul")
            || model.equals("Seiren Air")
            || model.equals("Seiren Muse")
            || model.equals("Seiren Tech")
            || model.equals("MFB-N5100")
            || model.equals("MFB-N5500")
            || model.equals("Flex L Soul")
            || model.equals("Flex L Air")
            || model.equals("Flex Wave")
            || model.equals("MFB-NB5100S")
            || model.equals("MFB-NB5100A")
            || model.equals("MFB-E3300")
            || model.equals("MFB-E3100 Plus")
            || model.equals("MFB-E7100"));
    }
}
