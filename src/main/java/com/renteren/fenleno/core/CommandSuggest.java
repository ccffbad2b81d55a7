/*
 * Supplies two Brigadier suggestion providers for command arguments, each rebuilt on every
 * request. DISTRICT_IDS lists the ids from DistrictManager for the source's level. MOB_IDS lists
 * every entity type whose category is not MISC. Both pass plain string lists to
 * SharedSuggestionProvider.m_82970_.
 */
package com.renteren.fenleno.core;

import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class CommandSuggest {
    private CommandSuggest() {
    }

    public static final SuggestionProvider<CommandSourceStack> DISTRICT_IDS = (ctx, b) -> {
        ServerLevel lvl = ctx.getSource().m_81372_();
        var ids = DistrictManager.get(lvl).all().stream().map(d -> d.id).toList();
        return SharedSuggestionProvider.m_82970_(ids, b);
    };
    public static final SuggestionProvider<CommandSourceStack> MOB_IDS = (ctx, b) -> {
        var reg = ctx.getSource().m_81372_().m_9598_().m_175515_(Registries.f_256939_);
        List<String> ids = new ArrayList<>();
        for (ResourceLocation key : reg.m_6566_()) {
            EntityType<?> et = reg.m_7745_(key);
            // Null entries and MISC-category types are skipped. Each id is the full namespaced
            // string from ResourceLocation.toString.
            if (et != null && et.m_20674_() != MobCategory.MISC) {
                ids.add(key.toString());
            }
        }
        return SharedSuggestionProvider.m_82970_(ids, b);
    };
}
