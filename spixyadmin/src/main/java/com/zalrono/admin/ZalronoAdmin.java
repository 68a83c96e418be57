/*
 * Acts as the mod entry point: NeoForge constructs it with the mod event bus and container. It
 * registers the server and client config specs under fixed file names, then subscribes two network
 * registration handlers to the mod bus.
 */
package com.zalrono.admin;

import com.mojang.logging.LogUtils;
import com.zalrono.admin.client.ClientPrefs;
import com.zalrono.admin.platform.net.Net;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(ZalronoAdmin.MOD_ID)
public final class ZalronoAdmin {
    public static final String MOD_ID = "spixyadmin";
    public static final Logger LOG = LogUtils.getLogger();

    public ZalronoAdmin(IEventBus modBus, ModContainer container) {
        // The server spec is registered under its own file name, separate from the zalrono.toml
        // fallback read by AdminConfig2.
        container.registerConfig(ModConfig.Type.SERVER, AdminConfig2.serverSpec, "spixyadmin-server.toml");
        container.registerConfig(ModConfig.Type.CLIENT, ClientPrefs.SPEC, "spixyadmin-client.toml");
        modBus.addListener(Net::register);
        // This is a different Net class from the imported one, so it is written with its full
        // package name.
        modBus.addListener(com.zalrono.admin.territory.platform.net.Net::register);
        LOG.info("[Zalrono Admin] NeoForge 1.21.1 bootstrap");
    }
}
