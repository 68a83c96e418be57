// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where the output of a command goes. */
public interface CommandSource {
    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();
}
