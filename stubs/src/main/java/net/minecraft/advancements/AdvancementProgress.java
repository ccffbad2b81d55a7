// Stand-in for Minecraft (a player's progress on one advancement): only the members the mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<String> criteria;
    final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(Advancement adv) { criteria = adv.criteria(); }

    /** isDone: every criterion is granted (an advancement without criteria is never done). */
    public boolean m_8193_() { return !criteria.isEmpty() && done.containsAll(criteria); }
    /** getRemainingCriteria */
    public Iterable<String> m_8219_() { List<String> r = new ArrayList<>(criteria); r.removeAll(done); return r; }
    /** getCompletedCriteria */
    public boolean grant(String c) { return criteria.contains(c) && done.add(c); }
}
