// Stand-in for Minecraft (argument holding a full UUID): only the members the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;

import java.util.UUID;

public class UuidArgument implements ArgumentType<UUID> {
    public static UuidArgument m_113850_() { return new UuidArgument(); }

    public static UUID m_113853_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readWhile(c -> Character.digit(c, 16) >= 0 || c == '-');
        try {
            if (text.chars().filter(c -> c == '-').count() == 4) return UUID.fromString(text);
        } catch (IllegalArgumentException ignored) {
            // reported below
        }
        reader.setCursor(start);
        throw reader.error("Invalid UUID");
    }
}
