/*
 * Opening the screen asks the server for the territory settings, and the reply comes back through
 * the static accept, which fills the open instance and rebuilds it; until then build shows only a
 * loading line. Edits are kept as two strings and two toggles on the instance, so each rebuild
 * redraws from them. Save parses and range-checks the strings, then sends them with the snapshot's
 * revision. Result codes recorded in ClientClaimData are shown in the footer for five seconds
 * after they arrive.
 */
package com.zalrono.admin.territory.client.screen;

import com.zalrono.admin.client.adventure.AdventureUi;
import com.zalrono.admin.territory.client.ClientClaimData;
import com.zalrono.admin.territory.platform.net.Net;
import com.zalrono.admin.territory.platform.net.packet.C2SRequest;
import com.zalrono.admin.territory.platform.net.packet.TerritorySettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Ekran ustawien terytoriow; wartosci pobierane z serwera po otwarciu. */
public final class TerritorySettingsScreen extends AdventureUi {
    /**
     * Null until the server reply arrives; build uses it to choose between the loading line and
     * the form.
     */
    private TerritorySettings.Snapshot snapshot;
    private String claims;
    private String area;
    private boolean pvp;
    private boolean explosions;

    public TerritorySettingsScreen(Screen parent) {
        super(parent, tr("territory_settings"));
    }

    @Override
    protected void init() {
        super.init();
        // Each init sends a new request, and the answer is applied by accept rather than returned
        // here.
        Net.toServer(new C2SRequest(C2SRequest.Req.SETTINGS));
    }

    public static void accept(TerritorySettings.Snapshot snapshot) {
        // If the player has closed or switched screens before the reply arrives, the snapshot is
        // dropped.
        if (Minecraft.getInstance().screen instanceof TerritorySettingsScreen s) {
            s.snapshot = snapshot;
            // Numbers are held as text so the fields can contain partial or invalid input until
            // Save.
            s.claims = String.valueOf(snapshot.config().maxClaimsPerPlayer());
            s.area = String.valueOf(snapshot.config().maxAreaPerClaim());
            s.pvp = snapshot.config().pvpInClaim();
            s.explosions = snapshot.config().explosionsInClaim();
            s.rebuild();
        }
    }

    @Override
    protected void build() {
        if (snapshot == null) {
            paragraph(tr("loading"), com.zalrono.admin.client.screen.Theme.TEXT_DIM);
            return;
        }
        // The callbacks write typed text back into the fields, so a rebuild after a toggle keeps
        // unsaved edits.
        field("territory_limit", claims, 2, value -> claims = value);
        field("territory_area", area, 7, value -> area = value);
        rowButton(tr("territory_pvp", tr(pvp ? "enabled" : "disabled")), () -> {
            pvp = !pvp;
            rebuild();
        }, pvp);
        rowButton(tr("territory_explosions", tr(explosions ? "enabled" : "disabled")), () -> {
            explosions = !explosions;
            rebuild();
        }, explosions);
        paragraph(tr("territory_settings_hint"), com.zalrono.admin.client.screen.Theme.TEXT_DIM);
        rowButton(tr("save"), () -> {
            try {
                // Empty or non-numeric text throws NumberFormatException and out-of-range values
                // throw IllegalArgumentException; both land in the catch below. Example: claims
                // "0" or area "15" fail, while 1..64 claims and 16..1000000 area pass.
                int parsedClaims = Integer.parseInt(claims);
                int parsedArea = Integer.parseInt(area);
                if (parsedClaims < 1 || parsedClaims > 64 || parsedArea < 16 || parsedArea > 1_000_000) {
                    throw new IllegalArgumentException();
                }
                Net.toServer(new TerritorySettings.Save(
                        snapshot.revision(), parsedClaims, parsedArea, pvp, explosions));
            } catch (RuntimeException e) {
                footer(tr("invalid_fields"));
            }
        }, true);
    }

    @Override
    protected void beforeRender() {
        // Runs before each render, so the footer message stays for the whole window: a result at
        // time t is shown until t+4999 ms.
        if (System.currentTimeMillis() - ClientClaimData.lastResultAt() < 5000L) {
            footer(Component.translatable("spixyadmin.territory.result." + ClientClaimData.lastCode()));
        }
    }
}
