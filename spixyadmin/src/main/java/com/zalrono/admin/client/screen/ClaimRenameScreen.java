/*
 * A dialog that renames a claim region. It shows the old name under the title and a text field
 * prefilled with it, plus Save and Cancel buttons. Save sends a RENAME_REGION C2SClaimsAdmin
 * packet with the trimmed name only when the server protocol is at least 7, claimsRename is set,
 * the CLAIMS_ADMIN capability is held and the text is not blank. Otherwise the click does nothing
 * and the dialog stays open. Both buttons leave through onClose, which returns to the parent
 * screen.
 */
package com.zalrono.admin.client.screen;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SClaimsAdmin;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ClaimRenameScreen extends Screen {
    private final Screen parent;
    private final UUID region;
    private final String oldName;
    private EditBox name;

    ClaimRenameScreen(Screen parent, UUID region, String oldName) {
        super(Component.translatable("spixyadmin.claims.rename_title"));
        this.parent = parent;
        this.region = region;
        this.oldName = oldName;
    }

    @Override
    protected void init() {
        // Capped at 260 px with a 16 px margin each side; for example, a width of 200 gives w =
        // 168 and x = 16.
        int w = Math.min(260, this.width - 32);
        int x = (this.width - w) / 2;
        int y = this.height / 2 - 10;
        this.name = new EditBox(this.font, x, y, w, 20, this.title);
        this.name.setMaxLength(64);
        this.name.setValue(this.oldName);
        this.addRenderableWidget(this.name);
        // Each button is w / 2 - 4 wide, leaving an 8 px gap between them, and sits 28 px below
        // the field.
        this.addRenderableWidget(Button.builder(Component.translatable("spixyadmin.save"), b -> {
                    // All conditions are checked at click time, so a capability or flag change
                    // while the dialog is open takes effect on the next click.
                    if (ClientAdminData.serverProtocol >= 7 && ClientAdminData.claimsRename && ClientAdminData.hasCap(Cap.CLAIMS_ADMIN) && !this.name.getValue().isBlank()) {
                        Net.toServer(new C2SClaimsAdmin(C2SClaimsAdmin.Op.RENAME_REGION, this.region, this.name.getValue().trim()));
                        this.onClose();
                    }
                })
                .bounds(x, y + 28, w / 2 - 4, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> this.onClose())
                .bounds(x + w / 2 + 4, y + 28, w / 2 - 4, 20)
                .build());
        this.setInitialFocus(this.name);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        this.renderBackground(g, mx, my, pt);
        g.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 42, 16777215);
        g.drawCenteredString(
                this.font,
                Component.literal(this.font.plainSubstrByWidth(this.oldName, Math.max(0, this.width - 32))),
                this.width / 2,
                this.height / 2 - 26,
                12305102);
        for (var r : this.renderables) r.render(g, mx, my, pt);
    }

    @Override
    public void onClose() {
        // Returns to the parent as it was; the parent receives no new name from here.
        if (this.minecraft != null) this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
