/*
 * Holds the custom techniques in two static maps filled once from a static block: one keyed by
 * numeric technique id, one by lower-cased name. Network handlers and the selection screen look
 * techniques up through it. getPlayerTechnique reads the player's current technique id from the
 * player variables and resolves it here, so a player counts as having a custom technique only when
 * that id is registered.
 */
package com.renteren.fenleno.techniques.core;

import com.renteren.fenleno.techniques.charlesbernard.CharlesBernardTechnique;
import com.renteren.fenleno.techniques.divinedog.DivineDogTechnique;
import com.renteren.fenleno.techniques.panda.PandaTechnique;
import com.renteren.fenleno.techniques.rantazenin.RantaZeninTechnique;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public class CustomTechniqueRegistry {

    /**
     * Keys are boxed doubles, so a lookup matches only when Double.equals holds for the id the
     * player variables report.
     */
    private static final Map<Double, CustomTechnique> TECHNIQUES_BY_ID = new HashMap<>();

    private static final Map<String, CustomTechnique> TECHNIQUES_BY_NAME = new HashMap<>();

    static {
        register(new DivineDogTechnique());
        register(new RantaZeninTechnique());
        register(new PandaTechnique());
        register(new CharlesBernardTechnique());
    }

    /**
     * A technique whose id or lower-cased name is already present replaces the earlier entry in
     * that map. The two maps can then point at different objects.
     */
    public static void register(CustomTechnique technique) {
        TECHNIQUES_BY_ID.put(technique.getTechniqueId(), technique);
        TECHNIQUES_BY_NAME.put(technique.getTechniqueName().toLowerCase(), technique);
    }

    public static CustomTechnique getById(double id) {
        return TECHNIQUES_BY_ID.get(id);
    }

    /**
     * Case-insensitive, because both the stored key and the query are lower-cased. A null name
     * throws NullPointerException from toLowerCase.
     */
    public static CustomTechnique getByName(String name) {
        return TECHNIQUES_BY_NAME.get(name.toLowerCase());
    }

    public static boolean isCustomTechnique(double id) {
        return TECHNIQUES_BY_ID.containsKey(id);
    }

    /**
     * Returns null when isJCAvailable is false, when there are no player variables, or when the
     * player's id is not a registered custom technique.
     */
    public static CustomTechnique getPlayerTechnique(Player player) {
        if (!CustomTechniqueHelper.isJCAvailable()) {
            return null;
        }

        Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
        if (playerVars == null) {
            return null;
        }

        double techniqueId = CustomTechniqueHelper.getPlayerCurseTechnique(playerVars);
        return getById(techniqueId);
    }

    /**
     * Returns the map's live values view. Its order is the HashMap's order, not the order of
     * registration, which sets the order of the screen's buttons.
     */
    public static Collection<CustomTechnique> getAllTechniques() {
        return TECHNIQUES_BY_ID.values();
    }

    public static int getTechniqueCount() {
        return TECHNIQUES_BY_ID.size();
    }
}
