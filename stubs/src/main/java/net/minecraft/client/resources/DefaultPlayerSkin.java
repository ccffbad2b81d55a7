// Stand-in for Minecraft (default player skins): only the members the mod calls.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    /** getDefaultSkin: one of two default skins, chosen by the UUID. */
    public static ResourceLocation m_118627_(UUID uuid) {
        return new ResourceLocation("minecraft", (uuid.hashCode() & 1) == 0
                ? "textures/entity/player/wide/steve.png" : "textures/entity/player/slim/alex.png");
    }
}
