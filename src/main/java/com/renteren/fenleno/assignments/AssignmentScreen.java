/*
 * Shows one giver's assignments in a two-panel screen: a scrollable list on the left, grouped
 * under collapsible grade headers, and a right panel with a Details tab and a Party tab. The
 * entries list is fixed at construction. gradeGroups, gradeOrder and expandedGrades index it, and
 * buildRowLayout turns them into row bands that both drawing and click handling use. Party data
 * arrives from the server as snapshots, which onPartySnapshotReceived keeps only when the giver
 * and currentAssignmentId match. Each frame the panels draw first, placing buttons and rebuilding
 * member and candidate hit rows. The update*State methods then read those positions to decide what
 * is shown and clickable, and only after that are the widgets drawn.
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
 * Modern assignment UI:
 * - Left: list of assignments (with short, compact status).
 *   -> Grouped by grade/rank (GRADE5 .. GRADE1, Special, Other) with
 *      collapsible headers (click header row to toggle).
 *
 * - Right: tabs
 *   * Details  -> overview + requirements/arena/enemies/rewards/start
 *   * Party    -> party members + online players + invite/kick/leave.
 */
public class AssignmentScreen extends Screen {

    // === Layout constants ===
    private static final int HEADER_HEIGHT = 26;
    /**
     * Also used to centre the footer buttons vertically: with a 20-pixel button the top sits (26 -
     * 20) / 2 = 3 pixels into the footer.
     */
    private static final int FOOTER_HEIGHT = 26;

    /**
     * Applied on both sides, so the two panels together span f_96543_ minus 40 pixels.
     */
    private static final int SIDE_PADDING = 20;
    /**
     * Horizontal space between the left list panel and the right tab panel; rightPanelX is the
     * left panel's right edge plus this gap.
     */
    private static final int PANEL_GAP = 8;

    // Mission rows are a bit taller
    private static final int LIST_ROW_HEIGHT = 22;

    // Grade header rows
    private static final int GROUP_ROW_HEIGHT = 18;

    // === Background texture ===
    private static final ResourceLocation BACKGROUND_TEXTURE =
            new ResourceLocation("fenleno", "textures/gui/assignments_bg.png");

    // === Colors ===
    // Base background / panels
    private static final int COLOR_BG = 0xF0000000;
    private static final int COLOR_PANEL_BG = 0xFF05090C;
    /**
     * Fill for the section boxes inside the right panel, the party boxes, the invite banner and
     * the active tab.
     */
    private static final int COLOR_PANEL_BG_INNER = 0xFF0C151B;
    /**
     * Shared by the outer panels, the section boxes and both tabs.
     */
    private static final int COLOR_PANEL_BORDER = 0xFF00B8C8;

    // Text colors
    private static final int COLOR_TEXT_TITLE = 0xFFF7F7F7;
    private static final int COLOR_TEXT_SUBTLE = 0xFFCDD6E5;
    private static final int COLOR_TEXT_MUTED = 0xFF6C7A89;
    /**
     * COLOR_TEXT_OK and COLOR_TEXT_ERROR colour each requirement value by its meets flag, and OK
     * also marks present rewards, hosts and joinable candidates.
     */
    private static final int COLOR_TEXT_OK = 0xFF5AF78E;
    /**
     * Used for cooldown status, the invite expiry line and candidates that come with a reason.
     */
    private static final int COLOR_TEXT_WARN = 0xFFFFF59D;
    private static final int COLOR_TEXT_ERROR = 0xFFFF5555;

    // Accent colors
    private static final int COLOR_ACCENT_TEAL = 0xFF00B8C8;
    /**
     * Marks the selected list row's left strip, the invite banner border and the fill of a button
     * whose f_93622_ flag is set.
     */
    private static final int COLOR_ACCENT_PINK = 0xFFFF6B8F;
    private static final int COLOR_ACCENT_RED  = 0xFFB71C1C;

    // List row colors
    private static final int COLOR_LIST_SELECTED_BG = 0x80224E68;
    private static final int COLOR_LIST_HOVER_BG    = 0x403A4C63;
    private static final int COLOR_LIST_AVAILABLE = 0x00FF9BFF;
    /**
     * The status colours are applied to the whole subtitle line of a mission row, not only to the
     * status word.
     */
    private static final int COLOR_LIST_LOCKED    = 0xFFB71C1C;
    private static final int COLOR_LIST_COOLDOWN  = 0xFFFFF59D;

    // Group header row colors (collapsible grade sections)
    private static final int COLOR_GROUP_ROW_BG     = 0x8020373F;
    /**
     * Same value as the panel border, so header rows read as framed sub-panels.
     */
    private static final int COLOR_GROUP_ROW_BORDER = 0xFF00B8C8;



    // === Tabs ===
    private enum Tab {
        /**
         * Only two tabs exist, and handleRightTabClick hit-tests exactly these two positions.
         */
        DETAILS,
        PARTY
    }

    /**
     * Decides which right-panel renderer runs, which party buttons may be visible, and whether
     * wheel input can scroll the details. Starting on DETAILS means no party snapshot is requested
     * until the Party tab is first opened.
     */
    private Tab currentTab = Tab.DETAILS;

    // === Grade grouping for left list ===
    private enum GradeGroup {
        /**
         * Headers are listed in the order of the displayOrder array in rebuildGradeGroups, not by
         * ordinal, although the two currently agree.
         */
        GRADE5,
        GRADE4,
        GRADE3,
        SEMI2,
        GRADE2,
        SEMI1,
        GRADE1,
        SPECIAL,
        OTHER
    }

    // Map of grade -> entry indices in this.entries
    private final Map<GradeGroup, List<Integer>> gradeGroups = new HashMap<>();
    // Display order of groups that actually have entries
    private final List<GradeGroup> gradeOrder = new ArrayList<>();
    // Which grades are currently expanded
    private final Set<GradeGroup> expandedGrades = new HashSet<>();

    // === Data ===
    private final String giverId;
    /**
     * Every index held elsewhere (selectedIndex, RowInfo.entryIndex, the values in gradeGroups)
     * points into this list. The screen never reorders or resizes it, so those indices stay valid
     * for its whole lifetime.
     */
    private final List<OpenAssignmentScreenPacket.AssignmentEntry> entries;

    // Selected index within entries[] (so we keep this even with grouping)
    private int selectedIndex = 0;

    // Content area layout
    private int contentTop;
    /**
     * contentTop and contentBottom bound both panels vertically; the list, tabs, scissor areas and
     * scroll limits are all derived from them.
     */
    private int contentBottom;

    /**
     * The four panel geometry fields are set only in m_7856_, and every render and hit test reads
     * them.
     */
    private int leftPanelX;
    private int leftPanelWidth;

    private int rightPanelX;
    private int rightPanelWidth;

    // Left list scroll (virtual coordinate space across all groups)
    private int listScrollOffset = 0;
    /**
     * Recomputed on layout and whenever a group is expanded or collapsed; 0 means the whole list
     * fits and wheel scrolling of the list is ignored.
     */
    private int maxListScroll = 0;

    /**
     * Reset to 0 on each layout pass and clamped again during every Details render, because its
     * limit depends on the selected entry's content.
     */
    private int detailScrollOffset = 0;
    /**
     * Written only by renderDetailsPanel, so it reflects the last entry drawn on the Details tab.
     */
    private int maxDetailScroll = 0;

    // Buttons
    private AssignmentButton startButton;
    /**
     * Unlike the other buttons, Close keeps the position given at creation and is never hidden or
     * disabled here.
     */
    private AssignmentButton closeButton;

    // Simple tick counter for marquee / scrolling text
    private int guiTicks = 0;

    // Latest party snapshot for the currently-selected assignment (from server)
    private SyncPartySnapshotPacket partySnapshot;
    /**
     * Id of the selected entry that incoming snapshots must match. It is set on layout, on list
     * selection, on accepting an invite and before every snapshot request.
     */
    private ResourceLocation currentAssignmentId;

    // Party buttons (bottom-right of Party tab)
    private AssignmentButton inviteButton;
    /**
     * Created off-screen at -1000 and inactive; renderPartyPanel moves them into place and the
     * update*State methods set their flags each frame.
     */
    private AssignmentButton leaveButton;
    private AssignmentButton kickButton;

    // Party invite accept/decline buttons when we have a pending invite
    private AssignmentButton acceptInviteButton;
    /**
     * Kept hidden and inactive except during a Party render that draws the pending-invite banner.
     */
    private AssignmentButton declineInviteButton;

    /**
     * Vertical screen band of one candidate line as drawn in the most recent Party render; index
     * is the position in the snapshot's candidate list.
     */
    private static class CandidateRow {
        final int index; // in partySnapshot.getCandidates()
        final int top;
        final int bottom;
        CandidateRow(int index, int top, int bottom) {
            this.index = index;
            this.top = top;
            this.bottom = bottom;
        }
    }
    /**
     * Same as CandidateRow but for member lines; handlePartyPanelClick checks these before
     * candidates.
     */
    private static class MemberRow {
        final int index; // in partySnapshot.getMembers()
        final int top;
        final int bottom;
        MemberRow(int index, int top, int bottom) {
            this.index = index;
            this.top = top;
            this.bottom = bottom;
        }
    }
    /**
     * Cleared and refilled on every Party render, so clicks are tested against the positions of
     * the last frame drawn.
     */
    private final List<CandidateRow> candidateRows = new ArrayList<>();
    /**
     * -1 means no candidate is selected. Clicking a candidate resets selectedMemberIndex to -1 and
     * the reverse also holds, so at most one of the two is set.
     */
    private int selectedCandidateIndex = -1;

    private final List<MemberRow> memberRows = new ArrayList<>();
    private int selectedMemberIndex = -1;

    // Time when the screen was created, used to live-update cooldowns
    private final long openedAtMillis;

    /**
     * Takes the giver id shown in the title and sent with party requests, plus the entries
     * received from the server.
     */
    public AssignmentScreen(
            String giverId,
            List<OpenAssignmentScreenPacket.AssignmentEntry> packetEntries
    ) {
        // Fixed screen title; renderHeader draws its own title text instead.
        super(Component.m_237113_("Assignments"));
        this.giverId = giverId;
        // A null list becomes empty, so later code only needs isEmpty and index checks.
        this.entries = packetEntries != null ? packetEntries : new ArrayList<>();
        // Baseline for the client-side cooldown countdown in computeRemainingCooldown.
        this.openedAtMillis = System.currentTimeMillis();

        // Grouping is built once here because entries never change; this also starts every group
        // expanded.
        rebuildGradeGroups();
    }

    /**
     * Recomputes all geometry from f_96543_ and f_96544_ and creates fresh button objects.
     * Selection, tab, list scroll and party snapshot carry over, while detail scroll starts again
     * at 0.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Runs before the new buttons are created and registered below.
        this.m_169413_();

        // Layout: content area between header + footer
        this.contentTop = HEADER_HEIGHT + 6;
        // Example: with f_96544_ = 240, contentTop = 32 and contentBottom = 240 - 26 - 6 = 208.
        this.contentBottom = this.f_96544_ - FOOTER_HEIGHT - 6;

        // Example with f_96543_ = 400: totalWidth = 360.
        int totalWidth = this.f_96543_ - SIDE_PADDING * 2;
        // The cast truncates, e.g. 360 * 0.30 = 108, which gives a left panel 108 pixels wide.
        this.leftPanelWidth = (int) (totalWidth * 0.30); // 3:7 split

        this.leftPanelX = SIDE_PADDING;
        this.rightPanelX = this.leftPanelX + this.leftPanelWidth + PANEL_GAP;
        // Derived so the right edge lands SIDE_PADDING from the screen edge: rightPanelX = 20 +
        // 108 + 8 = 136, width = 400 - 20 - 136 = 244.
        this.rightPanelWidth = this.f_96543_ - SIDE_PADDING - this.rightPanelX;

        // Needed after every layout because the visible list height comes from the new contentTop
        // and contentBottom; it also clamps a stored offset that no longer fits.
        recalculateListScrollBounds();

        // Details start unscrolled; the real limit is set on the next Details render.
        this.detailScrollOffset = 0;
        this.maxDetailScroll = 0;

        // Sync selected assignment id with selectedIndex
        if (!entries.isEmpty() && selectedIndex >= 0 && selectedIndex < entries.size()) {
            // Restores the id after a layout pass so snapshots for the current selection still
            // pass the filter in onPartySnapshotReceived.
            this.currentAssignmentId = entries.get(selectedIndex).id;
        }

        // ---- Footer buttons ----
        int buttonWidth = 120;
        // Shared by Start and Close; the party buttons use their own widths.
        int buttonHeight = 20;

        // Center footer buttons vertically in the footer.
        int baseY = this.f_96544_ - FOOTER_HEIGHT + (FOOTER_HEIGHT - buttonHeight) / 2;

        // Start Assignment button (active depending on tab)
        this.startButton = new AssignmentButton(
                0, 0, // positioned later per tab
                buttonWidth,
                buttonHeight,
                Component.m_237113_("Start Assignment"),
                btn -> onStartClicked()
        );

        // Party panel buttons (positioned and enabled later)
        this.inviteButton = new AssignmentButton(
                -1000, -1000,
                80,
                20,
                Component.m_237113_("Invite"),
                btn -> onInviteClicked()
        );
        // Invite starts inactive until updateInviteButtonState finds a selected candidate that can
        // join.
        inviteButton.f_93623_ = false;

        this.leaveButton = new AssignmentButton(
                -1000, -1000,
                90,
                20,
                Component.m_237113_("Leave Party"),
                btn -> onLeaveClicked()
        );
        // Leave starts inactive; updateLeaveButtonState makes it active only for non-host party
        // members on the Party tab.
        leaveButton.f_93623_ = false;

        this.kickButton = new AssignmentButton(
                -1000, -1000,
                60,
                20,
                Component.m_237113_("Kick"),
                btn -> onKickClicked()
        );
        // Kick starts inactive; only the host with a non-host member selected can use it.
        kickButton.f_93623_ = false;

        this.acceptInviteButton = new AssignmentButton(
                -1000, -1000,
                60, 20,
                Component.m_237113_("Accept"),
                btn -> onAcceptInviteClicked()
        );
        // Accept is hidden as well as inactive; renderPartyPanel turns both flags on only while
        // the invite banner is drawn.
        acceptInviteButton.f_93624_ = false;
        acceptInviteButton.f_93623_ = false;

        this.declineInviteButton = new AssignmentButton(
                -1000, -1000,
                60, 20,
                Component.m_237113_("Decline"),
                btn -> onDeclineInviteClicked()
        );
        // Decline follows the same rule as Accept.
        declineInviteButton.f_93624_ = false;
        declineInviteButton.f_93623_ = false;

        // Close button centered at bottom
        int closeX = (this.f_96543_ - buttonWidth) / 2;
        // Example with f_96543_ = 400 and f_96544_ = 240: closeX = (400 - 120) / 2 = 140 and baseY
        // = 240 - 26 + 3 = 217.
        this.closeButton = new AssignmentButton(
                closeX, baseY,
                buttonWidth, buttonHeight,
                Component.m_237113_("Close"),
                btn -> {
                    // Closes the screen the same way onStartClicked does, by passing null to
                    // m_91152_.
                    Minecraft mc = Minecraft.m_91087_();
                    if (mc != null) {
                        mc.m_91152_(null);
                    }
                }
        );

        // All seven buttons stay registered for the screen's lifetime. Their visibility and
        // activity are switched each frame instead of adding and removing widgets.
        this.m_142416_(startButton);
        this.m_142416_(inviteButton);
        this.m_142416_(leaveButton);
        this.m_142416_(kickButton);
        this.m_142416_(acceptInviteButton);
        this.m_142416_(declineInviteButton);
        this.m_142416_(closeButton);

    }

    /**
     * Counts ticks for the marquee and expires a pending invite even while the Party tab is not
     * showing.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        // Only read by renderMissionRow, divided by 6 to slow the marquee.
        this.guiTicks++;

        // Auto-expire pending party invite if timer has run out.
        AssignmentClientState.PendingInvite invite = AssignmentClientState.getPendingInvite();
        // An invite at zero seconds left is dropped from the shared client state, so the banner
        // and its buttons do not appear again.
        if (invite != null && invite.getRemainingSeconds() <= 0) {
            AssignmentClientState.clearPendingInvite();
        }
    }

    // --------------------------------------------------------------------
    // Grade grouping + scrolling setup
    // --------------------------------------------------------------------

    private GradeGroup getGradeGroupForTag(String requiredGradeTag) {
        // An entry without a grade tag is listed under Other Missions.
        if (requiredGradeTag == null || requiredGradeTag.isEmpty()) {
            return GradeGroup.OTHER;
        }
        // Only exact tags match. Any other tag, such as one with a different prefix, falls into
        // OTHER, even though getDifficultyLabelForGrade may still derive a label from its trailing
        // digits.
        return switch (requiredGradeTag) {
            case "grade_grade5" -> GradeGroup.GRADE5;
            case "grade_grade4" -> GradeGroup.GRADE4;
            case "grade_grade3" -> GradeGroup.GRADE3;
            case "grade_semi2" -> GradeGroup.SEMI2;
            case "grade_grade2" -> GradeGroup.GRADE2;
            case "grade_semi1" -> GradeGroup.SEMI1;
            case "grade_grade1" -> GradeGroup.GRADE1;
            case "grade_specialgrade" -> GradeGroup.SPECIAL;
            default -> GradeGroup.OTHER;
        };
    }

    /**
     * Clears all three grouping structures first, so calling it again builds fresh groups and
     * re-expands every group.
     */
    private void rebuildGradeGroups() {
        gradeGroups.clear();
        gradeOrder.clear();
        expandedGrades.clear();

        // Indices are appended in list order, so entries within one group keep the order they
        // arrived in.
        for (int i = 0; i < entries.size(); i++) {
            OpenAssignmentScreenPacket.AssignmentEntry e = entries.get(i);
            GradeGroup group = getGradeGroupForTag(e.requiredGradeTag);
            gradeGroups
                    .computeIfAbsent(group, k -> new ArrayList<>())
                    .add(i);
        }

        // This array, not the enum's ordinal order, fixes header order; a GradeGroup left out of
        // it would collect entries that never get a header or rows.
        GradeGroup[] displayOrder = new GradeGroup[]{
                GradeGroup.GRADE5,
                GradeGroup.GRADE4,
                GradeGroup.GRADE3,
                GradeGroup.SEMI2,
                GradeGroup.GRADE2,
                GradeGroup.SEMI1,
                GradeGroup.GRADE1,
                GradeGroup.SPECIAL,
                GradeGroup.OTHER
        };

        // Groups with no entries get no header at all.
        for (GradeGroup g : displayOrder) {
            if (gradeGroups.containsKey(g)) {
                gradeOrder.add(g);
            }
        }

        // Start all groups expanded
        expandedGrades.addAll(gradeOrder);
    }

    /**
     * Total list height is one 18-pixel header per group plus 22 pixels per entry in expanded
     * groups. Example: a group of 3 expanded and one collapsed gives 18 + 66 + 18 = 102. With
     * listTop 50 and listBottom 200 the visible height is 150, so maxListScroll is 0.
     */
    private void recalculateListScrollBounds() {
        // The same list band (contentTop + 18 to contentBottom - 8) is repeated in
        // renderLeftPanel, handleLeftPanelClick and m_6050_; all four must change together.
        int listTop = contentTop + 18; // after "Assignments" header
        int listBottom = contentBottom - 8;
        int visibleHeight = listBottom - listTop;

        int fullListHeight = 0;
        // Headers count even for collapsed groups, matching buildRowLayout, which always emits a
        // header row.
        for (GradeGroup gKey : gradeOrder) {
            // Group header row
            fullListHeight += GROUP_ROW_HEIGHT;
            // Rows for this group if expanded
            List<Integer> list = gradeGroups.get(gKey);
            if (list != null && expandedGrades.contains(gKey)) {
                fullListHeight += list.size() * LIST_ROW_HEIGHT;
            }
        }

        // Example: a 230-pixel list in a 150-pixel band gives maxListScroll 80.
        maxListScroll = Math.max(0, fullListHeight - visibleHeight);
        // Collapsing a group can shrink the list below the current offset, so the offset is pulled
        // back to the new maximum.
        if (listScrollOffset > maxListScroll) {
            listScrollOffset = maxListScroll;
        }
        if (listScrollOffset < 0) {
            listScrollOffset = 0;
        }
    }

    /**
     * Flips one group's state and recomputes the scroll limit right away, so the next layout uses
     * a clamped offset.
     */
    private void toggleGradeExpanded(GradeGroup group) {
        if (expandedGrades.contains(group)) {
            expandedGrades.remove(group);
        } else {
            expandedGrades.add(group);
        }
        recalculateListScrollBounds();
    }

    /**
     * One laid-out list row; top and bottom are screen coordinates already shifted by
     * listScrollOffset.
     */
    private static class RowInfo {
        enum Type {HEADER, MISSION}

        final Type type;
        final GradeGroup gradeGroup;
        /**
         * Set to -1 for HEADER rows; handleLeftPanelClick only selects when it is 0 or more.
         */
        final int entryIndex; // index into entries[] (only for MISSION)
        final int top;
        final int bottom;

        RowInfo(Type type, GradeGroup gradeGroup, int entryIndex, int top, int bottom) {
            this.type = type;
            this.gradeGroup = gradeGroup;
            this.entryIndex = entryIndex;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * Shared by drawing and clicking, so a click always hits the row drawn under it. It returns
     * every row, including ones scrolled out of the band, and each row's bottom equals the next
     * row's top.
     */
    private List<RowInfo> buildRowLayout(int listTop) {
        List<RowInfo> rows = new ArrayList<>();
        // Starting above listTop by the scroll offset moves the whole virtual list up; e.g. an
        // offset of 40 puts the first header 40 pixels above the band.
        int y = listTop - listScrollOffset;

        for (GradeGroup gKey : gradeOrder) {
            // Header row (click toggles the group)
            int headerTop = y;
            int headerBottom = headerTop + GROUP_ROW_HEIGHT;
            rows.add(new RowInfo(RowInfo.Type.HEADER, gKey, -1, headerTop, headerBottom));
            y = headerBottom;

            // Collapsed groups contribute only their header row.
            if (!expandedGrades.contains(gKey)) {
                continue;
            }

            // Guards a group that has a header but no index list; with rebuildGradeGroups every
            // ordered group has a list.
            List<Integer> list = gradeGroups.get(gKey);
            if (list == null) {
                continue;
            }

            for (int idx : list) {
                int rowTop = y;
                int rowBottom = rowTop + LIST_ROW_HEIGHT;
                rows.add(new RowInfo(RowInfo.Type.MISSION, gKey, idx, rowTop, rowBottom));
                y = rowBottom;
            }
        }

        return rows;
    }

    // --------------------------------------------------------------------
    // Rendering
    // --------------------------------------------------------------------
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: background, then header, then both panels, so later layers paint
        // over earlier ones.
        renderAssignmentBackground(graphics);

        renderHeader(graphics);
        renderLeftPanel(graphics, mouseX, mouseY);
        renderRightPanel(graphics, mouseX, mouseY);

        // Runs after the panels because renderStartBox and renderPartyPanel move buttons that
        // these checks read, and before super so the widgets are drawn with this frame's flags.
        updateStartButtonState();
        updateInviteButtonState();
        updateKickButtonState();
        updateLeaveButtonState();

        // Drawing the registered buttons last keeps them above the panels.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * A dark fill covers the screen first so the texture drawn over it stays readable where it is
     * transparent.
     */
    private void renderAssignmentBackground(GuiGraphics graphics) {
        // Solid dark backdrop for readability
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, COLOR_BG);

        // Background art
        graphics.m_280218_(BACKGROUND_TEXTURE,
                0, 0,
                0, 0,
                this.f_96543_,
                this.f_96544_);
    }

    private void renderHeader(GuiGraphics graphics) {
        // giverId is shown as received, without formatting.
        String title = "Assignments – " + giverId;
        int titleY = 8;
        // Centred on the screen's horizontal middle.
        graphics.m_280137_(this.f_96547_, title, this.f_96543_ / 2, titleY, COLOR_TEXT_TITLE);

        // The hint text changes only between an empty list and a list with entries.
        String subtitle = entries.isEmpty()
                ? "No assignments available from this trainer."
                : "Select an assignment on the left to view details or manage your party.";
        graphics.m_280137_(this.f_96547_, subtitle, this.f_96543_ / 2, titleY + 12, COLOR_TEXT_SUBTLE);
    }

    // --------------------------------------------------------------------
    // Left panel – grouped list with collapsible grade sections
    // --------------------------------------------------------------------
    private void renderLeftPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        // The panel spans the full content band; the list below it starts 18 pixels lower, under
        // the "Assignments" label.
        int top = contentTop;
        int bottom = contentBottom;
        int right = leftPanelX + leftPanelWidth;

        graphics.m_280509_(leftPanelX, top, right, bottom, COLOR_PANEL_BG);
        drawBorder(graphics, leftPanelX, top, right, bottom, COLOR_PANEL_BORDER);

        graphics.m_280056_(this.f_96547_, "Assignments", leftPanelX + 6, top + 4, COLOR_TEXT_TITLE, false);

        // Returns before the clip is set up, so there is no clip to end. handleLeftPanelClick and
        // m_6050_ also ignore an empty list.
        if (entries.isEmpty()) {
            graphics.m_280056_(this.f_96547_, "None available.", leftPanelX + 6, top + 22, COLOR_TEXT_MUTED, false);
            return;
        }

        int listTop = top + 18;
        int listBottom = bottom - 8;

        // This is the rect we can actually draw into:
        int rightEdge = leftPanelX + leftPanelWidth;

        // Clips drawing to the list band so rows that are only partly visible are cut at its
        // edges.
        graphics.m_280588_(leftPanelX, listTop, rightEdge, listBottom);

        // Rows are rebuilt every frame from the current scroll offset and expansion state, so
        // toggling or scrolling shows on the next frame with no cached layout.
        List<RowInfo> rows = buildRowLayout(listTop);

        for (RowInfo row : rows) {
            // Compare only the vertical band
            if (row.bottom < listTop || row.top > listBottom) {
                continue;
            }

            // Bounds are inclusive, so a pointer on a shared row boundary counts as hovering both
            // rows.
            boolean isHoveredRow = mouseX >= leftPanelX && mouseX <= rightEdge
                    && mouseY >= row.top && mouseY <= row.bottom;

            if (row.type == RowInfo.Type.HEADER) {
                renderGradeHeaderRow(graphics, row, isHoveredRow, rightEdge);
            } else {
                renderMissionRow(graphics, row, isHoveredRow, rightEdge);
            }
        }

        // The clip ends here so the "Scroll" hint below is not cut off.
        graphics.m_280618_();

        // Scroll hint text in the panel
        if (maxListScroll > 0) {
            // Shown only when the list is taller than its band, right-aligned 6 pixels inside the
            // panel edge.
            String hint = "Scroll";
            graphics.m_280056_(this.f_96547_, hint,
                    rightEdge - 6 - this.f_96547_.m_92895_(hint),
                    bottom - 10,
                    COLOR_TEXT_MUTED,
                    false);
        }
    }



    /**
     * The header is inset 2 pixels from the panel on each side and 1 pixel vertically so
     * neighbouring headers do not merge.
     */
    private void renderGradeHeaderRow(GuiGraphics graphics, RowInfo row, boolean isHoveredRow, int rightEdge) {
        int headerLeft = leftPanelX + 2;
        int headerRight = rightEdge - 2;

        int bgColor = COLOR_GROUP_ROW_BG;
        if (isHoveredRow) {
            // Hovering only changes the fill; the click in handleLeftPanelClick does the toggling.
            bgColor = 0xA0203740;
        }

        graphics.m_280509_(headerLeft, row.top + 1, headerRight, row.bottom - 1, bgColor);
        drawBorder(graphics, headerLeft, row.top + 1, headerRight, row.bottom - 1, COLOR_GROUP_ROW_BORDER);

        // The arrow is read from expandedGrades each frame, so it always matches what
        // buildRowLayout produced.
        boolean expanded = expandedGrades.contains(row.gradeGroup);
        String arrow = expanded ? "▾" : "▸";

        // Exhaustive switch over GradeGroup with no default, so adding a constant to the enum
        // forces a case here before the code compiles.
        String label = switch (row.gradeGroup) {
            case GRADE5 -> "Grade 5 Missions";
            case GRADE4 -> "Grade 4 Missions";
            case GRADE3 -> "Grade 3 Missions";
            case SEMI2 -> "Semi Grade 2 Missions";
            case GRADE2 -> "Grade 2 Missions";
            case SEMI1 -> "Semi Grade 1 Missions";
            case GRADE1 -> "Grade 1 Missions";
            case SPECIAL -> "Special Grade Missions";
            case OTHER -> "Other Missions";
        };

        int textX = headerLeft + 6;
        int textY = row.top + 4;

        graphics.m_280056_(this.f_96547_, arrow, textX, textY, COLOR_ACCENT_TEAL, false);

        // The label starts 4 pixels past the arrow's measured width, whatever glyph the arrow
        // uses.
        int arrowWidth = this.f_96547_.m_92895_(arrow);
        graphics.m_280056_(this.f_96547_, label, textX + arrowWidth + 4, textY, COLOR_TEXT_SUBTLE, false);
    }

    /**
     * Draws a two-line row: the name at top + 3, then a subtitle at top + 13 in the colour of the
     * entry's status.
     */
    private void renderMissionRow(GuiGraphics graphics, RowInfo row, boolean isHoveredRow, int rightEdge) {
        OpenAssignmentScreenPacket.AssignmentEntry e = entries.get(row.entryIndex);
        // Selection compares entry indices, so it survives collapsing the group; the row is then
        // simply not drawn.
        boolean isSelected = row.entryIndex == selectedIndex;

        // Background highlight
        int bgColor = 0;
        // Selected takes priority over hover; an unselected row with no hover gets no fill.
        if (isSelected) {
            bgColor = COLOR_LIST_SELECTED_BG;
        } else if (isHoveredRow) {
            bgColor = COLOR_LIST_HOVER_BG;
        }

        if (bgColor != 0) {
            graphics.m_280509_(leftPanelX + 2, row.top + 1, rightEdge - 2, row.bottom - 1, bgColor);
        }

        if (isSelected) {
            // A 2-pixel pink strip at the left edge marks the selection on top of the fill.
            graphics.m_280509_(leftPanelX + 2, row.top + 1, leftPanelX + 4, row.bottom - 1, COLOR_ACCENT_PINK);
        }

        int textX = leftPanelX + 8;
        int nameY = row.top + 3;

        // Name
        String name = e.displayName;

        graphics.m_280056_(this.f_96547_, "► " + name, textX, nameY, COLOR_TEXT_TITLE, false);

        // ---- Build subtitle line: "Easy · Solo arena · 1–2 players · Available / 7s" ----
        StringBuilder subtitle = new StringBuilder();

        // Difficulty from grade tag
        String diff = getDifficultyLabelForGrade(e.requiredGradeTag);
        // getDifficultyLabelForGrade returns "" for missing or unrecognised tags, and then the
        // subtitle starts with the next part.
        if (!diff.isEmpty()) {
            subtitle.append(diff);
        }

        // Arena type capitalised
        if (e.arenaType != null && !e.arenaType.isEmpty()) {
            if (subtitle.length() > 0) subtitle.append(" · ");
            subtitle.append(capitalize(e.arenaType)).append(" arena");
        }

        // Players range
        if (e.minPlayers > 0 && e.maxPlayers > 0) {
            // The player range appears only when both bounds are positive, so a 0 from the server
            // hides it.
            if (subtitle.length() > 0) subtitle.append(" · ");
            // Equal bounds print one number, e.g. "4 players"; otherwise a range such as "1–2
            // players".
            if (e.minPlayers == e.maxPlayers) {
                subtitle.append(e.minPlayers).append(" players");
            } else {
                subtitle.append(e.minPlayers).append("–").append(e.maxPlayers).append(" players");
            }
        }

        // Availability / cooldown part
        int statusColor = COLOR_LIST_AVAILABLE;
        String statusText;

        // Locked wins over any cooldown: an entry failing its requirements never shows a timer
        // here.
        if (!e.meetsAllRequirements) {
            statusText = "Locked";
            statusColor = COLOR_LIST_LOCKED;
        } else if (e.onCooldown) {
            // Uses the live countdown, so once the timer runs out the row reads Available even
            // though the entry's onCooldown flag is still true.
            int remaining = computeRemainingCooldown(e);
            if (remaining > 0) {
                statusText = formatCooldownShort(remaining);
                statusColor = COLOR_LIST_COOLDOWN;
            } else {
                statusText = "Available";
                statusColor = COLOR_LIST_AVAILABLE;
            }
        } else {
            statusText = "Available";
            statusColor = COLOR_LIST_AVAILABLE;
        }

        // A separator is added only when something is already in the subtitle, so an entry with no
        // other parts shows just its status.
        if (subtitle.length() > 0) {
            subtitle.append(" · ");
        }
        subtitle.append(statusText);

        // Simple marquee for overly long subtitles
        String subtitleStr = subtitle.toString();
        int subtitleX = textX;

        // Text starts 8 pixels into the panel; 12 pixels are taken off to leave a small margin on
        // the right.
        int availableWidth = leftPanelWidth - 12;
        int textWidth = this.f_96547_.m_92895_(subtitleStr);

        // Scrolling happens only while the row is hovered and the text is too wide. Example: width
        // 150 with 96 available gives overflow 54 and period 94. For the first 54 steps of 6 ticks
        // the text moves left 1 pixel per step, then holds for 40 steps, then jumps back.
        if (textWidth > availableWidth && isHoveredRow) {
            int overflow = textWidth - availableWidth;
            int period = overflow + 40; // padding before looping
            int t = (guiTicks / 6) % period;
            int offset = Math.min(t, overflow);
            subtitleX = subtitleX - offset;
        }

        // Drawn inside the list clip, so a shifted or overlong subtitle is cut at the panel edges.
        graphics.m_280056_(this.f_96547_, subtitleStr, subtitleX, row.top + 13, statusColor, false);
    }

    // --------------------------------------------------------------------
    // Right panel – tabs
    // --------------------------------------------------------------------
    private void renderRightPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        // The right panel fills from rightPanelX to its width; tabs take its top 20 pixels.
        int top = contentTop;
        int bottom = contentBottom;
        int right = rightPanelX + rightPanelWidth;

        graphics.m_280509_(rightPanelX, top, right, bottom, COLOR_PANEL_BG);
        drawBorder(graphics, rightPanelX, top, right, bottom, COLOR_PANEL_BORDER);

        // Tab bar
        renderRightTabs(graphics);

        // Region under tabs
        int innerTop = top + 20;
        // Only the active tab's content is drawn; the party renderer also repositions party
        // buttons and rebuilds hit rows.
        if (currentTab == Tab.PARTY) {
            renderPartyPanel(graphics, innerTop, bottom);
        } else {
            // DETAILS tab
            renderDetailsPanel(graphics, innerTop, bottom);
        }
    }

    private void renderRightTabs(GuiGraphics graphics) {
        // Tab size and positions are repeated in handleRightTabClick; changing one without the
        // other breaks tab clicks.
        int tabWidth = 70;
        int tabHeight = 14;
        int tabY = contentTop + 4;
        int tabX1 = rightPanelX + 8;
        // The second tab starts 4 pixels after the first: tabX1 + 74.
        int tabX2 = tabX1 + tabWidth + 4;

        renderTab(graphics, tabX1, tabY, tabWidth, tabHeight, currentTab == Tab.DETAILS, "Details");
        renderTab(graphics, tabX2, tabY, tabWidth, tabHeight, currentTab == Tab.PARTY, "Party");
    }

    private void renderTab(GuiGraphics graphics, int x, int y, int w, int h, boolean active, String label) {
        // Inactive tabs use a darker fixed fill; the active tab uses the same inner colour as the
        // section boxes.
        int bg = active ? COLOR_PANEL_BG_INNER : 0xFF111820;
        int border = COLOR_PANEL_BORDER;

        graphics.m_280509_(x, y, x + w, y + h, bg);
        drawBorder(graphics, x, y, x + w, y + h, border);

        int textColor = active ? COLOR_TEXT_TITLE : COLOR_TEXT_SUBTLE;
        // Vertical offset (14 - 8) / 2 = 3 places the label in the middle of the tab.
        graphics.m_280137_(this.f_96547_, label, x + w / 2, y + (h - 8) / 2, textColor);
    }

    // --------------------------------------------------------------------
    // Details tab
    // --------------------------------------------------------------------
    private void renderDetailsPanel(GuiGraphics graphics, int top, int bottom) {
        // Shows a placeholder when there are no entries or the index is out of range.
        if (entries.isEmpty() || selectedIndex < 0 || selectedIndex >= entries.size()) {
            graphics.m_280056_(this.f_96547_, "No assignment selected.",
                    rightPanelX + 8,
                    top + 8,
                    COLOR_TEXT_MUTED,
                    false);
            return;
        }

        OpenAssignmentScreenPacket.AssignmentEntry e = entries.get(selectedIndex);

        int x = rightPanelX + 8;
        // Leaves 8-pixel margins on both sides; section boxes and wrapped text use this width.
        int maxTextWidth = rightPanelWidth - 16;

        // The measured height uses the same constants as the section renderers; if they drift
        // apart, the last box is cut off or scrolling runs past the end.
        int totalHeight = computeDetailContentHeight(e, maxTextWidth);
        // Example: innerTop 52 and bottom 208 give 156 - 12 = 144 pixels.
        int availableHeight = (bottom - top) - 12; // padding
        // Example: content of 387 pixels in 144 available gives maxDetailScroll 243.
        this.maxDetailScroll = Math.max(0, totalHeight - availableHeight);

        // Clamp scroll just in case bounds changed
        if (detailScrollOffset < 0) {
            // Clamped here because switching entries can shorten the content below the current
            // offset.
            detailScrollOffset = 0;
        }
        // Upper clamp for the same reason, e.g. a shorter description after a new selection.
        if (detailScrollOffset > maxDetailScroll) {
            detailScrollOffset = maxDetailScroll;
        }

        int right = rightPanelX + rightPanelWidth;
        // These scissor bounds (contentTop + 22 to contentBottom - 2) are also the band
        // updateStartButtonState uses to decide whether Start is visible.
        int scissorTop = top + 2;
        int scissorBottom = bottom - 2;

        // Clip rendering to the details area
        graphics.m_280588_(rightPanelX + 1, scissorTop, right - 1, scissorBottom);

        // All content moves up by the scroll offset and is clipped to the band.
        int y = top + 6 - detailScrollOffset;

        // Name
        graphics.m_280056_(this.f_96547_, e.displayName, x, y, COLOR_TEXT_TITLE, false);
        y += 12;

        // Description
        if (e.description != null && !e.description.isEmpty()) {
            // Wrapping at maxTextWidth must match the wrap in computeDetailContentHeight, so both
            // measure the same line count.
            List<FormattedCharSequence> lines =
                    this.f_96547_.m_92923_(Component.m_237113_(e.description), maxTextWidth);
            for (FormattedCharSequence line : lines) {
                graphics.m_280649_(this.f_96547_, line, x, y, COLOR_TEXT_SUBTLE, false);
                // 9 pixels per wrapped line, the same step computeDetailContentHeight counts.
                y += 9;
            }
        } else {
            graphics.m_280056_(this.f_96547_, "(No description provided.)", x, y, COLOR_TEXT_MUTED, false);
            // The placeholder takes 10 pixels, also counted in computeDetailContentHeight.
            y += 10;
        }

        y += 4;

        // === Section boxes ===
        y = renderRequirementsBox(graphics, e, x, y, maxTextWidth);
        // Each box returns its bottom, and every call adds 4 to it; with the box's own +2 that
        // leaves 6 pixels between boxes.
        y = renderArenaBox(graphics, e, x, y + 4, maxTextWidth);
        y = renderEnemiesBox(graphics, e, x, y + 4, maxTextWidth);
        y = renderRewardsBox(graphics, e, x, y + 4, maxTextWidth);
        // Drawn last; besides its text, this call moves startButton to the box's bottom-right
        // corner.
        renderStartBox(graphics, e, x, y + 4, maxTextWidth);

        // Stop clipping
        graphics.m_280618_();
    }

    /**
     * Mirrors renderDetailsPanel step by step. Example with 3 description lines, 5 mobs and 2
     * random rewards: 12 + 27 + 4 = 43, then +52 = 95, +50 = 145, +74 = 219, +110 = 329, +58 =
     * 387.
     */
    private int computeDetailContentHeight(OpenAssignmentScreenPacket.AssignmentEntry e, int maxTextWidth) {
        int y = 0;

        // Title line
        y += 12;

        // Description block
        if (e.description != null && !e.description.isEmpty()) {
            List<FormattedCharSequence> lines =
                    this.f_96547_.m_92923_(Component.m_237113_(e.description), maxTextWidth);
            // Measured from the same wrap, so the line count equals what is drawn.
            y += lines.size() * 9;
        } else {
            y += 10;
        }

        y += 4;

        // Section 1: Requirements
        // renderRequirementsBox used: top + 2 → bottom = top + 50, return bottom
        y += 2;
        // Requirements box is fixed at 50 pixels whatever the list lengths.
        y += 50;

        // render section 2 start adds + 4
        y += 4;

        // Section 2: Arena
        // top + 2 → bottom = top + 44, return bottom
        y += 2;
        // Arena box is fixed at 44 pixels.
        y += 44;

        // Section 3: Enemies
        // base bottom = top + 48 + extra (if >3 mobs)
        int mobsCount = (e.mobs != null) ? e.mobs.size() : 0;
        int enemiesExtra = 0;
        if (mobsCount > 3) {
            // Three mob lines fit the base box; each extra mob adds 10, e.g. 5 mobs add 20.
            enemiesExtra = (mobsCount - 3) * 10;
        }
        // section start adds + 4; top + 2 → bottom = top + 48 + extra, return bottom
        y += 4;
        y += 2;
        y += 48 + enemiesExtra;

        // Section 4: Rewards
        // base bottom = top + 68 + rndCount*18
        int rndCount = (e.randomRewards != null) ? e.randomRewards.size() : 0;
        // Each random reward row adds 18 pixels, the same as renderRewardsBox.
        int rewardsExtra = rndCount * 18;
        // section start adds + 4; top + 2 → bottom = top + 68 + rewardsExtra, return bottom
        y += 4;
        y += 2;
        y += 68 + rewardsExtra;

        // Section 5: Start
        // renderStartBox: top + 2 → bottom = top + 52, return bottom
        y += 4;
        y += 2;
        // Start box is fixed at 52 pixels.
        y += 52;

        // The result omits the 6-pixel top padding applied when drawing; the 12-pixel allowance in
        // renderDetailsPanel absorbs it.
        return y;
    }

    // Section 1: Requirements
    private int renderRequirementsBox(GuiGraphics graphics,
                                      OpenAssignmentScreenPacket.AssignmentEntry e,
                                      int x, int y, int width) {
        // Box starts 2 below the given y and is a fixed 50 pixels tall: title at +3, divider at
        // +14, then three 10-pixel lines from +17.
        int boxTop = y + 2;
        int boxBottom = boxTop + 50;

        graphics.m_280509_(x, boxTop, x + width, boxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(graphics, x, boxTop, x + width, boxBottom, COLOR_PANEL_BORDER);

        int innerX = x + 4;
        int innerY = boxTop + 3;

        graphics.m_280056_(this.f_96547_, "Requirements", innerX, innerY, COLOR_TEXT_TITLE, false);
        innerY += 11;

        // A 1-pixel grey divider under the title, inset 4 pixels on each side.
        graphics.m_280509_(innerX, innerY, x + width - 4, innerY + 1, 0xFF404040);
        innerY += 3;

        // Grade line
        String gradeLabel = "Grade: ";
        // formatGradeValue turns a missing tag into "Any" and unknown tags into title case.
        String gradeValue = formatGradeValue(e.requiredGradeTag);
        // Each value's colour comes from its own meets flag; the label stays in the subtle colour.
        int gradeColor = e.meetsGrade ? COLOR_TEXT_OK : COLOR_TEXT_ERROR;
        graphics.m_280056_(this.f_96547_, gradeLabel, innerX, innerY, COLOR_TEXT_SUBTLE, false);
        graphics.m_280056_(this.f_96547_, gradeValue,
                innerX + this.f_96547_.m_92895_(gradeLabel),
                innerY,
                gradeColor,
                false);
        innerY += 10;

        // Faction line
        String factionLabel = "Faction: ";
        // Lists are joined with ", " on one line and are not wrapped.
        String factionValue = formatFactionList(e.allowedFactions);
        int factionColor = e.meetsFaction ? COLOR_TEXT_OK : COLOR_TEXT_ERROR;
        graphics.m_280056_(this.f_96547_, factionLabel, innerX, innerY, COLOR_TEXT_SUBTLE, false);
        graphics.m_280056_(this.f_96547_, factionValue,
                innerX + this.f_96547_.m_92895_(factionLabel),
                innerY,
                factionColor,
                false);
        innerY += 10;

        // Techniques line
        String techLabel = "Techniques: ";
        // Technique tags lose a "tech_" prefix and are title-cased by formatTechniqueList.
        String techValue = formatTechniqueList(e.requiredTechniqueTags);
        int techColor = e.meetsTechniques ? COLOR_TEXT_OK : COLOR_TEXT_ERROR;
        graphics.m_280056_(this.f_96547_, techLabel, innerX, innerY, COLOR_TEXT_SUBTLE, false);
        graphics.m_280056_(this.f_96547_, techValue,
                innerX + this.f_96547_.m_92895_(techLabel),
                innerY,
                techColor,
                false);

        // Returning the box bottom lets renderDetailsPanel chain the next box below it.
        return boxBottom;
    }

    // Section 2: Arena & Party size
    private int renderArenaBox(GuiGraphics graphics,
                               OpenAssignmentScreenPacket.AssignmentEntry e,
                               int x, int y, int width) {
        // Fixed 44-pixel box: header and divider, then three 10-pixel lines.
        int boxTop = y + 2;
        int boxBottom = boxTop + 44;

        graphics.m_280509_(x, boxTop, x + width, boxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(graphics, x, boxTop, x + width, boxBottom, COLOR_PANEL_BORDER);

        int innerX = x + 4;
        int innerY = boxTop + 3;

        graphics.m_280056_(this.f_96547_, "Arena & Party", innerX, innerY, COLOR_TEXT_TITLE, false);
        innerY += 11;

        graphics.m_280509_(innerX, innerY, x + width - 4, innerY + 1, 0xFF404040);
        innerY += 3;

        // An empty or missing arena type shows as "Unknown"; otherwise only its first letter is
        // upper-cased.
        String arenaType = (e.arenaType != null && !e.arenaType.isEmpty())
                ? capitalize(e.arenaType)
                : "Unknown";
        String line1 = "Arena: " + arenaType;

        String playersLine;
        // Equal bounds print one number, else a range; unlike the list subtitle, zeros are printed
        // too.
        if (e.minPlayers == e.maxPlayers) {
            playersLine = "Players: " + e.minPlayers;
        } else {
            playersLine = "Players: " + e.minPlayers + "–" + e.maxPlayers;
        }

        String typeLine;
        // Classification examples: 1–1 or 0–0 gives Solo, 1–2 gives "Duo / Group", and any maximum
        // above 2 gives Group.
        if (e.minPlayers <= 1 && e.maxPlayers <= 1) {
            typeLine = "Type: Solo";
        } else if (e.maxPlayers <= 2) {
            typeLine = "Type: Duo / Group";
        } else {
            typeLine = "Type: Group";
        }

        graphics.m_280056_(this.f_96547_, line1, innerX, innerY, COLOR_TEXT_SUBTLE, false);
        innerY += 10;
        graphics.m_280056_(this.f_96547_, playersLine, innerX, innerY, COLOR_TEXT_SUBTLE, false);
        innerY += 10;
        graphics.m_280056_(this.f_96547_, typeLine, innerX, innerY, COLOR_TEXT_SUBTLE, false);

        // Returns the fixed bottom, matching the 44 counted in computeDetailContentHeight.
        return boxBottom;
    }

    // Section 3: Enemies
    private int renderEnemiesBox(GuiGraphics graphics,
                                 OpenAssignmentScreenPacket.AssignmentEntry e,
                                 int x, int y, int width) {
        // Base height 48 fits the header plus three 10-pixel mob lines.
        int boxTop = y + 2;
        int boxBottom = boxTop + 48;

        int mobsCount = e.mobs != null ? e.mobs.size() : 0;
        // Example: 5 mobs give extraLines 2 and a 68-pixel box.
        if (mobsCount > 3) {
            int extraLines = mobsCount - 3;
            boxBottom += extraLines * 10;
        }

        graphics.m_280509_(x, boxTop, x + width, boxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(graphics, x, boxTop, x + width, boxBottom, COLOR_PANEL_BORDER);

        int innerX = x + 4;
        int innerY = boxTop + 3;

        graphics.m_280056_(this.f_96547_, "Enemies", innerX, innerY, COLOR_TEXT_TITLE, false);
        innerY += 11;

        graphics.m_280509_(innerX, innerY, x + width - 4, innerY + 1, 0xFF404040);
        innerY += 3;

        // With no mobs a single muted line is drawn and the box keeps its base height.
        if (e.mobs == null || e.mobs.isEmpty()) {
            graphics.m_280056_(this.f_96547_, "None (no mobs configured)", innerX, innerY, COLOR_TEXT_MUTED, false);
            return boxBottom;
        }

        for (int i = 0; i < e.mobs.size(); i++) {
            OpenAssignmentScreenPacket.MobSummary mob = e.mobs.get(i);
            // The name shown is the entityType's toString output as is.
            String mobName = mob.entityType.toString();
            // Each line reads like "name ×3", with " (buffed)" added when the mob has attribute
            // buffs.
            String text = mobName + " ×" + mob.count;
            if (mob.hasAttributeBuffs) {
                text += " (buffed)";
            }
            graphics.m_280056_(this.f_96547_, text, innerX, innerY, COLOR_TEXT_SUBTLE, false);
            innerY += 10;
        }

        // Returns the bottom grown by extra lines so the rewards box starts below all mob lines.
        return boxBottom;
    }

    // Section 4: Rewards
    private int renderRewardsBox(GuiGraphics graphics,
                                 OpenAssignmentScreenPacket.AssignmentEntry e,
                                 int x, int y, int width) {
        // Rows inside: header 17, quest row 18, repeat row 24, "Random:" label 10, then 18 per
        // random reward.
        int boxTop = y + 2;

        int rndCount = e.randomRewards != null ? e.randomRewards.size() : 0;
        // Example: 2 random rewards give 68 + 36 = 104 pixels.
        int boxBottom = boxTop + 68 + rndCount * 18;

        graphics.m_280509_(x, boxTop, x + width, boxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(graphics, x, boxTop, x + width, boxBottom, COLOR_PANEL_BORDER);

        int innerX = x + 4;
        int innerY = boxTop + 3;

        graphics.m_280056_(this.f_96547_, "Rewards", innerX, innerY, COLOR_TEXT_TITLE, false);
        innerY += 11;

        graphics.m_280509_(innerX, innerY, x + width - 4, innerY + 1, 0xFF404040);
        innerY += 3;

        // Quest reward row
        graphics.m_280056_(this.f_96547_, "Quest:", innerX, innerY + 4, COLOR_TEXT_SUBTLE, false);

        String questText;
        int questColor = COLOR_TEXT_MUTED;
        int questTextX = innerX + 46;

        // A quest reward is drawn only when one exists and its stack's m_41619_ check is false;
        // otherwise "None" appears in muted text.
        if (e.questReward != null && !e.questReward.stack.m_41619_()) {
            ItemStack stack = e.questReward.stack;
            graphics.m_280480_(stack, innerX + 46, innerY - 2);
            graphics.m_280370_(this.f_96547_, stack, innerX + 46, innerY - 2);
            // When an icon is drawn, the text moves 20 pixels right of the icon column.
            questTextX = innerX + 46 + 20;
            questText = formatItemStackLabel(stack);
            // "(custom)" is appended when the server flags the reward as an override.
            if (e.questReward.isOverride) {
                questText += " (custom)";
            }
            questColor = COLOR_TEXT_OK;
        } else {
            questText = "None";
        }

        graphics.m_280056_(this.f_96547_, questText, questTextX, innerY + 4, questColor, false);
        // Quest row advances 18 pixels; its text sits 4 below the row top while the icon sits 2
        // above it.
        innerY += 18;

        // Repeat reward row
        graphics.m_280056_(this.f_96547_, "Repeat:", innerX, innerY + 4, COLOR_TEXT_SUBTLE, false);

        String repeatText;
        int repeatColor = COLOR_TEXT_MUTED;
        int repeatTextX = innerX + 46;

        if (e.repeatReward != null && !e.repeatReward.stack.m_41619_()) {
            ItemStack stack = e.repeatReward.stack;
            graphics.m_280480_(stack, innerX + 46, innerY - 2);
            graphics.m_280370_(this.f_96547_, stack, innerX + 46, innerY - 2);
            repeatTextX = innerX + 46 + 20;
            repeatText = formatItemStackLabel(stack);
            if (e.repeatReward.isOverride) {
                repeatText += " (custom)";
            }
            repeatColor = COLOR_TEXT_OK;
        } else {
            repeatText = "None";
        }

        graphics.m_280056_(this.f_96547_, repeatText, repeatTextX, innerY + 4, repeatColor, false);
        // Repeat row advances 24 pixels, leaving extra space before the Random label.
        innerY += 24;

        // Random rewards
        graphics.m_280056_(this.f_96547_, "Random:", innerX, innerY, COLOR_TEXT_SUBTLE, false);
        innerY += 10;

        if (e.randomRewards == null || e.randomRewards.isEmpty()) {
            graphics.m_280056_(this.f_96547_, "None", innerX + 10, innerY, COLOR_TEXT_MUTED, false);
        } else {
            // Every random reward gets an icon, its label and chance, and an 18-pixel row, the
            // same step the box height assumes.
            for (OpenAssignmentScreenPacket.RandomRewardEntry rr : e.randomRewards) {
                ItemStack stack = rr.stack;

                // Example label: "Diamond ×2 – 25%" for a stack of two with chance 0.25.
                String label = formatItemStackLabel(stack) + " – " + formatChance(rr.chance);

                int iconX = innerX + 10;
                int iconY = innerY - 2;

                graphics.m_280480_(stack, iconX, iconY);
                graphics.m_280370_(this.f_96547_, stack, iconX, iconY);

                graphics.m_280056_(this.f_96547_, label, iconX + 20, innerY + 4, COLOR_TEXT_SUBTLE, false);

                innerY += 18;
            }
        }

        // Returns the bottom computed from the reward count, not from innerY.
        return boxBottom;
    }

    // Section 5: Start Assignment
    private int renderStartBox(GuiGraphics graphics,
                               OpenAssignmentScreenPacket.AssignmentEntry e,
                               int x, int y, int width) {
        // Fixed 52-pixel box: header and divider, one status line, and the Start button placed in
        // its bottom-right corner.
        int boxTop = y + 2;
        int boxBottom = boxTop + 52;

        graphics.m_280509_(x, boxTop, x + width, boxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(graphics, x, boxTop, x + width, boxBottom, COLOR_PANEL_BORDER);

        int innerX = x + 4;
        int innerY = boxTop + 3;

        graphics.m_280056_(this.f_96547_, "Start Assignment", innerX, innerY, COLOR_TEXT_TITLE, false);
        innerY += 11;

        graphics.m_280509_(innerX, innerY, x + width - 4, innerY + 1, 0xFF404040);
        innerY += 3;

        // Live countdown, used only in the cooldown branch below.
        int remaining = computeRemainingCooldown(e);
        boolean isHost = isViewerHost();
        // Without a snapshot, which is the case on Details before the Party tab is opened, the
        // viewer counts as not in a party and not host.
        boolean inParty = partySnapshot != null && partySnapshot.hasParty();

        String statusText;
        int statusColor;

        // Precedence: a non-host party member sees the host message first, then missing
        // requirements, then cooldown, and only then Ready.
        if (inParty && !isHost) {
            statusColor = COLOR_TEXT_WARN;
            statusText = "Only the party host can start this assignment.";
        } else if (!e.meetsAllRequirements) {
            statusColor = COLOR_TEXT_ERROR;
            // buildMissingRequirementsText lists only the failed conditions, e.g. "grade Grade 2,
            // faction Night Watch".
            statusText = "You do not meet the requirements: " + buildMissingRequirementsText(e);
        } else if (e.onCooldown && remaining > 0) {
            // The cooldown line uses the long format, e.g. "1 minutes 15 seconds".
            statusColor = COLOR_TEXT_WARN;
            statusText = "On cooldown: " + formatCooldownLong(remaining);
        } else {
            statusColor = COLOR_TEXT_OK;
            statusText = "Ready!";
        }

        graphics.m_280056_(this.f_96547_, statusText, innerX, innerY, statusColor, false);

        // Only moves the button; updateStartButtonState later shows it only if this spot lies
        // inside the visible details band.
        if (startButton != null) {
            int buttonWidth = startButton.m_5711_();
            int buttonHeight = startButton.m_93694_();

            // Right-aligned 6 pixels inside the box and 6 pixels above its bottom edge.
            int startX = x + width - buttonWidth - 6;
            int startY = boxBottom - buttonHeight - 6;

            startButton.m_252865_(startX);
            startButton.m_253211_(startY);
        }

        return boxBottom;
    }

    /**
     * Selects the first entry whose displayName equals the given name, provided the given giver is
     * this screen's giver. On a match it drops party state so a new snapshot is needed; with no
     * match nothing changes.
     */
    private void selectAssignmentByNameAndGiver(String assignmentName, String giverId) {
        if (assignmentName == null || assignmentName.isEmpty()) return;
        if (giverId == null) return;

        for (int i = 0; i < entries.size(); i++) {
            OpenAssignmentScreenPacket.AssignmentEntry e = entries.get(i);
            // The giver check compares the argument to this screen's own giverId, so an invite
            // from another giver never changes the selection.
            if (assignmentName.equals(e.displayName) &&
                    giverId.equals(this.giverId) /* current screen's giver */) {

                this.selectedIndex = i;
                this.currentAssignmentId = e.id;
                // Clearing the snapshot makes the Party tab show "Fetching party info..." until a
                // snapshot for the new selection arrives.
                this.partySnapshot = null;
                this.selectedCandidateIndex = -1;
                this.selectedMemberIndex = -1;
                this.candidateRows.clear();
                this.memberRows.clear();
                return;
            }
        }
    }

    // --------------------------------------------------------------------
    // Party tab
    // --------------------------------------------------------------------
    private void renderPartyPanel(GuiGraphics graphics, int top, int bottom) {
        // Content starts 8 pixels inside the right panel, like the Details tab.
        int x = rightPanelX + 8;

        // Clearing first means that on any early return there are no hit rows, so party clicks
        // select nothing that frame.
        candidateRows.clear();
        memberRows.clear();

        // Default: hide and disable accept/decline buttons
        if (acceptInviteButton != null) {
            // Accept and Decline default to hidden and inactive each frame and are turned on again
            // only when the banner is drawn below.
            acceptInviteButton.f_93624_ = false;
            acceptInviteButton.f_93623_ = false;
        }
        if (declineInviteButton != null) {
            declineInviteButton.f_93624_ = false;
            declineInviteButton.f_93623_ = false;
        }

        // Shows a placeholder when there is no valid selection.
        if (entries.isEmpty() || selectedIndex < 0 || selectedIndex >= entries.size()) {
            graphics.m_280056_(this.f_96547_, "No assignment selected.", x, top + 8, COLOR_TEXT_MUTED, false);
            return;
        }

        OpenAssignmentScreenPacket.AssignmentEntry e = entries.get(selectedIndex);

        // A snapshot is shown only if it belongs to the selected entry and this giver; otherwise
        // the tab waits for onPartySnapshotReceived to store a matching one.
        if (partySnapshot == null || !partySnapshot.getAssignmentId().equals(e.id) ||
                !partySnapshot.getGiverId().equals(this.giverId)) {
            graphics.m_280056_(this.f_96547_, "Party – " + e.displayName, x, top + 4, COLOR_TEXT_TITLE, false);
            graphics.m_280056_(this.f_96547_, "Fetching party info...", x, top + 18, COLOR_TEXT_SUBTLE, false);
            graphics.m_280056_(this.f_96547_, "(Open this tab again if it seems stuck.)", x, top + 30, COLOR_TEXT_MUTED, false);
            return;
        }

        // Local alias for the snapshot used throughout the rest of this frame.
        SyncPartySnapshotPacket snap = partySnapshot;

        int right = rightPanelX + rightPanelWidth;
        int scissorTop = top + 2;
        int scissorBottom = bottom - 2;

        // Clip rendering to the party area
        graphics.m_280588_(rightPanelX + 1, scissorTop, right - 1, scissorBottom);

        // Title and size line take the first 24 pixels of the party area.
        int y = top + 4;
        graphics.m_280056_(this.f_96547_, "Party – " + e.displayName, x, y, COLOR_TEXT_TITLE, false);
        y += 12;

        // Header for assignment + requirements
        String sizeLine;
        // Equal bounds print one number, otherwise a range such as "Required players: 2–4".
        if (snap.getMinPlayers() == snap.getMaxPlayers()) {
            sizeLine = "Required players: " + snap.getMinPlayers();
        } else {
            sizeLine = "Required players: " + snap.getMinPlayers() + "–" + snap.getMaxPlayers();
        }
        graphics.m_280056_(this.f_96547_, sizeLine, x, y, COLOR_TEXT_SUBTLE, false);
        y += 12;

        // ================= PENDING INVITE BANNER =================
        AssignmentClientState.PendingInvite invite = AssignmentClientState.getPendingInvite();
        // The invite banner appears on any Party view with a valid snapshot, whichever assignment
        // is selected.
        if (invite != null) {
            int remaining = invite.getRemainingSeconds();
            // An expired invite is cleared during render as well, so the banner disappears without
            // waiting for the next tick.
            if (remaining <= 0) {
                AssignmentClientState.clearPendingInvite();
            } else {
                // The banner is a fixed 40 pixels tall and pushes the party boxes down by its
                // height plus 6.
                int boxTop = y + 2;
                int boxBottom = boxTop + 40;
                int boxRight = rightPanelX + rightPanelWidth - 8;

                graphics.m_280509_(x, boxTop, boxRight, boxBottom, COLOR_PANEL_BG_INNER);
                drawBorder(graphics, x, boxTop, boxRight, boxBottom, COLOR_ACCENT_PINK);

                int innerX = x + 4;
                int innerY = boxTop + 3;

                // hostName is printed as received.
                String headline = invite.hostName + " invited you!";
                graphics.m_280056_(this.f_96547_, headline, innerX, innerY, COLOR_TEXT_OK, false);
                innerY += 10;

                String line2 = "Assignment: " + invite.assignmentName;
                graphics.m_280056_(this.f_96547_, line2, innerX, innerY, COLOR_TEXT_SUBTLE, false);
                innerY += 10;

                // Remaining time in the long format, e.g. "45 seconds".
                String line3 = "Expires in: " + formatCooldownLong(remaining);
                graphics.m_280056_(this.f_96547_, line3, innerX, innerY, COLOR_TEXT_WARN, false);

                // Position accept/decline buttons on the right side of the banner
                if (acceptInviteButton != null && declineInviteButton != null) {
                    int gap = 4;
                    int declineW = declineInviteButton.m_5711_();
                    int acceptW = acceptInviteButton.m_5711_();

                    // Example: boxRight 372 and 60-pixel buttons give declineX 310 and acceptX
                    // 246. Both sit 4 pixels above the banner's bottom edge.
                    int declineX = boxRight - declineW - 2;
                    int acceptX = declineX - gap - acceptW;
                    int buttonsY = boxBottom - acceptInviteButton.m_93694_() - 4;

                    acceptInviteButton.m_252865_(acceptX);
                    acceptInviteButton.m_253211_(buttonsY);
                    // This is the only place either invite button becomes visible and active.
                    acceptInviteButton.f_93624_ = true;
                    acceptInviteButton.f_93623_ = true;

                    declineInviteButton.m_252865_(declineX);
                    declineInviteButton.m_253211_(buttonsY);
                    declineInviteButton.f_93624_ = true;
                    declineInviteButton.f_93623_ = true;
                }

                // Leave some extra vertical gap before the party section
                y = boxBottom + 6;
            }
        }
        // =========================================================

        // ---- Current Party box (fixed height) ----
        int partyBoxTop = y + 2;
        // The current-party box is always 60 pixels tall, however many members it lists.
        int partyBoxBottom = partyBoxTop + 60;
        int partyBoxRight = rightPanelX + rightPanelWidth - 8;

        graphics.m_280509_(x, partyBoxTop, partyBoxRight, partyBoxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(graphics, x, partyBoxTop, partyBoxRight, partyBoxBottom, COLOR_PANEL_BORDER);

        int innerX = x + 4;
        int innerY = partyBoxTop + 3;

        graphics.m_280056_(this.f_96547_, "Current Party", innerX, innerY, COLOR_TEXT_TITLE, false);
        innerY += 11;

        graphics.m_280509_(innerX, innerY, partyBoxRight - 4, innerY + 1, 0xFF404040);
        innerY += 3;

        // Without a party only a solo notice is shown and no member rows are recorded, so Kick
        // stays inactive.
        if (!snap.hasParty()) {
            graphics.m_280056_(this.f_96547_, "No party yet. You will run this assignment solo.",
                    innerX, innerY, COLOR_TEXT_MUTED, false);
        } else {
            // A missing host name shows as "(unknown)".
            graphics.m_280056_(this.f_96547_,
                    "Host: " + (snap.getHostName() == null ? "(unknown)" : snap.getHostName()),
                    innerX, innerY, COLOR_TEXT_OK, false);
            innerY += 10;

            // A party whose snapshot has no members shows a muted notice and no member rows.
            if (snap.getMembers().isEmpty()) {
                graphics.m_280056_(this.f_96547_, "(No visible members.)", innerX, innerY, COLOR_TEXT_MUTED, false);
            } else {
                int idx = 0;
                for (SyncPartySnapshotPacket.MemberInfo m : snap.getMembers()) {
                    // Each member line is a 10-pixel band used both for the highlight and for
                    // click hit testing.
                    int rowTop = innerY;
                    int rowBottom = innerY + 10;

                    int color = m.isHost ? COLOR_TEXT_OK : COLOR_TEXT_SUBTLE;
                    String line = m.name;
                    if (m.isHost) {
                        line += " (Host)";
                    }

                    // The highlight extends 1 pixel beyond the row and stops 6 pixels short of the
                    // box's right edge.
                    if (idx == selectedMemberIndex) {
                        graphics.m_280509_(innerX - 2, rowTop - 1, partyBoxRight - 6, rowBottom + 1, COLOR_LIST_SELECTED_BG);
                    }

                    graphics.m_280056_(this.f_96547_, line, innerX, innerY, color, false);
                    // Recorded with its index into the member list, so clicks map back to the same
                    // MemberInfo.
                    memberRows.add(new MemberRow(idx, rowTop, rowBottom));

                    innerY += 10;
                    idx++;
                }
            }
        }

        // ---- Online players box ----
        y = partyBoxBottom + 6;
        // Candidate box base height 80 fits four lines; each extra candidate adds 10, so 6
        // candidates give 100 pixels.
        int candBoxTop = y + 2;
        int candBoxBottom = candBoxTop + 80;
        if (snap.getCandidates() != null && snap.getCandidates().size() > 4) {
            candBoxBottom += (snap.getCandidates().size() - 4) * 10;
        }

        graphics.m_280509_(x, candBoxTop, partyBoxRight, candBoxBottom, COLOR_PANEL_BG_INNER);
        drawBorder(graphics, x, candBoxTop, partyBoxRight, candBoxBottom, COLOR_PANEL_BORDER);

        innerX = x + 4;
        innerY = candBoxTop + 3;

        graphics.m_280056_(this.f_96547_, "Online Players", innerX, innerY, COLOR_TEXT_TITLE, false);
        innerY += 11;
        graphics.m_280509_(innerX, innerY, partyBoxRight - 4, innerY + 1, 0xFF404040);
        innerY += 3;

        // With no candidates a notice is shown and candidateRows stays empty.
        if (snap.getCandidates().isEmpty()) {
            graphics.m_280056_(this.f_96547_, "No other players online.", innerX, innerY, COLOR_TEXT_MUTED, false);
        } else {
            int idx = 0;
            for (SyncPartySnapshotPacket.CandidateInfo c : snap.getCandidates()) {
                int rowTop = innerY;
                int rowBottom = innerY + 10;

                // Joinable candidates are green with " – can join". Others show their reason in
                // the warning colour, or just their name in muted text when there is no reason.
                int color = c.canJoin ? COLOR_TEXT_OK : COLOR_TEXT_MUTED;
                String text = c.name;
                if (c.canJoin) {
                    text += " – can join";
                } else if (c.reason != null && !c.reason.isEmpty()) {
                    text += " – " + c.reason;
                    color = COLOR_TEXT_WARN;
                }

                if (idx == selectedCandidateIndex) {
                    graphics.m_280509_(innerX - 2, rowTop - 1, partyBoxRight - 6, rowBottom + 1, COLOR_LIST_SELECTED_BG);
                }

                graphics.m_280056_(this.f_96547_, text, innerX, innerY, color, false);
                // Only candidates drawn this frame get hit rows, each with its index into the
                // candidate list.
                candidateRows.add(new CandidateRow(idx, rowTop, rowBottom));

                innerY += 10;
                idx++;
            }
        }

        // ---- Buttons under the boxes ----
        boolean isHost = isViewerHost();
        // Host status implies a party, so the three layouts below cover host, member and no party.
        boolean inParty = snap.hasParty();

        // Buttons sit 8 below the candidate box but are clamped to 24 above the panel bottom.
        // Example: candBoxBottom 230 with bottom 208 gives 184.
        int buttonsY = candBoxBottom + 8;
        if (buttonsY > bottom - 24) {
            buttonsY = bottom - 24;
        }
        int areaRight = partyBoxRight;

        // The host gets Start, Invite and Kick, right-aligned with 4-pixel gaps. Example with
        // partyBoxRight 372: Start at 252, Invite at 168, Kick at 104.
        if (isHost) {
            if (kickButton != null) {
                int gap = 4;

                int startW = startButton.m_5711_();
                int inviteW = inviteButton.m_5711_();
                int kickW = kickButton.m_5711_();

                // Anchor the whole group to the right edge:
                int startX = areaRight - startW;
                int inviteX = startX - gap - inviteW;
                int kickX = inviteX - gap - kickW;

                startButton.m_252865_(startX);
                startButton.m_253211_(buttonsY);

                inviteButton.m_252865_(inviteX);
                inviteButton.m_253211_(buttonsY);

                kickButton.m_252865_(kickX);
                kickButton.m_253211_(buttonsY);
            }
        } else if (inParty) {
            // A non-host member gets only Leave, flush with the box's right edge.
            if (leaveButton != null) {
                int leaveW = leaveButton.m_5711_();
                int leaveX = areaRight - leaveW;
                leaveButton.m_252865_(leaveX);
                leaveButton.m_253211_(buttonsY);
            }
        } else {
            // Without a party, Invite alone is placed at the right edge so the viewer can form a
            // party.
            if (inviteButton != null) {
                int inviteW = inviteButton.m_5711_();
                int inviteX = areaRight - inviteW;
                inviteButton.m_252865_(inviteX);
                inviteButton.m_253211_(buttonsY);
            }
        }

        // Stop clipping
        graphics.m_280618_();
    }

    // --------------------------------------------------------------------
    // Logic and interaction
    // --------------------------------------------------------------------

    private void updateStartButtonState() {
        // Decides Start's visibility and activity from the tab, the viewer's party role, the
        // position set during render and the selected entry.
        if (startButton == null) {
            return;
        }

        // Both flags come from partySnapshot, which may still belong to an earlier selection.
        boolean isHost = isViewerHost();
        boolean inParty = partySnapshot != null && partySnapshot.hasParty();

        // Only show Start on DETAILS, or on PARTY for the host
        boolean onDetails = currentTab == Tab.DETAILS;
        // On the Party tab Start is offered only to the host, who launches for the whole party.
        boolean onPartyAsHost = currentTab == Tab.PARTY && isHost;

        // Start is shown on Details while its box lies inside the panel, or on Party only for the
        // host; whenever it is hidden it is also made inactive.
        int startTop = startButton.m_252907_();
        // On Details, Start is visible only while the spot chosen by renderStartBox lies inside
        // the clipped band. Example: contentTop 32 and contentBottom 208 require a top of at least
        // 54 and a bottom of at most 206, so a scrolled-out button cannot be clicked.
        boolean inDetailsView = startTop >= contentTop + 22 && startTop + startButton.m_93694_() <= contentBottom - 2;
        // Visible when on Details within view, or on Party as host; every hidden case is also made
        // inactive just below.
        startButton.f_93624_ = (onDetails && inDetailsView) || onPartyAsHost;
        if (!startButton.f_93624_) {
            startButton.f_93623_ = false;
            return;
        }

        // With no valid selection the button may stay visible but is inactive.
        if (entries.isEmpty() || selectedIndex < 0 || selectedIndex >= entries.size()) {
            startButton.f_93623_ = false;
            return;
        }

        OpenAssignmentScreenPacket.AssignmentEntry e = entries.get(selectedIndex);

        int remaining = computeRemainingCooldown(e);
        // Only a timer that is still running blocks the start; an expired server cooldown does
        // not.
        boolean stillOnCooldown = e.onCooldown && remaining > 0;

        boolean canStartBase = e.meetsAllRequirements && !stillOnCooldown;

        // A non-host party member can never activate Start, even when the entry itself is ready.
        if (inParty && !isHost) {
            startButton.f_93623_ = false;
        } else {
            startButton.f_93623_ = canStartBase;
        }
    }

    /**
     * Invite is visible on the Party tab to the host or to anyone not in a party, and active only
     * when a selected candidate can join.
     */
    private void updateInviteButtonState() {
        if (inviteButton == null) {
            return;
        }

        boolean isHost = isViewerHost();
        boolean inParty = partySnapshot != null && partySnapshot.hasParty();

        // Host can always use Invite; if there is no party yet, anyone sees Invite
        inviteButton.f_93624_ = currentTab == Tab.PARTY && (isHost || !inParty);
        // Hidden also means inactive, so a button that cannot be seen cannot receive a click.
        if (!inviteButton.f_93624_) {
            inviteButton.f_93623_ = false;
            return;
        }

        // Before the snapshot arrives Invite can be visible but stays greyed out.
        if (partySnapshot == null) {
            inviteButton.f_93623_ = false;
            return;
        }

        List<SyncPartySnapshotPacket.CandidateInfo> candidates = partySnapshot.getCandidates();
        // A stale or missing selection, -1 or past the list end, leaves Invite inactive.
        if (candidates == null || selectedCandidateIndex < 0 || selectedCandidateIndex >= candidates.size()) {
            inviteButton.f_93623_ = false;
            return;
        }

        SyncPartySnapshotPacket.CandidateInfo c = candidates.get(selectedCandidateIndex);
        // Activity follows the candidate's canJoin flag from the server.
        inviteButton.f_93623_ = c.canJoin;
    }
    /**
     * Kick is shown only to the host on the Party tab and is active only with a non-host member
     * selected.
     */
    private void updateKickButtonState() {
        if (kickButton == null) {
            return;
        }

        boolean isHost = isViewerHost();
        // Visibility depends only on tab and host status, not on whether a member is selected.
        kickButton.f_93624_ = currentTab == Tab.PARTY && isHost;

        if (!kickButton.f_93624_) {
            kickButton.f_93623_ = false;
            return;
        }

        // Without members to index, Kick stays visible but inactive.
        if (partySnapshot == null || partySnapshot.getMembers() == null) {
            kickButton.f_93623_ = false;
            return;
        }

        // Guards against an index left from an older snapshot.
        if (selectedMemberIndex < 0 || selectedMemberIndex >= partySnapshot.getMembers().size()) {
            kickButton.f_93623_ = false;
            return;
        }

        SyncPartySnapshotPacket.MemberInfo m = partySnapshot.getMembers().get(selectedMemberIndex);
        // Host cannot kick themselves via this button
        kickButton.f_93623_ = !m.isHost;
    }
    /**
     * Leave is visible and active under the same condition: Party tab, in a party, not the host.
     */
    private void updateLeaveButtonState() {
        if (leaveButton == null) {
            return;
        }

        boolean inParty = partySnapshot != null && partySnapshot.hasParty();
        boolean isHost = isViewerHost();

        // Show Leave only when: on Party tab, in a party, and NOT host
        leaveButton.f_93624_ = currentTab == Tab.PARTY && inParty && !isHost;
        // Unlike the other party buttons, Leave is never shown in a greyed state.
        leaveButton.f_93623_ = leaveButton.f_93624_;
    }

    /**
     * Clicks go to the list first, then the tabs, then party rows; only unhandled clicks reach
     * super, which passes them to the buttons.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Each handler returns true only when it used the click, which stops the chain.
        if (handleLeftPanelClick(mouseX, mouseY)) return true;
        if (handleRightTabClick(mouseX, mouseY)) return true;
        if (handlePartyPanelClick(mouseX, mouseY)) return true;

        // Button presses arrive here, after the three handlers above have declined the click.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Maps a click in the list band to a header toggle or an entry selection, using the same
     * layout as rendering.
     */
    private boolean handleLeftPanelClick(double mouseX, double mouseY) {
        if (entries.isEmpty()) {
            return false;
        }

        int top = contentTop + 18; // list start
        int bottom = contentBottom - 8;
        int right = leftPanelX + leftPanelWidth;

        // Clicks outside the visible band are ignored, so rows scrolled out of view cannot be hit
        // even though buildRowLayout returns them.
        if (mouseX < leftPanelX || mouseX > right || mouseY < top || mouseY > bottom) {
            return false;
        }

        List<RowInfo> rows = buildRowLayout(top);
        for (RowInfo row : rows) {
            // The first matching band wins, so a y exactly on a shared boundary belongs to the
            // upper row.
            if (mouseY >= row.top && mouseY <= row.bottom) {
                if (row.type == RowInfo.Type.HEADER) {
                    // Toggling updates the scroll bounds at once; the next frame shows the
                    // collapsed or expanded group.
                    toggleGradeExpanded(row.gradeGroup);
                    return true;
                } else if (row.type == RowInfo.Type.MISSION && row.entryIndex >= 0) {
                    // Select this assignment
                    selectedIndex = row.entryIndex;
                    // entryIndex always comes from gradeGroups, so this bound check passes for any
                    // MISSION row built from entries.
                    if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                        this.currentAssignmentId = entries.get(selectedIndex).id;
                    } else {
                        this.currentAssignmentId = null;
                    }

                    // On the Party tab a new selection drops the old snapshot and asks for one at
                    // once. On Details only the selection changes, and the fetch happens when
                    // Party is next opened.
                    if (this.currentTab == Tab.PARTY) {
                        this.partySnapshot = null;
                        this.selectedCandidateIndex = -1;
                        this.selectedMemberIndex = -1;
                        this.candidateRows.clear();
                        this.memberRows.clear();
                        updateInviteButtonState();
                        updateKickButtonState();
                        updateLeaveButtonState();
                        updateStartButtonState();
                        // Sent after currentAssignmentId is updated above, so the reply for this
                        // entry passes the filter in onPartySnapshotReceived.
                        requestPartySnapshotForCurrentSelection();
                    }

                    // Any click on a mission row is used, even when it re-selects the current
                    // entry.
                    return true;

                }
            }
        }
        return false;
    }

    /**
     * Hit-tests the two tabs with the same numbers renderRightTabs draws them with.
     */
    private boolean handleRightTabClick(double mouseX, double mouseY) {
        int tabWidth = 70;
        int tabHeight = 14;
        int tabY = contentTop + 4;
        int tabX1 = rightPanelX + 8;
        int tabX2 = tabX1 + tabWidth + 4;

        int mx = (int) mouseX;
        int my = (int) mouseY;

        // Only the tab strip's vertical band is checked first; clicks outside it fall through.
        if (my < tabY || my > tabY + tabHeight) {
            return false;
        }

        // A click on the active tab is still used but changes nothing.
        if (mx >= tabX1 && mx <= tabX1 + tabWidth) {
            if (currentTab != Tab.DETAILS) {
                // Leaving the Party tab clears row selections and hides the invite's buttons but
                // keeps partySnapshot.
                currentTab = Tab.DETAILS;
                // The chained assignments set both flags of each invite button to false.
                acceptInviteButton.f_93624_ = acceptInviteButton.f_93623_ = false;
                declineInviteButton.f_93624_ = declineInviteButton.f_93623_ = false;
                selectedCandidateIndex = -1;
                selectedMemberIndex = -1;
                candidateRows.clear();
                memberRows.clear();
                // Button flags are refreshed at once instead of waiting for the next render.
                updateInviteButtonState();
                updateKickButtonState();
                updateLeaveButtonState();
                updateStartButtonState();
            }
            return true;
        }

        // === Party tab ===
        if (mx >= tabX2 && mx <= tabX2 + tabWidth) {
            if (currentTab != Tab.PARTY) {
                // Entering Party always discards the old snapshot, so stale party data is never
                // shown after switching tabs.
                currentTab = Tab.PARTY;

                // Force a fresh fetch for the currently selected entry:
                this.partySnapshot = null;
                this.selectedCandidateIndex = -1;
                this.selectedMemberIndex = -1;
                this.candidateRows.clear();
                this.memberRows.clear();

                updateInviteButtonState();
                updateKickButtonState();
                updateLeaveButtonState();
                updateStartButtonState();

                // The request carries the current giver and entry; until the answer arrives the
                // tab shows "Fetching party info...".
                requestPartySnapshotForCurrentSelection();
            }
            // As with Details, a click on the already active Party tab is used without effect.
            return true;
        }

        return false;
    }

    /**
     * Selects a member or candidate row from the last Party render. It gives up when the click is
     * outside the clipped area or over a visible Start, Invite, Kick or Leave button.
     */
    private boolean handlePartyPanelClick(double mouseX, double mouseY) {
        if (currentTab != Tab.PARTY) return false;
        // Without a snapshot no rows were recorded, so nothing can be selected.
        if (partySnapshot == null) return false;
        // Rows count only inside the clipped party area, and clicks on a shown button are left to it.
        if (mouseY < contentTop + 22 || mouseY > contentBottom - 2
                || isOverButton(startButton, mouseX, mouseY) || isOverButton(inviteButton, mouseX, mouseY)
                || isOverButton(kickButton, mouseX, mouseY) || isOverButton(leaveButton, mouseX, mouseY)) return false;

        // Only y is compared; the rows span the box width, so any x within the panel area selects.
        int my = (int) mouseY;

        // Members first
        for (MemberRow row : memberRows) {
            // Members are checked first. Their box lies above the candidate box, so the two sets
            // of bands do not overlap.
            if (my >= row.top && my <= row.bottom) {
                // Selecting a member clears the candidate selection, so Invite goes inactive and
                // Kick is re-evaluated.
                selectedMemberIndex = row.index;
                selectedCandidateIndex = -1;
                updateKickButtonState();
                updateInviteButtonState();
                return true;
            }
        }

        // Then candidates
        List<SyncPartySnapshotPacket.CandidateInfo> candidates = partySnapshot.getCandidates();
        // With no candidates there are no candidate rows to hit.
        if (candidates == null || candidates.isEmpty()) {
            return false;
        }

        for (CandidateRow row : candidateRows) {
            if (my >= row.top && my <= row.bottom) {
                // Selecting a candidate clears the member selection, and Invite becomes active if
                // that candidate can join.
                selectedCandidateIndex = row.index;
                selectedMemberIndex = -1;
                updateInviteButtonState();
                updateKickButtonState();
                return true;
            }
        }

        return false;
    }


    /**
     * The list and the Details tab scroll separately, each only when the pointer is inside it and
     * its content overflows.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        boolean scrolled = false;

        // Left list scrolling
        if (!entries.isEmpty() && maxListScroll > 0) {
            // Same list band as rendering and clicking.
            int listTop = contentTop + 18;
            int listBottom = contentBottom - 8;
            int listRight = leftPanelX + leftPanelWidth;

            if (mouseX >= leftPanelX && mouseX <= listRight &&
                    mouseY >= listTop && mouseY <= listBottom) {
                // 12 pixels per unit of delta, truncated toward zero: 1.0 scrolls 12 pixels and
                // 0.5 scrolls 6.
                int scrollAmount = (int) (delta * 12.0);
                // Subtracting makes a positive delta move the content back toward the top.
                listScrollOffset -= scrollAmount;
                if (listScrollOffset < 0) {
                    listScrollOffset = 0;
                }
                if (listScrollOffset > maxListScroll) {
                    listScrollOffset = maxListScroll;
                }
                scrolled = true;
            }
        }

        // Right panel DETAILS scrolling
        if (currentTab == Tab.DETAILS &&
                !entries.isEmpty() &&
                maxDetailScroll > 0) {

            int rightPanelRight = rightPanelX + rightPanelWidth;

            // The whole right panel height counts, including the tab strip, when deciding whether
            // to scroll the details.
            if (mouseX >= rightPanelX && mouseX <= rightPanelRight &&
                    mouseY >= contentTop && mouseY <= contentBottom) {

                int scrollAmount = (int) (delta * 12.0);
                detailScrollOffset -= scrollAmount;
                if (detailScrollOffset < 0) {
                    detailScrollOffset = 0;
                }
                if (detailScrollOffset > maxDetailScroll) {
                    detailScrollOffset = maxDetailScroll;
                }
                scrolled = true;
            }
        }

        // A scroll used by either panel is not passed on to super.
        if (scrolled) {
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Checks everything again at press time instead of relying on the button's active flag, then
     * sends the start request and closes the screen.
     */
    private void onStartClicked() {
        if (entries.isEmpty() || selectedIndex < 0 || selectedIndex >= entries.size()) {
            return;
        }

        OpenAssignmentScreenPacket.AssignmentEntry e = entries.get(selectedIndex);
        int remaining = computeRemainingCooldown(e);

        // A locked entry or a still-running cooldown ends the click with nothing sent.
        if (!e.meetsAllRequirements || (e.onCooldown && remaining > 0)) {
            return;
        }

        boolean inParty = partySnapshot != null && partySnapshot.hasParty();
        boolean isHost = isViewerHost();

        // If we are in a party and not host, nothing should happen
        if (inParty && !isHost) {
            // A non-host party member's press is dropped here as well as being blocked by the
            // button's flags.
            return; // ignore
        }

        // Send request to server: "start this assignment"
        AssignmentNetwork.sendToServer(new RequestStartAssignmentPacket(e.id));

        // Close the GUI
        Minecraft mc = Minecraft.m_91087_();
        // The screen closes right after sending, without waiting for any server reply.
        if (mc != null) {
            mc.m_91152_(null);
        }
    }
    /**
     * Checks the button state, the snapshot and both selections again before sending.
     */
    private void onInviteClicked() {
        if (inviteButton == null || !inviteButton.f_93623_) return;
        if (partySnapshot == null) return;
        // The selected entry supplies the id and display name sent with the invite.
        if (entries.isEmpty() || selectedIndex < 0 || selectedIndex >= entries.size()) return;

        List<SyncPartySnapshotPacket.CandidateInfo> candidates = partySnapshot.getCandidates();
        if (candidates == null || selectedCandidateIndex < 0 || selectedCandidateIndex >= candidates.size()) {
            return;
        }

        // The bounds check above makes this index safe against a newer, shorter candidate list.
        SyncPartySnapshotPacket.CandidateInfo c = candidates.get(selectedCandidateIndex);
        OpenAssignmentScreenPacket.AssignmentEntry e = entries.get(selectedIndex);

        // Send the invite request for the selected player
        AssignmentNetwork.sendToServer(
                new RequestAssignmentInvitePacket(
                        giverId,
                        e.id,
                        e.displayName,
                        c.playerId
                )
        );

        // Refresh the party snapshot
        requestPartySnapshotForCurrentSelection();
    }

    /**
     * The leave request carries no data, so it applies to whatever party the server links to this
     * player.
     */
    private void onLeaveClicked() {
        if (leaveButton == null || !leaveButton.f_93623_) return;
        if (partySnapshot == null || !partySnapshot.hasParty()) return;

        AssignmentNetwork.sendToServer(new RequestLeavePartyPacket());

        // Ask again after leaving
        requestPartySnapshotForCurrentSelection();
    }
    /**
     * Uses the assignment id from the snapshot rather than the selected entry, so it names the
     * party the member was listed in.
     */
    private void onKickClicked() {
        if (kickButton == null || !kickButton.f_93623_) return;
        if (partySnapshot == null || partySnapshot.getMembers() == null) return;
        if (selectedMemberIndex < 0 || selectedMemberIndex >= partySnapshot.getMembers().size()) return;

        // The index was checked just above, so this get stays in range.
        SyncPartySnapshotPacket.MemberInfo m = partySnapshot.getMembers().get(selectedMemberIndex);

        AssignmentNetwork.sendToServer(
                new RequestKickPartyMemberPacket(
                        m.playerId,
                        partySnapshot.getAssignmentId()
                )
        );

        // Re-request to keep the GUI in sync
        requestPartySnapshotForCurrentSelection();
    }
    /**
     * Sends an acceptance for the pending invite, tries to select its assignment, clears the
     * invite locally and asks for a fresh snapshot.
     */
    private void onAcceptInviteClicked() {
        if (acceptInviteButton == null || !acceptInviteButton.f_93623_) return;

        AssignmentClientState.PendingInvite invite = AssignmentClientState.getPendingInvite();
        if (invite == null) return;

        // Tell the server we accept this specific invite
        AssignmentNetwork.sendToServer(
                new AssignmentInviteResponsePacket(invite.inviteId, true)
        );

        // Jump to the right assignment by name + giverId
        selectAssignmentByNameAndGiver(invite.assignmentName, invite.giverId);

        // Optimistically hide the banner; server is source of truth
        AssignmentClientState.clearPendingInvite();

        // Refresh party snapshot for the new selection
        requestPartySnapshotForCurrentSelection();
    }
    /**
     * Sends a refusal and only clears local state; no snapshot is requested because the party is
     * unchanged.
     */
    private void onDeclineInviteClicked() {
        if (declineInviteButton == null || !declineInviteButton.f_93623_) return;

        AssignmentClientState.PendingInvite invite = AssignmentClientState.getPendingInvite();
        if (invite == null) return;

        AssignmentNetwork.sendToServer(
                new AssignmentInviteResponsePacket(invite.inviteId, false)
        );

        // Just hide the banner locally
        AssignmentClientState.clearPendingInvite();
    }
    /**
     * Sets currentAssignmentId before sending so the answer for this entry is accepted when it
     * arrives.
     */
    private void requestPartySnapshotForCurrentSelection() {
        if (entries.isEmpty() || selectedIndex < 0 || selectedIndex >= entries.size()) {
            return;
        }
        OpenAssignmentScreenPacket.AssignmentEntry e = entries.get(selectedIndex);
        // Without this, a reply could be dropped because the id still named the earlier selection.
        this.currentAssignmentId = e.id;

        // Just send the request; response is handled by onPartySnapshotReceived(...)
        AssignmentNetwork.sendToServer(new RequestPartySnapshotPacket(this.giverId, e.id));
    }

    /**
     * Keeps a snapshot only when it belongs to this giver and the current selection, so late
     * replies for an earlier selection are dropped.
     */
    public void onPartySnapshotReceived(SyncPartySnapshotPacket packet) {
        // Filter out snapshots that don't belong to this NPC
        if (!packet.getGiverId().equals(this.giverId)) {
            return;
        }

        // Ignore snapshots for assignments other than the current one
        if (this.currentAssignmentId == null ||
                !packet.getAssignmentId().equals(this.currentAssignmentId)) {
            return;
        }

        // A newly stored snapshot resets both row selections, since indices from the old lists may
        // not fit the new ones.
        this.partySnapshot = packet;
        this.selectedCandidateIndex = -1;
        this.selectedMemberIndex = -1;
        this.candidateRows.clear();
        this.memberRows.clear();

        // Buttons are refreshed right away so their flags match the new snapshot before the next
        // frame.
        updateInviteButtonState();
        updateKickButtonState();
        updateLeaveButtonState();
        updateStartButtonState();
    }

    // --------------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------------

    private static void drawBorder(GuiGraphics graphics,
                                   int left, int top, int right, int bottom,
                                   int color) {
        // All four 1-pixel strips lie inside the given rectangle, so the border overlaps the fill
        // instead of enlarging it.
        graphics.m_280509_(left, top, right, top + 1, color);
        graphics.m_280509_(left, bottom - 1, right, bottom, color);
        graphics.m_280509_(left, top, left + 1, bottom, color);
        graphics.m_280509_(right - 1, top, right, bottom, color);
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged, e.g. "solo" becomes
     * "Solo"; null or empty gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return "";
        // A one-character string is upper-cased whole.
        if (s.length() == 1) return s.toUpperCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Half-open bounds: a 120-pixel button at x 252 covers 252 to 371. Hidden buttons never match,
     * so clicks there can reach party rows.
     */
    private static boolean isOverButton(AssignmentButton b, double mx, double my) {
        return b != null && b.f_93624_
                && mx >= b.m_252754_() && mx < b.m_252754_() + b.m_5711_()
                && my >= b.m_252907_() && my < b.m_252907_() + b.m_93694_();
    }

    /**
     * Example: 125 seconds gives "2m 5s" and 45 gives "45s"; zero or less gives "Ready".
     */
    private static String formatCooldownShort(int seconds) {
        if (seconds <= 0) return "Ready";
        int m = seconds / 60;
        int s = seconds % 60;
        if (m > 0) {
            return m + "m " + s + "s";
        }
        return s + "s";
    }

    /**
     * Example: 75 seconds gives "1 minutes 15 seconds" and 45 gives "45 seconds"; zero or less
     * gives "ready now".
     */
    private static String formatCooldownLong(int seconds) {
        if (seconds <= 0) return "ready now";
        int m = seconds / 60;
        int s = seconds % 60;
        if (m > 0) {
            return m + " minutes " + s + " seconds";
        }
        return s + " seconds";
    }

    /**
     * Known tags get fixed names; any other tag loses a "grade_" prefix and is title-cased, e.g.
     * "grade_elite_rank" becomes "Elite Rank".
     */
    private static String formatGradeValue(String tag) {
        if (tag == null || tag.isEmpty()) {
            return "Any";
        }
        return switch (tag) {
            case "grade_grade5" -> "Grade 5";
            case "grade_grade4" -> "Grade 4";
            case "grade_grade3" -> "Grade 3";
            case "grade_semi2" -> "Semi Grade 2";
            case "grade_grade2" -> "Grade 2";
            case "grade_semi1" -> "Semi Grade 1";
            case "grade_grade1" -> "Grade 1";
            case "grade_specialgrade" -> "Special Grade";
            default -> humanizeTag(tag, "grade_");
        };
    }

    /**
     * Each faction loses a "faction_" prefix and is title-cased, e.g. ["faction_night_watch"]
     * becomes "Night Watch"; null or empty gives "Any".
     */
    private static String formatFactionList(List<String> factions) {
        if (factions == null || factions.isEmpty()) {
            return "Any";
        }
        List<String> nice = new ArrayList<>();
        for (String raw : factions) {
            nice.add(humanizeTag(raw, "faction_"));
        }
        return String.join(", ", nice);
    }

    /**
     * Same as formatFactionList but strips "tech_", e.g. "tech_FIRE_ball" becomes "Fire Ball".
     */
    private static String formatTechniqueList(List<String> techs) {
        if (techs == null || techs.isEmpty()) {
            return "Any";
        }
        List<String> nice = new ArrayList<>();
        for (String raw : techs) {
            nice.add(humanizeTag(raw, "tech_"));
        }
        return String.join(", ", nice);
    }

    /**
     * Strips the prefix only when the tag starts with it, turns underscores into spaces, then
     * upper-cases the first letter of each word and lower-cases the rest.
     */
    private static String humanizeTag(String raw, String prefix) {
        if (raw == null || raw.isEmpty()) return "";
        String s = raw;
        if (prefix != null && !prefix.isEmpty() && s.startsWith(prefix)) {
            s = s.substring(prefix.length());
        }
        // After this, a tag that was only the prefix is empty and returns "".
        s = s.replace('_', ' ');
        if (s.isEmpty()) return "";
        char[] chars = s.toCharArray();
        boolean capNext = true;
        // capNext resets at every whitespace, so each word starts upper-case and repeated spaces
        // stay as they are.
        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(chars[i])) {
                capNext = true;
            } else if (capNext) {
                chars[i] = Character.toUpperCase(chars[i]);
                capNext = false;
            } else {
                chars[i] = Character.toLowerCase(chars[i]);
            }
        }
        return new String(chars);
    }

    /**
     * Names only failed conditions that have data to show; when the flags report failures but the
     * lists are empty, the text falls back to "unknown conditions".
     */
    private static String buildMissingRequirementsText(OpenAssignmentScreenPacket.AssignmentEntry e) {
        StringBuilder sb = new StringBuilder();

        if (!e.meetsGrade && e.requiredGradeTag != null && !e.requiredGradeTag.isEmpty()) {
            sb.append("grade ").append(formatGradeValue(e.requiredGradeTag));
        }
        if (!e.meetsFaction && e.allowedFactions != null && !e.allowedFactions.isEmpty()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("faction ").append(formatFactionList(e.allowedFactions));
        }
        if (!e.meetsTechniques && e.requiredTechniqueTags != null && !e.requiredTechniqueTags.isEmpty()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("tech ").append(formatTechniqueList(e.requiredTechniqueTags));
        }

        if (sb.length() == 0) {
            return "unknown conditions";
        }
        return sb.toString();
    }

    /**
     * Example: a stack of three prints its name with " ×3"; a single item prints just its name.
     */
    private static String formatItemStackLabel(ItemStack stack) {
        if (stack.m_41619_()) return "None";
        String name = stack.m_41786_().getString();
        int count = stack.m_41613_();
        if (count > 1) {
            return name + " ×" + count;
        }
        return name;
    }

    /**
     * Examples: 0.005 gives "0.5%", 0.25 gives "25%", 0 or less gives "0%", and 1.0 or more gives
     * "100%".
     */
    private static String formatChance(double chance) {
        double pct = chance * 100.0;
        if (pct <= 0) return "0%";
        if (pct < 1) {
            return String.format("%.1f%%", pct);
        } else if (pct < 100) {
            return String.format("%.0f%%", pct);
        }
        return "100%";
    }

    /**
     * Maps the grade tag to a rough difficulty label for the left list.
     */
    private static String getDifficultyLabelForGrade(String requiredGradeTag) {
        // A missing tag gives no difficulty part in the list subtitle.
        if (requiredGradeTag == null || requiredGradeTag.isEmpty()) {
            return "";
        }

        // Reads the number at the end of the tag, e.g. "grade_semi2" gives 2 and "grade_grade5"
        // gives 5.
        int n = extractGradeNumber(requiredGradeTag);
        if (n == -1) {
            // Special / weird grades
            String lower = requiredGradeTag.toLowerCase();
            // Tags without a number that mention "special", such as "grade_specialgrade", count as
            // Extreme.
            if (lower.contains("special")) {
                return "Extreme";
            }
            return "";
        }

        // Higher grade number = easier; lower grade = harder
        if (n >= 5) return "Easy";      // Grade 5
        // Grades 5 and above and grade 4 are both Easy, so any tag ending in a large number such
        // as 12 reads Easy.
        if (n == 4) return "Easy";      // Grade 4
        if (n == 3) return "Normal";    // Grade 3
        if (n == 2) return "Hard";      // Grade 2
        // 0 and 1 both count as Extreme; -1 never reaches this point because it was handled above.
        if (n <= 1) return "Extreme";   // Grade 1

        return "";
    }

    /**
     * Extract an integer from a tag like "grade_grade3" or "...grade5".
     * Returns -1 if no number found.
     */
    private static int extractGradeNumber(String tag) {
        // Examples: "grade_grade3" gives 3, "rank12" gives 12, and "grade_specialgrade" gives -1.
        if (tag == null || tag.isEmpty()) return -1;
        int end = tag.length() - 1;
        // Scans backward for the last digit in the tag.
        while (end >= 0 && !Character.isDigit(tag.charAt(end))) {
            end--;
        }
        if (end < 0) return -1;
        int start = end;
        // Then extends left over the whole digit run, so multi-digit numbers are read in full.
        while (start > 0 && Character.isDigit(tag.charAt(start - 1))) {
            start--;
        }
        try {
            return Integer.parseInt(tag.substring(start, end + 1));
        } catch (NumberFormatException e) {
            // A digit run too long for an int fails to parse and is treated as no number.
            return -1;
        }
    }

    /**
     * Compute remaining cooldown seconds, taking into account that
     * the packet is snapshot data but we keep ticking client-side.
     */
    private int computeRemainingCooldown(OpenAssignmentScreenPacket.AssignmentEntry e) {
        // Counts down from the server value using the time since the screen opened. Example: 90
        // seconds reported and 30.5 seconds elapsed gives 60.
        if (!e.onCooldown || e.remainingCooldownSeconds <= 0) {
            return 0;
        }
        long now = System.currentTimeMillis();
        // Integer division drops partial seconds, so the shown time changes only after a whole
        // second.
        long elapsedSeconds = (now - openedAtMillis) / 1000L;
        int remaining = e.remainingCooldownSeconds - (int) elapsedSeconds;
        // Never negative; 0 means ready everywhere it is used.
        return Math.max(remaining, 0);
    }

    /**
     * True only when a snapshot with a party exists and its host id equals the local player's
     * m_20148_ value from f_91074_.
     */
    private boolean isViewerHost() {
        if (partySnapshot == null || !partySnapshot.hasParty()) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no local player the viewer is never treated as host.
        if (mc == null || mc.f_91074_ == null) {
            return false;
        }
        // A snapshot without a host id makes nobody the host.
        return partySnapshot.getHostId() != null &&
                partySnapshot.getHostId().equals(mc.f_91074_.m_20148_());
    }


    // === Simple dark button class (consistent style) ===
    private static class AssignmentButton extends Button {

        /**
         * All buttons in this screen share this drawing style; f_252438_ is passed unchanged as
         * the last constructor argument.
         */
        public AssignmentButton(int x, int y, int width, int height,
                                Component label, OnPress onPress) {
            super(x, y, width, height, label, onPress, f_252438_);
        }

        /**
         * Draws a flat filled rectangle with a black border and centred label instead of the
         * default button look.
         */
        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = this.m_252754_();
            int y = this.m_252907_();
            int w = this.f_93618_;
            int h = this.f_93619_;

            int bgColor;
            // Inactive buttons use a dark fill; active ones use the pink accent when f_93622_ is
            // set and a softer pink otherwise.
            if (!this.f_93623_) {
                bgColor = 0xFF2A131C;
            } else if (this.f_93622_) {
                bgColor = COLOR_ACCENT_PINK; // accent
            } else {
                bgColor = 0xFFCC4F72;
            }

            int borderColor = 0xFF000000;

            graphics.m_280509_(x, y, x + w, y + h, bgColor);
            drawBorder(graphics, x, y, x + w, y + h, borderColor);

            // Label text is white when active and grey when inactive, centred with the same (h -
            // 8) / 2 offset the tabs use.
            int textColor = this.f_93623_ ? 0xFFFFFFFF : 0xFFCCCCCC;
            graphics.m_280653_(
                    Minecraft.m_91087_().f_91062_,
                    this.m_6035_(),
                    x + w / 2,
                    y + (h - 8) / 2,
                    textColor
            );
        }
    }
}
