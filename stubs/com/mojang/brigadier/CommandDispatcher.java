/* Small working replacement for brigadier's CommandDispatcher, written from this mod's calls: registers command trees,
   parses a typed command line against them (literals, typed arguments, requirements) and runs the matched command. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Parses {@code input} and runs its command; an unknown command or bad argument throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> end = parse(root, reader, source, arguments);
        if (end == root || end.getCommand() == null) throw CommandSyntaxException.at(reader, "Unknown or incomplete command");
        return end.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The node the rest of the line leads to from {@code node}, trying each usable child in turn. */
    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        if (!reader.canRead()) return node;
        if (node != root) {
            if (reader.peek() != ' ') throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                Object value = child.parse(reader);
                if (value == null) continue;
                Map<String, Object> tried = new LinkedHashMap<>(arguments);
                if (!child.isLiteral()) tried.put(child.getName(), value);
                CommandNode<S> end = parse(child, reader, source, tried);
                arguments.putAll(tried);
                return end;
            } catch (CommandSyntaxException e) {
                if (failure == null || e.getCursor() > failure.getCursor()) failure = e;
                reader.setCursor(start);
            }
        }
        if (failure != null) throw failure;
        throw CommandSyntaxException.at(reader, node == root ? "Unknown command" : "Unknown or incomplete command");
    }
}
