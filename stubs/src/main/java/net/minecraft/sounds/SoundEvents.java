// Stand-in for Minecraft (vanilla sound events): plain data; ids are the field names (sounds play nothing here).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    /**
     * Unlike Minecraft, which registers each sound event in the sound event registry under the
     * sound's real name, this only builds an unregistered event, so these ids match no vanilla
     * sound id.
     */
    private static SoundEvent of(String name) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", name)); }

    public static final SoundEvent f_11668_ = of("f_11668_");
    public static final SoundEvent f_11701_ = of("f_11701_");
    public static final SoundEvent f_11736_ = of("f_11736_");
    public static final SoundEvent f_11737_ = of("f_11737_");
    public static final SoundEvent f_11738_ = of("f_11738_");
    public static final SoundEvent f_11851_ = of("f_11851_");
    public static final SoundEvent f_11852_ = of("f_11852_");
    public static final SoundEvent f_11894_ = of("f_11894_");
    public static final SoundEvent f_11913_ = of("f_11913_");
    public static final SoundEvent f_11983_ = of("f_11983_");
    public static final SoundEvent f_12018_ = of("f_12018_");
    public static final SoundEvent f_12275_ = of("f_12275_");
    public static final SoundEvent f_12317_ = of("f_12317_");
    public static final SoundEvent f_12346_ = of("f_12346_");
    public static final SoundEvent f_12347_ = of("f_12347_");
    public static final SoundEvent f_12361_ = of("f_12361_");
    public static final SoundEvent f_12363_ = of("f_12363_");
    public static final SoundEvent f_12497_ = of("f_12497_");
    public static final SoundEvent f_12513_ = of("f_12513_");
    public static final SoundEvent f_12563_ = of("f_12563_");
    public static final SoundEvent f_12619_ = of("f_12619_");
    public static final SoundEvent f_12620_ = of("f_12620_");
    public static final SoundEvent f_144052_ = of("f_144052_");
    public static final SoundEvent f_144243_ = of("f_144243_");
    public static final SoundEvent f_215762_ = of("f_215762_");
    public static final SoundEvent f_215771_ = of("f_215771_");
    public static final Holder<SoundEvent> f_12209_ = Holder.m_205709_(of("f_12209_"));
}
