// Stand-in for Minecraft (the camera): only the members the mod calls. Sits at the client player's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class Camera {
    /** getPosition: the client player's eye position, or the origin with no player. */
    public Vec3 m_90583_() {
        Player p = Minecraft.m_91087_().f_91074_;
        return p == null ? new Vec3(0, 0, 0) : new Vec3(p.m_20185_(), p.m_20188_(), p.m_20189_());
    }
}
