// Stand-in for Minecraft (block sound types): only the members the mod calls.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56736_ = new SoundType(), f_56746_ = new SoundType(), f_154654_ = new SoundType(),
            f_56740_ = new SoundType(), f_56744_ = new SoundType(), f_222469_ = new SoundType();
}
