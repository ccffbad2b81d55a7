/*
 * Holds the fixed, immutable list of known weather profile names; the class only carries this
 * constant and cannot be instantiated.
 */
package com.renteren.fenleno.core;

import java.util.List;

/** Known weather profile names. */
public final class WeatherProfiles {

    private WeatherProfiles(){}

    public static final List<String> NAMES = List.of(
            "clear",
            "mist", "fog", "heavyfog", "smog",
            "nightmist", "amber", "cursedfog",
            "midnight", "midnight_rain",
            "rain",
            "downpour",
            "storm", "neonrain",
            "blizzard", "blizzardx", "whiteout",
            "ashfall", "sandstorm"
    );
}
