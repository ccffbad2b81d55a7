// Stand-in for Brigadier (command tree, parsing, execution): only the members the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    /** One way of reading the input: the last node reached, the arguments read, and the error if it failed. */
    private record Parse<S>(CommandNode<S> node, Map<String, Object> args, int cursor, CommandSyntaxException error) {
        /**
         * Ranks a parse with an error lowest and one that ends on a node with a command highest;
         * Brigadier orders candidate parses by unread input first and then by errors, and takes no
         * account of commands.
         */
        int rank() { return error != null ? 0 : node.getCommand() == null ? 1 : 2; }
    }

    /** Adds the tree under the root; a root of the same name registered before is merged with it. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Returns whichever node the root holds under that name, so a second registration of the
        // same root gives back the earlier, merged node; Brigadier instead returns the node it has
        // just built.
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() { return root; }

    /** Parses the line (no leading slash) for this source and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> p = parse(root, reader, source, new LinkedHashMap<>());
        if (p.error != null) throw p.error;
        if (p.node.getCommand() == null) throw new CommandSyntaxException(() -> UNKNOWN, input, p.cursor);
        return p.node.getCommand().run(new CommandContext<>(source, p.args));
    }

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        int start = reader.getCursor();
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        List<CommandNode<S>> candidates = new ArrayList<>();
        if (literal != null && !literal.isArgument()) candidates.add(literal);
        else for (CommandNode<S> c : node.getChildren()) if (c.isArgument()) candidates.add(c);

        Parse<S> best = null;
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> a = new LinkedHashMap<>(args);
            Parse<S> p;
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ')
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                if (child.isArgument()) a.put(child.getName(), value);
                if (!reader.canRead()) {
                    p = new Parse<>(child, a, reader.getCursor(), null);
                } else {
                    reader.skip();
                    p = parse(child.getRedirect() != null ? child.getRedirect() : child, reader, source, a);
                }
            } catch (CommandSyntaxException e) {
                p = new Parse<>(child, a, e.getCursor(), e);
            }
            if (best == null || p.rank() > best.rank() || p.rank() == 0 && best.rank() == 0 && p.cursor > best.cursor) best = p;
            if (best.rank() == 2) break;
        }
        reader.setCursor(start);
        if (best == null) return new Parse<>(node, args, start, reader.error(UNKNOWN));
        return best;
    }
}
