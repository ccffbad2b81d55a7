// Stand-in for Minecraft (the client): only the members the mod calls. No window, renderer or sound output.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The client player (the launcher sets it; any Player will do, the mod only calls Player members). */
    public Player f_91074_;
    /** The client level (set by the launcher). */
    public ClientLevel f_91073_;
    /** The open screen, or null. */
    public Screen f_91080_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SkinManager skinManager = new SkinManager();

    public static Minecraft m_91087_() { return INSTANCE; }

    public SoundManager m_91106_() { return soundManager; }
    public Window m_91268_() { return window; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public SkinManager m_91109_() { return skinManager; }

    /** setScreen: closes the old screen (removed), opens the new one and runs its init with the window's size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null && f_91080_ != screen) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Single-threaded client: work handed to the client thread runs at once. */
    public void execute(Runnable task) { task.run(); }

    /** One client tick between the launcher's ClientTickEvent START and END: ticks the screen and the sounds. */
    public void clientTick() {
        if (f_91080_ != null) f_91080_.m_86600_();
        soundManager.m_120389_(false);
    }
}
