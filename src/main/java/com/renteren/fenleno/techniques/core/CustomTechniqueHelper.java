package com.renteren.fenleno.techniques.core;

import com.renteren.fenleno.techniques.panda.PandaState;
import com.renteren.fenleno.techniques.panda.PandaTechnique;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Utilidades para integrar técnicas personalizadas con el sistema de Jujutsu Craft.
 */
public class CustomTechniqueHelper {
    
    // Reflection helpers para acceder a metodos de Jujutsu Craft en runtime
    private static Class<?> playerVariablesClass = null;
    private static Field capabilityField = null;
    private static Method syncMethod = null;
    private static boolean initialized = false;
    private static boolean jcAvailable = false;

    // Cooldown temporal para tecnicas custom propias (separado de los efectos de JC).
    private static final Map<UUID, Long> CUSTOM_COOLDOWNS_END_TICK =
        new ConcurrentHashMap<>();

    // Cooldown de combate, guardado aparte del cooldown custom.
    private static final Map<UUID, Long> COMBAT_COOLDOWNS_END_TICK =
        new ConcurrentHashMap<>();
    
    // Script-friendly flag to allow JC to apply cooldown effects during an API call
    private static final String CD_ALLOW_TAG = "cd_allow_jc_cooldown_apply";
    
    static {
        init();
    }
    
    private static long fenleno$nowTick(Player player) {
        // Usar el tiempo de juego del nivel del jugador.
        return player.m_9236_().m_46467_();
    }

    /**
     * Cooldown ends are absolute ticks of the level clock. With now = 1000 and a 60-tick duration
     * the end is 1060, so at tick 1060 this returns false and drops the entry.
     */
    public static boolean isOnCustomCooldown(Player player) {
        Long endTick = CUSTOM_COOLDOWNS_END_TICK.get(player.m_20148_());
        if (endTick == null) return false;
        long now = fenleno$nowTick(player);
        // Expired entries are removed lazily on read. Only this class touches the private map, so
        // an entry lives until it is read after expiry or cleared.
        if (now >= endTick) {
            CUSTOM_COOLDOWNS_END_TICK.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    public static int getRemainingCustomCooldownTicks(Player player) {
        Long endTick = CUSTOM_COOLDOWNS_END_TICK.get(player.m_20148_());
        if (endTick == null) return 0;
        // At now = 1030 with end 1060 this gives 30. The value is never negative because zero or
        // less clears the entry.
        long remaining = endTick - fenleno$nowTick(player);
        if (remaining <= 0) {
            CUSTOM_COOLDOWNS_END_TICK.remove(player.m_20148_());
            return 0;
        }
        return (int) remaining;
    }

    public static void applyCustomCooldown(Player player, int durationTicks) {
        // A non-positive duration cancels any running cooldown rather than leaving it in place.
        if (durationTicks <= 0) {
            CUSTOM_COOLDOWNS_END_TICK.remove(player.m_20148_());
            return;
        }
        // The end tick is stored as a long so the sum cannot overflow int, even with large game
        // times.
        long endTick = fenleno$nowTick(player) + durationTicks;
        CUSTOM_COOLDOWNS_END_TICK.put(player.m_20148_(), endTick);
    }

    public static void clearCustomCooldown(Player player) {
        CUSTOM_COOLDOWNS_END_TICK.remove(player.m_20148_());
    }

    // Sistema de cooldown de combate.
    
    public static boolean isOnCombatCooldown(Player player) {
        // This mirrors the custom cooldown in a separate map, so the two cooldowns can run and
        // expire independently for the same UUID.
        Long endTick = COMBAT_COOLDOWNS_END_TICK.get(player.m_20148_());
        if (endTick == null) return false;
        long now = fenleno$nowTick(player);
        if (now >= endTick) {
            COMBAT_COOLDOWNS_END_TICK.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    public static int getRemainingCombatCooldownTicks(Player player) {
        Long endTick = COMBAT_COOLDOWNS_END_TICK.get(player.m_20148_());
        if (endTick == null) return 0;
        long remaining = endTick - fenleno$nowTick(player);
        if (remaining <= 0) {
            COMBAT_COOLDOWNS_END_TICK.remove(player.m_20148_());
            return 0;
        }
        return (int) remaining;
    }

    /**
     * A zero or negative duration clears only the combat entry. The custom cooldown is left
     * untouched.
     */
    public static void applyCombatCooldown(Player player, int durationTicks) {
        if (durationTicks <= 0) {
            COMBAT_COOLDOWNS_END_TICK.remove(player.m_20148_());
            return;
        }
        long endTick = fenleno$nowTick(player) + durationTicks;
        COMBAT_COOLDOWNS_END_TICK.put(player.m_20148_(), endTick);
    }

    public static void clearCombatCooldown(Player player) {
        COMBAT_COOLDOWNS_END_TICK.remove(player.m_20148_());
    }

    // ==================== MÉTODOS GENÉRICOS DE COOLDOWN ====================

    /**
     * Comprueba si el jugador está en cooldown (normal o combate).
     * 
     * @param player El jugador
     * @param isCombat true para cooldown de combate, false para cooldown normal
     * @return true si está en cooldown
     */
    public static boolean isOnCooldown(Player player, boolean isCombat) {
        return isCombat ? isOnCombatCooldown(player) : isOnCustomCooldown(player);
    }

    /**
     * Obtiene los ticks restantes de cooldown.
     * 
     * @param player El jugador
     * @param isCombat true para cooldown de combate, false para cooldown normal
     * @return Ticks restantes (0 si no está en cooldown)
     */
    public static int getRemainingCooldownTicks(Player player, boolean isCombat) {
        return isCombat ? getRemainingCombatCooldownTicks(player) : getRemainingCustomCooldownTicks(player);
    }

    /**
     * Aplica un cooldown (normal o combate).
     * 
     * @param player El jugador
     * @param durationTicks Duración en ticks
     * @param isCombat true para cooldown de combate, false para cooldown normal
     */
    public static void applyCooldown(Player player, int durationTicks, boolean isCombat) {
        if (isCombat) {
            applyCombatCooldown(player, durationTicks);
        } else {
            applyCustomCooldown(player, durationTicks);
        }
    }

    /**
     * Limpia ambos cooldowns (normal y combate).
     * 
     * @param player El jugador
     */
    public static void clearAllCooldowns(Player player) {
        // Both maps are cleared. Jujutsu Craft's own cooldown effects on the player are not
        // touched here.
        clearCustomCooldown(player);
        clearCombatCooldown(player);
    }
    
    private static void init() {
        // The static block calls this once. The flag keeps a second call from redoing the
        // reflection lookups.
        if (initialized) return;
        initialized = true;
        
        try {
            // Obtener clase JujutsucraftModVariables
            Class<?> modVariablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            playerVariablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$PlayerVariables");
            
            // Obtener campo PLAYER_VARIABLES_CAPABILITY
            capabilityField = modVariablesClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capabilityField.setAccessible(true);
            
            // Obtener metodo syncPlayerVariables
            syncMethod = playerVariablesClass.getDeclaredMethod("syncPlayerVariables", Entity.class);
            syncMethod.setAccessible(true);
            
            // This is set only after the class, capability field and sync method are all found.
            // Any missing piece leaves every Jujutsu Craft-backed call here a no-op returning null
            // or defaults.
            jcAvailable = true;
        } catch (Exception e) {
            jcAvailable = false;
        }
    }
    
    public static boolean isJCAvailable() {
        return jcAvailable;
    }
    
    /**
     * Obtiene el capability PlayerVariables de un jugador.
     */
    public static Object getPlayerVars(Player player) {
        if (!jcAvailable) return null;
        
        try {
            // The static field is re-read on every call, so the capability object is fetched after
            // registration rather than cached at class load.
            Object capObj = capabilityField.get(null);
            if (!(capObj instanceof Capability<?> cap)) {
                return null;
            }
            
            // Obtener el LazyOptional del capability
            var method = player.getClass().getMethod("getCapability", Capability.class, Direction.class);
            // getCapability is found on the runtime class and called with a null Direction. An
            // empty LazyOptional ends up as null below.
            LazyOptional<?> opt = (LazyOptional<?>) method.invoke(player, cap, null);
            
            // Null means no variables are available: Jujutsu Craft is absent, the capability is
            // not a Capability, the optional is empty, or reflection failed. Callers must check
            // before using the result.
            return opt.orElse(null);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Sincroniza las variables del jugador.
     */
    public static void syncPlayerVariables(Object playerVars, Player player) {
        try {
            // Sync runs on the variables object with the player as argument. Failures, including
            // null arguments, are printed and swallowed and never reach the caller.
            syncMethod.invoke(playerVars, player);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // Getters (leer valores actuales)
    
    public static double getPlayerCurseTechnique(Object playerVars) {
        // The -1.0 default is the same value resetTechnique writes, so a missing field reads like
        // a player without a technique.
        return getDoubleField(playerVars, "PlayerCurseTechnique", -1.0);
    }
    
    public static double getPlayerSelectCurseTechnique(Object playerVars) {
        return getDoubleField(playerVars, "PlayerSelectCurseTechnique", 0.0);
    }
    
    public static String getPlayerSelectCurseTechniqueName(Object playerVars) {
        return getStringField(playerVars, "PlayerSelectCurseTechniqueName", "");
    }
    
    public static double getPlayerSelectCurseTechniqueCost(Object playerVars) {
        return getDoubleField(playerVars, "PlayerSelectCurseTechniqueCost", 0.0);
    }
    
    public static double getPlayerSelectCurseTechniqueCostOrgin(Object playerVars) {
        return getDoubleField(playerVars, "PlayerSelectCurseTechniqueCostOrgin", 0.0);
    }
    
    public static double getPlayerCursePower(Object playerVars) {
        return getDoubleField(playerVars, "PlayerCursePower", 0.0);
    }
    
    public static boolean getPhysicalAttack(Object playerVars) {
        return getBooleanField(playerVars, "PhysicalAttack", false);
    }
    
    public static boolean getPassiveTechnique(Object playerVars) {
        return getBooleanField(playerVars, "PassiveTechnique", false);
    }

    /**
     * Devuelve el estado del flag de no-cambio de técnica (PLAYER_VARIABLES.noChangeTechnique).
     */
    public static boolean getNoChangeTechnique(Object playerVars) {
        return getBooleanField(playerVars, "noChangeTechnique", false);
    }

    /**
     * Intenta remover el/los efecto(s) de cooldown de Jujutsu Craft del jugador sin
     * afectar otros efectos. Utiliza reflexión para leer los RegistryObjects desde
     * {@code net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects} y llamar a
     * {@code removeEffect} sobre el jugador si lo tiene.
     */
    public static void removeJcCooldownEffects(Player player) {
        // removeEffect catches its own errors, so a missing COOLDOWN_TIME field still lets
        // COOLDOWN_TIME_COMBAT be tried.
        try {
            Class<?> effectsClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects");
            // Campos conocidos: COOLDOWN_TIME, COOLDOWN_TIME_COMBAT
            removeEffect(player, effectsClass, "COOLDOWN_TIME");
            removeEffect(player, effectsClass, "COOLDOWN_TIME_COMBAT");
        } catch (Exception ignored) {
            // No JC o sin acceso; silenciar para no logear en tiempo de ejecución
        }
    }

    /**
     * Remueve solo el efecto de cooldown general (COOLDOWN_TIME) de Jujutsu Craft.
     */
    public static void removeJcTechniqueCooldownEffect(Player player) {
        try {
            Class<?> effectsClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects");
            removeEffect(player, effectsClass, "COOLDOWN_TIME");
        } catch (Exception ignored) {}
    }

    /**
     * Remueve solo el efecto de cooldown de combate (COOLDOWN_TIME_COMBAT) de Jujutsu Craft.
     */
    public static void removeJcCombatCooldownEffect(Player player) {
        try {
            Class<?> effectsClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects");
            removeEffect(player, effectsClass, "COOLDOWN_TIME_COMBAT");
        } catch (Exception ignored) {}
    }

    private static void removeEffect(Player player, Class<?> effectsClass, String fieldName) {
        try {
            Field f = effectsClass.getDeclaredField(fieldName);
            f.setAccessible(true);
            // The static field is read with a null target, so it must be static. Its get() result
            // is used only if it is a MobEffect.
            Object registryObject = f.get(null); // RegistryObject<MobEffect>
            // Camino directo: RegistryObject<MobEffect>#get()
            java.lang.reflect.Method getMethod = registryObject.getClass().getMethod("get");
            Object mobEffect = getMethod.invoke(registryObject);
            if (mobEffect instanceof MobEffect effect) {
                // The effect is removed only when present. Players without it are left as they
                // are.
                if (player.m_21023_(effect)) {
                    player.m_21195_(effect);
                }
            }
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Marca en los datos persistentes del jugador que se permite la aplicación
     * del efecto de cooldown de JC desde nuestro API.
     */
    public static void beginAllowJcCooldownApply(Player player) {
        // Persistent data stays on the entity after the call. Each begin must be paired with
        // endAllowJcCooldownApply, or the flag remains set.
        player.getPersistentData().m_128379_(CD_ALLOW_TAG, true);
    }

    public static void endAllowJcCooldownApply(Player player) {
        player.getPersistentData().m_128473_(CD_ALLOW_TAG);
    }

    public static boolean isAllowingJcCooldownApply(Player player) {
        return player.getPersistentData().m_128471_(CD_ALLOW_TAG);
    }

    public static MobEffect getJcMobEffect(String fieldName) {
        try {
            Class<?> effectsClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects");
            Field f = effectsClass.getDeclaredField(fieldName);
            f.setAccessible(true);
            Object registryObject = f.get(null);
            java.lang.reflect.Method get = registryObject.getClass().getMethod("get");
            Object mobEffect = get.invoke(registryObject);
            // Returns null for any failure, including a value that is not a MobEffect, because
            // Throwable is caught.
            return (MobEffect) mobEffect;
        } catch (Throwable t) {
            return null;
        }
    }
    
    // Setters (modificar valores)
    
    public static void setPlayerCurseTechnique(Object playerVars, double value) {
        setDoubleField(playerVars, "PlayerCurseTechnique", value);
    }
    
    public static void setPlayerSelectCurseTechnique(Object playerVars, double value) {
        setDoubleField(playerVars, "PlayerSelectCurseTechnique", value);
    }
    
    public static void setPlayerSelectCurseTechniqueName(Object playerVars, String value) {
        setStringField(playerVars, "PlayerSelectCurseTechniqueName", value);
    }
    
    public static void setPlayerSelectCurseTechniqueCost(Object playerVars, double value) {
        setDoubleField(playerVars, "PlayerSelectCurseTechniqueCost", value);
    }
    
    public static void setPlayerSelectCurseTechniqueCostOrgin(Object playerVars, double value) {
        setDoubleField(playerVars, "PlayerSelectCurseTechniqueCostOrgin", value);
    }
    
    public static void setPlayerCursePower(Object playerVars, double value) {
        setDoubleField(playerVars, "PlayerCursePower", value);
    }
    
    public static void setPhysicalAttack(Object playerVars, boolean value) {
        setBooleanField(playerVars, "PhysicalAttack", value);
    }
    
    public static void setPassiveTechnique(Object playerVars, boolean value) {
        setBooleanField(playerVars, "PassiveTechnique", value);
    }

    public static void setNoChangeTechnique(Object playerVars, boolean value) {
        setBooleanField(playerVars, "noChangeTechnique", value);
    }
    
    public static void setOverlayCost(Object playerVars, String value) {
        setStringField(playerVars, "OverlayCost", value);
    }
    
    public static void setOverlayCursePower(Object playerVars, String value) {
        setStringField(playerVars, "OverlayCursePower", value);
    }
    
    // Metodos de alto nivel
    
    /**
     * Da una tecnica custom a un jugador.
     */
    public static void giveTechnique(Player player, CustomTechnique technique) {
        // Nothing is written when the variables are unavailable. setAbility below performs the
        // only sync, so the technique id reaches the client together with the first slot.
        Object playerVars = getPlayerVars(player);
        if (playerVars == null) return;
        
        // Configurar la tecnica base
        setPlayerCurseTechnique(playerVars, technique.getTechniqueId());
        
        // Selectar la primera habilidad por defecto
        setAbility(playerVars, technique, technique.getMinSlot(), player);
    }
    
    /**
     * Configura la habilidad actual del jugador.
     */
    public static void setAbility(Object playerVars, CustomTechnique technique, int slot, Player player) {
        String displayName = technique.getSlotDisplayName(slot);
        double displayCost = technique.getSlotCost(slot);
        boolean isBasicAttack = technique.isBasicAttack(slot);
        boolean isCustom = technique.isCustomAbility(slot);
        boolean isCombat = technique.isCombatAbility(slot);
        // Basic attacks and combat abilities are both flagged as physical. Any other slot clears
        // the flag.
        boolean isPhysical = isBasicAttack || isCombat;

        // Overrides dinámicos para la técnica 2002 según el core actual de Panda
        try {
            // Only slots 4 and 5 of technique 2002 are overridden. For example, a GORILLA core
            // shows cost 120 on slot 4 and 300 on slot 5.
            if (technique.getTechniqueId() == PandaTechnique.TECHNIQUE_ID && (slot == PandaTechnique.CORE_TECHNIQUE_SLOT || slot == PandaTechnique.CORE_SPECIAL_SLOT)) {
                PandaState.Core core = PandaState.getCurrentCore(player);
                if (slot == PandaTechnique.CORE_TECHNIQUE_SLOT) {
                    displayName = PandaTechnique.getSlot4Name(core);
                    // The switch covers every Core value. If PandaState throws, the catch below
                    // keeps the technique's own name and cost.
                    displayCost = switch (core) {
                        case PANDA -> PandaTechnique.MEASURED_STRIKE_COST;
                        case GORILLA -> PandaTechnique.DRUMMING_BEAT_COST;
                        case TRICERATOPS -> PandaTechnique.HORN_BREAK_COST;
                    };
                } else {
                    displayName = PandaTechnique.getSlot5Name(core);
                    displayCost = switch (core) {
                        case PANDA -> 350.0;
                        case GORILLA, TRICERATOPS -> 300.0;
                    };
                }
            }
        } catch (Throwable ignored) {}
        
        // Configurar la habilidad actual
        setPlayerSelectCurseTechnique(playerVars, slot);
        setPlayerSelectCurseTechniqueName(playerVars, displayName);
        setPlayerSelectCurseTechniqueCost(playerVars, displayCost);
        
        // Para habilidades custom, el cost original debe ser 0 (no consume energia)
        if (isCustom) {
            setPlayerSelectCurseTechniqueCostOrgin(playerVars, 0.0);
        } else {
            setPlayerSelectCurseTechniqueCostOrgin(playerVars, displayCost);
        }
        
        setPhysicalAttack(playerVars, isPhysical);
        setPassiveTechnique(playerVars, false);
        // Permitir cambio de técnica por slots (no bloqueamos la API por defecto)
        setNoChangeTechnique(playerVars, false);
        
        // Configurar overlay
        setOverlayCost(playerVars, Component.m_237115_("jujutsu.overlay.cost").getString());
        setOverlayCursePower(playerVars, Component.m_237115_("jujutsu.overlay.curse_power").getString());
        
        // Sincronizar
        syncPlayerVariables(playerVars, player);
    }
    
    /**
     * Quita la tecnica custom del jugador.
     */
    public static void resetTechnique(Player player) {
        Object playerVars = getPlayerVars(player);
        if (playerVars == null) return;
        
        // -1.0 marks no technique. Slot 0 and an empty name match the getter defaults.
        setPlayerCurseTechnique(playerVars, -1.0);
        setPlayerSelectCurseTechnique(playerVars, 0.0);
        setPlayerSelectCurseTechniqueName(playerVars, "");
        setPlayerSelectCurseTechniqueCost(playerVars, 0.0);
        setPlayerSelectCurseTechniqueCostOrgin(playerVars, 0.0);
        setPhysicalAttack(playerVars, false);
        setPassiveTechnique(playerVars, false);

        // Limpiar cooldowns custom y de combate
        clearAllCooldowns(player);
        
        syncPlayerVariables(playerVars, player);
    }
    
    // Metodos auxiliares de reflexión

    /**
     * Obtiene el keybind "Change Technique" registrado por Jujutsu Craft en el cliente.
     */
    public static KeyMapping getJcChangeTechniqueKeybindClient() {
        try {
            Class<?> keybindsClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings");
            Field keybindField = keybindsClass.getDeclaredField("KEY_CHANGE_TECHNIQUE");
            keybindField.setAccessible(true);
            // Returns null if Jujutsu Craft or the field is missing. KeyMapping is a client class,
            // so this is meant for client-side callers.
            return (KeyMapping) keybindField.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Devuelve true si el jugador tiene el efecto que JC usa como "cooldown".
     * No concatena flags: se basa en su MobEffect real.
     */
    public static boolean hasJcCooldownEffect(Player player) {
        return hasEffectByRegistryField(player, "COOLDOWN_TIME");
    }

    /**
     * Devuelve true si el jugador tiene el efecto de cooldown de combate de JC.
     */
    public static boolean hasJcCombatCooldownEffect(Player player) {
        return hasEffectByRegistryField(player, "COOLDOWN_TIME_COMBAT");
    }

    private static boolean hasEffectByRegistryField(Player player, String fieldName) {
        try {
            Class<?> effectsClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects");
            Field f = effectsClass.getDeclaredField(fieldName);
            f.setAccessible(true);
            Object registryObject = f.get(null);
            java.lang.reflect.Method getMethod = registryObject.getClass().getMethod("get");
            Object mobEffect = getMethod.invoke(registryObject);
            // Any lookup failure reads as no effect, so a missing Jujutsu Craft counts as no
            // cooldown.
            if (!(mobEffect instanceof MobEffect effect)) return false;
            return player.m_21023_(effect);
        } catch (Exception ignored) {
            return false;
        }
    }
    
    private static double getDoubleField(Object obj, String fieldName, double defaultValue) {
        try {
            // getDeclaredField searches only the exact runtime class, not its superclasses. A
            // field inherited from a parent falls back to the default.
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.getDouble(obj);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    private static boolean getBooleanField(Object obj, String fieldName, boolean defaultValue) {
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.getBoolean(obj);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    private static void setDoubleField(Object obj, String fieldName, double value) {
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.setDouble(obj, value);
        } catch (Exception e) {
            // Setter failures are printed and not rethrown, so one missing field does not stop the
            // remaining writes in setAbility or resetTechnique.
            e.printStackTrace();
        }
    }
    
    private static String getStringField(Object obj, String fieldName, String defaultValue) {
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            // This can return null when the field itself holds null. Only a lookup failure returns
            // the default.
            return (String) field.get(obj);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    private static void setStringField(Object obj, String fieldName, String value) {
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(obj, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void setBooleanField(Object obj, String fieldName, boolean value) {
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.setBoolean(obj, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
