/*
 * Client-only overlay that draws after the vanilla crosshair each frame, only for a local player
 * whose technique is Charles Bernard. It reads blood and charges from CharlesBernardClientData,
 * which the server sync fills. It draws a vertical blood bar near the bottom-right corner and
 * three stacked charge boxes just to its left. Every shape is a filled rectangle with a darker
 * frame one pixel larger behind it.
 */
package com.renteren.fenleno.techniques.charlesbernard;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD customizado para Charles Bernard:
 * - Esquerda: 3 barrinhas de carga (Prediction)
 * - Direita: 1 barrinha de Blood Bar
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class CharlesBernardHUD {

	// ====== layout ======
	private static final int EDGE_MARGIN_X = 10;
	private static final int EDGE_MARGIN_Y = 70;

	// Blood bar vertical (lado direito)
	private static final int BLOOD_W = 3;
	private static final int BLOOD_H = 56;

	// Charge bars (CUSTOMIZÁVEIS)
	private static final int CH_W = 3; // LARGURA: Em pixels. Mude aqui para barras mais finas/grossas.
	private static final int CH_H = 10; // ALTURA: Em pixels.
	private static final int CH_GAP = 6; // ESPAÇO VERTICAL: Distância entre uma barra e outra.

	private static final int GAP_BLOOD_TO_CH = 7; // DISTÂNCIA HORIZONTAL: Entre a Blood Bar e as Cargas.

	// ====== paleta (ARGB) ======
	private static final int C_FRAME = 0xFF101010;
	private static final int C_EMPTY = 0xFF1B1B1B;
	private static final int C_BLOOD_EMPTY = 0xFF1A0707;
	private static final int C_BLOOD_FILL = 0xFFB02020;
	private static final int C_CHARGE_FILL = 0xFFC03030;

	@SubscribeEvent
	public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
		// Matching only the crosshair overlay's Post event draws the HUD once per frame instead of
		// once per overlay.
		if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type())
			return;

		Minecraft mc = Minecraft.m_91087_();
		Player player = mc.f_91074_;
		if (player == null)
			return;

		CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
		if (technique == null || technique.getTechniqueId() != CharlesBernardTechnique.TECHNIQUE_ID)
			return;

		GuiGraphics g = event.getGuiGraphics();
		int sw = mc.m_91268_().m_85445_();
		int sh = mc.m_91268_().m_85446_();

		final int blood = CharlesBernardNetwork.CharlesBernardClientData.blood;
		final int charges = CharlesBernardNetwork.CharlesBernardClientData.charges;

		// ===== RIGHT: Blood (vertical) =====
		int right = sw - EDGE_MARGIN_X;
		// Both bars share this baseline, 70 px above the screen bottom; the blood bar's right edge
		// is 10 px from the right side.
		int bottom = sh - EDGE_MARGIN_Y;

		int bloodX = right - BLOOD_W;
		int bloodTop = bottom - BLOOD_H;

		// ===== LEFT: Charges (up) =====
		int chX = bloodX - GAP_BLOOD_TO_CH - CH_W;

		drawBloodLine(g, bloodX, bloodTop, bottom, blood);
		drawChargeBars(g, chX, bottom, charges);
	}

	private static void drawBloodLine(GuiGraphics g, int x, int top, int bottom, int blood) {
		// The frame is drawn first and is 1 px larger on every side, so the empty fill drawn over
		// it leaves a 1 px border.
		g.m_280509_(x - 1, top - 1, x + BLOOD_W + 1, bottom + 1, C_FRAME);
		g.m_280509_(x, top, x + BLOOD_W, bottom, C_BLOOD_EMPTY);

		if (blood > 0) {
			// Blood is scaled against 10 and the fill grows upward from the bottom. Example: blood
			// 5 gives 0.5, so 28 of the 56 px are filled.
			float pct = blood / 10.0f;
			int fillH = (int) (BLOOD_H * pct);
			int fillTop = bottom - fillH;
			g.m_280509_(x, fillTop, x + BLOOD_W, bottom, C_BLOOD_FILL);
		}
	}

	private static void drawChargeBars(GuiGraphics g, int x, int bottom, int charges) {
		// The lowest box sits 8 px above the baseline; each next box is 16 px higher (CH_H +
		// CH_GAP), so their tops are bottom-18, bottom-34 and bottom-50.
		int startY = bottom - CH_H - 8;

		for (int i = 0; i < 3; i++) {
			int top = startY - (i * (CH_H + CH_GAP));
			int bot = top + CH_H;

			g.m_280509_(x - 1, top - 1, x + CH_W + 1, bot + 1, C_FRAME);
			// Box i is filled when i < charges, so boxes fill from the bottom up; 3 or more
			// charges fill all three, and 0 or fewer fill none.
			boolean filled = i < charges;
			int c = filled ? C_CHARGE_FILL : C_EMPTY;
			g.m_280509_(x, top, x + CH_W, bot, c);
		}
	}

}
