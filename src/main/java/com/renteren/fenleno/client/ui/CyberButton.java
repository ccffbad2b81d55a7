/*
 * A custom-drawn button that paints a black box, a 2-pixel red border that brightens on hover, a
 * red inner fill whose alpha pulses, and centered text. When activated, it runs a caller-supplied
 * OnPress callback. The pulse state lives in each instance and advances once per draw call, so its
 * speed follows the frame rate.
 */
package com.renteren.fenleno.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class CyberButton extends AbstractButton {
    
    /**
     * This callback is invoked by m_5691_ with this button as its argument.
     */
    private final OnPress onPress;
    /**
     * pulse moves between about 0 and 1, and pulseUp gives the direction of the next step.
     */
    private float pulse = 0;
    private boolean pulseUp = true;
    
    public CyberButton(int x, int y, int width, int height, Component message,
                      OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }
    
    @Override
    public void m_5691_() {
        // Forwards activation to the callback supplied at construction.
        this.onPress.onPress(this);
    }
    
    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Hover is computed here from the mouse coordinates. The left and top edges count as
        // inside, while the right and bottom edges do not.
        boolean hovered = mouseX >= this.m_252754_() && mouseY >= this.m_252907_() &&
                mouseX < this.m_252754_() + this.m_5711_() &&
                mouseY < this.m_252907_() + this.m_93694_();
                
        // Update pulse effect
        if (pulseUp) {
            // A step of 0.02 per frame makes each rising or falling half take about 50 frames.
            // Float steps may pass 1 or 0 slightly before the direction flips.
            pulse += 0.02f;
            if (pulse >= 1.0f) pulseUp = false;
        } else {
            pulse -= 0.02f;
            if (pulse <= 0.0f) pulseUp = true;
        }
        
        // Cyber-style button rendering
        int baseColor = 0xFF000000; // Black background
        graphics.m_280509_(this.m_252754_(), this.m_252907_(), 
                     this.m_252754_() + this.m_5711_(), this.m_252907_() + this.m_93694_(), 
                     baseColor);
                     
        // Draw neon border
        int borderColor = hovered ? 0xFFFF0000 : 0xFF550000; // Red glow
        // Four 2-pixel strips form the border, drawn in order: top, bottom, left, right.
        graphics.m_280509_(this.m_252754_(), this.m_252907_(), 
                     this.m_252754_() + this.m_5711_(), this.m_252907_() + 2,
                     borderColor);
        graphics.m_280509_(this.m_252754_(), this.m_252907_() + this.m_93694_() - 2,
                     this.m_252754_() + this.m_5711_(), this.m_252907_() + this.m_93694_(),
                     borderColor);
        graphics.m_280509_(this.m_252754_(), this.m_252907_(),
                     this.m_252754_() + 2, this.m_252907_() + this.m_93694_(),
                     borderColor);
        graphics.m_280509_(this.m_252754_() + this.m_5711_() - 2, this.m_252907_(),
                     this.m_252754_() + this.m_5711_(), this.m_252907_() + this.m_93694_(),
                     borderColor);
                     
        // Pulsing glow effect
        int glowAlpha = (int)(pulse * 60) + 30;
        // glowAlpha ranges from about 30 to 90 (pulse 0.5 gives 60), so the inner red fill never
        // becomes opaque.
        int glowColor = (glowAlpha << 24) | 0xFF0000; // Red glow with variable alpha
        // The fill is inset by 2 on each side, so the glow lies inside the border.
        graphics.m_280509_(this.m_252754_() + 2, this.m_252907_() + 2,
                     this.m_252754_() + this.m_5711_() - 2, this.m_252907_() + this.m_93694_() - 2,
                     glowColor);
                     
        // Draw text
        int textColor = hovered ? 0xFF00FF00 : 0xFFFFFFFF;
        // Text x is the button's horizontal middle. y is offset by (height - 8) / 2, so a height
        // of 20 gives 6.
        graphics.m_280137_(
            Minecraft.m_91087_().f_91062_,
            this.m_6035_().getString(),
            this.m_252754_() + this.m_5711_() / 2,
            this.m_252907_() + (this.m_93694_() - 8) / 2,
            textColor
        );
    }
    
    /**
     * The empty body adds nothing to narration output for this button.
     */
    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
    }
    
    @FunctionalInterface
    public interface OnPress {
        void onPress(CyberButton button);
    }
}
