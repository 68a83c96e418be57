// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

/** Posted on the game bus before an entity's name tag is drawn; setCanRender(FALSE) hides it. */
public class RenderNameTagEvent extends Event {
    private final Entity entity;
    private final Component content;
    private TriState canRender = TriState.DEFAULT;

    public RenderNameTagEvent(Entity entity, Component content) {
        this.entity = entity;
        this.content = content;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setCanRender(TriState canRender) {
        // Only stored; nothing in this stub reads it.
        this.canRender = canRender;
    }
}
