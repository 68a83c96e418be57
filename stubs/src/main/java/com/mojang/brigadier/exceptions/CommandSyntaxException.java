// Small working replacement for Brigadier (outside code no registry serves): only the members this mod calls.
package com.mojang.brigadier.exceptions;

/** A command line that could not be parsed or run. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
