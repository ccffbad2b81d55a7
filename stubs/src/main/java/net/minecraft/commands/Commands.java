// Stand-in for Minecraft (the server's command dispatcher and node helpers): only the members the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The vanilla commands the mod runs through this dispatcher: fillbiome <x1 y1 z1> <x2 y2 z2> <biome> (op). */
    public Commands() {
        // Only fillbiome is registered, and it takes six plain integer coordinates instead of two
        // block-position arguments. Unlike Minecraft's command, it accepts no relative (~)
        // coordinates and no optional replace filter.
        String[] c = {"x1", "y1", "z1", "x2", "y2", "z2"};
        RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> biome = m_82129_("biome", ResourceLocationArgument.m_106984_());
        biome.executes(ctx -> {
            int[] v = new int[6];
            for (int i = 0; i < 6; i++) v[i] = IntegerArgumentType.getInteger(ctx, c[i]);
            int x1 = Math.min(v[0], v[3]), y1 = Math.min(v[1], v[4]), z1 = Math.min(v[2], v[5]);
            int x2 = Math.max(v[0], v[3]), y2 = Math.max(v[1], v[4]), z2 = Math.max(v[2], v[5]);
            long volume = (long) (x2 - x1 + 1) * (y2 - y1 + 1) * (z2 - z1 + 1);
            if (volume > 32768) {
                ctx.getSource().m_81352_(Component.m_237113_("Too many blocks in the specified volume (maximum 32768, specified " + volume + ")"));
                return 0;
            }
            ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "biome");
            if (!Registry.of(Registries.f_256952_, null).containsKey(id)) {
                ctx.getSource().m_81352_(Component.m_237113_("Can't find element '" + id + "' of type 'minecraft:worldgen/biome'"));
                return 0;
            }
            int cells = 0;
            for (int x = x1 >> 2; x <= x2 >> 2; x++)
                for (int y = y1 >> 2; y <= y2 >> 2; y++)
                    for (int z = z1 >> 2; z <= z2 >> 2; z++) {
                        ctx.getSource().m_81372_().setBiome(new BlockPos(x << 2, y << 2, z << 2), id);
                        cells++;
                    }
            int n = cells;
            ctx.getSource().m_288197_(() -> Component.m_237113_(n + " biome entries set between " + x1 + ", " + y1 + ", " + z1
                    + " and " + x2 + ", " + y2 + ", " + z2), true);
            return n;
        });
        com.mojang.brigadier.builder.ArgumentBuilder<CommandSourceStack, ?> node = biome;
        for (int i = 5; i >= 0; i--) node = m_82129_(c[i], IntegerArgumentType.integer()).then(node);
        dispatcher.register(m_82127_("fillbiome").requires(s -> s.m_6761_(2)).then(node));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String literal) {
        return new LiteralArgumentBuilder<>(literal);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** Runs a typed line (a leading '/' is dropped); errors go to the source as failures. Returns the command's result, 0 on error. */
    public int m_230957_(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }
}
