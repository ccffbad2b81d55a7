/*
 * Draws a two-panel screen for picking a contract and managing its party, and sends the player's
 * choices to the server. The left panel lists the entries grouped by required grade, and each
 * group can be folded. The right panel shows either a scrollable Details view or a Party view
 * built from the latest party snapshot packet. Each render call lays out the panels and moves the
 * footer-independent buttons to fresh positions, then sets each button's shown and active flags
 * from that layout before the superclass draws the widgets. Clicks and scroll wheel input hit-test
 * the same geometry. Opening the Party tab or acting on the party sends a snapshot request, and
 * only replies matching the current trainer and contract are kept.
 */
package com.renteren.fenleno.assignments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Contract screen (client-side).
 *
 * Left:
 *  - Scrollable list of contracts
 *  - Grouped by required grade (expandable sections)
 *
 * Right:
 *  - Tabbed panel: Details / Party
 *  - Details: expanded layout + scrollable when needed
 *  - Party: can view + invite/kick/leave + accept/start for the host
 */
public class ContractScreen extends Screen {

    // Layout
    private static final int HEADER_HEIGHT = 26;
    /**
     * The footer strip holds the centred Close button, which init places vertically in the middle
     * of this height.
     */
    private static final int FOOTER_HEIGHT = 26;
    private static final int SIDE_PADDING = 20;
    private static final int PANEL_GAP = 8;

    /**
     * A contract row has the name line drawn at top + 3 and the sub-line at top + 13, so 22 pixels
     * fits both with a small margin.
     */
    private static final int LIST_ROW_HEIGHT = 22;
    /** Grade group header rows */
    private static final int GROUP_ROW_HEIGHT = 18;

    // Textures / colors
    private static final ResourceLocation BACKGROUND_TEXTURE =
            new ResourceLocation("fenleno", "textures/gui/contracts_bg.png");

    // Palette
    private static final int COLOR_BG                    = 0xF0000000;
    private static final int COLOR_PANEL_BG              = 0xFF05090C;
    private static final int COLOR_PANEL_BG_INNER        = 0xFF0C151B;
    private static final int COLOR_PANEL_BORDER          = 0xFF00B8C8;
    private static final int COLOR_TEXT_TITLE            = 0xFFF7F7F7;
    private static final int COLOR_TEXT_SUBTLE           = 0xFFCDD6E5;
    private static final int COLOR_TEXT_MUTED            = 0xFF6C7A89;
    private static final int COLOR_TEXT_OK               = 0xFF5AF78E;
    private static final int COLOR_TEXT_WARN             = 0xFFFFF59D;
    private static final int COLOR_TEXT_ERROR            = 0xFFFF5555;
    private static final int COLOR_ACCENT_TEAL           = 0xFF00B8C8;
    private static final int COLOR_ACCENT_PINK           = 0xFFFF6B8F;
    private static final int COLOR_ACCENT_GOLD           = 0xFFFFD700;

    /**
     * The colours are ARGB values, so the 0x80 and 0x40 top bytes make these overlays translucent
     * over the panel fill below them.
     */
    private static final int COLOR_LIST_SELECTED_BG      = 0x80224E68;
    private static final int COLOR_LIST_HOVER_BG         = 0x403A4C63;
    private static final int COLOR_LIST_AVAILABLE        = 0x00FF9BFF;
    private static final int COLOR_LIST_LOCKED           = 0xFFB71C1C;
    private static final int COLOR_LIST_COOLDOWN         = 0xFFFFF59D;

    private static final int COLOR_GROUP_ROW_BG          = 0x8020373F;
    private static final int COLOR_GROUP_ROW_BORDER      = COLOR_PANEL_BORDER;

    // Tabs
    private enum Tab {
        DETAILS,
        PARTY
    }
    /**
     * Chooses which right-panel body is drawn and which party buttons may show; switching to PARTY
     * clears the snapshot and asks for a new one.
     */
    private Tab currentTab = Tab.DETAILS;

    // Data
    private final String trainerId;
    /**
     * gradeGroups, selectedIndex and RowInfo.entryIndex all hold positions in this list, so it
     * must keep its order once rebuildGradeGroups has run.
     */
    private final List<OpenContractScreenPacket.ContractEntry> entries;
    /**
     * Starts on the first entry even when the list is empty, so every reader checks it against
     * entries.size() before indexing.
     */
    private int selectedIndex = 0;

    // Panels
    private int contentTop;
    /**
     * Set in init; all panel drawing, hit tests and scroll regions derive from this vertical span
     * and the panel x/width fields below.
     */
    private int contentBottom;
    private int leftPanelX;
    private int leftPanelWidth;
    private int rightPanelX;
    private int rightPanelWidth;

    // List scroll
    private int listScrollOffset = 0;
    /**
     * Recomputed on init and whenever a grade group is folded or opened; listScrollOffset is kept
     * within 0..maxListScroll.
     */
    private int maxListScroll = 0;

    // Details scroll
    private int detailScrollOffset = 0;
    /**
     * Recomputed on every Details render because the content height depends on the selected
     * entry's description, enemies and random rewards.
     */
    private int maxDetailScroll = 0;

    // Buttons
    private ContractButton acceptButton;
    private ContractButton closeButton;
    /**
     * The party buttons are created off-screen, and renderPartyPanel moves the ones in use each
     * frame before the update methods decide visibility.
     */
    private ContractButton inviteButton;
    private ContractButton leaveButton;
    private ContractButton kickButton;

    // Left list grouping
    private final Map<Integer, List<Integer>> gradeGroups = new HashMap<>();
    /**
     * Group keys sorted for display, so the highest grade index comes first and the -1 group for
     * unknown or empty grade tags comes last.
     */
    private final List<Integer> gradeOrder = new ArrayList<>();
    /**
     * Holds the grade keys whose entries are listed; buildRowLayout and
     * recalculateListScrollBounds both read it, so they agree on row positions.
     */
    private final Set<Integer> expandedGrades = new HashSet<>();

    // Animations
    private int guiTicks = 0;

    // Cooldowns
    private final long openedAtMillis;

    // Party state
    private SyncPartySnapshotPacket partySnapshot;
    /**
     * Names the contract whose party info is wanted; onPartySnapshotReceived drops packets for any
     * other contract, and a null value drops all of them.
     */
    private ResourceLocation currentContractId;

    // Hit rects
    private static class CandidateRow {
        final int index;
        final int top;
        final int bottom;
        CandidateRow(int i, int t, int b) { index = i; top = t; bottom = b; }
    }

    private static class MemberRow {
        final int index;
        final int top;
        final int bottom;
        MemberRow(int i, int t, int b) { index = i; top = t; bottom = b; }
    }

    /**
     * Cleared and refilled by each Party render, so clicks are tested against the rows drawn in
     * the last frame, not against live snapshot data.
     */
    private final List<CandidateRow> candidateRows = new ArrayList<>();
    /**
     * -1 means no candidate is selected; a new snapshot, a tab switch or a member click resets it.
     */
    private int selectedCandidateIndex = -1;

    private final List<MemberRow> memberRows = new ArrayList<>();
    private int selectedMemberIndex = -1;

    /**
     * Stores the trainer id shown in the header and sent with every request, and groups the
     * entries before any layout exists.
     */
    public ContractScreen(String trainerId, List<OpenContractScreenPacket.ContractEntry> entries) {
        super(Component.m_237113_("Contracts"));
        this.trainerId = trainerId;
        // A null list becomes an empty one, so the rest of the class can call isEmpty() and size()
        // without null checks.
        this.entries = entries == null ? new ArrayList<>() : entries;
        // Cooldown seconds in the entries are treated as counted from this moment;
        // computeRemainingCooldown subtracts the time elapsed since then.
        this.openedAtMillis = System.currentTimeMillis();

        // Grouping depends only on the entries, not on screen size, so it runs once here, while
        // scroll bounds wait for init.
        rebuildGradeGroups();
    }

    // -------------------------------------------------------------------------
    // Init / layout

    @Override
    protected void m_7856_() {
        // Computes the panel geometry from the screen size and rebuilds all five buttons, so it
        // can run again with a new size and produce a consistent layout.
        super.m_7856_();

        this.m_169413_();

        // The 6-pixel margins separate the panels from the header text and from the footer
        // buttons.
        contentTop = HEADER_HEIGHT + 6;
        contentBottom = this.f_96544_ - FOOTER_HEIGHT - 6;

        int totalContentWidth = this.f_96543_ - (SIDE_PADDING * 2);
        // For example, a 400-wide screen gives 360 usable pixels: the left panel is 108 wide at x
        // 20, and the right panel starts at 136 and is 244 wide.
        leftPanelWidth = (int) (totalContentWidth * 0.3);
        leftPanelX = SIDE_PADDING;
        rightPanelX = leftPanelX + leftPanelWidth + PANEL_GAP;
        rightPanelWidth = (this.f_96543_ - SIDE_PADDING) - rightPanelX;

        // Must run after contentTop and contentBottom are set, since the visible list height comes
        // from them; the detail scroll resets because its content may differ.
        recalculateListScrollBounds();
        detailScrollOffset = 0;
        maxDetailScroll = 0;

        // Keeps the snapshot filter in step with the default selection, so a reply for the first
        // entry is accepted even before any click.
        if (!entries.isEmpty() && selectedIndex >= 0 && selectedIndex < entries.size()) {
            currentContractId = entries.get(selectedIndex).contractId;
        }

        int buttonWidth = 120;
        int buttonHeight = 20;
        // With a 26-pixel footer and 20-pixel buttons this puts the Close button 3 pixels below
        // the footer top.
        int buttonY = this.f_96544_ - FOOTER_HEIGHT + ((FOOTER_HEIGHT - buttonHeight) / 2);

        // Placed at the origin for now; renderAcceptActionBox or renderPartyPanel moves it each
        // frame before it is drawn.
        acceptButton = new ContractButton(
                0, 0,
                buttonWidth, buttonHeight,
                Component.m_237113_("Accept Contract"),
                b -> onAcceptClicked()
        );

        // These three start far off-screen and inactive, so they cannot be clicked before a Party
        // render places them and the update methods enable them.
        inviteButton = new ContractButton(
                -1000, -1000,
                80, 20,
                Component.m_237113_("Invite"),
                b -> onInviteClicked()
        );
        inviteButton.f_93623_ = false;

        leaveButton = new ContractButton(
                -1000, -1000,
                90, 20,
                Component.m_237113_("Leave Party"),
                b -> onLeaveClicked()
        );
        leaveButton.f_93623_ = false;

        kickButton = new ContractButton(
                -1000, -1000,
                60, 20,
                Component.m_237113_("Kick"),
                b -> onKickClicked()
        );
        kickButton.f_93623_ = false;

        // Close is the only button with a fixed spot, centred in the footer; pressing it clears
        // the current screen when the client instance exists.
        int closeX = (this.f_96543_ - buttonWidth) / 2;
        closeButton = new ContractButton(
                closeX, buttonY,
                buttonWidth, buttonHeight,
                Component.m_237113_("Close"),
                b -> {
                    Minecraft mc = Minecraft.m_91087_();
                    if (mc != null) {
                        mc.m_91152_(null);
                    }
                }
        );

        // Registering the buttons makes the superclass draw them and pass clicks to them after
        // this class's own click handlers decline.
        this.m_142416_(acceptButton);
        this.m_142416_(inviteButton);
        this.m_142416_(leaveButton);
        this.m_142416_(kickButton);
        this.m_142416_(closeButton);
    }

    /**
     * Rebuilds the groups from scratch: each entry index joins the list for its grade position,
     * keys are sorted, and every group starts open.
     */
    private void rebuildGradeGroups() {
        gradeGroups.clear();
        gradeOrder.clear();
        expandedGrades.clear();

        for (int i = 0; i < entries.size(); i++) {
            OpenContractScreenPacket.ContractEntry e = entries.get(i);
            int gradeIdx = getGradeHierarchyIndex(e.requiredGradeTag);
            // Entries keep their list order inside a group, because indices are appended in
            // ascending order.
            gradeGroups.computeIfAbsent(gradeIdx, k -> new ArrayList<>()).add(i);
        }

        gradeOrder.addAll(gradeGroups.keySet());
        // Descending grade hierarchy, -1 last
        gradeOrder.sort((a, b) -> {
            // For example, keys {0, 3, -1, 7} sort to 7, 3, 0, -1: higher hierarchy positions
            // first and the ungraded group always last.
            if (a.equals(b)) return 0;
            if (a == -1) return 1;
            if (b == -1) return -1;
            return Integer.compare(b, a);
        });

        // All groups start open, so a new screen shows every contract under its heading.
        expandedGrades.addAll(gradeOrder);
    }

    /**
     * Adds one header height per group plus one row height per entry of each open group, and the
     * overflow past the visible height becomes the scroll range.
     */
    private void recalculateListScrollBounds() {
        int listHeight = contentBottom - contentTop - 12;
        int totalHeight = 0;

        for (int gradeKey : gradeOrder) {
            totalHeight += GROUP_ROW_HEIGHT;
            List<Integer> group = gradeGroups.get(gradeKey);
            if (group != null && expandedGrades.contains(gradeKey)) {
                totalHeight += group.size() * LIST_ROW_HEIGHT;
            }
        }

        // For example, two open groups of 3 and 5 entries give 2 × 18 + 8 × 22 = 212 pixels; with
        // 150 visible the range is 0..62, and the offset is pulled back into it.
        maxListScroll = Math.max(0, totalHeight - listHeight);
        if (listScrollOffset > maxListScroll) listScrollOffset = maxListScroll;
        if (listScrollOffset < 0) listScrollOffset = 0;
    }

    /**
     * Re-clamps the scroll afterwards, since folding a group can shrink the list below the current
     * offset.
     */
    private void toggleGradeExpanded(int gradeKey) {
        if (expandedGrades.contains(gradeKey)) expandedGrades.remove(gradeKey);
        else expandedGrades.add(gradeKey);
        recalculateListScrollBounds();
    }

    // -------------------------------------------------------------------------
    // Rendering

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Counts render calls, not game ticks, and drives the sub-line marquee in
        // renderContractRow.
        guiTicks++;

        // Background and panels go first and the widgets last, so buttons appear above the panel
        // fills.
        this.m_280273_(graphics);
        renderHeader(graphics);

        renderLeftPanel(graphics, mouseX, mouseY);
        renderRightPanel(graphics, mouseX, mouseY);

        // These run after the panels because the panel renders just moved the buttons, and
        // visibility for Accept depends on where it landed.
        updateAcceptButtonState();
        updateInviteButtonState();
        updateKickButtonState();
        updateLeaveButtonState();

        // The superclass draws the registered buttons using the shown and active flags just set.
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // A near-opaque black fill is drawn first, so areas the texture leaves transparent still
        // cover the world behind.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, COLOR_BG);
        g.m_280218_(BACKGROUND_TEXTURE, 0, 0, 0, 0, this.f_96543_, this.f_96544_);
    }

    private void renderHeader(GuiGraphics g) {
        // Both header lines are centred on the screen width; the second switches text when no
        // entries were supplied.
        String text = "Contracts \u2013 " + trainerId;
        g.m_280137_(this.f_96547_, text, this.f_96543_ / 2, 8, COLOR_TEXT_TITLE);

        String sub = entries.isEmpty() ? "No contracts available." :
                "Select a contract to view details or manage party.";
        g.m_280137_(this.f_96547_, sub, this.f_96543_ / 2, 20, COLOR_TEXT_SUBTLE);
    }

    // -------------------------------------------------------------------------
    // Left panel

    private void renderLeftPanel(GuiGraphics g, int mouseX, int mouseY) {
        // Draws the contract list inside a clip rectangle, so rows scrolled partly out of view are
        // cut at the list edges.
        int left = leftPanelX;
        int right = leftPanelX + leftPanelWidth;
        int top = contentTop;
        int bottom = contentBottom;

        g.m_280509_(left, top, right, bottom, COLOR_PANEL_BG);
        drawBorder(g, left, top, right, bottom, COLOR_PANEL_BORDER);

        g.m_280056_(this.f_96547_, "Contracts", left + 6, top + 4, COLOR_TEXT_TITLE, false);

        if (entries.isEmpty()) {
            g.m_280056_(this.f_96547_, "None available.",
                    left + 6, top + 22, COLOR_TEXT_MUTED, false);
            return;
        }

        // This list area must match the bounds used by handleLeftPanelClick and the scroll
        // handler, or clicks and wheel input would land on the wrong rows.
        int listTop = top + 18;
        int listBottom = bottom - 8;

        // Clipping starts here and is released by the no-argument call after the loop; drawing
        // between the two is limited to the list area.
        g.m_280588_(left, listTop, right, listBottom);

        List<RowInfo> rows = buildRowLayout(listTop);
        for (RowInfo row : rows) {
            // Rows wholly above or below the visible area are skipped, while rows crossing an edge
            // are drawn and clipped.
            if (row.bottom < listTop || row.top > listBottom) continue;
            // The hover test is inclusive at both ends, matching the inclusive row test in
            // handleLeftPanelClick.
            boolean hovered = mouseX >= left && mouseX <= right
                    && mouseY >= row.top && mouseY <= row.bottom;
            if (row.type == RowInfo.Type.HEADER) {
                renderGradeHeaderRow(g, row, hovered, right);
            } else {
                renderContractRow(g, row, hovered, right);
            }
        }

        g.m_280618_();

        // The hint appears only when the content is taller than the list, that is, when the scroll
        // range is positive.
        if (maxListScroll > 0) {
            String hint = "Scroll";
            int hw = this.f_96547_.m_92895_(hint);
            g.m_280056_(this.f_96547_, hint,
                    right - 6 - hw, bottom - 10,
                    COLOR_TEXT_MUTED, false);
        }
    }

    /**
     * One laid-out list row: a grade header, or a contract row pointing at its entry index, with
     * screen-space top and bottom already shifted by the scroll.
     */
    private static class RowInfo {
        enum Type { HEADER, MISSION }
        final Type type;
        final int gradeKey;
        final int entryIndex;
        final int top;
        final int bottom;
        RowInfo(Type t, int gk, int ei, int tp, int bt) {
            type = t; gradeKey = gk; entryIndex = ei; top = tp; bottom = bt;
        }
    }

    /**
     * Walks the sorted groups and stacks rows from listTop upward by the scroll offset, so the
     * same call serves both drawing and click tests.
     */
    private List<RowInfo> buildRowLayout(int listTop) {
        List<RowInfo> rows = new ArrayList<>();
        // For example, with offset 30 and listTop 50 the first header spans 20..38 and the first
        // contract row below it spans 38..60.
        int y = listTop - listScrollOffset;

        for (int gk : gradeOrder) {
            int ht = y;
            int hb = ht + GROUP_ROW_HEIGHT;
            rows.add(new RowInfo(RowInfo.Type.HEADER, gk, -1, ht, hb));
            y = hb;

            if (expandedGrades.contains(gk)) {
                List<Integer> group = gradeGroups.get(gk);
                if (group != null) {
                    for (int idx : group) {
                        int rt = y;
                        int rb = rt + LIST_ROW_HEIGHT;
                        rows.add(new RowInfo(RowInfo.Type.MISSION, gk, idx, rt, rb));
                        y = rb;
                    }
                }
            }
        }
        return rows;
    }

    /**
     * Draws the fold header with an inset border, a prefix glyph that differs for open and folded
     * groups, and the group label after it.
     */
    private void renderGradeHeaderRow(GuiGraphics g, RowInfo row, boolean hovered, int panelRight) {
        int left = leftPanelX + 2;
        int right = panelRight - 2;

        // Hovering only lifts the alpha and shade of the fill, so the header brightens under the
        // mouse.
        int bg = hovered ? 0xA0203740 : COLOR_GROUP_ROW_BG;
        g.m_280509_(left, row.top + 1, right, row.bottom - 1, bg);
        drawBorder(g, left, row.top + 1, right, row.bottom - 1, COLOR_GROUP_ROW_BORDER);

        boolean expanded = expandedGrades.contains(row.gradeKey);
        String prefix = expanded ? "\u25be" : "\u25b8";
        String gradeText = getGradeGroupLabel(row.gradeKey);

        int textX = left + 6;
        int textY = row.top + 4;
        g.m_280056_(this.f_96547_, prefix, textX, textY, COLOR_ACCENT_TEAL, false);
        g.m_280056_(this.f_96547_, gradeText,
                textX + this.f_96547_.m_92895_(prefix) + 4, textY,
                COLOR_TEXT_SUBTLE, false);
    }

    /**
     * Position in this array is the grade key: higher positions sort first in the list and map to
     * harder difficulty labels.
     */
    private static final String[] GRADE_HIERARCHY = {
            "grade_grade5", "grade_grade4", "grade_grade3", "grade_semi2",
            "grade_grade2", "grade_semi1", "grade_grade1", "grade_specialgrade"
    };

    /**
     * Parallel to GRADE_HIERARCHY, so the same index gives the display name for a tag.
     */
    private static final String[] GRADE_DISPLAY_NAMES = {
            "Grade 5", "Grade 4", "Grade 3", "Semi-Grade 2",
            "Grade 2", "Semi-Grade 1", "Grade 1", "Special Grade"
    };

    /**
     * Returns -1 for null, empty or unmatched tags, and those entries fall into the trailing
     * "Other" group.
     */
    private static int getGradeHierarchyIndex(String gradeTag) {
        if (gradeTag == null || gradeTag.isEmpty()) return -1;
        for (int i = 0; i < GRADE_HIERARCHY.length; i++) {
            if (GRADE_HIERARCHY[i].equals(gradeTag)) return i;
        }
        return -1;
    }

    /**
     * Any key outside the display-name range, including -1, gets the shared "Other Contracts"
     * label.
     */
    private static String getGradeGroupLabel(int gradeKey) {
        if (gradeKey >= 0 && gradeKey < GRADE_DISPLAY_NAMES.length) {
            return GRADE_DISPLAY_NAMES[gradeKey] + " Contracts";
        }
        return "Other Contracts";
    }

    /**
     * Draws one contract: a selection or hover fill, a left accent bar when selected, the name
     * line, and a sub-line joining difficulty, arena, player count and status.
     */
    private void renderContractRow(GuiGraphics g, RowInfo row,
                                   boolean hovered, int panelRight) {

        OpenContractScreenPacket.ContractEntry e = entries.get(row.entryIndex);
        boolean selected = row.entryIndex == selectedIndex;

        // Zero means no fill at all; selection takes priority over hover.
        int bg = 0x00000000;
        if (selected) bg = COLOR_LIST_SELECTED_BG;
        else if (hovered) bg = COLOR_LIST_HOVER_BG;

        if (bg != 0) {
            g.m_280509_(leftPanelX + 2, row.top + 1,
                    panelRight - 2, row.bottom - 1, bg);
        }

        // A 2-pixel accent strip at the row's left edge marks the selected contract even while the
        // row is hovered.
        if (selected) {
            g.m_280509_(leftPanelX + 2, row.top + 1,
                    leftPanelX + 4, row.bottom - 1, COLOR_ACCENT_PINK);
        }

        int textX = leftPanelX + 8;
        int nameY = row.top + 3;
        g.m_280056_(this.f_96547_, "\u25ba " + e.displayName, textX, nameY,
                COLOR_TEXT_TITLE, false);

        // Parts are joined with a separator only when something came before, so a grade_grade3
        // forest contract for 2 to 4 players that is available reads "Normal · Forest arena · 2–4
        // players · Available".
        StringBuilder sub = new StringBuilder();
        String diff = getDifficultyLabelForGrade(e.requiredGradeTag);
        if (!diff.isEmpty()) sub.append(diff);

        if (e.arenaType != null && !e.arenaType.isEmpty()) {
            if (sub.length() > 0) sub.append(" \u00b7 ");
            sub.append(capitalize(e.arenaType)).append(" arena");
        }

        // The player part is skipped unless both bounds are positive, and equal bounds print a
        // single number.
        if (e.minPlayers > 0 && e.maxPlayers > 0) {
            if (sub.length() > 0) sub.append(" \u00b7 ");
            if (e.minPlayers == e.maxPlayers)
                sub.append(e.minPlayers).append(" players");
            else
                sub.append(e.minPlayers).append("\u2013").append(e.maxPlayers).append(" players");
        }

        // Unmet requirements win over cooldown, and a cooldown already run out during this screen
        // shows as Available.
        String status;
        int statusColor = COLOR_LIST_AVAILABLE;

        if (!e.meetsAllRequirements) {
            status = "Locked";
            statusColor = COLOR_LIST_LOCKED;
        } else if (e.onCooldown) {
            // Counts down live while the screen stays open, because the remaining time is measured
            // against openedAtMillis.
            int rem = computeRemainingCooldown(e);
            if (rem > 0) {
                status = formatCooldownShort(rem);
                statusColor = COLOR_LIST_COOLDOWN;
            } else {
                status = "Available";
            }
        } else {
            status = "Available";
        }

        if (sub.length() > 0) sub.append(" \u00b7 ");
        sub.append(status);

        String subStr = sub.toString();

        // When the hovered sub-line is too wide, it slides left one pixel every 6 render calls
        // until its end is visible, holds for 40 steps, then starts over.
        int scrollX = textX;
        int maxWidth = leftPanelWidth - 12;
        int subWidth = this.f_96547_.m_92895_(subStr);

        // For example, an overflow of 30 gives a 70-step cycle: the offset climbs 0..30 and then
        // stays at 30 for the last 40 steps.
        if (subWidth > maxWidth && hovered) {
            int overflow = subWidth - maxWidth;
            int cycle = overflow + 40;
            int t = (guiTicks / 6) % cycle;
            int offset = Math.min(t, overflow);
            scrollX -= offset;
        }

        g.m_280056_(this.f_96547_, subStr, scrollX, row.top + 13,
                statusColor, false);
    }

    // -------------------------------------------------------------------------
    // Right panel (Details / Party tabs)

    private void renderRightPanel(GuiGraphics g, int mouseX, int mouseY) {
        // Draws the frame and tabs, then hands the area below the tab strip to the Details or
        // Party body.
        int left = rightPanelX;
        int right = rightPanelX + rightPanelWidth;
        int top = contentTop;
        int bottom = contentBottom;

        g.m_280509_(left, top, right, bottom, COLOR_PANEL_BG);
        drawBorder(g, left, top, right, bottom, COLOR_PANEL_BORDER);

        renderRightTabs(g);

        // The body starts 20 pixels down, clear of the 14-pixel tabs drawn at contentTop + 4.
        int innerTop = top + 20;

        if (currentTab == Tab.PARTY) {
            renderPartyPanel(g, innerTop, bottom);
        } else {
            renderDetailsPanel(g, innerTop, bottom);
        }
    }

    /**
     * Tab size and positions here must match handleRightTabClick, which repeats the same numbers
     * for hit-testing.
     */
    private void renderRightTabs(GuiGraphics g) {
        int tabWidth = 70;
        int tabHeight = 14;
        int tabY = contentTop + 4;

        int x1 = rightPanelX + 8;
        int x2 = x1 + tabWidth + 4;

        renderTab(g, x1, tabY, tabWidth, tabHeight,
                currentTab == Tab.DETAILS, "Details");

        renderTab(g, x2, tabY, tabWidth, tabHeight,
                currentTab == Tab.PARTY, "Party");
    }

    private void renderTab(GuiGraphics g, int x, int y, int w, int h,
                           boolean active, String label) {

        // The active tab uses the inner panel colour and brighter text, so it reads as joined to
        // the body.
        int bg = active ? COLOR_PANEL_BG_INNER : 0xFF111820;
        g.m_280509_(x, y, x + w, y + h, bg);
        drawBorder(g, x, y, x + w, y + h, COLOR_PANEL_BORDER);

        int color = active ? COLOR_TEXT_TITLE : COLOR_TEXT_SUBTLE;
        g.m_280137_(this.f_96547_, label,
                x + w / 2, y + (h - 8) / 2,
                color);
    }

    // --------------------------------------------------------------
    // Details tab (scrollable)

    private void renderDetailsPanel(GuiGraphics g, int top, int bottom) {
        // Guards against an empty list or an out-of-range selection before any entry is read.
        if (entries.isEmpty() || selectedIndex < 0 || selectedIndex >= entries.size()) {
            g.m_280056_(this.f_96547_, "No contract selected.",
                    rightPanelX + 8, top + 8, COLOR_TEXT_MUTED, false);
            return;
        }

        OpenContractScreenPacket.ContractEntry e = entries.get(selectedIndex);

        int x = rightPanelX + 8;
        int maxTextWidth = rightPanelWidth - 16;

        // The height is estimated from the same constants the boxes use, so the scroll range can
        // be set before drawing.
        int contentHeight = computeDetailContentHeight(e, maxTextWidth);
        int visibleHeight = bottom - top - 12;

        // The offset is re-clamped every frame because a newly selected entry may be shorter than
        // the previous one.
        maxDetailScroll = Math.max(0, contentHeight - visibleHeight);
        if (detailScrollOffset < 0) detailScrollOffset = 0;
        if (detailScrollOffset > maxDetailScroll) detailScrollOffset = maxDetailScroll;

        int clipLeft = rightPanelX + 1;
        int clipRight = rightPanelX + rightPanelWidth - 1;
        int clipTop = top + 2;
        int clipBottom = bottom - 2;

        // The clip keeps scrolled content inside the panel border; it is released after the last
        // box.
        g.m_280588_(clipLeft, clipTop, clipRight, clipBottom);

        // Content is drawn shifted up by the offset, so scrolling moves every box together.
        int y = top + 6 - detailScrollOffset;

        g.m_280056_(this.f_96547_, e.displayName, x, y,
                COLOR_TEXT_TITLE, false);
        y += 12;

        if (e.description != null && !e.description.isEmpty()) {
            // The description wraps to the text width and each wrapped line advances 9 pixels, the
            // same step computeDetailContentHeight counts.
            for (FormattedCharSequence line :
                    this.f_96547_.m_92923_(Component.m_237113_(e.description),
                            maxTextWidth)) {
                g.m_280649_(this.f_96547_, line, x, y,
                        COLOR_TEXT_SUBTLE, false);
                y += 9;
            }
        } else {
            g.m_280056_(this.f_96547_, "(No description.)",
                    x, y, COLOR_TEXT_MUTED, false);
            y += 10;
        }

        y += 4;

        // Each box returns its bottom edge and the next starts 4 pixels lower, so the boxes stack
        // without overlap whatever their heights.
        y = renderAcceptCostBox(g, e, x, y, maxTextWidth);
        y = renderRespawnBox(g, e, x, y + 4, maxTextWidth);
        y = renderRequirementsBox(g, e, x, y + 4, maxTextWidth);
        y = renderArenaBox(g, e, x, y + 4, maxTextWidth);
        y = renderEnemiesBox(g, e, x, y + 4, maxTextWidth);
        y = renderRewardsBox(g, e, x, y + 4, maxTextWidth);
        renderAcceptActionBox(g, e, x, y + 4, maxTextWidth);

        g.m_280618_();
    }

    /**
     * The fixed parts add up to 12 + 202 + 52 + 76 + 52 = 394 pixels, the same total the drawn
     * boxes take, including their gaps; to that are added the description lines, extra enemy lines
     * and 18 pixels per random reward.
     */
    private int computeDetailContentHeight(OpenContractScreenPacket.ContractEntry e, int maxTextWidth) {
        int y = 12;

        if (e.description != null && !e.description.isEmpty()) {
            int lines = this.f_96547_.m_92923_(Component.m_237113_(e.description), maxTextWidth).size();
            y += lines * 9;
        } else {
            y += 10;
        }

        // Covers the 4-pixel gap after the description and the cost, respawn, requirements, arena
        // and base enemies boxes with their spacing.
        y += 202;

        int mobCount = e.mobs != null ? e.mobs.size() : 0;
        // Past three enemies each extra line adds 10 pixels, the same growth renderEnemiesBox
        // applies.
        if (mobCount > 3) y += (mobCount - 3) * 10;

        y += 52;
        int rndCount = e.randomRewards != null ? e.randomRewards.size() : 0;
        // The random-reward term grows 18 per entry, matching the per-row step in
        // renderRewardsBox.
        y += 72 + rndCount * 18 + 4;

        y += 52;

        return y;
    }

    /**
     * A 42-pixel box showing the item and count needed to accept, or a free line when the stack is
     * null or empty.
     */
    private int renderAcceptCostBox(GuiGraphics g, OpenContractScreenPacket.ContractEntry e,
                                    int x, int y, int maxWidth) {

        int boxTop = y + 2;
        int boxBottom = boxTop + 42;
        g.m_280509_(x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(g, x, boxTop, x + maxWidth, boxBottom, COLOR_ACCENT_GOLD);

        int cx = x + 4;
        int cy = boxTop + 3;

        g.m_280056_(this.f_96547_, "Accept Cost", cx, cy, COLOR_ACCENT_GOLD, false);
        cy += 11;
        g.m_280509_(cx, cy, x + maxWidth - 4, cy + 1, COLOR_ACCENT_GOLD);
        cy += 3;

        if (e.acceptCost != null && !e.acceptCost.m_41619_()) {
            ItemStack cost = e.acceptCost;
            // The icon and its count overlay sit 2 pixels above the text baseline, and the label
            // starts 20 pixels right, past the 16-pixel icon.
            g.m_280480_(cost, cx, cy - 2);
            g.m_280370_(this.f_96547_, cost, cx, cy - 2);

            String line = formatItemStackLabel(cost) + " required";
            g.m_280056_(this.f_96547_, line,
                    cx + 20, cy + 4,
                    COLOR_TEXT_SUBTLE, false);
        } else {
            g.m_280056_(this.f_96547_, "Free (no cost)",
                    cx, cy + 4,
                    COLOR_TEXT_OK, false);
        }

        return boxBottom;
    }

    /**
     * Shows the respawn seconds in long form; zero or less reads as ready now.
     */
    private int renderRespawnBox(GuiGraphics g, OpenContractScreenPacket.ContractEntry e, int x, int y, int maxWidth) {
        int boxTop = y + 2;
        int boxBottom = boxTop + 36;
        g.m_280509_(x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(g, x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BORDER);

        int cx = x + 4;
        int cy = boxTop + 3;

        g.m_280056_(this.f_96547_, "Respawn Time", cx, cy, COLOR_ACCENT_TEAL, false);
        cy += 11;
        g.m_280509_(cx, cy, x + maxWidth - 4, cy + 1, 0xFF404040);
        cy += 3;

        String txt = "Returns " + formatCooldownLong(e.respawnSeconds) + " after completion";
        g.m_280056_(this.f_96547_, txt, cx, cy, COLOR_TEXT_SUBTLE, false);

        return boxBottom;
    }

    /**
     * Each requirement value is green when its matching flag on the entry is true and red
     * otherwise; empty lists read as Any.
     */
    private int renderRequirementsBox(GuiGraphics g, OpenContractScreenPacket.ContractEntry e, int x, int y, int maxWidth) {
        int boxTop = y + 2;
        int boxBottom = boxTop + 50;
        g.m_280509_(x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(g, x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BORDER);

        int cx = x + 4;
        int cy = boxTop + 3;

        g.m_280056_(this.f_96547_, "Requirements", cx, cy, COLOR_TEXT_TITLE, false);
        cy += 11;
        g.m_280509_(cx, cy, x + maxWidth - 4, cy + 1, 0xFF404040);
        cy += 3;

        // The value is placed right after the label by measuring the label's width with the screen
        // font.
        g.m_280056_(this.f_96547_, "Grade: ", cx, cy, COLOR_TEXT_SUBTLE, false);
        g.m_280056_(this.f_96547_, formatGradeValue(e.requiredGradeTag),
                cx + this.f_96547_.m_92895_("Grade: "), cy,
                e.meetsGrade ? COLOR_TEXT_OK : COLOR_TEXT_ERROR, false);
        cy += 10;

        g.m_280056_(this.f_96547_, "Faction: ", cx, cy, COLOR_TEXT_SUBTLE, false);
        g.m_280056_(this.f_96547_, formatFactionList(e.allowedFactions),
                cx + this.f_96547_.m_92895_("Faction: "), cy,
                e.meetsFaction ? COLOR_TEXT_OK : COLOR_TEXT_ERROR, false);
        cy += 10;

        g.m_280056_(this.f_96547_, "Techniques: ", cx, cy, COLOR_TEXT_SUBTLE, false);
        g.m_280056_(this.f_96547_, formatTechniqueList(e.requiredTechniqueTags),
                cx + this.f_96547_.m_92895_("Techniques: "), cy,
                e.meetsTechniques ? COLOR_TEXT_OK : COLOR_TEXT_ERROR, false);

        return boxBottom;
    }

    /**
     * Prints arena type, player bounds and a derived group type; a missing arena type prints
     * Unknown.
     */
    private int renderArenaBox(GuiGraphics g, OpenContractScreenPacket.ContractEntry e, int x, int y, int maxWidth) {
        int boxTop = y + 2;
        int boxBottom = boxTop + 44;
        g.m_280509_(x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(g, x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BORDER);

        int cx = x + 4;
        int cy = boxTop + 3;

        g.m_280056_(this.f_96547_, "Arena & Party", cx, cy, COLOR_TEXT_TITLE, false);
        cy += 11;
        g.m_280509_(cx, cy, x + maxWidth - 4, cy + 1, 0xFF404040);
        cy += 3;

        String arena = (e.arenaType != null && !e.arenaType.isEmpty())
                ? capitalize(e.arenaType) : "Unknown";
        g.m_280056_(this.f_96547_, "Arena: " + arena, cx, cy, COLOR_TEXT_SUBTLE, false);
        cy += 10;

        String players;
        if (e.minPlayers == e.maxPlayers) players = "Players: " + e.minPlayers;
        else players = "Players: " + e.minPlayers + "\u2013" + e.maxPlayers;

        g.m_280056_(this.f_96547_, players, cx, cy, COLOR_TEXT_SUBTLE, false);
        cy += 10;

        // For example, bounds 1 and 1 give Solo, 1 and 2 give Duo / Group, and 2 and 4 give Group.
        String type = (e.minPlayers <= 1 && e.maxPlayers <= 1) ? "Type: Solo"
                : (e.maxPlayers <= 2 ? "Type: Duo / Group" : "Type: Group");

        g.m_280056_(this.f_96547_, type, cx, cy, COLOR_TEXT_SUBTLE, false);

        return boxBottom;
    }

    /**
     * The box is 48 pixels for up to three enemies and grows by 10 for each one past that; for
     * example, five enemies make it 68.
     */
    private int renderEnemiesBox(GuiGraphics g, OpenContractScreenPacket.ContractEntry e, int x, int y, int maxWidth) {
        int boxTop = y + 2;
        int count = (e.mobs != null ? e.mobs.size() : 0);
        int baseHeight = 48;
        if (count > 3) baseHeight += (count - 3) * 10;
        int boxBottom = boxTop + baseHeight;

        g.m_280509_(x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(g, x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BORDER);

        int cx = x + 4;
        int cy = boxTop + 3;

        g.m_280056_(this.f_96547_, "Enemies", cx, cy, COLOR_TEXT_TITLE, false);
        cy += 11;
        g.m_280509_(cx, cy, x + maxWidth - 4, cy + 1, 0xFF404040);
        cy += 3;

        if (e.mobs == null || e.mobs.isEmpty()) {
            g.m_280056_(this.f_96547_, "None", cx, cy, COLOR_TEXT_MUTED, false);
            return boxBottom;
        }

        // Each enemy line shows the type and count, with a marker when the summary says attributes
        // are buffed.
        for (OpenContractScreenPacket.MobSummary mob : e.mobs) {
            String line = mob.entityType.toString() + " \u00d7" + mob.count;
            if (mob.hasAttributeBuffs) line += " (buffed)";
            g.m_280056_(this.f_96547_, line, cx, cy, COLOR_TEXT_SUBTLE, false);
            cy += 10;
        }

        return boxBottom;
    }

    /**
     * Lists the quest and repeat rewards with icons, then each random reward with its chance, in a
     * box 68 pixels tall plus 18 per random reward.
     */
    private int renderRewardsBox(GuiGraphics g, OpenContractScreenPacket.ContractEntry e, int x, int y, int maxWidth) {
        int boxTop = y + 2;
        int rnd = e.randomRewards != null ? e.randomRewards.size() : 0;
        int baseHeight = 68 + rnd * 18;
        int boxBottom = boxTop + baseHeight;

        g.m_280509_(x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(g, x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BORDER);

        int cx = x + 4;
        int cy = boxTop + 3;

        g.m_280056_(this.f_96547_, "Rewards", cx, cy, COLOR_TEXT_TITLE, false);
        cy += 11;
        g.m_280509_(cx, cy, x + maxWidth - 4, cy + 1, 0xFF404040);
        cy += 3;

        // Quest Reward
        g.m_280056_(this.f_96547_, "Quest:", cx, cy + 4, COLOR_TEXT_SUBTLE, false);
        // A null reward or an empty stack prints None in the icon column instead of an icon.
        if (e.questReward != null && !e.questReward.stack.m_41619_()) {
            ItemStack qs = e.questReward.stack;
            g.m_280480_(qs, cx + 46, cy - 2);
            g.m_280370_(this.f_96547_, qs, cx + 46, cy - 2);
            String label = formatItemStackLabel(qs);
            if (e.questReward.isOverride) label += " (custom)";
            g.m_280056_(this.f_96547_, label, cx + 66, cy + 4, COLOR_TEXT_OK, false);
        } else {
            g.m_280056_(this.f_96547_, "None", cx + 46, cy + 4, COLOR_TEXT_MUTED, false);
        }
        cy += 18;

        // Repeat Reward
        g.m_280056_(this.f_96547_, "Repeat:", cx, cy + 4, COLOR_TEXT_SUBTLE, false);
        if (e.repeatReward != null && !e.repeatReward.stack.m_41619_()) {
            ItemStack rs = e.repeatReward.stack;
            g.m_280480_(rs, cx + 46, cy - 2);
            g.m_280370_(this.f_96547_, rs, cx + 46, cy - 2);
            String label = formatItemStackLabel(rs);
            if (e.repeatReward.isOverride) label += " (custom)";
            g.m_280056_(this.f_96547_, label, cx + 66, cy + 4, COLOR_TEXT_OK, false);
        } else {
            g.m_280056_(this.f_96547_, "None", cx + 46, cy + 4, COLOR_TEXT_MUTED, false);
        }
        // The repeat row leaves 24 pixels, not 18, before the random heading; the 68-pixel base
        // height already counts this spacing.
        cy += 24;

        // Random Rewards
        g.m_280056_(this.f_96547_, "Random:", cx, cy, COLOR_TEXT_SUBTLE, false);
        cy += 10;

        if (e.randomRewards == null || e.randomRewards.isEmpty()) {
            g.m_280056_(this.f_96547_, "None", cx + 10, cy, COLOR_TEXT_MUTED, false);
            return boxBottom;
        }

        // Each random reward takes an 18-pixel row with its icon indented 10 pixels under the
        // heading.
        for (OpenContractScreenPacket.RandomRewardEntry rr : e.randomRewards) {
            ItemStack is = rr.stack;
            g.m_280480_(is, cx + 10, cy - 2);
            g.m_280370_(this.f_96547_, is, cx + 10, cy - 2);

            String txt = formatItemStackLabel(is) + " \u2013 " + formatChance(rr.chance);
            g.m_280056_(this.f_96547_, txt, cx + 30, cy + 4,
                    COLOR_TEXT_SUBTLE, false);
            cy += 18;
        }

        return boxBottom;
    }

    /**
     * Shows whether the selected contract can be accepted and pins the Accept button to this box's
     * bottom-right corner, so it scrolls with the details.
     */
    private int renderAcceptActionBox(GuiGraphics g, OpenContractScreenPacket.ContractEntry e,
                                      int x, int y, int maxWidth) {

        int boxTop = y + 2;
        int boxBottom = boxTop + 52;
        g.m_280509_(x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(g, x, boxTop, x + maxWidth, boxBottom, COLOR_PANEL_BORDER);

        int cx = x + 4;
        int cy = boxTop + 3;

        g.m_280056_(this.f_96547_, "Accept Contract", cx, cy, COLOR_TEXT_TITLE, false);
        cy += 11;
        g.m_280509_(cx, cy, x + maxWidth - 4, cy + 1, 0xFF404040);
        cy += 3;

        int remaining = computeRemainingCooldown(e);

        int statusColor;
        String reason;

        // Missing requirements are reported before cooldown, using the same order as the list
        // status and the button's active rule.
        if (!e.meetsAllRequirements) {
            statusColor = COLOR_TEXT_ERROR;
            reason = "Missing requirements";
        } else if (e.onCooldown && remaining > 0) {
            statusColor = COLOR_LIST_COOLDOWN;
            reason = "On cooldown: " + formatCooldownLong(remaining);
        } else {
            statusColor = COLOR_TEXT_OK;
            reason = "Ready to accept!";
        }

        g.m_280056_(this.f_96547_, reason, cx, cy, statusColor, false);

        // Accept button sits in this box; host-only is enforced by updateAcceptButtonState
        if (acceptButton != null) {
            int btnW = acceptButton.m_5711_();
            int btnH = acceptButton.m_93694_();

            // The button is only moved here; updateAcceptButtonState later hides it if this
            // position falls outside the visible details area.
            acceptButton.m_252865_(x + maxWidth - btnW - 6);
            acceptButton.m_253211_(boxBottom - btnH - 6);
        }

        return boxBottom;
    }

    // -------------------------------------------------------------------------
    // Party panel

    private void renderPartyPanel(GuiGraphics g, int top, int bottom) {
        // Rebuilds the member and candidate hit rows from the current snapshot each frame, then
        // places the party buttons below the boxes.
        int x = rightPanelX + 8;
        // Clearing first means a frame that returns early leaves no rows, so stale clicks cannot
        // select anything.
        candidateRows.clear();
        memberRows.clear();

        if (entries.isEmpty() || selectedIndex < 0 || selectedIndex >= entries.size()) {
            g.m_280056_(this.f_96547_, "No contract selected.", x, top + 8, COLOR_TEXT_MUTED, false);
            return;
        }

        OpenContractScreenPacket.ContractEntry e = entries.get(selectedIndex);

        // Until a snapshot for this contract and trainer arrives, only a waiting message is drawn
        // and no rows or buttons are placed.
        if (partySnapshot == null ||
                !partySnapshot.getAssignmentId().equals(e.contractId) ||
                !partySnapshot.getGiverId().equals(trainerId)) {

            g.m_280056_(this.f_96547_, "Party \u2013 " + e.displayName, x, top + 4, COLOR_TEXT_TITLE, false);
            g.m_280056_(this.f_96547_, "Fetching party info...", x, top + 18, COLOR_TEXT_SUBTLE, false);
            return;
        }

        SyncPartySnapshotPacket snap = partySnapshot;

        int right = rightPanelX + rightPanelWidth;

        // Clipping covers the boxes and is released at the end of this method.
        g.m_280588_(rightPanelX + 1, top + 2, right - 1, bottom - 2);

        int y = top + 4;

        g.m_280056_(this.f_96547_, "Party \u2013 " + e.displayName, x, y, COLOR_TEXT_TITLE, false);
        y += 12;

        String playersReq = (snap.getMinPlayers() == snap.getMaxPlayers())
                ? "Required players: " + snap.getMinPlayers()
                : "Required players: " + snap.getMinPlayers() + "\u2013" + snap.getMaxPlayers();

        g.m_280056_(this.f_96547_, playersReq, x, y, COLOR_TEXT_SUBTLE, false);
        y += 12;

        // Player Party Box
        int mbBoxTop = y + 2;
        // For example, five members make the box 60 + 2 × 10 = 80 pixels tall.
        int mbBoxBottom = mbBoxTop + 60;
        if (snap.hasParty() && snap.getMembers().size() > 3) mbBoxBottom += (snap.getMembers().size() - 3) * 10;
        int mbBoxRight = rightPanelX + rightPanelWidth - 8;

        g.m_280509_(x, mbBoxTop, mbBoxRight, mbBoxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(g, x, mbBoxTop, mbBoxRight, mbBoxBottom, COLOR_PANEL_BORDER);

        int cx = x + 4;
        int cy = mbBoxTop + 3;

        g.m_280056_(this.f_96547_, "Current Party", cx, cy, COLOR_TEXT_TITLE, false);
        cy += 11;
        g.m_280509_(cx, cy, mbBoxRight - 4, cy + 1, 0xFF404040);
        cy += 3;

        if (!snap.hasParty()) {
            g.m_280056_(this.f_96547_, "No party. Solo run.", cx, cy, COLOR_TEXT_MUTED, false);
        } else {
            g.m_280056_(this.f_96547_, "Host: " + (snap.getHostName() == null ? "?" : snap.getHostName()),
                    cx, cy, COLOR_TEXT_OK, false);
            cy += 10;

            if (snap.getMembers().isEmpty()) {
                g.m_280056_(this.f_96547_, "(No members)", cx, cy, COLOR_TEXT_MUTED, false);
            } else {
                // idx is the position in the snapshot's member list, so selectedMemberIndex can
                // index getMembers() directly.
                int idx = 0;
                for (SyncPartySnapshotPacket.MemberInfo m : snap.getMembers()) {
                    int rt = cy;
                    int rb = cy + 10;

                    if (idx == selectedMemberIndex) {
                        g.m_280509_(cx - 2, rt - 1, mbBoxRight - 6, rb + 1, COLOR_LIST_SELECTED_BG);
                    }

                    String line = m.name + (m.isHost ? " (Host)" : "");
                    int color = m.isHost ? COLOR_TEXT_OK : COLOR_TEXT_SUBTLE;
                    g.m_280056_(this.f_96547_, line, cx, cy, color, false);

                    // The recorded span is the 10-pixel line; the selection fill reaches one pixel
                    // beyond it on each side.
                    memberRows.add(new MemberRow(idx, rt, rb));

                    cy += 10;
                    idx++;
                }
            }
        }

        y = mbBoxBottom + 6;

        // Online Players Box
        int cbTop = y + 2;
        // The candidate box allows four lines in 80 pixels and grows 10 per extra candidate.
        int cbBottom = cbTop + 80;

        if (snap.getCandidates() != null && snap.getCandidates().size() > 4) {
            cbBottom += (snap.getCandidates().size() - 4) * 10;
        }

        g.m_280509_(x, cbTop, mbBoxRight, cbBottom, COLOR_PANEL_BG_INNER);
        drawBorder(g, x, cbTop, mbBoxRight, cbBottom, COLOR_PANEL_BORDER);

        cx = x + 4;
        cy = cbTop + 3;

        g.m_280056_(this.f_96547_, "Online Players", cx, cy, COLOR_TEXT_TITLE, false);
        cy += 11;
        g.m_280509_(cx, cy, mbBoxRight - 4, cy + 1, 0xFF404040);
        cy += 3;

        if (snap.getCandidates().isEmpty()) {
            g.m_280056_(this.f_96547_, "No other players.", cx, cy, COLOR_TEXT_MUTED, false);
        } else {
            int idx = 0;
            for (SyncPartySnapshotPacket.CandidateInfo c : snap.getCandidates()) {
                int rt = cy;
                int rb = cy + 10;

                if (idx == selectedCandidateIndex) {
                    g.m_280509_(cx - 2, rt - 1, mbBoxRight - 6, rb + 1, COLOR_LIST_SELECTED_BG);
                }

                // A candidate who can join is labelled so; otherwise the server's reason is shown
                // when present, else only the name.
                String line = c.name + (c.canJoin ? " \u2013 can join"
                        : (c.reason == null || c.reason.isEmpty() ? "" : " \u2013 " + c.reason));

                int color = c.canJoin ? COLOR_TEXT_OK : COLOR_TEXT_WARN;

                g.m_280056_(this.f_96547_, line, cx, cy, color, false);
                candidateRows.add(new CandidateRow(idx, rt, rb));

                cy += 10;
                idx++;
            }
        }

        // Buttons row
        boolean isHost = isViewerHost();
        // The button layout depends on the viewer's role: host, other party member, or not in a
        // party.
        boolean inParty = snap.hasParty();

        int btnY = cbBottom + 8;
        // Keeps the button row at least 24 pixels above the body bottom even when the boxes grow
        // past it.
        if (btnY > bottom - 24) btnY = bottom - 24;

        if (isHost) {
            // Accept + Invite + Kick
            int btnGap = 4;
            int acceptW = acceptButton.m_5711_();
            int inviteW = inviteButton.m_5711_();
            int kickW = kickButton.m_5711_();

            // Buttons line up from the box's right edge with 4-pixel gaps; for example, with right
            // edge R, Accept is at R − 120, Invite at R − 204 and Kick at R − 268.
            int acceptX = mbBoxRight - acceptW;
            int inviteX = acceptX - btnGap - inviteW;
            int kickX = inviteX - btnGap - kickW;

            acceptButton.m_252865_(acceptX);
            acceptButton.m_253211_(btnY);

            inviteButton.m_252865_(inviteX);
            inviteButton.m_253211_(btnY);

            kickButton.m_252865_(kickX);
            kickButton.m_253211_(btnY);
        } else if (inParty) {
            // Leave only
            leaveButton.m_252865_(mbBoxRight - leaveButton.m_5711_());
            // Non-host members get only the Leave button, right-aligned under the boxes.
            leaveButton.m_253211_(btnY);
        } else {
            // Invite only (not in a party)
            inviteButton.m_252865_(mbBoxRight - inviteButton.m_5711_());
            inviteButton.m_253211_(btnY);
        }

        // Ends the clipping started above the boxes.
        g.m_280618_();
    }

    // -------------------------------------------------------------------------
    // Button enabling / visibility

    private void updateAcceptButtonState() {
        // Sets Accept's shown and active flags from party role, tab, position and the selected
        // entry's requirements and cooldown.
        if (acceptButton == null) return;

        // Without a snapshot the viewer counts as not in a party, so Accept still works for solo
        // use.
        boolean inParty = partySnapshot != null && partySnapshot.hasParty();
        boolean isHost = isViewerHost();

        // If you're in a party and you are NOT the host: hide + disable Accept
        if (inParty && !isHost) {
            acceptButton.f_93624_ = false;
            acceptButton.f_93623_ = false;
            return;
        }

        // On the Party tab only the host sees Accept. On Details it shows, while its box lies inside
        // the panel, for anyone who has not joined someone else's party.
        int btnTop = acceptButton.m_252907_();
        // Widgets are drawn after the details clip is released, so the button is shown only when
        // it lies wholly between just below the tab strip and just above the panel bottom.
        boolean inDetailsView = !entries.isEmpty()
                && btnTop >= contentTop + 22 && btnTop + acceptButton.m_93694_() <= contentBottom - 2;
        boolean showOnThisTab = (currentTab == Tab.DETAILS && inDetailsView) || (currentTab == Tab.PARTY && isHost);
        acceptButton.f_93624_ = showOnThisTab;

        if (!showOnThisTab) {
            acceptButton.f_93623_ = false;
            return;
        }

        if (entries.isEmpty() || selectedIndex < 0 || selectedIndex >= entries.size()) {
            acceptButton.f_93623_ = false;
            return;
        }

        OpenContractScreenPacket.ContractEntry e = entries.get(selectedIndex);
        int remaining = computeRemainingCooldown(e);

        // Active only when requirements are met and no cooldown time is left, the same rule
        // onAcceptClicked checks again.
        acceptButton.f_93623_ = e.meetsAllRequirements && !(e.onCooldown && remaining > 0);
    }

    /**
     * Invite shows on the Party tab for a host or for someone not in a party, and is active only
     * for a selected candidate whose canJoin is true.
     */
    private void updateInviteButtonState() {
        if (inviteButton == null) return;

        boolean inParty = partySnapshot != null && partySnapshot.hasParty();
        boolean isHost = isViewerHost();

        // A non-host party member never sees Invite.
        boolean shouldShow = (currentTab == Tab.PARTY) && (isHost || !inParty);

        inviteButton.f_93624_ = shouldShow;

        if (!shouldShow) {
            inviteButton.f_93623_ = false;
            return;
        }

        if (partySnapshot == null || selectedCandidateIndex < 0 ||
                selectedCandidateIndex >= partySnapshot.getCandidates().size()) {
            inviteButton.f_93623_ = false;
            return;
        }

        SyncPartySnapshotPacket.CandidateInfo c =
                partySnapshot.getCandidates().get(selectedCandidateIndex);

        // The candidate's canJoin flag decides whether Invite is active, so candidates drawn in
        // the warning colour cannot be invited.
        inviteButton.f_93623_ = c.canJoin;
    }

    /**
     * Kick shows only to the host on the Party tab, and is active only when a non-host member is
     * selected.
     */
    private void updateKickButtonState() {
        if (kickButton == null) return;

        boolean isHost = isViewerHost();
        boolean shouldShow = (currentTab == Tab.PARTY) && isHost;

        kickButton.f_93624_ = shouldShow;

        if (!shouldShow) {
            kickButton.f_93623_ = false;
            return;
        }

        if (partySnapshot == null || selectedMemberIndex < 0 ||
                selectedMemberIndex >= partySnapshot.getMembers().size()) {
            kickButton.f_93623_ = false;
            return;
        }

        SyncPartySnapshotPacket.MemberInfo m =
                partySnapshot.getMembers().get(selectedMemberIndex);

        // The host row can be selected but not kicked.
        kickButton.f_93623_ = !m.isHost;
    }

    /**
     * Leave is shown and active together, only for a party member who is not the host and only on
     * the Party tab.
     */
    private void updateLeaveButtonState() {
        if (leaveButton == null) return;

        boolean inParty = partySnapshot != null && partySnapshot.hasParty();
        boolean isHost = isViewerHost();

        boolean show = (currentTab == Tab.PARTY) && inParty && !isHost;

        leaveButton.f_93624_ = show;
        leaveButton.f_93623_ = show;
    }

    // -------------------------------------------------------------------------
    // Input

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // List, tabs and party rows are tested in that order, and anything not handled falls
        // through to the superclass, which forwards clicks to the buttons.
        if (handleLeftPanelClick(mouseX, mouseY)) return true;
        if (handleRightTabClick(mouseX, mouseY)) return true;
        if (handlePartyPanelClick(mouseX, mouseY)) return true;

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Rebuilds the same layout used for drawing and picks the row under the cursor; a header click
     * folds or opens its group, and a contract click selects it.
     */
    private boolean handleLeftPanelClick(double mouseX, double mouseY) {
        if (entries.isEmpty()) return false;

        int top = contentTop + 18;
        int bottom = contentBottom - 8;
        int right = leftPanelX + leftPanelWidth;

        if (mouseX < leftPanelX || mouseX > right || mouseY < top || mouseY > bottom)
            return false;

        List<RowInfo> rows = buildRowLayout(top);
        RowInfo clicked = null;

        for (RowInfo row : rows) {
            // Row edges are inclusive, so a y on the border between two rows selects the upper
            // one, since the loop stops at the first match.
            if (mouseY >= row.top && mouseY <= row.bottom) {
                clicked = row;
                break;
            }
        }

        if (clicked == null) return false;

        if (clicked.type == RowInfo.Type.HEADER) {
            toggleGradeExpanded(clicked.gradeKey);
            return true;
        }

        if (clicked.type == RowInfo.Type.MISSION && clicked.entryIndex >= 0) {
            selectedIndex = clicked.entryIndex;

            if (selectedIndex >= 0 && selectedIndex < entries.size())
                currentContractId = entries.get(selectedIndex).contractId;

            // On the Party tab a new selection discards the old snapshot and selections and
            // requests one for the newly chosen contract.
            if (currentTab == Tab.PARTY) {
                partySnapshot = null;
                selectedCandidateIndex = -1;
                selectedMemberIndex = -1;
                candidateRows.clear();
                memberRows.clear();
                requestPartySnapshotForCurrentSelection();
            }

            return true;
        }

        return false;
    }

    /**
     * Uses the same tab geometry as renderRightTabs; a click on the already active tab is consumed
     * without changing anything.
     */
    private boolean handleRightTabClick(double mouseX, double mouseY) {
        int tabWidth = 70;
        int tabHeight = 14;
        int tabY = contentTop + 4;
        int x1 = rightPanelX + 8;
        int x2 = x1 + tabWidth + 4;

        if (mouseY < tabY || mouseY > tabY + tabHeight)
            return false;

        if (mouseX >= x1 && mouseX <= x1 + tabWidth) {
            if (currentTab != Tab.DETAILS) {
                currentTab = Tab.DETAILS;
                selectedCandidateIndex = -1;
                selectedMemberIndex = -1;
            }
            return true;
        }

        if (mouseX >= x2 && mouseX <= x2 + tabWidth) {
            if (currentTab != Tab.PARTY) {
                currentTab = Tab.PARTY;
                // Entering Party always starts from an empty snapshot, so the panel shows the
                // waiting message until the server replies.
                partySnapshot = null;
                selectedCandidateIndex = -1;
                selectedMemberIndex = -1;
                candidateRows.clear();
                memberRows.clear();
                requestPartySnapshotForCurrentSelection();
            }
            return true;
        }

        return false;
    }

    /**
     * Member and candidate rows are matched on vertical position within the boxes' horizontal span,
     * and clicks on a shown button are left to it. The member box sits above the candidate box, so
     * their ranges do not overlap.
     */
    private boolean handlePartyPanelClick(double mouseX, double mouseY) {
        // The member rows are checked before the candidate rows, and choosing one clears the other
        // selection, so at most one of them is set.
        if (currentTab != Tab.PARTY || partySnapshot == null)
            return false;
        if (mouseX < rightPanelX + 8 || mouseX > rightPanelX + rightPanelWidth - 8)
            return false;
        // A click on any shown button returns false here, so the superclass passes it to that
        // button instead of selecting a row behind it.
        if (isOverButton(acceptButton, mouseX, mouseY) || isOverButton(inviteButton, mouseX, mouseY)
                || isOverButton(leaveButton, mouseX, mouseY) || isOverButton(kickButton, mouseX, mouseY)
                || isOverButton(closeButton, mouseX, mouseY))
            return false;

        for (MemberRow row : memberRows) {
            if (mouseY >= row.top && mouseY <= row.bottom) {
                selectedMemberIndex = row.index;
                selectedCandidateIndex = -1;
                updateKickButtonState();
                return true;
            }
        }

        for (CandidateRow row : candidateRows) {
            if (mouseY >= row.top && mouseY <= row.bottom) {
                selectedCandidateIndex = row.index;
                selectedMemberIndex = -1;
                updateInviteButtonState();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The list scrolls when the cursor is over it and the content overflows; details scroll
        // only on the Details tab, anywhere in the right panel.
        if (!entries.isEmpty() && maxListScroll > 0) {
            int top = contentTop + 18;
            int bottom = contentBottom - 8;
            int right = leftPanelX + leftPanelWidth;

            if (mouseX >= leftPanelX && mouseX <= right &&
                    mouseY >= top && mouseY <= bottom) {

                // Each wheel step moves 12 pixels; a delta of 1.0 scrolls the list up by 12,
                // clamped to 0..maxListScroll.
                listScrollOffset -= (int) (delta * 12);
                if (listScrollOffset < 0) listScrollOffset = 0;
                if (listScrollOffset > maxListScroll) listScrollOffset = maxListScroll;

                return true;
            }
        }

        if (currentTab == Tab.DETAILS && !entries.isEmpty() && maxDetailScroll > 0) {
            int right = rightPanelX + rightPanelWidth;

            if (mouseX >= rightPanelX && mouseX <= right &&
                    mouseY >= contentTop && mouseY <= contentBottom) {

                detailScrollOffset -= (int) (delta * 12);
                if (detailScrollOffset < 0) detailScrollOffset = 0;
                if (detailScrollOffset > maxDetailScroll) detailScrollOffset = maxDetailScroll;

                return true;
            }
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    // -------------------------------------------------------------------------
    // Network hooks

    private void onAcceptClicked() {
        // Re-checks selection, party role, requirements and cooldown before sending, since the
        // button may be pressed between state updates.
        if (entries.isEmpty() || selectedIndex < 0 || selectedIndex >= entries.size())
            return;

        OpenContractScreenPacket.ContractEntry e = entries.get(selectedIndex);

        boolean inParty = partySnapshot != null && partySnapshot.hasParty();
        boolean isHost = isViewerHost();
        if (inParty && !isHost) return; // joiner cannot accept

        int remaining = computeRemainingCooldown(e);

        // The start request carries the contract id and trainer id; nothing is sent when the check
        // fails.
        if (e.meetsAllRequirements && !(e.onCooldown && remaining > 0)) {
            AssignmentNetwork.sendToServer(
                    new RequestStartContractPacket(e.contractId, trainerId)
            );
        }
    }

    /**
     * Sends an invite for the selected candidate to the selected contract, guarded by the button's
     * active flag and valid indices.
     */
    private void onInviteClicked() {
        if (inviteButton == null || !inviteButton.f_93623_ || partySnapshot == null) return;
        if (entries.isEmpty() || selectedIndex < 0 || selectedIndex >= entries.size()) return;
        if (selectedCandidateIndex < 0 || selectedCandidateIndex >= partySnapshot.getCandidates().size()) return;

        SyncPartySnapshotPacket.CandidateInfo c =
                partySnapshot.getCandidates().get(selectedCandidateIndex);

        OpenContractScreenPacket.ContractEntry e = entries.get(selectedIndex);

        // The invite packet carries the trainer id, contract id, contract display name and the
        // candidate's player id.
        AssignmentNetwork.sendToServer(
                new RequestAssignmentInvitePacket(trainerId, e.contractId, e.displayName, c.playerId)
        );

        // Refresh the local snapshot after inviting
        requestPartySnapshotForCurrentSelection();
    }

    /**
     * Sends the leave request, then drops the local snapshot so the panel waits for fresh data.
     */
    private void onLeaveClicked() {
        if (leaveButton == null || !leaveButton.f_93623_ || partySnapshot == null) return;

        AssignmentNetwork.sendToServer(new RequestLeavePartyPacket());

        // Clearing the snapshot also makes isViewerHost false, so the role-based buttons hide
        // until the new snapshot arrives.
        partySnapshot = null;
        selectedCandidateIndex = -1;
        selectedMemberIndex = -1;

        if (currentTab == Tab.PARTY) requestPartySnapshotForCurrentSelection();
    }

    /**
     * Kicks the selected member from the party the snapshot describes, then asks for a refreshed
     * snapshot.
     */
    private void onKickClicked() {
        if (kickButton == null || !kickButton.f_93623_ || partySnapshot == null) return;
        if (selectedMemberIndex < 0 || selectedMemberIndex >= partySnapshot.getMembers().size()) return;

        SyncPartySnapshotPacket.MemberInfo m =
                partySnapshot.getMembers().get(selectedMemberIndex);

        // The contract id is taken from the snapshot, not from the current list selection.
        AssignmentNetwork.sendToServer(
                new RequestKickPartyMemberPacket(m.playerId, partySnapshot.getAssignmentId())
        );

        selectedMemberIndex = -1;
        if (currentTab == Tab.PARTY) requestPartySnapshotForCurrentSelection();
    }

    /**
     * Asks the server for party data for the selected contract and records its id, so the reply
     * passes onPartySnapshotReceived's filter.
     */
    private void requestPartySnapshotForCurrentSelection() {
        if (entries.isEmpty() || selectedIndex < 0 || selectedIndex >= entries.size())
            return;

        OpenContractScreenPacket.ContractEntry e = entries.get(selectedIndex);
        // Updating the id here means a reply for a previously selected contract is dropped.
        currentContractId = e.contractId;

        AssignmentNetwork.sendToServer(
                new RequestPartySnapshotPacket(trainerId, e.contractId)
        );
    }

    /**
     * Accepts a snapshot only for this trainer and the current contract, and resets selections
     * because row indices may refer to different players.
     */
    public void onPartySnapshotReceived(SyncPartySnapshotPacket packet) {
        // A reply for another trainer is ignored, so a late packet cannot change this screen.
        if (!packet.getGiverId().equals(trainerId)) return;
        if (currentContractId == null || !packet.getAssignmentId().equals(currentContractId)) return;

        // Row lists are cleared as well, so the next Party render rebuilds them before any click
        // can use them.
        partySnapshot = packet;
        selectedCandidateIndex = -1;
        selectedMemberIndex = -1;
        candidateRows.clear();
        memberRows.clear();
    }

    // -------------------------------------------------------------------------
    // Utils

    private static void drawBorder(GuiGraphics g, int left, int top, int right, int bottom, int color) {
        // Draws four 1-pixel strips inside the rectangle; right and bottom are exclusive edges, so
        // the border never extends past the fill.
        g.m_280509_(left, top, right, top + 1, color);
        g.m_280509_(left, bottom - 1, right, bottom, color);
        g.m_280509_(left, top, left + 1, bottom, color);
        g.m_280509_(right - 1, top, right, bottom, color);
    }

    /**
     * Only shown buttons count, and the bounds are half-open: a point at x + width is outside.
     */
    private static boolean isOverButton(ContractButton b, double mx, double my) {
        return b != null && b.f_93624_
                && mx >= b.m_252754_() && mx < b.m_252754_() + b.m_5711_()
                && my >= b.m_252907_() && my < b.m_252907_() + b.m_93694_();
    }

    /**
     * Uppercases only the first character and leaves the rest as given; for example, "forest"
     * becomes "Forest".
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return "";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * For example, 125 seconds gives "2m 5s", 45 gives "45s", and zero or less gives "Ready".
     */
    private static String formatCooldownShort(int seconds) {
        if (seconds <= 0) return "Ready";
        int m = seconds / 60;
        int s = seconds % 60;
        return m > 0 ? m + "m " + s + "s" : s + "s";
    }

    /**
     * For example, 125 seconds gives "2 minutes 5 seconds", while zero or less gives "ready now".
     */
    private static String formatCooldownLong(int seconds) {
        if (seconds <= 0) return "ready now";
        int m = seconds / 60;
        int s = seconds % 60;
        return m > 0 ? m + " minutes " + s + " seconds" : s + " seconds";
    }

    /**
     * Known grade tags map to their display names, unknown tags are humanised after removing a
     * grade_ prefix, and a null or empty tag reads as Any.
     */
    private static String formatGradeValue(String tag) {
        if (tag == null || tag.isEmpty()) return "Any";

        int idx = getGradeHierarchyIndex(tag);
        if (idx >= 0 && idx < GRADE_DISPLAY_NAMES.length)
            return GRADE_DISPLAY_NAMES[idx];

        return humanizeTag(tag, "grade_");
    }

    /**
     * Each faction tag is humanised after removing a faction_ prefix, and the results are joined
     * with commas.
     */
    private static String formatFactionList(List<String> factions) {
        if (factions == null || factions.isEmpty()) return "Any";
        List<String> nice = new ArrayList<>();
        for (String f : factions) nice.add(humanizeTag(f, "faction_"));
        return String.join(", ", nice);
    }

    private static String formatTechniqueList(List<String> techs) {
        if (techs == null || techs.isEmpty()) return "Any";
        List<String> nice = new ArrayList<>();
        for (String t : techs) nice.add(humanizeTag(t, "tech_"));
        return String.join(", ", nice);
    }

    /**
     * Strips the prefix, turns underscores into spaces and title-cases each word; for example,
     * "faction_shadow_clan" with prefix "faction_" becomes "Shadow Clan".
     */
    private static String humanizeTag(String raw, String prefix) {
        if (raw == null || raw.isEmpty()) return "";
        String s = raw;

        if (prefix != null && s.startsWith(prefix))
            s = s.substring(prefix.length());

        s = s.replace('_', ' ');
        if (s.isEmpty()) return "";

        char[] ch = s.toCharArray();
        boolean cap = true;

        // Letters after the first in a word are lowercased, so "tech_FIRE" becomes "Fire".
        for (int i = 0; i < ch.length; i++) {
            if (Character.isWhitespace(ch[i]))
                cap = true;
            else if (cap) {
                ch[i] = Character.toUpperCase(ch[i]);
                cap = false;
            } else
                ch[i] = Character.toLowerCase(ch[i]);
        }
        return new String(ch);
    }

    /**
     * Appends the count only for stacks larger than one; an empty stack prints None.
     */
    private static String formatItemStackLabel(ItemStack stack) {
        if (stack.m_41619_()) return "None";
        String name = stack.m_41786_().getString();
        return stack.m_41613_() > 1 ? name + " \u00d7" + stack.m_41613_() : name;
    }

    /**
     * The chance is a fraction: 0.005 prints "0.5%", 0.25 prints "25%", zero or negative prints
     * "0%", and 1.0 or more prints "100%".
     */
    private static String formatChance(double chance) {
        double pct = chance * 100.0;
        if (pct <= 0) return "0%";
        if (pct < 1) return String.format("%.1f%%", pct);
        if (pct < 100) return String.format("%.0f%%", pct);
        return "100%";
    }

    /**
     * Maps hierarchy positions to difficulty bands: 0 and 1 Easy, 2 Normal, 3 and 4 Hard, 5 and 6
     * Very Hard, 7 Extreme; unknown tags give an empty string, which the sub-line then skips.
     */
    private static String getDifficultyLabelForGrade(String gradeTag) {
        if (gradeTag == null || gradeTag.isEmpty()) return "";
        int idx = getGradeHierarchyIndex(gradeTag);
        if (idx < 0) return "";

        return switch (idx) {
            case 0, 1 -> "Easy";
            case 2 -> "Normal";
            case 3, 4 -> "Hard";
            case 5, 6 -> "Very Hard";
            case 7 -> "Extreme";
            default -> "";
        };
    }

    /**
     * Scans back from the end for the last run of digits and parses it; for example, "grade_semi2"
     * gives 2 and a tag with no digits gives -1.
     */
    private static int extractGradeNumber(String tag) {
        if (tag == null || tag.isEmpty()) return -1;

        int end = tag.length() - 1;
        while (end >= 0 && !Character.isDigit(tag.charAt(end))) end--;
        if (end < 0) return -1;

        // start moves left while the previous character is a digit, so the substring holds the
        // whole trailing digit run.
        int start = end;
        while (start > 0 && Character.isDigit(tag.charAt(start - 1))) start--;

        // A digit run too large for an int throws NumberFormatException, which is turned into -1.
        try {
            return Integer.parseInt(tag.substring(start, end + 1));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Subtracts the seconds elapsed since the screen opened from the entry's remaining seconds,
     * never going below zero.
     */
    private int computeRemainingCooldown(OpenContractScreenPacket.ContractEntry e) {
        if (!e.onCooldown || e.remainingCooldownSeconds <= 0) return 0;

        // For example, 90 seconds on entry with 30 seconds elapsed leaves 60, which the list shows
        // as "1m 0s".
        long elapsedSec = (System.currentTimeMillis() - openedAtMillis) / 1000L;
        int remaining = e.remainingCooldownSeconds - (int) elapsedSec;

        return Math.max(remaining, 0);
    }

    // -------------------------------------------------------------------------
    // Is the viewer the host of the current party?

    private boolean isViewerHost() {
        // False without a snapshot, without a party, or without a client player, so every
        // host-only control stays hidden in those cases.
        if (partySnapshot == null || !partySnapshot.hasParty()) return false;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return false;

        // Compares the snapshot's host id with the id read from the client's player field; a null
        // host id never matches.
        return partySnapshot.getHostId() != null &&
                partySnapshot.getHostId().equals(mc.f_91074_.m_20148_());
    }

    // -------------------------------------------------------------------------
    // Button helper

    private static class ContractButton extends Button {

        /**
         * The button keeps the superclass press handling and replaces only its drawing.
         */
        public ContractButton(int x, int y, int w, int h, Component text, OnPress onPress) {
            super(x, y, w, h, text, onPress, f_252438_);
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
            // Fills the button area, adds a black border and centres the label, with colours
            // chosen by the active and hover state.
            int x = this.m_252754_();
            int y = this.m_252907_();
            int w = this.f_93618_;
            int h = this.f_93619_;

            // Inactive buttons get a dark fill; active ones use a brighter pink when f_93622_ is
            // set and a deeper pink otherwise.
            int bg = !f_93623_ ? 0xFF2A131C :
                    (f_93622_ ? 0xFFFF6B8F : 0xFFCC4F72);

            int border = 0xFF000000;

            g.m_280509_(x, y, x + w, y + h, bg);
            drawBorder(g, x, y, x + w, y + h, border);

            int textColor = f_93623_ ? 0xFFFFFFFF : 0xFFCCCCCC;

            // The label is centred horizontally and placed (h − 8) / 2 from the top, which is 6
            // pixels for a 20-pixel button.
            g.m_280653_(Minecraft.m_91087_().f_91062_,
                    m_6035_(), x + w / 2, y + (h - 8) / 2,
                    textColor);
        }
    }
}
