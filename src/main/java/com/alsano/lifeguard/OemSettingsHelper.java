package com.alsano.lifeguard;

import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Phone makers known for killing background apps hard; the wake chains
 * poll more often on their phones.
 */
public final class OemSettingsHelper {

    private static final List<String> AGGRESSIVE_MAKERS = Arrays.asList(
        "xiaomi", "huawei", "honor", "oppo", "realme", "oneplus", "vivo", "meizu");

    public static boolean isAggressiveOem() {
        String maker = Build.MANUFACTURER;
        return maker != null && AGGRESSIVE_MAKERS.contains(maker.toLowerCase(Locale.ROOT));
    }
}
