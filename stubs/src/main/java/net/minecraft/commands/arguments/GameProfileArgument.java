// Stand-in for Minecraft (argument naming one or more players' profiles): only the members the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Names and selectors resolve against the players on the server. */
public class GameProfileArgument implements ArgumentType<String> {
    public static GameProfileArgument m_94584_() { return new GameProfileArgument(); }

    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<GameProfile> profiles = new ArrayList<>();
        for (ServerPlayer p : EntityArgument.resolve(context.getSource(), context.getArgument(name, String.class)))
            profiles.add(p.m_36316_());
        if (profiles.isEmpty()) throw new CommandSyntaxException(() -> "Unknown player");
        return profiles;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException { return EntityArgument.readToken(reader); }
}
