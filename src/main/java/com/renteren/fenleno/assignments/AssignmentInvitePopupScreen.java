/*
 * Shows a centered invite popup over a parent screen, with a live countdown and Accept and Decline
 * buttons, and reports the player's choice to the server as an AssignmentInviteResponsePacket. The
 * expiry instant is fixed once in the constructor. The override at 73 compares it with the wall
 * clock and declines on its own once it has passed, and the render override recomputes the seconds
 * left on every call. A click or a timeout sends the packet and switches back to the parent
 * screen.
 */
package com.renteren.fenleno.assignments;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AssignmentInvitePopupScreen extends Screen {

    private final Screen parent;
    private final UUID inviteId;
    private final String hostName;
    private final String assignmentName;
    private final String giverId;

    /**
     * This is an absolute wall-clock deadline in milliseconds, so the countdown and the
     * auto-decline both compare against System.currentTimeMillis rather than counting calls.
     */
    private final long expiresAtMillis;

    private Button acceptButton;
    private Button declineButton;

    public AssignmentInvitePopupScreen(Screen parent,
                                       UUID inviteId,
                                       String hostName,
                                       String assignmentName,
                                       String giverId,
                                       int expirySeconds) {
        super(Component.m_237113_("Assignment Invite"));
        this.parent = parent;
        this.inviteId = inviteId;
        this.hostName = hostName;
        this.assignmentName = assignmentName;
        this.giverId = giverId;

        long now = System.currentTimeMillis();
        // The 1000L literal makes the multiply run in long arithmetic; with now at 1,000,000 and
        // expirySeconds at 30, the deadline is 1,030,000. A zero or negative expirySeconds gives a
        // deadline that has already been reached.
        this.expiresAtMillis = now + expirySeconds * 1000L;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The render override recomputes the same 220x90 box, so changing the size in one place
        // and not the other misaligns the buttons with the drawn panel.
        int boxWidth = 220;
        int boxHeight = 90;

        int boxX = (this.f_96543_ - boxWidth) / 2;
        int boxY = (this.f_96544_ - boxHeight) / 2;

        int btnWidth = 80;
        int btnHeight = 20;
        int gap = 8;

        // The buttons sit symmetrically around the box's center, with the gap split evenly. On a
        // 400-wide screen boxX is 90, so Accept spans 116 to 196 and Decline spans 204 to 284,
        // leaving 8 pixels around x 200.
        int acceptX = boxX + (boxWidth / 2) - btnWidth - (gap / 2);
        int declineX = boxX + (boxWidth / 2) + (gap / 2);
        int buttonsY = boxY + boxHeight - btnHeight - 10;

        this.acceptButton = Button.m_253074_(Component.m_237113_("Accept"), btn -> handleResponse(true))
                .m_252987_(acceptX, buttonsY, btnWidth, btnHeight)
                .m_253136_();

        this.declineButton = Button.m_253074_(Component.m_237113_("Decline"), btn -> handleResponse(false))
                .m_252987_(declineX, buttonsY, btnWidth, btnHeight)
                .m_253136_();

        this.m_142416_(this.acceptButton);
        this.m_142416_(this.declineButton);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();

        long now = System.currentTimeMillis();
        // Uses >= so a deadline equal to the current millisecond already counts as expired.
        if (now >= this.expiresAtMillis) {
            // auto-decline
            handleResponse(false);
        }
    }

    /**
     * Both buttons and the timeout share this method. The packet goes out before the screen is
     * swapped back to parent.
     */
    private void handleResponse(boolean accept) {
        AssignmentNetwork.sendToServer(new AssignmentInviteResponsePacket(this.inviteId, accept));

        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            mc.m_91152_(this.parent);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int boxWidth = 220;
        int boxHeight = 90;
        int boxX = (this.f_96543_ - boxWidth) / 2;
        int boxY = (this.f_96544_ - boxHeight) / 2;

        // dim background
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x88000000);

        // panel background
        graphics.m_280509_(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xFF05090C);
        graphics.m_280509_(boxX, boxY, boxX + boxWidth, boxY + 1, 0xFF00B8C8);
        graphics.m_280509_(boxX, boxY + boxHeight - 1, boxX + boxWidth, boxY + boxHeight, 0xFF00B8C8);
        graphics.m_280509_(boxX, boxY, boxX + 1, boxY + boxHeight, 0xFF00B8C8);
        graphics.m_280509_(boxX + boxWidth - 1, boxY, boxX + boxWidth, boxY + boxHeight, 0xFF00B8C8);

        // title
        String title = "Party Invite";
        graphics.m_280137_(this.f_96547_, title, boxX + boxWidth / 2, boxY + 6, 0xFFF7F7F7);

        // text
        String line1 = this.hostName + " invited you";
        String line2 = "to \"" + this.assignmentName + "\"";
        graphics.m_280137_(this.f_96547_, line1, boxX + boxWidth / 2, boxY + 24, 0xFFCDD6E5);
        graphics.m_280137_(this.f_96547_, line2, boxX + boxWidth / 2, boxY + 36, 0xFFCDD6E5);

        long now = System.currentTimeMillis();
        // Clamped at zero so the label never shows a negative value. Integer division floors the
        // result, so 2,999 ms left shows as 2s.
        long remainingMs = Math.max(0L, this.expiresAtMillis - now);
        int remainingSec = (int) (remainingMs / 1000L);

        String timerText = "Expires in " + remainingSec + "s";
        graphics.m_280137_(this.f_96547_, timerText, boxX + boxWidth / 2, boxY + 50, 0xFFFFF59D);

        // Runs after the panel and the text are painted, so anything the superclass draws appears
        // on top of them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
