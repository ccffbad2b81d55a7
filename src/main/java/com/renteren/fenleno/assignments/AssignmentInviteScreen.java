/*
 * Builds a parentless invite dialog that lists the host, the assignment, an optional trainer and a
 * fixed expiry hint, and sends one AssignmentInviteResponsePacket. Accept, Decline and closing the
 * screen all go through sendResponse, and its responded flag stops a second packet from being
 * sent. After a response the client screen is set to null rather than to an earlier screen.
 */
package com.renteren.fenleno.assignments;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AssignmentInviteScreen extends Screen {

    private final UUID inviteId;
    private final String hostName;
    private final String assignmentName;
    private final String giverId;
    /**
     * Used only for display; the render shows this number as given, with no countdown and no
     * automatic decline.
     */
    private final int expirySeconds;

    private Button acceptButton;
    private Button declineButton;

    /**
     * Set once by sendResponse, so a click followed by a close cannot send two packets.
     */
    private boolean responded = false;

    public AssignmentInviteScreen(UUID inviteId,
                                  String hostName,
                                  String assignmentName,
                                  String giverId,
                                  int expirySeconds) {
        super(Component.m_237113_("Assignment Invite"));
        this.inviteId = inviteId;
        this.hostName = hostName;
        this.assignmentName = assignmentName;
        this.giverId = giverId;
        this.expirySeconds = expirySeconds;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The render override recomputes the same 260x120 box, so the two must change together.
        int boxWidth = 260;
        int boxHeight = 120;

        int left = (this.f_96543_ - boxWidth) / 2;
        int top = (this.f_96544_ - boxHeight) / 2;

        int buttonWidth = 80;
        int buttonHeight = 20;

        int buttonY = top + boxHeight - buttonHeight - 10;

        // Accept sits 20 pixels in from the left edge and Decline 20 pixels in from the right.
        // With a 260 box and 80-wide buttons, Decline starts at left + 160.
        int acceptX = left + 20;
        int declineX = left + boxWidth - buttonWidth - 20;

        acceptButton = Button.m_253074_(Component.m_237113_("Accept"), b -> sendResponse(true))
                .m_252987_(acceptX, buttonY, buttonWidth, buttonHeight)
                .m_253136_();

        declineButton = Button.m_253074_(Component.m_237113_("Decline"), b -> sendResponse(false))
                .m_252987_(declineX, buttonY, buttonWidth, buttonHeight)
                .m_253136_();

        this.m_142416_(acceptButton);
        this.m_142416_(declineButton);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // standard screen background behind the panel
        this.m_280039_(graphics);

        int boxWidth = 260;
        int boxHeight = 120;
        int left = (this.f_96543_ - boxWidth) / 2;
        int top = (this.f_96544_ - boxHeight) / 2;
        int right = left + boxWidth;
        int bottom = top + boxHeight;

        int panelColor = 0xF0000000;
        int borderColor = 0xFF00B8C8;

        // background
        graphics.m_280509_(left, top, right, bottom, panelColor);
        // border
        drawBorder(graphics, left, top, right, bottom, borderColor);

        // Title
        graphics.m_280137_(this.f_96547_, "Assignment Party Invite", this.f_96543_ / 2, top + 10, 0xFFFFFFFF);

        // Text lines
        int textX = left + 10;
        // Each text line sits 10 pixels below the last. When giverId is null or empty the trainer
        // line is skipped, and the expiry line moves up into its place.
        int textY = top + 28;
        graphics.m_280056_(this.f_96547_, "Host: " + hostName, textX, textY, 0xFFCDD6E5, false);
        textY += 10;
        graphics.m_280056_(this.f_96547_, "Assignment: " + assignmentName, textX, textY, 0xFFCDD6E5, false);
        textY += 10;

        if (giverId != null && !giverId.isEmpty()) {
            graphics.m_280056_(this.f_96547_, "Trainer: " + giverId, textX, textY, 0xFF6C7A89, false);
            textY += 10;
        }

        // A zero or negative expiry hides the hint entirely.
        if (expirySeconds > 0) {
            graphics.m_280056_(this.f_96547_, "Expires in ~" + expirySeconds + "s", textX, textY, 0xFF6C7A89, false);
        }

        // Buttons
        for (Renderable widget : this.f_169369_) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTicks);
        }
    }

    private void drawBorder(GuiGraphics g, int left, int top, int right, int bottom, int color) {
        // top
        g.m_280509_(left, top, right, top + 1, color);
        // bottom
        g.m_280509_(left, bottom - 1, right, bottom, color);
        // left
        g.m_280509_(left, top, left + 1, bottom, color);
        // right
        g.m_280509_(right - 1, top, right, bottom, color);
    }

    private void sendResponse(boolean accepted) {
        if (responded) return;
        // The flag is set before the packet is sent and the screen changes, so the m_7379_
        // override sees it and sends no extra decline.
        responded = true;

        AssignmentNetwork.sendToServer(new AssignmentInviteResponsePacket(inviteId, accepted));
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            mc.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        // treat closing as decline
        if (!responded) {
            // Only an unanswered invite sends a decline here; the superclass call runs either way.
            sendResponse(false);
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        // Do not pause, keep the game running in the background
        return false;
    }
}
