// Stand-in for the jujutsucraft mod (its key mappings, read by field name): only the members the mod calls.
package net.mcreator.jujutsucraft.init;

import net.minecraft.client.KeyMapping;

/**
 * Holds the mod's key mappings as static fields with fixed GLFW key codes; nothing here registers
 * them or reacts to presses.
 */
public class JujutsucraftModKeyMappings {
    public static final KeyMapping KEY_CHANGE_TECHNIQUE = key("change_technique", 90);
    public static final KeyMapping KEY_RESET_TECHNIQUE_SELECTION = key("reset_technique_selection", 88);
    public static final KeyMapping KEY_SWITCH_TO_1ST2ND_CURSED_TECHNIQUE = key("switch_to_1st2nd_cursed_technique", 67);
    public static final KeyMapping KEY_USE_MAIN_TECHNIQUE = key("use_main_technique", 82);
    public static final KeyMapping KEY_USE_DOMAIN_AMPLIFICATION = key("use_domain_amplification", 86);
    public static final KeyMapping KEY_USE_REVERSE_CURSED_TECHNIQUE = key("use_reverse_cursed_technique", 71);
    public static final KeyMapping KEY_USE_SIMPLE_DOMAIN = key("use_simple_domain", 66);
    public static final KeyMapping KEY_USE_CURSED_TECHNIQUE = key("use_cursed_technique", 70);

    private static KeyMapping key(String name, int glfwKey) {
        return new KeyMapping("key.jujutsucraft." + name, glfwKey, "key.categories.jujutsucraft");
    }
}
