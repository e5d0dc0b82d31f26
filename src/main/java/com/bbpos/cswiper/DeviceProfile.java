/*
 * Builds the base per-device tables from the upper-cased Build.MANUFACTURER and Build.MODEL. These
 * are Samsung and Sony family flags from substring matches, a reader variant and an input gain.
 * All values are fixed at class initialisation or computed from those fixed strings.
 * DeviceAdjustments extends this class to read the family flags and getVariant.
 */
package com.bbpos.cswiper;

import android.os.Build;

import java.util.Locale;

class DeviceProfile {
    /**
     * Upper-casing matters here because contains is case-sensitive: the upper-case literals below
     * match only against an upper-cased model string.
     */
    private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
    private static final String model = Build.MODEL.toUpperCase(Locale.US);

    // Model check whose result is not used.
    static {
        if (manufacturer.equalsIgnoreCase("Samsung") && !model.contains("GT-I9300") && !model.contains("GT-I9305")
                && !model.contains("SHV-E210") && !model.contains("SGH-T999") && !model.contains("SGH-I747")
                && !model.contains("SCH-R530") && !model.contains("SCH-I535") && !model.contains("SPH-L710")
                && !model.contains("GT-I9308") && !model.contains("SCH-I939") && !model.contains("SGH-N064")
                && !model.contains("SC-06D") && !model.contains("SGH-N035") && !model.contains("SC-03E") && !model.contains("SCH-J021")) {
            model.contains("SCL21");
        }
    }

    /**
     * Requires the Samsung maker plus a substring match, so a model name with extra characters
     * around a listed code, such as a suffix after GT-I9505, still counts.
     */
    static final boolean isSamsungS4Family = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-I9500") || model.contains("GT-I9505") || model.contains("GT-I9506") || model.contains("SHV-E300") || model.contains("SGH-I337") || model.contains("SGH-I537") || model.contains("SGH-M919") || model.contains("SCH-I545") || model.contains("SPH-L720") || model.contains("SCH-R970") || model.contains("GT-I9502") || model.contains("GT-I9508") || model.contains("SCH-I959") || model.contains("SGH-N045") || model.contains("SC-04E"));

    // Model check whose result is not used.
    static {
        if (manufacturer.equalsIgnoreCase("Samsung") && !model.contains("GT-P7500") && !model.contains("GT-P7510")) {
            model.contains("SCH-I905");
        }
    }

    /**
     * Matched the same way: Samsung maker plus any listed code found anywhere in the model string.
     */
    static final boolean isSamsungTab2Family = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P3100") || model.contains("GT-P3110") || model.contains("GT-P3113") || model.contains("SCH-I705"));

    // Model checks whose results are not used.
    static {
        if (manufacturer.equalsIgnoreCase("Samsung") && !model.contains("GT-P5100") && !model.contains("GT-P5110")
                && !model.contains("GT-P5113")) {
            model.contains("SCH-I915");
        }
        if (manufacturer.equalsIgnoreCase("Samsung") && !model.contains("GT-N8000") && !model.contains("GT-N8010")) {
            model.contains("GT-N8020");
        }
        if (manufacturer.equalsIgnoreCase("Samsung") && !model.contains("GT-N7100") && !model.contains("GT-N7102")
                && !model.contains("GT-N7105") && !model.contains("GT-N7105") && !model.contains("GT-N7108")
                && !model.contains("SCH-I605") && !model.contains("SCH-R950") && !model.contains("SGH-I317")
                && !model.contains("SGH-T889") && !model.contains("SPH-L900") && !model.contains("SCH-N719")
                && !model.contains("SGH-N025") && !model.contains("SC-02E")) {
            model.contains("SHV-E250");
        }
        if (manufacturer.equalsIgnoreCase("Samsung")) {
            model.contains("N900");
        }
    }

    /**
     * Private, and read only by getInputGain.
     */
    private static boolean isSonyZ1Family = manufacturer.equalsIgnoreCase("Sony") && (model.contains("C6902") || model.contains("L39H") || model.contains("C6906") || model.contains("C6903") || model.contains("C6943") || model.contains("SO-01F"));
    private static boolean isSonyZ2Family = manufacturer.equalsIgnoreCase("Sony") && (model.contains("L50T") || model.contains("D6502") || model.contains("D6503") || model.contains("D6543") || model.contains("SO-03F"));

    /**
     * Only the exact names ST25i and LT22i select DiffNew2K; every other model, including an
     * unknown one, gets NORMAL.
     */
    static DecoderConfig.ReaderType getVariant() {
        if (model.equalsIgnoreCase("ST25i") || model.equalsIgnoreCase("LT22i")) {
            return DecoderConfig.ReaderType.DiffNew2K;
        }
        return DecoderConfig.ReaderType.NORMAL;
    }

    /**
     * Walks an else-if chain in which the first match returns. A Motorola other than XT800 leaves
     * the chain and gets 0 without reaching later tests. Lenovo and Hyundai names are tested
     * before the Samsung maker check, and any Samsung model gives 4. A Sony device in either
     * family gives 34, and everything else gives 0.
     */
    static int getInputGain() {
        if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto")) {
            if (model.equalsIgnoreCase("XT800")) {
                return 1;
            }
        } else if (model.equalsIgnoreCase("Lenovo A60") || model.equalsIgnoreCase("Lenovo A65")) {
            return 6;
        } else if (model.equalsIgnoreCase("Lenovo A590")) {
            return 6;
        } else if (model.equalsIgnoreCase("Hyundai H6")) {
            return 1;
        } else if (manufacturer.equalsIgnoreCase("Samsung") || model.equalsIgnoreCase("GHONG W100")) {
            return 4;
        } else if (isSonyZ1Family || isSonyZ2Family) {
            return 34;
        }
        return 0;
    }
}
