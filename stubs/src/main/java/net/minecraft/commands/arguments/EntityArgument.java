// Stand-in for Minecraft (player argument: a name, a UUID or @s/@p/@r/@a): only the members the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** The parsed value is the selector text; it is resolved against the server's players when read. */
public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument m_91466_() { return new EntityArgument(); }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = resolve(context.getSource(), context.getArgument(name, String.class));
        if (found.isEmpty()) throw new CommandSyntaxException(() -> "No player was found");
        if (found.size() > 1)
            throw new CommandSyntaxException(() -> "Only one player is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    /** Reads one selector or name: "@x" (an optional [...] part is skipped) or a run of non-space chars. */
    static String readToken(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String token = reader.readWhile(c -> c != ' ');
        if (token.isEmpty()) throw reader.error("Expected a player name or selector");
        if (token.startsWith("@") && (token.length() < 2 || "sparae".indexOf(token.charAt(1)) < 0)) {
            reader.setCursor(start);
            throw reader.error("Unknown selector type '" + token + "'");
        }
        return token;
    }

    /** Players the token names, from the source's server. */
    static List<ServerPlayer> resolve(CommandSourceStack source, String token) {
        List<ServerPlayer> all = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        Entity self = source.m_81373_();
        // Unlike Minecraft, this stub ignores any [...] options left in the token, and @e gives
        // every player just as @a does. It also does not check that the source has permission
        // level 2, which Minecraft requires before a selector may be used.
        if (token.startsWith("@")) {
            switch (token.charAt(1)) {
                case 's':
                    return self instanceof ServerPlayer p ? List.of(p) : List.of();
                case 'p':
                    if (self instanceof ServerPlayer p) return List.of(p);
                    // When the source has no entity, the list keeps its server order. Minecraft
                    // instead picks the player nearest the source's position.
                    if (self != null) all.sort(Comparator.comparingDouble(self::m_20280_));
                    return all.isEmpty() ? List.of() : List.of(all.get(0));
                case 'r':
                    return all.isEmpty() ? List.of() : List.of(all.get(new java.util.Random().nextInt(all.size())));
                default:
                    return all;
            }
        }
        try {
            ServerPlayer p = source.m_81377_().m_6846_().m_11259_(UUID.fromString(token));
            return p == null ? List.of() : List.of(p);
        } catch (IllegalArgumentException notUuid) {
            for (ServerPlayer p : all)
                if (p.m_36316_().getName().equalsIgnoreCase(token)) return List.of(p);
            return List.of();
        }
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException { return readToken(reader); }
}
