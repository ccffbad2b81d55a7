/*
 * Turns presses of the JujutsuCraft keybinds into CustomTechniqueNetwork packets. This happens
 * only while mc.f_91080_ is null, CustomTechniqueHelper reports JJC available, and
 * CustomTechniqueRegistry returns a technique for mc.f_91074_. The KeyMapping fields are filled
 * once by reflection on first use, and any mapping that cannot be found stays null and is skipped.
 * There are two detection paths: onKeyInput matches raw GLFW key codes on press events, and
 * onClientTick polls each mapping's down state at tick end using per-key edge flags. Both paths
 * share lastCycleTime, so a press that both paths see within 150 ms sends only one packet.
 */
package com.renteren.fenleno.techniques.core;

import java.lang.reflect.Field;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Watches JJC keybinds on the client side for custom techniques.
 * Sends network packets to the server for processing.
 * Only activates when player is "inside" a custom technique.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "fenleno")
public class CustomTechniqueClientKeyListener {

    // Cooldown to prevent accidental duplicate key presses
    private static long lastCycleTime = 0;
    /**
     * Minimum gap in milliseconds between any two sent packets, across all keys and both handlers.
     * A send at t=1000 sets lastCycleTime to 1000, so presses at 1149 are dropped and a press at
     * 1150 passes, because the checks use less-than and at-least.
     */
    private static final long COOLDOWN_MS = 150;

    // Key was previously pressed (to detect new press)
    private static boolean wasRPressed = false;
    /**
     * Each flag belongs to one polled mapping in onClientTick: R to change, X to reset, C to
     * switch, V to main, N to amplification, M to reverse cursed and G to simple domain. A flag is
     * set on the first tick its key reads down and cleared only when the key reads up, so holding
     * a key sends at most one packet.
     */
    private static boolean wasXPressed = false;
    private static boolean wasCPressed = false;
    private static boolean wasVPressed = false;
    private static boolean wasNPressed = false;
    private static boolean wasMPressed = false;
    private static boolean wasGPressed = false;
    private static boolean wasZPressed = false;

    // JJC keybinds (loaded dynamically)
    private static KeyMapping keyChangeTechnique = null;
    /**
     * Every mapping field stays null until initKeybinds runs, and stays null for good if its field
     * name is absent from the JJC class. Each use in the handlers checks for null first.
     */
    private static KeyMapping keyResetTechnique = null;
    private static KeyMapping keySwitchTechnique = null;
    private static KeyMapping keyMainTechnique = null;
    private static KeyMapping keyDomainAmp = null;
    private static KeyMapping keyRCT = null;
    private static KeyMapping keySimpleDomain = null;
    private static KeyMapping keyUseTechnique = null;

    /**
     * Set before the lookup starts, so a lookup that fails or finds only some mappings is never
     * retried, and the missing mappings stay null for the rest of the run.
     */
    private static boolean keybindsInitialized = false;

    /**
     * Initializes keybind references from JJC mod.
     */
    private static void initKeybinds() {
        if (keybindsInitialized) return;
        keybindsInitialized = true;

        try {
            // If the JJC class cannot be loaded, Class.forName throws, and the catch below leaves
            // every mapping null.
            Class<?> keybindsClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings");

            keyChangeTechnique = getKeybind(keybindsClass, "KEY_CHANGE_TECHNIQUE");
            keyResetTechnique = getKeybind(keybindsClass, "KEY_RESET_TECHNIQUE_SELECTION");
            keySwitchTechnique = getKeybind(keybindsClass, "KEY_SWITCH_TO_1ST2ND_CURSED_TECHNIQUE");
            keyMainTechnique = getKeybind(keybindsClass, "KEY_USE_MAIN_TECHNIQUE");
            keyDomainAmp = getKeybind(keybindsClass, "KEY_USE_DOMAIN_AMPLIFICATION");
            keyRCT = getKeybind(keybindsClass, "KEY_USE_REVERSE_CURSED_TECHNIQUE");
            keySimpleDomain = getKeybind(keybindsClass, "KEY_USE_SIMPLE_DOMAIN");
            // Try multiple common names for the main "use technique" keybind
            keyUseTechnique = getFirstKeybind(keybindsClass,
                "KEY_USE_CURSED_TECHNIQUE",
                "KEY_USE_TECHNIQUE",
                "KEY_USE_SKILL",
                "KEY_USE_ABILITY",
                "KEY_USE_CURSED_SKILL",
                "KEY_SKILL");

        } catch (Exception e) {
            // Silently fail if keybinds not found
        }
    }

    /**
     * Gets a keybind from the JJC class.
     */
    private static KeyMapping getKeybind(Class<?> keybindsClass, String fieldName) {
        try {
            // getDeclaredField sees only fields declared on that class itself, and field.get(null)
            // reads a static field. Any failure returns null: a missing field, a non-static field,
            // or a value that is not a KeyMapping.
            Field field = keybindsClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            return (KeyMapping) field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the first valid keybind from a list of names.
     */
    private static KeyMapping getFirstKeybind(Class<?> keybindsClass, String... fieldNames) {
        // Tries the names in the order given and returns the first non-null mapping, so an earlier
        // name wins when several exist. Returns null when none match.
        for (String name : fieldNames) {
            KeyMapping km = getKeybind(keybindsClass, name);
            if (km != null) return km;
        }
        return null;
    }

    /**
     * Sends technique packets for JJC keybind presses while the player is inside a custom technique.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns early while mc.f_91074_ or mc.f_91073_ is null, since mc.f_91074_ is passed to
        // the registry lookup below.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }

        // If a GUI is open, don't intercept keys - let them work normally
        if (mc.f_91080_ != null) {
            return;
        }

        // Check if JJC is available
        if (!CustomTechniqueHelper.isJCAvailable()) {
            return;
        }

        // Check if player is inside a custom technique
        CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(mc.f_91074_);
        if (technique == null) {
            return;
        }

        // Initialize keybinds if needed
        initKeybinds();

        // Only handle key presses
        if (event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }

        long now = System.currentTimeMillis();
        // Shared cooldown: if either handler sent a packet within the last 150 ms, this event is
        // dropped entirely, even if it is for a different key.
        if (now - lastCycleTime < COOLDOWN_MS) {
            return;
        }

        // The raw GLFW key code is compared with each mapping's bound key. If two mappings share a
        // key, the first one in the else-if chain wins and the rest are never sent.
        int key = event.getKey();

        // Check each keybind and send appropriate packet
        if (keyChangeTechnique != null && key == getKeyCode(keyChangeTechnique)) {
            lastCycleTime = now;
            // Reads Shift straight from GLFW, checking both Shift keys. The tick path instead
            // passes the down state of mc.f_91066_.f_92090_ as this same flag.
            boolean shiftHeld = isShiftHeld(mc);
            CustomTechniqueNetwork.sendCycleAbility(shiftHeld);
        }
        else if (keyResetTechnique != null && key == getKeyCode(keyResetTechnique)) {
            lastCycleTime = now;
            CustomTechniqueNetwork.sendResetKey();
        }
        else if (keySwitchTechnique != null && key == getKeyCode(keySwitchTechnique)) {
            lastCycleTime = now;
            CustomTechniqueNetwork.sendSwitchTechnique();
        }
        else if (keyMainTechnique != null && key == getKeyCode(keyMainTechnique)) {
            lastCycleTime = now;
            CustomTechniqueNetwork.sendMainTechnique();
        }
        else if (keyDomainAmp != null && key == getKeyCode(keyDomainAmp)) {
            lastCycleTime = now;
            CustomTechniqueNetwork.sendDomainAmplification();
        }
        else if (keyRCT != null && key == getKeyCode(keyRCT)) {
            lastCycleTime = now;
            CustomTechniqueNetwork.sendReverseCursedTechnique();
        }
        else if (keySimpleDomain != null && key == getKeyCode(keySimpleDomain)) {
            lastCycleTime = now;
            CustomTechniqueNetwork.sendSimpleDomain();
        }
    }

    /**
     * Also polls key state on each client tick.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so each client tick is polled once rather than once per
        // phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }

        // If a GUI is open, don't intercept keys - let them work normally
        if (mc.f_91080_ != null) {
            return;
        }

        // Check if JJC is available
        if (!CustomTechniqueHelper.isJCAvailable()) {
            return;
        }

        // Check if player is inside a custom technique
        CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(mc.f_91074_);
        if (technique == null) {
            return;
        }

        // Initialize keybinds if needed
        initKeybinds();

        // One timestamp serves the whole poll. Once one key in this tick sends, later keys in the
        // same tick see a gap of 0 and are blocked by the cooldown.
        long now = System.currentTimeMillis();

        // Poll each key - act only on a new press
        if (keyChangeTechnique != null) {
            boolean isDown = keyChangeTechnique.m_90857_();
            // Rising edge. The flag is set even when the cooldown blocks the send, so a press that
            // lands inside the 150 ms window is used up and will not fire later while the key is
            // still held.
            if (isDown && !wasRPressed) {
                wasRPressed = true;
                if (now - lastCycleTime >= COOLDOWN_MS) {
                    lastCycleTime = now;
                    boolean shiftHeld = mc.f_91066_.f_92090_.m_90857_();
                    CustomTechniqueNetwork.sendCycleAbility(shiftHeld);
                }
            } else if (!isDown) {
                // Clearing the flag only when the key reads up re-arms it for its next press.
                wasRPressed = false;
            }
        }

        if (keyResetTechnique != null) {
            boolean isDown = keyResetTechnique.m_90857_();
            if (isDown && !wasXPressed) {
                wasXPressed = true;
                if (now - lastCycleTime >= COOLDOWN_MS) {
                    lastCycleTime = now;
                    CustomTechniqueNetwork.sendResetKey();
                }
            } else if (!isDown) {
                wasXPressed = false;
            }
        }

        if (keySwitchTechnique != null) {
            boolean isDown = keySwitchTechnique.m_90857_();
            if (isDown && !wasCPressed) {
                wasCPressed = true;
                if (now - lastCycleTime >= COOLDOWN_MS) {
                    lastCycleTime = now;
                    CustomTechniqueNetwork.sendSwitchTechnique();
                }
            } else if (!isDown) {
                wasCPressed = false;
            }
        }

        if (keyMainTechnique != null) {
            boolean isDown = keyMainTechnique.m_90857_();
            if (isDown && !wasVPressed) {
                wasVPressed = true;
                if (now - lastCycleTime >= COOLDOWN_MS) {
                    lastCycleTime = now;
                    CustomTechniqueNetwork.sendMainTechnique();
                }
            } else if (!isDown) {
                wasVPressed = false;
            }
        }

        if (keyDomainAmp != null) {
            boolean isDown = keyDomainAmp.m_90857_();
            if (isDown && !wasNPressed) {
                wasNPressed = true;
                if (now - lastCycleTime >= COOLDOWN_MS) {
                    lastCycleTime = now;
                    CustomTechniqueNetwork.sendDomainAmplification();
                }
            } else if (!isDown) {
                wasNPressed = false;
            }
        }

        if (keyRCT != null) {
            boolean isDown = keyRCT.m_90857_();
            if (isDown && !wasMPressed) {
                wasMPressed = true;
                if (now - lastCycleTime >= COOLDOWN_MS) {
                    lastCycleTime = now;
                    CustomTechniqueNetwork.sendReverseCursedTechnique();
                }
            } else if (!isDown) {
                wasMPressed = false;
            }
        }

        if (keySimpleDomain != null) {
            boolean isDown = keySimpleDomain.m_90857_();
            if (isDown && !wasGPressed) {
                wasGPressed = true;
                if (now - lastCycleTime >= COOLDOWN_MS) {
                    lastCycleTime = now;
                    CustomTechniqueNetwork.sendSimpleDomain();
                }
            } else if (!isDown) {
                wasGPressed = false;
            }
        }

    }

    /**
     * Gets the key code from a KeyMapping.
     */
    private static int getKeyCode(KeyMapping keyMapping) {
        try {
            // Falls back to -1 when reading the mapping's bound key code throws.
            return keyMapping.getKey().m_84873_();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Checks if Shift is held.
     */
    private static boolean isShiftHeld(Minecraft mc) {
        // Queries GLFW directly on the window handle. The result reflects whether either physical
        // Shift key is down at that moment, whatever the key mappings are.
        long windowHandle = mc.m_91268_().m_85439_();
        return GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS ||
               GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
    }
}
