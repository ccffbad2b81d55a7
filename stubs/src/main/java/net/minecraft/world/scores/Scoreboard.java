// Stand-in for Minecraft (scoreboard teams; members are scoreboard names: player names or entity UUIDs): only the members the mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamOf = new HashMap<>();

    /** getPlayerTeam: the team of this name, or null. */
    public PlayerTeam m_83489_(String name) { return teams.get(name); }
    /** addPlayerTeam: a new empty team; the name must be free. */
    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam t = new PlayerTeam(this, name);
        teams.put(name, t);
        return t;
    }
    public void m_83475_(PlayerTeam team) {
        teams.remove(team.m_5758_());
        for (String p : team.players) teamOf.remove(p);
        team.players.clear();
    }
    /** addPlayerToTeam: moves the member into the team (out of any other). */
    public boolean m_6546_(String member, PlayerTeam team) {
        PlayerTeam old = teamOf.get(member);
        if (old == team) return false;
        if (old != null) old.players.remove(member);
        teamOf.put(member, team);
        team.players.add(member);
        return true;
    }
    /** getPlayersTeam */
    public PlayerTeam m_83500_(String member) { return teamOf.get(member); }
}
