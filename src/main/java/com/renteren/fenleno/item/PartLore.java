/*
 * Appends flavour text to an item tooltip for a part key. addLore switches on the key, and each
 * matching case adds exactly two components: a quoted tagline with its own colour, then a GRAY
 * description. PartItem calls it with the key it was built with, before its own super call, so
 * these two lines come ahead of whatever the base tooltip appends. Nothing is cached or stored:
 * fresh components are built on every call, and PartItem calls it each time the tooltip is
 * rebuilt.
 */
package com.renteren.fenleno.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Tooltip text for part items, keyed by the same strings FenleNoItems uses as registry
 * names.
 */
public final class PartLore {

    /**
     * The list is changed in place and nothing is returned, so the caller must pass a mutable
     * list; an unmodifiable one throws UnsupportedOperationException on the first add of a
     * matching case.
     */
    public static void addLore(String key, List<Component> tooltip) {
        // Arrow cases never fall through, so a key adds only its own two lines. A key with no
        // case, such as a misspelt one, adds nothing and raises no error, while a null key makes
        // the String switch throw NullPointerException. Duplicate labels would not compile, so
        // each key has one case and case order does not matter.
        switch (key) {

            // =========================
            // INVERTED SPEAR
            // =========================
            case "inverted_spear_nullpoint_spearhead" -> {
                // The first part of every weapon line, and also black_rope_iron_weighted_end,
                // passes two formats in one call, here RED with BOLD; every other tagline passes
                // one colour through the single-format call.
                tooltip.add(Component.m_237113_("“The point that denies existence.”")
                        .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
                // The whole description is one literal component with \n inside the string rather
                // than several list entries, so this case still adds just two entries; a tooltip
                // list holding one line grows to three.
                tooltip.add(Component.m_237113_(
                        "Forged to pierce the very concept of cursed energy, this spearhead\n" +
                                "creates a dead zone upon contact — a nullpoint where techniques\n" +
                                "simply cannot exist. Feared throughout the Heian era and wielded by\n" +
                                "the \"Sorcerer Killer\" Toji Fushiguro."
                ).m_130940_(ChatFormatting.GRAY));
            }

            // Case labels must match the registry names in FenleNoItems character for
            // character. Renaming an item without renaming its case silently drops its lore.
            case "inverted_spear_void_core_chamber" -> {
                // A single colour and no BOLD; DARK_RED keeps this tagline distinct from the
                // spearhead's bold RED.
                tooltip.add(Component.m_237113_("“A sealed heart of nothingness.”")
                        .m_130940_(ChatFormatting.DARK_RED));
                // Every description uses ChatFormatting.GRAY, so within the tooltip only the
                // tagline's colour and weight tell one part from another.
                tooltip.add(Component.m_237113_(
                        "This internal chamber houses the anti-energy core that gives the\n" +
                                "Inverted Spear its legendary ability: the absolute erasure of cursed\n" +
                                "techniques. Even the strongest barrier techniques crumble upon contact."
                ).m_130940_(ChatFormatting.GRAY));
            }

            case "inverted_spear_binding_grip_wrap" -> {
                // GOLD is not unique to one line: it styles this grip and
                // split_soul_warding_twine_handle, and, with BOLD, playful_cloud_head_rod_segment
                // and supreme_martial_core_blade, so colour alone does not identify a weapon line.
                tooltip.add(Component.m_237113_("“Grip of the technique slayer.”")
                        .m_130940_(ChatFormatting.GOLD));
                tooltip.add(Component.m_237113_(
                        "Wrapped in lacquered fibers harvested from Heian-era shrine ropes,\n" +
                                "the grip remained steady even under immense speed. The Sorcerer\n" +
                                "Killer trusted this handle when hunting the strongest sorcerers alive."
                ).m_130940_(ChatFormatting.GRAY));
            }

            // =========================
            // SPLIT SOUL
            // =========================
            case "split_soul_soul_sever_edge" -> {
                // AQUA with BOLD is used again for hiten_sky_piercing_edge, so these two taglines
                // are styled the same and differ only in text.
                tooltip.add(Component.m_237113_("“A blade that cuts the soul, not the flesh.”")
                        .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));
                tooltip.add(Component.m_237113_(
                        "The edge resonates with spiritual frequency, allowing the wielder\n" +
                                "to bypass physical durability and strike at the soul directly.\n" +
                                "Only those with exceptional perception can handle its precision."
                ).m_130940_(ChatFormatting.GRAY));
            }

            // The guard's tagline takes a single colour, BLUE, distinct from the edge's AQUA
            // above.
            case "split_soul_spirit_thread_guard" -> {
                tooltip.add(Component.m_237113_("“Etched with markings of the in-between.”")
                        .m_130940_(ChatFormatting.BLUE));
                tooltip.add(Component.m_237113_(
                        "The tsuba bears carvings drawn from ancient funerary scripts.\n" +
                                "These inscriptions stabilize the blade’s connection to the spirit\n" +
                                "layer, preventing the wielder’s own soul from being severed."
                ).m_130940_(ChatFormatting.GRAY));
            }

            case "split_soul_warding_twine_handle" -> {
                // Same single-format GOLD as inverted_spear_binding_grip_wrap, so the two grip
                // taglines match in style.
                tooltip.add(Component.m_237113_("“A grip tied between worlds.”")
                        .m_130940_(ChatFormatting.GOLD));
                tooltip.add(Component.m_237113_(
                        "Wrapped with protective twine soaked in consecrated oils,\n" +
                                "granting the wielder clarity when facing enemies whose souls\n" +
                                "burn brighter than their bodies."
                ).m_130940_(ChatFormatting.GRAY));
            }

            // =========================
            // BLACK ROPE
            // =========================
            case "black_rope_curse_woven_strand" -> {
                tooltip.add(Component.m_237113_("“Threaded in defiance of cursed energy.”")
                        .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
                // The curly quotes and apostrophes in these literals are shown as written, so the
                // source must be compiled as UTF-8 for them to survive; the same holds for every
                // case in the switch.
                tooltip.add(Component.m_237113_(
                        "A single strand from the legendary rope woven by Miguel’s clan.\n" +
                                "Its fibers naturally disrupt cursed techniques, even those enhanced\n" +
                                "by special-grade power."
                ).m_130940_(ChatFormatting.GRAY));
            }

            case "black_rope_anchor_knot_core" -> {
                // LIGHT_PURPLE without BOLD sets the knot apart from the strand's bold
                // DARK_PURPLE.
                tooltip.add(Component.m_237113_("“The knot that binds forbidden power.”")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
                tooltip.add(Component.m_237113_(
                        "The central knot where ritual curses were tied into place.\n" +
                                "Each loop reinforces the rope’s disruptive nature, making even\n" +
                                "domain attacks flicker on impact."
                ).m_130940_(ChatFormatting.GRAY));
            }

            case "black_rope_iron_weighted_end" -> {
                // The only non-lead part with two formats: GRAY plus BOLD. Its description is GRAY
                // too, so BOLD is the only style that separates the tagline from the text below
                // it.
                tooltip.add(Component.m_237113_("“A weight that cracks techniques.”")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.BOLD));
                tooltip.add(Component.m_237113_(
                        "Iron forged with remnants of failed domain barriers.\n" +
                                "Even the strongest sorcerers fear a direct strike—techniques\n" +
                                "shatter as if hit by a divine hammer."
                ).m_130940_(ChatFormatting.GRAY));
            }

            // =========================
            // PLAYFUL CLOUD
            // =========================
            case "playful_cloud_head_rod_segment" -> {
                // The three rod cases run head, mid, tail, matching the field order in
                // FenleNoItems and the add order in FenleNoCreativeTabs.
                tooltip.add(Component.m_237113_("“The first strike of unrivaled force.”")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
                tooltip.add(Component.m_237113_(
                        "This rod forms the primary striking end of Playful Cloud.\n" +
                                "It possesses no cursed energy of its own, yet its raw physical\n" +
                                "power allowed Toji Fushiguro to wound even special-grade curses."
                ).m_130940_(ChatFormatting.GRAY));
            }

            case "playful_cloud_mid_rod_segment" -> {
                tooltip.add(Component.m_237113_("“The pivot of unstoppable swings.”")
                        .m_130940_(ChatFormatting.YELLOW));
                tooltip.add(Component.m_237113_(
                        "Lightweight yet dense, this segment absorbs recoil and redirects\n" +
                                "momentum into fluid, whip-like strikes. Essential for the weapon’s\n" +
                                "three-section motion."
                ).m_130940_(ChatFormatting.GRAY));
            }

            // RED without BOLD repeats the spearhead's colour at normal weight, so the tail rod
            // and nullpoint spearhead taglines share a colour but not a weight.
            case "playful_cloud_tail_rod_segment" -> {
                tooltip.add(Component.m_237113_("“The final snap that breaks giants.”")
                        .m_130940_(ChatFormatting.RED));
                tooltip.add(Component.m_237113_(
                        "The tail rod delivers crushing blows that scale with the user’s\n" +
                                "physical capability. In Toji’s hands, it became a weapon feared by\n" +
                                "even the strongest sorcerers."
                ).m_130940_(ChatFormatting.GRAY));
            }

            // =========================
            // HITEN
            // =========================
            case "hiten_sky_piercing_edge" -> {
                // Hiten has two cases, edge and grip, matching its two registered parts.
                tooltip.add(Component.m_237113_("“A blade meant to cleave the heavens.”")
                        .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));
                tooltip.add(Component.m_237113_(
                        "Said to be crafted in an era where blades competed with the sky\n" +
                                "itself. Hiten’s edge cuts with a singing resonance that only the\n" +
                                "most disciplined warriors can master."
                ).m_130940_(ChatFormatting.GRAY));
            }

            case "hiten_cloud_bound_grip" -> {
                // WHITE is used by no other tagline.
                tooltip.add(Component.m_237113_("“Grasp of those who walk the sky.”")
                        .m_130940_(ChatFormatting.WHITE));
                tooltip.add(Component.m_237113_(
                        "Wrapped in cord blessed under open skies, the grip channels the\n" +
                                "airy stability required to wield Hiten’s second edge and unique\n" +
                                "counter-wing design."
                ).m_130940_(ChatFormatting.GRAY));
            }

            // =========================
            // SUPREME
            // =========================
            case "supreme_martial_core_blade" -> {
                // GOLD with BOLD, the same style as playful_cloud_head_rod_segment.
                tooltip.add(Component.m_237113_("“A blade forged as an answer to violence.”")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
                tooltip.add(Component.m_237113_(
                        "At the heart of this weapon lies a philosophy: that pure technique\n" +
                                "and disciplined intent can overcome any curse. The blade vibrates\n" +
                                "with a steady martial pulse."
                ).m_130940_(ChatFormatting.GRAY));
            }

            case "supreme_doctrine_wrapped_tsuka" -> {
                // DARK_GREEN appears only here. This is the last case: a key that matches none
                // falls out of the switch with tooltip unchanged, and the method returns.
                tooltip.add(Component.m_237113_("“Doctrine etched into every wrap.”")
                        .m_130940_(ChatFormatting.DARK_GREEN));
                tooltip.add(Component.m_237113_(
                        "The handle is layered with vows from generations of exorcists.\n" +
                                "Each knot represents a promise — to strike true, to protect life,\n" +
                                "and to uphold the martial answer to cursed beings."
                ).m_130940_(ChatFormatting.GRAY));
            }
        }
    }
}
