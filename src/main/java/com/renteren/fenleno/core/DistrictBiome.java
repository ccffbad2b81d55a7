/*
 * Both methods take a level and a district and return 0, without reading their arguments or
 * changing the level.
 */
package com.renteren.fenleno.core;

import net.minecraft.server.level.ServerLevel;

public final class DistrictBiome {
    private DistrictBiome() {
    }

    public static int apply(ServerLevel lvl, DistrictManager.District d, String biomeId) {
        return 0;
    }

    public static int restore(ServerLevel lvl, DistrictManager.District d) {
        return 0;
    }
}
