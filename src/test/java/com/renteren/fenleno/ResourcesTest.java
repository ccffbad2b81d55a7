/*
 * Checks, inside the running game reached through the shared launcher handle, that the mod's
 * creative tab title is the lang-file text and that the assignment and contract screens draw only
 * textures present on the classpath. The two nested suppliers run on the host by class name
 * through host.call, and the test compares what they return. The texture check needs the
 * assignment screen already open, so the /jjkassign command runs before that supplier is called.
 */
package com.renteren.fenleno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import hostlaunch.ClientLauncher;

/** The resources the jobs read: lang titles and the screens' backgrounds. */
class ResourcesTest {

    public static class TabTitle implements Supplier<String> {
        @Override public String get() {
            // Returns the tab's display text as a plain string, so the comparison sees resolved
            // text such as "District Parts".
            return com.renteren.fenleno.item.FenleNoCreativeTabs.MAIN_TAB.get().m_40786_().getString();
        }
    }

    /** Renders the open screen, then a contract screen, and lists each texture drawn with whether it is found. */
    public static class ScreenTextures implements Supplier<List<String>> {
        @Override public List<String> get() {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            List<String> out = new ArrayList<>();
            // The first entry is the class name of whatever screen is open; the test expects
            // AssignmentScreen because /jjkassign ran just before.
            out.add(mc.f_91080_.getClass().getSimpleName());
            render(mc, out);
            mc.m_91152_(new com.renteren.fenleno.assignments.ContractScreen("trainer", List.of()));
            render(mc, out);
            // Closes the contract screen so later tests start with no screen open.
            mc.m_91152_(null);
            return out;
        }

        private static void render(net.minecraft.client.Minecraft mc, List<String> out) {
            // A fresh graphics object for each render, so its texture list holds only what this
            // one screen drew.
            net.minecraft.client.gui.GuiGraphics g = new net.minecraft.client.gui.GuiGraphics();
            mc.f_91080_.m_88315_(g, 0, 0, 0f);
            for (net.minecraft.resources.ResourceLocation t : g.textures) {
                // Builds the classpath path from the texture's two parts; for fenleno and
                // textures/gui/contracts_bg.png it gives
                // assets/fenleno/textures/gui/contracts_bg.png.
                String path = "assets/" + t.m_135827_() + "/" + t.m_135815_();
                out.add(path + (ScreenTextures.class.getClassLoader().getResource(path) != null ? " found" : " missing"));
            }
        }
    }

    @Test
    void titlesComeFromTheLangFileAndScreensFindTheirBackgrounds() throws Exception {
        ClientLauncher.Handle host = ClientLauncher.shared();
        assertEquals("District Parts", host.call(TabTitle.class.getName()));

        // Opens the assignment screen through the command so the supplier has a screen to render.
        host.runCommand("/jjkassign");
        @SuppressWarnings("unchecked")
        List<String> drawn = (List<String>) host.call(ScreenTextures.class.getName());
        assertEquals("AssignmentScreen", drawn.get(0), drawn.toString());
        assertTrue(drawn.contains("assets/fenleno/textures/gui/assignments_bg.png found"), drawn.toString());
        assertTrue(drawn.contains("assets/fenleno/textures/gui/contracts_bg.png found"), drawn.toString());
        // Any texture not found on the classpath fails the test, even one not named in the checks
        // above.
        assertTrue(drawn.stream().noneMatch(s -> s.endsWith("missing")), drawn.toString());
    }
}
