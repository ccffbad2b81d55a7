/*
 * Client-only screen that either lists the registered techniques to pick one, or, if the local
 * player already has a custom technique, shows it with a remove option. The constructor reads the
 * player's technique once, and the button-building method chooses a layout from that snapshot.
 * Every action ends by sending a CustomTechniqueNetwork request and closing the screen. The server
 * decides whether the request takes effect.
 */
package com.renteren.fenleno.techniques.core;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class CustomTechniqueSelectionScreen extends Screen {

    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int SPACING = 25;

    /**
     * Both fields are final and set only in the constructor, so the screen shows the state at the
     * moment it opened. It does not change even after the server applies a pick.
     */
    private final boolean hasExistingTechnique;
    private final CustomTechnique currentTechnique;

    /**
     * Falls back to "no technique" when there is no local player, when isJCAvailable is false, or
     * when the player variables are missing.
     */
    public CustomTechniqueSelectionScreen() {
        super(Component.m_237113_("Cursed Technique Selection"));

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && CustomTechniqueHelper.isJCAvailable()) {
            Object playerVars = CustomTechniqueHelper.getPlayerVars(mc.f_91074_);
            if (playerVars != null) {
                double techniqueId = CustomTechniqueHelper.getPlayerCurseTechnique(playerVars);
                this.currentTechnique = CustomTechniqueRegistry.getById(techniqueId);
                this.hasExistingTechnique = (this.currentTechnique != null);
            } else {
                this.hasExistingTechnique = false;
                this.currentTechnique = null;
            }
        } else {
            this.hasExistingTechnique = false;
            this.currentTechnique = null;
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;
        // The rows are placed from the screen centre using fixed steps of SPACING. For a height of
        // 240, startY is 60, the rows sit at 60, 85, 110 and 135, and Close sits at 160.
        int startY = this.f_96544_ / 2 - 60;

        if (hasExistingTechnique && currentTechnique != null) {

            // A label made as a button with an empty action, so pressing it does nothing.
            this.m_142416_(Button.m_253074_(
                    Component.m_237113_("Current: " + currentTechnique.getTechniqueName()),
                    button -> {
                    }).m_252987_(centerX - BUTTON_WIDTH / 2, startY, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());

            this.m_142416_(Button.m_253074_(
                    Component.m_237113_("Remove Technique"),
                    button -> removeTechnique())
                    .m_252987_(centerX - BUTTON_WIDTH / 2, startY + SPACING, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
        } else {

            // One row per registered technique, in the registry's map order. Rows 0 to 3 lie above
            // Close, which uses row index 4.
            int buttonIndex = 0;
            for (CustomTechnique technique : CustomTechniqueRegistry.getAllTechniques()) {
                final String techniqueName = technique.getTechniqueName();

                this.m_142416_(Button.m_253074_(
                        Component.m_237113_(techniqueName),
                        button -> selectTechnique(techniqueName))
                        .m_252987_(centerX - BUTTON_WIDTH / 2, startY + SPACING * buttonIndex,
                                BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());

                buttonIndex++;
            }

            // Fills the rows up to three with placeholder buttons that do nothing. With four
            // techniques registered, no placeholder is added.
            while (buttonIndex < 3) {
                this.m_142416_(Button.m_253074_(
                        Component.m_237113_("??? (Coming Soon)"),
                        button -> {
                        })
                        .m_252987_(centerX - BUTTON_WIDTH / 2, startY + SPACING * buttonIndex,
                                BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
                buttonIndex++;
            }
        }

        this.m_142416_(Button.m_253074_(
                Component.m_237113_("Close"),
                button -> this.m_7379_())
                .m_252987_(centerX - BUTTON_WIDTH / 2, startY + SPACING * 4, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The title and subtitle are drawn first, and the superclass call comes last so the
        // buttons are drawn over them.
        this.m_280273_(graphics);

        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFF);

        String subtitle = hasExistingTechnique ? "Manage your cursed technique" : "Choose your innate technique";

        graphics.m_280137_(this.f_96547_, subtitle,
                this.f_96543_ / 2, 35, 0xAAAAAA);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Closes at once after sending. The screen gets no reply, so a pick the server rejects just
     * leaves the player unchanged.
     */
    private void selectTechnique(String techniqueName) {
        CustomTechniqueNetwork.sendSelectTechnique(techniqueName);
        this.m_7379_();
    }

    private void removeTechnique() {
        CustomTechniqueNetwork.sendRemoveTechnique();
        this.m_7379_();
    }
}
