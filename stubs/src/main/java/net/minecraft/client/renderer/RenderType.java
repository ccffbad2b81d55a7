// Stand-in for Minecraft (render types): only the members the mod calls.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType LINES = new RenderType();
    public static RenderType m_110504_() { return LINES; }
}
