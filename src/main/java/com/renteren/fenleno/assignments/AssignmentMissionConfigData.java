/*
 * Stores a setup for each assignment id as world saved data: companion entities, plus effect and
 * attribute buffs for players. get fetches the instance from the overworld's data storage,
 * building it with load from stored NBT or with the no-arg constructor when nothing is stored.
 * Each MissionConfig writes its three lists to NBT and reads them back, dropping any entry whose
 * id fails to parse. A plain lookup returns a shared empty, read-only config, while
 * getOrCreateConfig and putConfig change the map and call m_77762_.
 */
package com.renteren.fenleno.assignments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.saveddata.SavedData;

public class AssignmentMissionConfigData extends SavedData {

    /**
     * The key under which this data is saved and looked up; renaming it leaves previously stored
     * configs unread by get.
     */
    private static final String DATA_NAME = "assignment_mission_config";

    private final Map<ResourceLocation, MissionConfig> configs = new HashMap<>();

    public static AssignmentMissionConfigData get(MinecraftServer server) {
        // Always stored on the overworld, so every dimension shares one set of configs.
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(
                AssignmentMissionConfigData::load,
                AssignmentMissionConfigData::new,
                DATA_NAME
        );
    }

    public static AssignmentMissionConfigData load(CompoundTag tag) {
        AssignmentMissionConfigData data = new AssignmentMissionConfigData();
        // Each compound entry of the "configs" list holds its own assignment id alongside the
        // config fields.
        ListTag list = tag.m_128437_("configs", 10);
        for (Tag element : list) {
            CompoundTag configTag = (CompoundTag) element;
            // The parsed id is checked for null, so an entry the parser rejects is dropped on load
            // and is missing from the next save.
            ResourceLocation assignmentId = ResourceLocation.m_135820_(configTag.m_128461_("assignment_id"));
            if (assignmentId == null) {
                continue;
            }
            data.configs.put(assignmentId, MissionConfig.fromNBT(configTag));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<ResourceLocation, MissionConfig> entry : configs.entrySet()) {
            CompoundTag configTag = entry.getValue().toNBT();
            // The key is written into the same tag as the config fields, matching how load reads
            // it back.
            configTag.m_128359_("assignment_id", entry.getKey().toString());
            list.add(configTag);
        }
        tag.m_128365_("configs", list);
        return tag;
    }

    /**
     * Returns the shared EMPTY instance for unknown ids instead of null. Its getters hand out
     * empty read-only lists, so adding to them throws instead of changing shared state.
     */
    public MissionConfig getConfig(ResourceLocation assignmentId) {
        MissionConfig config = configs.get(assignmentId);
        return config != null ? config : MissionConfig.EMPTY;
    }

    /**
     * Creates and stores a blank config on first use. Later edits made through the returned lists
     * go through no method of this class, so m_77762_ is not called for them.
     */
    public MissionConfig getOrCreateConfig(ResourceLocation assignmentId) {
        MissionConfig config = configs.get(assignmentId);
        if (config == null) {
            config = new MissionConfig();
            configs.put(assignmentId, config);
            m_77762_();
        }
        return config;
    }

    public void putConfig(ResourceLocation assignmentId, MissionConfig config) {
        // Null and empty configs are removed rather than stored, so a config with no entries left
        // is not written out.
        if (config == null || config.isEmpty()) {
            configs.remove(assignmentId);
        } else {
            configs.put(assignmentId, config);
        }
        m_77762_();
    }

    public static class MissionConfig {
        /**
         * A shared placeholder for missing configs. The immutable flag makes its getters return
         * empty lists whatever the backing lists hold.
         */
        private static final MissionConfig EMPTY = new MissionConfig(true);
        private final boolean immutable;
        private final List<CompanionConfig> companions = new ArrayList<>();
        private final List<PlayerEffectBuff> playerEffects = new ArrayList<>();
        private final List<PlayerAttributeBuff> playerAttributes = new ArrayList<>();

        public MissionConfig() {
            this(false);
        }

        private MissionConfig(boolean immutable) {
            this.immutable = immutable;
        }

        /**
         * Reads the backing lists directly, so EMPTY also reports itself as empty.
         */
        public boolean isEmpty() {
            return companions.isEmpty() && playerEffects.isEmpty() && playerAttributes.isEmpty();
        }

        public List<CompanionConfig> getCompanions() {
            return immutable ? Collections.emptyList() : companions;
        }

        public List<PlayerEffectBuff> getPlayerEffects() {
            return immutable ? Collections.emptyList() : playerEffects;
        }

        public List<PlayerAttributeBuff> getPlayerAttributes() {
            return immutable ? Collections.emptyList() : playerAttributes;
        }

        /**
         * Always writes all three lists, even empty ones, under the same keys that fromNBT reads.
         */
        private CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            ListTag companionList = new ListTag();
            for (CompanionConfig companion : companions) {
                companionList.add(companion.toNBT());
            }
            tag.m_128365_("companions", companionList);

            ListTag effectList = new ListTag();
            for (PlayerEffectBuff effect : playerEffects) {
                effectList.add(effect.toNBT());
            }
            tag.m_128365_("player_effects", effectList);

            ListTag attrList = new ListTag();
            for (PlayerAttributeBuff attr : playerAttributes) {
                attrList.add(attr.toNBT());
            }
            tag.m_128365_("player_attributes", attrList);
            return tag;
        }

        /**
         * An entry whose fromNBT helper returns null, because its id failed to parse, is left out
         * without failing the whole config.
         */
        private static MissionConfig fromNBT(CompoundTag tag) {
            MissionConfig config = new MissionConfig();
            ListTag companionList = tag.m_128437_("companions", 10);
            for (Tag element : companionList) {
                CompanionConfig companion = CompanionConfig.fromNBT((CompoundTag) element);
                if (companion != null) {
                    config.companions.add(companion);
                }
            }

            ListTag effectList = tag.m_128437_("player_effects", 10);
            for (Tag element : effectList) {
                PlayerEffectBuff effect = PlayerEffectBuff.fromNBT((CompoundTag) element);
                if (effect != null) {
                    config.playerEffects.add(effect);
                }
            }

            ListTag attrList = tag.m_128437_("player_attributes", 10);
            for (Tag element : attrList) {
                PlayerAttributeBuff attr = PlayerAttributeBuff.fromNBT((CompoundTag) element);
                if (attr != null) {
                    config.playerAttributes.add(attr);
                }
            }
            return config;
        }
    }

    public static class CompanionConfig {
        private final ResourceLocation entityType;
        private final int count;
        private final Map<ResourceLocation, Double> attributes;

        public CompanionConfig(ResourceLocation entityType, int count, Map<ResourceLocation, Double> attributes) {
            this.entityType = entityType;
            // A count below 1 is raised to 1; for example, 0 and -3 both become 1.
            this.count = Math.max(1, count);
            // Copied into a LinkedHashMap so later changes to the caller's map do not carry over,
            // and attribute order survives a save and load. getAttributes returns this copy, and
            // it can still be changed.
            this.attributes = attributes != null ? new LinkedHashMap<>(attributes) : new LinkedHashMap<>();
        }

        public ResourceLocation getEntityType() {
            return entityType;
        }

        public int getCount() {
            return count;
        }

        public Map<ResourceLocation, Double> getAttributes() {
            return attributes;
        }

        private CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("entity_type", entityType.toString());
            tag.m_128405_("count", count);
            CompoundTag attrTag = new CompoundTag();
            for (Map.Entry<ResourceLocation, Double> entry : attributes.entrySet()) {
                attrTag.m_128347_(entry.getKey().toString(), entry.getValue());
            }
            tag.m_128365_("attributes", attrTag);
            return tag;
        }

        private static CompanionConfig fromNBT(CompoundTag tag) {
            ResourceLocation entityType = ResourceLocation.m_135820_(tag.m_128461_("entity_type"));
            if (entityType == null) {
                return null;
            }
            Map<ResourceLocation, Double> attrs = new LinkedHashMap<>();
            CompoundTag attrTag = tag.m_128469_("attributes");
            // Each key of the attributes compound is an attribute id with a double value; keys
            // that fail to parse are skipped.
            for (String key : attrTag.m_128431_()) {
                ResourceLocation attrId = ResourceLocation.m_135820_(key);
                if (attrId != null) {
                    attrs.put(attrId, attrTag.m_128459_(key));
                }
            }
            return new CompanionConfig(entityType, Math.max(1, tag.m_128451_("count")), attrs);
        }
    }

    public static class PlayerEffectBuff {
        private final ResourceLocation effectId;
        private final int durationSeconds;
        private final int amplifier;

        public PlayerEffectBuff(ResourceLocation effectId, int durationSeconds, int amplifier) {
            this.effectId = effectId;
            this.durationSeconds = durationSeconds;
            // The amplifier is raised to at least 0; the duration is kept as given, negative
            // values included.
            this.amplifier = Math.max(0, amplifier);
        }

        public ResourceLocation getEffectId() {
            return effectId;
        }

        public int getDurationSeconds() {
            return durationSeconds;
        }

        /**
         * A negative duration maps to Integer.MAX_VALUE ticks. Other durations convert at 20 ticks
         * per second with a floor of 1, so 30 gives 600 and 0 gives 1.
         */
        public int getDurationTicks() {
            return durationSeconds < 0 ? Integer.MAX_VALUE : Math.max(1, durationSeconds * 20);
        }

        public int getAmplifier() {
            return amplifier;
        }

        private CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("effect", effectId.toString());
            tag.m_128405_("duration_seconds", durationSeconds);
            tag.m_128405_("amplifier", amplifier);
            return tag;
        }

        private static PlayerEffectBuff fromNBT(CompoundTag tag) {
            ResourceLocation effectId = ResourceLocation.m_135820_(tag.m_128461_("effect"));
            if (effectId == null) {
                return null;
            }
            return new PlayerEffectBuff(effectId, tag.m_128451_("duration_seconds"), tag.m_128451_("amplifier"));
        }
    }

    public static class PlayerAttributeBuff {
        private final ResourceLocation attributeId;
        private final UUID modifierId;
        private final double amount;
        private final AttributeModifier.Operation operation;

        public PlayerAttributeBuff(ResourceLocation attributeId, UUID modifierId, double amount, AttributeModifier.Operation operation) {
            this.attributeId = attributeId;
            // A null modifier id is replaced with a random one and a null operation with ADDITION,
            // so neither field is ever null.
            this.modifierId = modifierId != null ? modifierId : UUID.randomUUID();
            this.amount = amount;
            this.operation = operation != null ? operation : AttributeModifier.Operation.ADDITION;
        }

        public ResourceLocation getAttributeId() {
            return attributeId;
        }

        public UUID getModifierId() {
            return modifierId;
        }

        public double getAmount() {
            return amount;
        }

        public AttributeModifier.Operation getOperation() {
            return operation;
        }

        private CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("attribute", attributeId.toString());
            tag.m_128362_("modifier_id", modifierId);
            tag.m_128347_("amount", amount);
            tag.m_128359_("operation", operation.name());
            return tag;
        }

        private static PlayerAttributeBuff fromNBT(CompoundTag tag) {
            ResourceLocation attributeId = ResourceLocation.m_135820_(tag.m_128461_("attribute"));
            if (attributeId == null) {
                return null;
            }
            // With no stored modifier_id, a new random id is made on every load, so the id stays
            // the same only once it has been saved.
            UUID modifierId = tag.m_128403_("modifier_id") ? tag.m_128342_("modifier_id") : UUID.randomUUID();
            // parseOperation returns null for text it does not recognise, and the constructor then
            // falls back to ADDITION.
            AttributeModifier.Operation operation = parseOperation(tag.m_128461_("operation"));
            return new PlayerAttributeBuff(attributeId, modifierId, tag.m_128459_("amount"), operation);
        }
    }

    /**
     * Null or blank input gives ADDITION. Other input is trimmed, upper-cased with Locale.ROOT,
     * and has its hyphens and spaces turned into underscores, and "add" and "multiply" are
     * accepted as aliases. For example, " multiply-base " becomes MULTIPLY_BASE and "Multiply"
     * becomes MULTIPLY_TOTAL.
     */
    public static AttributeModifier.Operation parseOperation(String raw) {
        if (raw == null || raw.isBlank()) {
            return AttributeModifier.Operation.ADDITION;
        }

        String normalized = raw.trim().toUpperCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');

        if (normalized.equals("ADD")) {
            normalized = "ADDITION";
        }
        if (normalized.equals("MULTIPLY")) {
            normalized = "MULTIPLY_TOTAL";
        }

        try {
            // valueOf throws for a name that matches no constant, and that becomes a null return,
            // unlike the ADDITION default given for blank input.
            return AttributeModifier.Operation.valueOf(normalized);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
