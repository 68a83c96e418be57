// Small working replacement for Brigadier (outside code no registry serves): only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the command tree and runs command lines against it. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the command (merged into an existing one of the same name) and returns its node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the node kept after any merge; Brigadier returns the newly built node.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    /**
     * Walks the tree word by word (literals before arguments, nodes the source may not use are
     * skipped), follows redirects, and runs the command of the node the line ends on.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor());
                reader.skip();
            }
            CommandNode<S> parent = node.getRedirect() != null ? node.getRedirect() : node;
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            for (CommandNode<S> child : parent.getRelevantNodes(reader)) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor());
                    }
                    if (value != null) arguments.put(child.getName(), value);
                    // The first fitting child wins without backtracking; Brigadier tries every fit
                    // and keeps the best parse.
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
            }
            if (next == null) {
                if (failure != null) throw failure;
                throw new CommandSyntaxException("Unknown or incomplete command at position " + start + ": " + input);
            }
            node = next;
        }
        Command<S> command = node.getCommand();
        if (node == root || command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, input, arguments));
    }
}
