/*
 * Client screen for a bounty board with four tabs: open and own PvP bounties, admin claim review,
 * and NPC contracts, each shown as a scrolling table of fixed-height rows. Choosing a tab or grade
 * chip passes a request to BountyNet.CH.sendToServer, and the lists fill only when
 * applyServerSnapshot or applyNpcSnapshot is called with a reply. layoutContentRect sets the view
 * rectangle and computeColumns derives column positions from it; the per-frame drawing in m_88315_
 * and rebuildRowButtons both read these, so rows and their buttons line up. Row buttons sit at
 * absolute, scroll-adjusted positions, so they are torn down and rebuilt after each snapshot and
 * scroll step, and removed on tab switches. When isOp is set, each PvP row also gets a dropdown
 * with a confirm-guarded force removal, which outside clicks, Escape, scrolling and tab changes
 * close.
 */
package com.renteren.fenleno.client;

import com.renteren.fenleno.client.ui.CyberButton;
import com.renteren.fenleno.net.BountyNet;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class BountyBoardScreen extends Screen {

    // ===== Theme =====
    private static final int      CLR_TEXT       = 0xFFE8F0F6;
    private static final int      CLR_TEXT_MUTED = 0xFF9AA7B3;
    /**
     * Low alpha lets the backdrop show through; it is painted only on odd-indexed rows.
     */
    private static final int      CLR_ROW_ODD    = 0x22000000; // subtle stripe
    private static final int      CLR_ACCENT     = 0xFF2EC4FF; // header underline


    // Layout constants
    private static final int FRAME_MARGIN = 20; // distance from screen edges
    private static final int PAD          = 8;  // inner padding
    private static final int GAP          = 8;  // column gap
    /**
     * Shared by drawing, scroll limits and button placement: row i sits at rowsY0 + i * 30 -
     * scrollY.
     */
    private static final int ROW_H        = 30;
    private static final int HEAD         = 16; // player head size
    private static final int BTN_W        = 86;
    private static final int BTN_H        = 18;
    /**
     * One wheel notch with delta 1.0 moves the list 20 px, two thirds of a row.
     */
    private static final int SCROLL_STEP  = 20;
    // --- Top tab layout constants ---
    private static final int TAB_Y  = 16;
    private static final int TAB_SP = 10;  // horizontal gap between tabs

    // State
    private BountyNet.Tab currentTab;
    /**
     * Starts false, so switchTab refuses ADMIN until a BoardMsg snapshot reports isOp.
     */
    private boolean isOp;
    /**
     * Server tick from the latest snapshot and never advanced locally, so remaining-time figures
     * hold still between snapshots.
     */
    private long nowTick;

    /**
     * Each snapshot replaces these with fresh copies rather than mutating them; row indices
     * captured by buttons refer to the list as of the last rebuild.
     */
    private List<BountyNet.BountyRow> pvpBounties = new ArrayList<>();
    private List<BountyNet.ClaimRow>  claims      = new ArrayList<>();
    private List<BountyNet.NpcContractRow> npcContracts = new ArrayList<>();

    // Contracts grade filter (applies to CONTRACTS tab)
    private String gradeFilterTag = ""; // "" = All, or a tag id like "grade_grade5"

    // content rect computed at init
    private int viewTop, viewBottom, viewLeft, viewRight;

    // scrolling
    private int scrollY = 0;

    // widgets
    private CyberButton tabOpenBtn, tabMyBtn, tabAdminBtn, tabNpcBtn;
    private CyberButton closeBtn;
    /**
     * Kept apart from the tab and Close pills so each rebuild can pass exactly these to m_169411_
     * and then clear them.
     */
    private final List<AbstractWidget> rowButtons = new ArrayList<>();
    private final List<AbstractWidget> filterButtons = new ArrayList<>();

    // --- Context menu state ---
    private int menuRow      = -1;
    private UUID menuBountyId = null;
    private int menuX, menuY;
    /**
     * Holds at most one button, because openContextMenu clears first; the click and key handlers
     * treat a non-empty list as "menu open".
     */
    private final List<AbstractWidget> menuButtons = new ArrayList<>();

    /**
     * defaultTab only picks the first request; a later BoardMsg may overwrite currentTab.
     */
    public BountyBoardScreen(BountyNet.Tab defaultTab) {
        super(Component.m_237113_("Bounty Board"));
        this.currentTab = defaultTab;
    }

    /**
     * Builds the four tab pills as one centred strip, adds the Close button, then lays out the
     * view, requests the current tab's data, and builds row buttons and chips from whatever lists
     * are held, which are empty on the first run.
     */
    @Override
    protected void m_7856_() {
        // Measure label widths and compute pill sizes
        int openW   = buttonTextWidth("Open");
        int myW     = buttonTextWidth("My");
        int adminW  = buttonTextWidth("Admin");
        int npcW    = buttonTextWidth("Contracts");
        // Three TAB_SP gaps separate the four pills; for example, pills of 64, 64, 64 and 76 give
        // a totalW of 298.
        int totalW  = openW + myW + adminW + npcW + (TAB_SP * 3);

        // Centres the strip; each later pill's x adds the widths and gaps of the pills before it.
        int x = (this.f_96543_ - totalW) / 2;

        tabOpenBtn  = new CyberButton(x, TAB_Y, openW, 16, Component.m_237113_("Open"),
                b -> switchTab(BountyNet.Tab.OPEN));

        tabMyBtn    = new CyberButton(x + openW + TAB_SP, TAB_Y, myW, 16, Component.m_237113_("My"),
                b -> switchTab(BountyNet.Tab.MY));

        tabAdminBtn = new CyberButton(x + openW + TAB_SP + myW + TAB_SP, TAB_Y, adminW, 16, Component.m_237113_("Admin"),
                b -> switchTab(BountyNet.Tab.ADMIN));

        tabNpcBtn   = new CyberButton(x + openW + TAB_SP + myW + TAB_SP + adminW + TAB_SP, TAB_Y, npcW, 16, Component.m_237113_("Contracts"),
                b -> switchTab(BountyNet.Tab.CONTRACTS));

        m_142416_(tabOpenBtn);
        m_142416_(tabMyBtn);
        m_142416_(tabAdminBtn);
        m_142416_(tabNpcBtn);
        // The admin pill starts with f_93624_ false; applyServerSnapshot later sets it to isOp.
        tabAdminBtn.f_93624_ = false;

        // Anchored bottom-right: 120 wide, FRAME_MARGIN in from the right edge and 26 up from the
        // bottom.
        closeBtn = new CyberButton(this.f_96543_ - 120 - FRAME_MARGIN, this.f_96544_ - 26, 120, BTN_H, Component.m_237113_("Close"), b -> m_7379_());
        m_142416_(closeBtn);

        // layout content rect and fetch data
        layoutContentRect();
        // Order matters: layoutContentRect must run first, because rebuildRowButtons and
        // rebuildFiltersIfNeeded both read viewTop and viewLeft.
        requestTab(currentTab);
        rebuildRowButtons();
        rebuildFiltersIfNeeded();
    }


    // Add padding inside the label so the pill looks good
    private int buttonTextWidth(String txt) {
        int w = this.f_96547_.m_92895_(txt);
        // Any label narrower than 42 px gets the same 64 px pill; wider labels get 22 px of
        // padding, so 50 px of text gives 72.
        return Math.max(64, w + 22);
    }

    private void layoutContentRect() {
        // frame bounds (content area)
        int frameLeft   = FRAME_MARGIN;
        int frameRight  = this.f_96543_  - FRAME_MARGIN;

        // leave room for tabs + filters before content
        int tabsBottom  = TAB_Y + 16;
        // The contracts tab reserves a 26 px strip for the grade chips, which pushes the rows
        // down.
        int filterH     = (currentTab == BountyNet.Tab.CONTRACTS) ? 26 : 0;
        // With TAB_Y 16 the tabs end at 32, and 32 + 10 = 42 loses to the 48 floor, so frameTop is
        // 48 and viewTop is 56, or 82 on contracts.
        int frameTop    = Math.max(48, tabsBottom + 10);
        // viewBottom works out to height - 48, which leaves room for the Close button at height -
        // 26.
        int frameBottom = this.f_96544_ - (FRAME_MARGIN * 2);

        // rows area (inner padding)
        this.viewLeft   = frameLeft + PAD;
        this.viewRight  = frameRight - PAD;
        this.viewTop    = frameTop + PAD + filterH;
        this.viewBottom = frameBottom - PAD;
    }



    /**
     * Contract requests carry the current grade filter; every other tab asks for a board snapshot
     * for that tab. Replies arrive later through the apply methods.
     */
    private void requestTab(BountyNet.Tab t) {
        if (t == BountyNet.Tab.CONTRACTS) {
            BountyNet.CH.sendToServer(new BountyNet.RequestNpcListMsg(gradeFilterTag));
        } else {
            BountyNet.CH.sendToServer(new BountyNet.RequestBoardMsg(t));
        }
    }

    /**
     * Row buttons are removed at once, while the held lists stay until a reply replaces them; no
     * buttons are rebuilt here.
     */
    private void switchTab(BountyNet.Tab t) {
        if (t == BountyNet.Tab.ADMIN && !isOp) return;
        this.currentTab = t;
        this.scrollY = 0;
        clearRowButtons();
        closeContextMenu(); // close dropdown if open
        layoutContentRect();
        rebuildFiltersIfNeeded();
        requestTab(t);
    }

    /**
     * Takes the tab from the message, so a reply can move the view. tabAdminBtn must already
     * exist, so this only works after m_7856_ has built the widgets.
     */
    public void applyServerSnapshot(BountyNet.BoardMsg msg) {
        this.currentTab = msg.tab();
        this.isOp       = msg.isOp();
        this.nowTick    = msg.nowTick();
        this.pvpBounties= new ArrayList<>(msg.bounties());
        this.claims     = new ArrayList<>(msg.claims());

        tabAdminBtn.f_93624_ = isOp;
        // A reply for ADMIN to a non-operator falls back to OPEN.
        if (!isOp && currentTab == BountyNet.Tab.ADMIN) currentTab = BountyNet.Tab.OPEN;

        this.scrollY = 0;
        layoutContentRect();
        rebuildFiltersIfNeeded();
        rebuildRowButtons();
        closeContextMenu();
    }

    /**
     * Unlike applyServerSnapshot, this leaves currentTab, isOp, the layout, the chips and any open
     * dropdown as they are.
     */
    public void applyNpcSnapshot(BountyNet.NpcListMsg msg) {
        this.nowTick = msg.nowTick();
        this.npcContracts = new ArrayList<>(msg.rows());
        this.scrollY = 0;
        rebuildRowButtons();
    }

    /**
     * Removes the previous chips before the tab check, so leaving the contracts tab leaves no
     * chips behind.
     */
    private void rebuildFiltersIfNeeded() {
        // remove old
        for (AbstractWidget w : filterButtons) this.m_169411_(w);
        filterButtons.clear();

        if (currentTab != BountyNet.Tab.CONTRACTS) return;

        // Put the chips directly under the titlebar, left-aligned to columns
        int y = this.viewTop - 26;
        int x = this.viewLeft;

        // "All" chip
        addGradeChip(x, y, "All", "");
        // The return value for the All chip is discarded, and the next chip starts a fixed 48 px
        // to the right.
        x += 48;

        // Grade chips
        x = addGradeChip(x, y, "G5", "grade_grade5");
        x = addGradeChip(x, y, "G4", "grade_grade4");
        x = addGradeChip(x, y, "G3", "grade_grade3");
        x = addGradeChip(x, y, "G2", "grade_grade2");
        x = addGradeChip(x, y, "G1", "grade_grade1");
        x = addGradeChip(x, y, "Special", "grade_special");

    }
    /**
     * Returns the x for the next chip, 6 px past this one. A click stores the tag, rebuilds the
     * chips so f_93623_ reflects the new choice, and requests contracts again with the new filter.
     */
    private int addGradeChip(int x, int y, String label, String tag) {
        int w = Math.max(36, this.f_96547_.m_92895_(label) + 16);
        CyberButton chip = new CyberButton(x, y, w, 18, Component.m_237113_(label), b -> {
            gradeFilterTag = tag;
            rebuildFiltersIfNeeded();
            requestTab(BountyNet.Tab.CONTRACTS);
        });
        // the selected filter's chip is disabled
        chip.f_93623_ = !Objects.equals(gradeFilterTag, tag);
        m_142416_(chip);
        filterButtons.add(chip);
        return x + w + 6; // next x
    }

    // Scroll
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Recomputes the same rows area the renderer uses, so the scroll limit matches what is
        // drawn.
        Columns cols = computeColumns();
        int rowsY0   = viewTop + cols.headerHeight;
        int rowsArea = Math.max(0, viewBottom - rowsY0);

        int rowCount = (currentTab == BountyNet.Tab.ADMIN) ? claims.size()
                : (currentTab == BountyNet.Tab.CONTRACTS ? npcContracts.size() : pvpBounties.size());

        int contentH = rowCount * ROW_H;
        // Example: 10 rows give a contentH of 300; with rowsArea 200, maxScroll is 100, and one
        // notch of delta 1.0 moves scrollY from 40 to 20.
        int maxScroll= Math.max(0, contentH - rowsArea);
        // When all rows fit, scrollY stays put and the event goes to the base class.
        if (contentH > rowsArea) {
            scrollY = (int)Math.max(0, Math.min(maxScroll, scrollY - delta * SCROLL_STEP));
            closeContextMenu(); // close dropdown on scroll (simple UX)
            // Buttons sit at absolute positions, so they have to be rebuilt to follow the new
            // offset.
            rebuildRowButtons();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {

        // 0) Base backdrop (keep this simple)
        this.m_280273_(g);
        // Recomputed every frame because currentTab can change between frames, and the CONTRACTS
        // filter strip shifts viewTop down by 26.
        layoutContentRect();

        // 1) Title (above the frame)
        g.m_280056_(this.f_96547_, "Bounty Board", viewLeft, viewTop - 28, CLR_TEXT, false);

        // 3) Column headers
        Columns cols = computeColumns();
        int headerY = viewTop;

        if (currentTab == BountyNet.Tab.CONTRACTS) {
            g.m_280056_(this.f_96547_, "Contract", cols.xTarget, headerY, CLR_TEXT, false);
            g.m_280056_(this.f_96547_, "District", cols.xDistrict, headerY, CLR_TEXT, false);
            g.m_280056_(this.f_96547_, "Timer",    cols.xExpires,  headerY, CLR_TEXT, false);
            g.m_280056_(this.f_96547_, "Reward",   cols.xReward,   headerY, CLR_TEXT, false);
        } else if (currentTab == BountyNet.Tab.ADMIN) {
            g.m_280056_(this.f_96547_, "Claim", cols.xTarget, headerY, CLR_TEXT, false);
        } else {
            g.m_280056_(this.f_96547_, "Target",   cols.xTarget,   headerY, CLR_TEXT, false);
            g.m_280056_(this.f_96547_, "District", cols.xDistrict, headerY, CLR_TEXT, false);
            g.m_280056_(this.f_96547_, "Expires",  cols.xExpires,  headerY, CLR_TEXT, false);
            g.m_280056_(this.f_96547_, "Reward",   cols.xReward,   headerY, CLR_TEXT, false);
        }

        // underline for header
        fill(g, viewLeft, headerY + 14, viewRight, headerY + 15, CLR_ACCENT);

        // 4) Scissor rows area so they don't draw under the frame
        int rowsY0 = headerY + cols.headerHeight;
        // The clip region set here pairs with m_280618_ after the row loops; the header and
        // underline above it are unaffected.
        g.m_280588_(viewLeft, rowsY0, viewRight, viewBottom);

        // Rows start scrollY px above rowsY0. Example: with rowsY0 100 and scrollY 45, row 0 spans
        // 55..85 and is skipped, row 1 spans 85..115 and is drawn partly clipped, and the loop
        // stops once a row would begin below viewBottom.
        int rowY = rowsY0 - scrollY;
        if (currentTab == BountyNet.Tab.ADMIN) {
            for (int i = 0; i < claims.size() && rowY <= viewBottom; i++, rowY += ROW_H) {
                if (rowY + ROW_H < rowsY0) continue;
                // The stripe follows the list index rather than the visible position, so stripes
                // scroll with their rows.
                if ((i & 1) == 1) fill(g, viewLeft, rowY, viewRight, rowY + ROW_H, CLR_ROW_ODD);
                var c = claims.get(i);
                g.m_280056_(this.f_96547_, c.killerName() + " \u2192 " + c.victimName(), cols.xTarget, rowY + 10, CLR_TEXT, false);
            }
        } else if (currentTab == BountyNet.Tab.CONTRACTS) {
            for (int i = 0; i < npcContracts.size() && rowY <= viewBottom; i++, rowY += ROW_H) {
                if (rowY + ROW_H < rowsY0) continue;
                if ((i & 1) == 1) fill(g, viewLeft, rowY, viewRight, rowY + ROW_H, CLR_ROW_ODD);

                var r = npcContracts.get(i);
                int headY = rowY + 7;

                // icon + name (\u00d7 count)
                if (!r.icon().m_41619_()) {
                    g.m_280203_(r.icon(), cols.xTarget, headY);
                }
                String name = r.entityName() + (r.count() > 1 ? " \u00d7" + r.count() : "");
                g.m_280056_(this.f_96547_, name, cols.xTarget + 20, rowY + 10, CLR_TEXT, false);

                // District
                String district = (r.districtId() == null || r.districtId().isBlank()) ? "Unknown" : r.districtId();
                g.m_280056_(this.f_96547_, ellipsize(district, cols.wDistrict), cols.xDistrict, rowY + 10, CLR_TEXT_MUTED, false);

                // Timer: client estimates for unaccepted; accurate from server for active
                long ticksLeft = r.youActive() ? Math.max(0, r.timeLeftTicks()) : (long)r.timerMinutes() * 1200L;
                // Uses 1200 ticks per minute, and integer division truncates, so 5999 ticks shows
                // as 4m.
                long minutes   = ticksLeft / 1200L;
                String tTxt = minutes + "m";
                // Right-aligns the minutes text so it ends 18 px before the end of the Expires
                // column.
                int tRight = cols.xExpires + cols.wExpires - 18;
                int tX = tRight - this.f_96547_.m_92895_(tTxt);
                g.m_280056_(this.f_96547_, tTxt, tX, rowY + 10, CLR_TEXT, false);

                // Reward
                ItemStack stack = r.reward();
                // Centres the 16 px item in the reward column, then shifts it 6 px left.
                int iconX = cols.xReward + (cols.wReward - 16) / 2 - 6;
                int iconY = rowY + 7;
                g.m_280203_(stack, iconX, iconY);
                g.m_280302_(this.f_96547_, stack, iconX, iconY, null);
                // The hover test uses the same 16 by 16 box the item was drawn in.
                if (inside(mouseX, mouseY, iconX, iconY, 16, 16)) {
                    g.m_280153_(this.f_96547_, stack, mouseX, mouseY);
                }
            }
        } else {
            // OPEN / MY (PvP bounties)
            for (int i = 0; i < pvpBounties.size() && rowY <= viewBottom; i++, rowY += ROW_H) {
                if (rowY + ROW_H < rowsY0) continue;
                if ((i & 1) == 1) fill(g, viewLeft, rowY, viewRight, rowY + ROW_H, CLR_ROW_ODD);

                var r = pvpBounties.get(i);
                int headY = rowY + 7;

                // head + name
                drawHead(g, r.targetId(), cols.xTarget, headY, HEAD);
                g.m_280056_(this.f_96547_, r.targetName(), cols.xTarget + HEAD + 5, rowY + 10, CLR_TEXT, false);

                // District
                String district = (r.district() == null || r.district().isBlank()) ? "Unknown" : r.district();
                g.m_280056_(this.f_96547_, ellipsize(district, cols.wDistrict), cols.xDistrict, rowY + 10, CLR_TEXT_MUTED, false);

                // Expires
                long ticksLeft = Math.max(0, r.expiresTick() - nowTick);
                long minutes   = ticksLeft / 1200L;
                String expTxt  = minutes + "m";
                int expRight   = cols.xExpires + cols.wExpires - 18;
                int expX       = expRight - this.f_96547_.m_92895_(expTxt);
                g.m_280056_(this.f_96547_, expTxt, expX, rowY + 10, CLR_TEXT, false);

                // Reward
                ItemStack stack  = r.reward();
                int iconX  = cols.xReward + (cols.wReward - 16) / 2 - 6;
                int iconY  = rowY + 7;
                g.m_280203_(stack, iconX, iconY);
                g.m_280302_(this.f_96547_, stack, iconX, iconY, null);
                if (inside(mouseX, mouseY, iconX, iconY, 16, 16)) {
                    g.m_280153_(this.f_96547_, stack, mouseX, mouseY);
                }
            }

        }

        g.m_280618_();

        // 7) Let buttons draw on top of content
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }


    // ---------- Row Buttons ----------
    private void clearRowButtons() {
        for (AbstractWidget w : rowButtons) this.m_169411_(w);
        rowButtons.clear();
    }

    /**
     * Builds buttons only for rows whose 30 px band overlaps the rows area, at the same rowY the
     * renderer computes, so each button lines up with its row.
     */
    private void rebuildRowButtons() {
        clearRowButtons();
        Columns cols = computeColumns();
        int rowsY0 = viewTop + cols.headerHeight;

        if (currentTab == BountyNet.Tab.ADMIN) {
            for (int i = 0; i < claims.size(); i++) {
                int rowY = rowsY0 + i * ROW_H - scrollY;
                // Same visibility test as the drawing, applied per row here rather than by ending
                // the loop early.
                if (rowY + ROW_H < rowsY0 || rowY > viewBottom) continue;
                var c = claims.get(i);

                // Approve sits one button width plus 8 px left of xAction, and Deny sits at
                // xAction.
                final int BTN_PAIR_W = 84;
                final int BTN_PAIR_H = 18;

                CyberButton approve = new CyberButton(
                        cols.xAction - BTN_PAIR_W - 8, rowY + 6,
                        BTN_PAIR_W, BTN_PAIR_H,
                        Component.m_237113_("Approve"),
                        btn -> {
                            // The confirm callback returns to this screen before sending, and it
                            // sends ApproveMsg only on a confirmed answer; c is captured per row,
                            // so each button acts on its own claim.
                            var mc = Minecraft.m_91087_();
                            mc.m_91152_(new ConfirmScreen(
                                    confirmed -> {
                                        mc.m_91152_(this);
                                        if (confirmed) BountyNet.CH.sendToServer(new BountyNet.ApproveMsg(c.id()));
                                    },
                                    Component.m_237113_("Approve claim?"),
                                    Component.m_237113_(c.killerName() + " \u2192 " + c.victimName())
                            ));
                        }
                );

                CyberButton deny = new CyberButton(
                        cols.xAction, rowY + 6,
                        BTN_PAIR_W, BTN_PAIR_H,
                        Component.m_237113_("Deny"),
                        btn -> {
                            var mc = Minecraft.m_91087_();
                            mc.m_91152_(new ConfirmScreen(
                                    confirmed -> {
                                        mc.m_91152_(this);
                                        if (confirmed) BountyNet.CH.sendToServer(new BountyNet.DenyMsg(c.id()));
                                    },
                                    Component.m_237113_("Deny claim?"),
                                    Component.m_237113_(c.killerName() + " \u2192 " + c.victimName())
                            ));
                        }
                );

                m_142416_(approve);
                m_142416_(deny);
                rowButtons.add(approve);
                rowButtons.add(deny);
            }
        } else if (currentTab == BountyNet.Tab.CONTRACTS) {
            for (int i = 0; i < npcContracts.size(); i++) {
                int rowY = rowsY0 + i * ROW_H - scrollY;
                if (rowY + ROW_H < rowsY0 || rowY > viewBottom) continue;
                var r = npcContracts.get(i);

                // A contract this player has already completed shows a disabled Unavailable
                // button, and the lambda checks the flag again before sending.
                boolean disabled = r.youCompletedOnce();
                // An active contract shows Cancel instead of Accept, whatever youCompletedOnce
                // says.
                if (r.youActive()) {
                    CyberButton cancel = new CyberButton(
                            cols.xAction, rowY + 6, cols.wAction, BTN_H,
                            Component.m_237113_("Cancel"), btn -> BountyNet.CH.sendToServer(new BountyNet.CancelNpcMsg(r.id())));
                    cancel.m_257544_(Tooltip.m_257550_(Component.m_237113_("Abandon this contract.")));
                    m_142416_(cancel);
                    rowButtons.add(cancel);
                } else {
                    CyberButton accept = new CyberButton(
                            cols.xAction, rowY + 6, cols.wAction, BTN_H,
                            Component.m_237113_(disabled ? "Unavailable" : "Accept"),
                            btn -> { if (!disabled) BountyNet.CH.sendToServer(new BountyNet.AcceptNpcMsg(r.id())); });
                    accept.f_93623_ = !disabled;
                    if (disabled) {
                        accept.m_257544_(Tooltip.m_257550_(Component.m_237113_("You\u2019ve already completed this contract.")));
                    }
                    m_142416_(accept);
                    rowButtons.add(accept);
                }
            }
        } else {
            for (int i = 0; i < pvpBounties.size(); i++) {
                int rowY = rowsY0 + i * ROW_H - scrollY;
                if (rowY + ROW_H < rowsY0 || rowY > viewBottom) continue;
                var r = pvpBounties.get(i);
                // Closed bounties are still drawn but get no buttons.
                if (r.closed()) continue;

                long ticksLeft = Math.max(0, r.expiresTick() - nowTick);
                // Uses the snapshot's nowTick, so expiry is judged as of the last snapshot.
                boolean expired = ticksLeft <= 0;

                // An accepted bounty always offers Abandon, even after it has expired.
                if (r.youAccepted()) {
                    CyberButton abandon = new CyberButton(
                            cols.xAction, rowY + 6, cols.wAction, BTN_H,
                            Component.m_237113_("Abandon"), btn -> BountyNet.CH.sendToServer(new BountyNet.AbandonMsg(r.id())));
                    abandon.m_257544_(Tooltip.m_257550_(Component.m_237113_("Give this one up.")));
                    m_142416_(abandon);
                    rowButtons.add(abandon);
                } else {
                    CyberButton accept = new CyberButton(
                            cols.xAction, rowY + 6, cols.wAction, BTN_H,
                            Component.m_237113_("Accept"), btn -> { if (!expired) BountyNet.CH.sendToServer(new BountyNet.AcceptMsg(r.id())); });
                    accept.m_257544_(Tooltip.m_257550_(Component.m_237113_(expired ? "Expired" : "Take this bounty.")));
                    accept.f_93623_ = !expired;
                    m_142416_(accept);
                    rowButtons.add(accept);
                }

                // The "more" button captures the row index and bounty id at build time rather than
                // a reference to the row.
                if (isOp) {
                    // Put the "more" button in a safe X range: between Reward right edge and Action left edge,
                    // with small paddings so it doesn't overlap either.
                    int dotSize    = 18;
                    int preferredX = cols.xAction - dotSize - 6;          // try to the left of Action
                    int minLeftX   = cols.xReward + cols.wReward + 2;     // never overlap Reward
                    // Example: with xAction 486, xReward 458 and wReward 20, preferredX is 462,
                    // which is below minLeftX 480, so dotX becomes 480.
                    int dotX       = Math.max(minLeftX, preferredX);      // clamp so it stays visible
                    // (30 - 18) / 2 places the dot 6 px below the row top.
                    int dotY       = rowY + (ROW_H - dotSize) / 2;        // vertical center

                    final int rowIndex = i;
                    final UUID bountyId = r.id();

                    // Anchor point for the dropdown (just below the dot)
                    final int menuX = dotX;
                    final int menuY = dotY + dotSize + 2;

                    CyberButton more = new CyberButton(
                            dotX, dotY, dotSize, dotSize,
                            Component.m_237113_("\u22ef"),
                            btn -> toggleContextMenu(rowIndex, bountyId, menuX, menuY));
                    m_142416_(more);
                    rowButtons.add(more);
                }

            }
        }
    }
    /**
     * Clicking the button of the row whose menu is already open closes it; any other row opens a
     * new menu at its own anchor.
     */
    private void toggleContextMenu(int rowIndex, UUID bountyId, int x, int y) {
        if (menuRow == rowIndex) {
            closeContextMenu();
        } else {
            openContextMenu(rowIndex, bountyId, x, y);
        }
    }

    private void openContextMenu(int rowIndex, UUID bountyId, int x, int y) {
        closeContextMenu(); // ensure single
        menuRow = rowIndex;
        menuBountyId = bountyId;

        // Clamp inside the content area on X
        final int menuW = 110, menuH = 18;
        // Example: viewRight 572 gives a limit of 462, so an anchor at x 480 is pulled left to
        // 462; y is not clamped.
        int maxX = viewRight - menuW;               // ensure it doesn't overlap the frame
        menuX = Math.min(x, maxX);
        menuY = y;

        CyberButton forceRemove = new CyberButton(
                menuX, menuY, menuW, menuH,
                Component.m_237113_("Force Remove"),
                btn -> {
                    var mc = Minecraft.m_91087_();
                    // The name is looked up at click time by indexing menuRow into the current
                    // pvpBounties; an index outside the list falls back to "this bounty".
                    MutableComponent rName = Component.m_237113_("this bounty");
                    if (menuRow >= 0 && menuRow < pvpBounties.size())
                        rName = Component.m_237113_(pvpBounties.get(menuRow).targetName());
                    mc.m_91152_(new ConfirmScreen(
                            confirmed -> {
                                // Returns to this screen first, then sends RemoveBountyMsg with
                                // menuBountyId as it stands at that moment, and closes the menu
                                // whether or not the removal was confirmed.
                                mc.m_91152_(this);
                                if (confirmed) {
                                    BountyNet.CH.sendToServer(new BountyNet.RemoveBountyMsg(menuBountyId, true));
                                }
                                closeContextMenu();
                            },
                            Component.m_237113_("Remove bounty?"),
                            rName
                    ));
                }
        );

        m_142416_(forceRemove);
        menuButtons.add(forceRemove);
    }

    /**
     * Can be called repeatedly: with no menu open it only resets menuRow and menuBountyId.
     */
    private void closeContextMenu() {
        for (AbstractWidget w : menuButtons) m_169411_(w);
        menuButtons.clear();
        menuRow = -1;
        menuBountyId = null;
    }

    // Click anywhere outside menu closes it
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean closeAfter = false;
        // Records which row's menu was open before the click is dispatched.
        int openRow = menuRow;
        if (!menuButtons.isEmpty()) {
            boolean inside = false;
            for (AbstractWidget w : menuButtons) {
                if (mouseX >= w.m_252754_() && mouseX < w.m_252754_() + w.m_5711_()
                        && mouseY >= w.m_252907_() && mouseY < w.m_252907_() + w.m_93694_()) {
                    inside = true; break;
                }
            }
            // A click on the menu button itself keeps the menu open so that button's own handler
            // can run.
            closeAfter = !inside;
        }
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        // If the click hit another row's more button, menuRow now differs from openRow and the
        // newly opened menu is kept; a click on the same row's button has already toggled the menu
        // shut.
        if (closeAfter && menuRow == openRow) closeContextMenu();
        return handled;
    }

    // ESC closes menu first (if open), then the screen
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Consumes the key while a menu is open, so the base class only sees it once the menu is
        // gone.
        if (keyCode == 256 && !menuButtons.isEmpty()) { // ESC
            closeContextMenu();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // ==== Helpers ====
    private static boolean inside(int mx,int my, int x,int y,int w,int h){
        // Half-open box: a point at x + w or y + h counts as outside.
        return mx >= x && mx < x+w && my >= y && my < y+h;
    }
    private static void fill(GuiGraphics g, int x1,int y1,int x2,int y2, int argb) {
        g.m_280509_(x1,y1,x2,y2,argb);
    }
    /**
     * Builds a profile from the UUID alone and starts from the DefaultPlayerSkin for that UUID; it
     * switches to the SKIN texture only when the lookup map contains one.
     */
    private void drawHead(GuiGraphics g, UUID uuid, int x, int y, int size) {
        var mc = Minecraft.m_91087_();
        GameProfile profile = new GameProfile(uuid, null);
        ResourceLocation skin = DefaultPlayerSkin.m_118627_(uuid);
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> map = mc.m_91109_().m_118815_(profile);
        MinecraftProfileTexture tex = map.get(MinecraftProfileTexture.Type.SKIN);
        if (tex != null) skin = mc.m_91109_().m_118825_(tex, MinecraftProfileTexture.Type.SKIN);
        PlayerFaceRenderer.m_280354_(g, skin, x, y, size);
    }
    /**
     * Binary search over prefix lengths for the longest prefix that still fits together with
     * "...". Example: with 6 px characters, 9 px dots and maxW 40, five characters fit (39) and
     * six do not (45), so five characters plus the dots come back.
     */
    private String ellipsize(String s, int maxW) {
        if (this.f_96547_.m_92895_(s) <= maxW) return s;
        String dots = "...";
        int dotsW = this.f_96547_.m_92895_(dots);
        int lo = 0, hi = s.length();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (this.f_96547_.m_92895_(s.substring(0, mid)) + dotsW <= maxW) lo = mid + 1; else hi = mid;
        }
        // lo ends at the first prefix length that no longer fits, so lo - 1 is the longest that
        // does; if even the dots alone overflow, lo is 0 and only "..." is returned.
        return s.substring(0, Math.max(0, lo - 1)) + dots;
    }

    // ---- Dynamic column layout ----
    private Columns computeColumns() {
        // Lays columns out right to left from viewRight (Action, Reward, Expires, District) with
        // GAP between them, and gives whatever is left to the target name.
        final int contentLeft  = this.viewLeft;
        final int contentRight = this.viewRight;

        // Reserve head area for OPEN/MY (21) and contracts (20)
        int wHeadArea = (currentTab == BountyNet.Tab.CONTRACTS) ? 20 : 21;

        // Base widths (shrunk if needed)
        int wAction   = BTN_W;              // Action button column
        int wReward   = 20;                 // icon
        int wExpires  = 60;
        int wDistrict = (currentTab == BountyNet.Tab.CONTRACTS) ? 120 : 140;
        int wGap      = GAP;

        // Minimums we never want to go below
        final int minAction   = 74;
        final int minDistrict = 96;
        final int minExpires  = 52;
        final int minReward   = 16;

        // Start positions from the right
        int xAction   = contentRight - wAction;
        int xReward   = xAction - wGap - wReward;
        int xExpires  = xReward  - wGap - wExpires;
        int xDistrict = xExpires - wGap - wDistrict;

        // Target name column starts after head
        int xTargetNameStart = contentLeft + wHeadArea;
        // Example at width 600: viewLeft 28 and viewRight 572 give xAction 486, xReward 458,
        // xExpires 390 and xDistrict 242, so wTargetName = 242 - 8 - 49 = 185 and nothing shrinks.
        int wTargetName = xDistrict - wGap - xTargetNameStart;

        // If too tight, shrink the right columns in turn down to their minimums
        if (wTargetName < 110) {
            // Shrinks Action, District, Reward and Expires in that order, each only down to its
            // minimum, so at most 12 + 44 + 4 + 8 = 68 px (68 px outside CONTRACTS) can be
            // recovered.
            int need = 110 - wTargetName;

            int d = Math.min(need, wAction - minAction);
            if (d > 0) { wAction -= d; need -= d; }

            d = Math.min(need, wDistrict - minDistrict);
            if (d > 0) { wDistrict -= d; need -= d; }

            d = Math.min(need, wReward - minReward);
            if (d > 0) { wReward -= d; need -= d; }

            d = Math.min(need, wExpires - minExpires);
            if (d > 0) { wExpires -= d; need -= d; }

            // Recompute starts to the right
            xAction   = contentRight - wAction;
            xReward   = xAction   - wGap - wReward;
            xExpires  = xReward   - wGap - wExpires;
            // Example at width 400 (viewRight 372): need is 125, all four columns reach their
            // minimums for 68 px, xDistrict becomes 110, and the name width computes to 53 before
            // the 80 floor applies.
            xDistrict = xExpires  - wGap - wDistrict;

            // Reflow target width; ensure a sane minimum
            wTargetName = Math.max(80, xDistrict - wGap - xTargetNameStart);
        }

        // xTarget is the row's left edge; the renderers add their own offsets (HEAD + 5, or 20 for
        // contracts) rather than using wHeadArea.
        return new Columns(contentLeft, wHeadArea, wTargetName, xDistrict, wDistrict, xExpires, wExpires, xReward, wReward, xAction, wAction);
    }

    /**
     * Immutable result of one layout pass; because it is rebuilt on every call, it always reflects
     * the current tab and screen width.
     */
    private static class Columns {
        // names meaningful to our renderer
        final int xTarget;     // left edge of the Target column
        final int wHeadArea;   // width reserved at start of Target
        final int wTarget;     // (unused by renderer but kept)
        final int xDistrict;
        final int wDistrict;
        final int xExpires;
        final int wExpires;
        final int xReward;
        final int wReward;
        final int xAction;
        final int wAction;
        /**
         * Fixed 20 px header band; drawing, scrolling and button rebuilds all add it to viewTop to
         * find rowsY0.
         */
        final int headerHeight = 20;

        Columns(int xTarget, int wHeadArea,
                int wTarget,
                int xDistrict, int wDistrict,
                int xExpires, int wExpires,
                int xReward,   int wReward,
                int xAction,   int wAction) {
            this.xTarget   = xTarget;
            this.wHeadArea = wHeadArea;
            this.wTarget   = wTarget;
            this.xDistrict = xDistrict; this.wDistrict = wDistrict;
            this.xExpires  = xExpires;  this.wExpires  = wExpires;
            this.xReward   = xReward;   this.wReward   = wReward;
            this.xAction   = xAction;   this.wAction   = wAction;
        }
    }

    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        // Also reached through the Close button's lambda.
        Minecraft.m_91087_().m_91152_(null); // hard close
    }
}
