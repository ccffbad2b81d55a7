// Stand-in for Minecraft (a scoreboard team): only the members the mod calls.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    final Set<String> players = new LinkedHashSet<>();
    private boolean allowFriendlyFire = true, seeFriendlyInvisibles = true;

    public PlayerTeam(Scoreboard scoreboard, String name) { this.scoreboard = scoreboard; this.name = name; }

    public String m_5758_() { return name; }
    /**
     * Only stores the flag; Minecraft's setter also notifies its scoreboard of the change.
     */
    public void m_83355_(boolean v) { allowFriendlyFire = v; }
    public boolean m_6260_() { return allowFriendlyFire; }
    public void m_83362_(boolean v) { seeFriendlyInvisibles = v; }
}
