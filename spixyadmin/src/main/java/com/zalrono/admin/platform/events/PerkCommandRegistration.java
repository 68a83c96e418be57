/*
 * Keeps a set of perk root literals in step with an on/off flag. When enabled, it registers each
 * missing root as a plain leaf and remembers that node. When disabled, it removes a root only if
 * the dispatcher still holds that exact node with the same handler, no children and no redirect.
 * This leaves same-named commands from elsewhere untouched. Removal edits Brigadier's internal
 * child maps by reflection.
 */
package com.zalrono.admin.platform.events;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** Registers perk root literals and removes only the exact leaves it registered itself. */
final class PerkCommandRegistration<S> {
    private final Map<String, Command<S>> handlers;
    private final Map<String, CommandNode<S>> owned = new HashMap<>();
    /**
     * Resolved once when the class initializes. If any field is missing, the exception makes the
     * class unusable.
     */
    private static final Field[] INDEXES = indexes();

    PerkCommandRegistration(Map<String, Command<S>> handlers) {
        // Copying gives an immutable map that later changes to the caller's map cannot affect.
        this.handlers = Map.copyOf(handlers);
    }

    synchronized boolean reconcile(CommandDispatcher<S> dispatcher, boolean enable) {
        boolean changed = false;
        for (var entry : handlers.entrySet()) {
            String root = entry.getKey();
            CommandNode<S> existing = dispatcher.getRoot().getChild(root);
            // A root already held by someone else is neither registered nor recorded in owned, so
            // a later disable cannot remove it.
            if (enable && existing == null) {
                owned.put(root, dispatcher.register(
                        LiteralArgumentBuilder.<S>literal(root).executes(entry.getValue())));
                changed = true;
            } else if (!enable && existing != null) {
                // All comparisons are by identity, so a rebuilt or wrapped node with the same name
                // does not count as owned.
                boolean leaf = existing == owned.get(root)
                        && existing.getCommand() == entry.getValue()
                        && existing.getChildren().isEmpty()
                        && existing.getRedirect() == null;
                if (leaf) {
                    removeOwnedLeaf(dispatcher.getRoot(), root, existing);
                    owned.remove(root);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static Field[] indexes() {
        try {
            Field[] fields = {
                    CommandNode.class.getDeclaredField("children"),
                    CommandNode.class.getDeclaredField("literals"),
                    CommandNode.class.getDeclaredField("arguments")
            };
            for (Field field : fields) field.setAccessible(true);
            return fields;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unsupported Brigadier command indexes", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <S> void removeOwnedLeaf(
            CommandNode<S> root, String name, CommandNode<S> leaf) {
        try {
            // All three maps are checked before any is modified, so an ownership mismatch throws
            // with nothing changed.
            for (Field field : INDEXES) {
                CommandNode<S> indexed = ((Map<String, CommandNode<S>>)
                        field.get(root)).get(name);
                if (indexed != null && indexed != leaf)
                    throw new IllegalStateException("Command ownership changed: " + name);
            }
            for (Field field : INDEXES)
                ((Map<String, CommandNode<S>>) field.get(root)).remove(name, leaf);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot update Brigadier command indexes", e);
        }
    }
}
