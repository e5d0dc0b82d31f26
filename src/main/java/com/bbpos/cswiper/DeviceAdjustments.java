/*
 * Maps the running handset, identified by the upper-cased Build.MANUFACTURER and Build.MODEL
 * strings read once at class load, to fixed tuning values for the audio reader. These values are
 * model flags, a gain offset, a model class and some defaults. Every result depends only on those
 * two strings, so nothing changes while the process runs and no state is written after static
 * initialisation. It extends DeviceProfile to reuse the isSamsungTab2Family and isSamsungS4Family
 * flags in isKnownModel and getVariant in getInputSourceDefault. Models here are matched by exact,
 * case-insensitive name, unlike the substring checks in DeviceProfile.
 */
package com.bbpos.cswiper;

import android.os.Build;

import java.util.Locale;

final class DeviceAdjustments extends DeviceProfile {
    /**
     * Upper-cased with Locale.US so the value does not depend on the device locale. Comparisons
     * below still use equalsIgnoreCase, so the casing of each literal does not matter. This
     * private copy hides the one in DeviceProfile; both read the same Build value.
     */
    private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
    private static final String model = Build.MODEL.toUpperCase(Locale.US);

    static boolean isZteN881E = model.equalsIgnoreCase("ZTE N881E");

    /**
     * True for any HTC handset, or for the ST25i model whatever its maker.
     */
    static boolean isHtcOrSt25i = manufacturer.equalsIgnoreCase("HTC") || model.equalsIgnoreCase("ST25i");
    /**
     * Needs an exact model name from the list; no maker check is made.
     */
    static boolean isMultiTouchModel = model.equalsIgnoreCase("HTC T528w") || model.equalsIgnoreCase("HTC S720t") || model.equalsIgnoreCase("HM NOTE 1TD");

    // Model checks whose results are not used.
    static {
        if (!model.equalsIgnoreCase("HTC One") &&
            !model.equalsIgnoreCase("HTC One S") &&
            !model.equalsIgnoreCase("HTC One X") &&
            !model.equalsIgnoreCase("HTC Wildfire") &&
            !model.equalsIgnoreCase("HTC T328w") &&
            !model.equalsIgnoreCase("HTC T528w") &&
            !model.equalsIgnoreCase("HTC S720t") &&
            !model.equalsIgnoreCase("HTC Z560e") &&
            !model.equalsIgnoreCase("HTC 603e") &&
            !model.equalsIgnoreCase("HTC 802t") &&
            !model.equalsIgnoreCase("HTC X920e") &&
            !model.equalsIgnoreCase("HTC6435LVW") &&
            !model.equalsIgnoreCase("GT-I9082i")) {
            model.equalsIgnoreCase("GT-I9128");
        }
    }

    /**
     * Set by any one exact model match; every unlisted model gets false.
     */
    static boolean isLowLatencyModel = model.equalsIgnoreCase("HTC Wildfire") ||
        model.equalsIgnoreCase("TOOKY T85") ||
        model.equalsIgnoreCase("TOOKY T1982") ||
        model.equalsIgnoreCase("HYUNDAI H6") ||
        model.equalsIgnoreCase("Lenovo A360") ||
        model.equalsIgnoreCase("Lenovo A680") ||
        model.equalsIgnoreCase("Lenovo A690") ||
        model.equalsIgnoreCase("Lenovo S880") ||
        model.equalsIgnoreCase("HUAWEI C8800") ||
        model.equalsIgnoreCase("HUAWEI C8812") ||
        model.equalsIgnoreCase("P-02D") ||
        model.equalsIgnoreCase("P-07C") || 
        model.equalsIgnoreCase("ACER-A500");

    // Model check whose result is not used.
    static {
        model.equalsIgnoreCase("Lenovo A590");
    }

    /**
     * Returns 1 for every device; no maker or model check is made.
     */
    static int getDefaultValue() {
        return 1;
    }

    /**
     * Same default as getDefaultValue.
     */
    static int getRepeatDefault() {
        return getDefaultValue();
    }

    /**
     * The input variant that DeviceProfile picks for this model.
     */
    static SignalSession.ReaderType getInputSourceDefault() {
        // Forwards the inherited choice: ST25i and LT22i give DiffNew2K, and all other models give
        // NORMAL.
        return getVariant();
    }

    /**
     * Tests the maker first and then the model inside that maker's branch, and the first matching
     * else-if wins. Any maker or model not listed falls to 0. For example, a Samsung GT-S7562
     * gives -1, any other Samsung gives -3, an unlisted Motorola gives -3, and a Motorola MT620
     * gives 0. Results range from -8 to 0 and are never positive.
     */
    static int getGainAdjustment() {
        int inputGainAdjustment = 0;
        // The three spellings are separate checks, so a maker string such as MOTOROLA, MOTO or MOT
        // all reach this branch.
        if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto") || manufacturer.equalsIgnoreCase("mot")) {
            if (model.equalsIgnoreCase("MT620") || model.equalsIgnoreCase("MT680")) {
                inputGainAdjustment = 0;
            } else if (model.equalsIgnoreCase("milestone") || model.equalsIgnoreCase("XT702")) {
                inputGainAdjustment = -4;
            } else if (model.equalsIgnoreCase("MB525") || model.equalsIgnoreCase("DROIDX")) {
                inputGainAdjustment = -2;
            } else if (model.equalsIgnoreCase("MT870") || model.equalsIgnoreCase("XT702")) {
                inputGainAdjustment = -2;
            } else if (model.equalsIgnoreCase("MB612")) {
                inputGainAdjustment = -7;
            } else {
                inputGainAdjustment = -3;
            }
        } else if (manufacturer.equalsIgnoreCase("samsung")) {
            if (model.equalsIgnoreCase("GT-I9082") || model.equalsIgnoreCase("GT-I9082i")) {
                inputGainAdjustment = -6;
            } else if (model.equalsIgnoreCase("GT-S7562")) {
                inputGainAdjustment = -1;
            } else {
                inputGainAdjustment = -3;
            }
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            if (model.equalsIgnoreCase("HTC One")) {
                inputGainAdjustment = -2;
            } else if (model.equalsIgnoreCase("HTC 603e") || model.equalsIgnoreCase("HTC 603e") || model.equalsIgnoreCase("HTC M8t")) {
                inputGainAdjustment = -3;
            } else if (model.equalsIgnoreCase("HTC 802d")) {
                inputGainAdjustment = -4;
            } else if (model.equalsIgnoreCase("HTC EVO")) {
                inputGainAdjustment = -5;
            } else {
                inputGainAdjustment = 0;
            }
        } else if (manufacturer.equalsIgnoreCase("Sony")) {
            if (model.equalsIgnoreCase("S36H")) {
                inputGainAdjustment = -1;
            } else {
                inputGainAdjustment = 0;
            }
        } else if (manufacturer.equalsIgnoreCase("Lenovo")) {
            if (model.equalsIgnoreCase("Lenovo A288t") || model.equalsIgnoreCase("Lenovo K900")) {
                inputGainAdjustment = -3;
            } else {
                if (model.equalsIgnoreCase("Lenovo Idea TabA1020-T")) {
                    inputGainAdjustment = -3;
                } else {
                    inputGainAdjustment = 0;
                }
            }
        } else if (model.equalsIgnoreCase("T9200") || (model.equalsIgnoreCase("U9200")) || (model.equalsIgnoreCase("U9500"))) {
            inputGainAdjustment = -2;
        } else if (manufacturer.equalsIgnoreCase("MEIZU")) {
            if (model.equalsIgnoreCase("M355")) {
                inputGainAdjustment = -8;
            } else {
                inputGainAdjustment = 0;
            }
        } else if (manufacturer.equalsIgnoreCase("XIAOMI")) {
            if (model.equalsIgnoreCase("HM NOTE 1TD")) {
                inputGainAdjustment = -6;
            } else {
                inputGainAdjustment = 0;
            }
        } else if (manufacturer.equalsIgnoreCase("COOLPAD")) {
            if (model.equalsIgnoreCase("7260A") || model.equalsIgnoreCase("Coolpad 8297") || model.equalsIgnoreCase("Coolpad 9080W")) {
                inputGainAdjustment = -6;
            } else {
                inputGainAdjustment = 0;
            }
        } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
            if (model.equalsIgnoreCase("HUAWEI T8950")) {
                inputGainAdjustment = -6;
            } else {
                inputGainAdjustment = 0;
            }
        } else if (manufacturer.equalsIgnoreCase("ZTE") || manufacturer.equalsIgnoreCase("BRCM")) {
            if (model.equalsIgnoreCase("ZTE V768")) {
                inputGainAdjustment = -1;
            } else if (model.equalsIgnoreCase("X501_USA_Cricket")) {
                inputGainAdjustment = -4;
            } else {
                inputGainAdjustment = 0;
            }
        } else {
            inputGainAdjustment = 0;
        }

        return inputGainAdjustment;
    }

    /**
     * True for an exact match on one of the listed models. It is also true when the inherited
     * isSamsungTab2Family or isSamsungS4Family flag is set, and those flags use substring
     * matching.
     */
    static boolean isKnownModel() {
        return model.equalsIgnoreCase("MB860") ||
            model.equalsIgnoreCase("MB855") ||
            model.equalsIgnoreCase("MT870") ||
            model.equalsIgnoreCase("DROID2") ||
            model.equalsIgnoreCase("ME722") ||
            model.equalsIgnoreCase("DROIDX") ||
            model.equalsIgnoreCase("DROID X2") ||
            model.equalsIgnoreCase("XT882") ||
            model.equalsIgnoreCase("U9200") ||
            model.equalsIgnoreCase("ST25i") ||
            model.equalsIgnoreCase("LT22i") ||
            model.equalsIgnoreCase("LG-LS970") ||
            isSamsungTab2Family || isSamsungS4Family;
    }

    /**
     * Sorts the model into one of three classes: 2 for the first list, 0 for the two Lenovo
     * models, and 1 for everything else, including unknown devices.
     */
    static int getModelClass() {
        if (model.equalsIgnoreCase("HTC Wildfire") ||
            model.equalsIgnoreCase("GT-I9082i") ||
            model.equalsIgnoreCase("GT-I9128") ||
            model.equalsIgnoreCase("GT-I9060") ||
            model.equalsIgnoreCase("GT-I9082") ||
            model.equalsIgnoreCase("GT-I9152")) {
            return 2;
        } else if (model.equalsIgnoreCase("Lenovo A789") ||
            model.equalsIgnoreCase("Lenovo P700I")) {
            return 0;
        } else {
            return 1;
        }
    }
}
