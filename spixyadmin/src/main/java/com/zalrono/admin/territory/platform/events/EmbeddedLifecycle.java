/*
 * Clears shared selection and request-budget state whenever the server starts or stops. If the
 * external claims classes can be loaded, it links the two claim systems in both directions. A
 * local policy named "standalone_claims" answers overlap checks by calling the external
 * `intersects` through reflection. A dynamic proxy of the external policy interface, registered
 * there as "spixyadmin", answers with this mod's `ClaimsApi.intersects`. Stopping the server
 * removes both registrations. Respawning or changing dimension clears a player's selection and
 * resends it.
 */
package com.zalrono.admin.territory.platform.events;

import com.zalrono.admin.ZalronoAdmin;
import com.zalrono.admin.territory.api.ClaimsApi;
import com.zalrono.admin.territory.api.ExternalTerritoryPolicy;
import com.zalrono.admin.territory.platform.net.ClaimService;
import com.zalrono.admin.territory.platform.net.RequestBudget;
import com.zalrono.admin.territory.platform.net.Selection;
import com.zalrono.admin.territory.platform.net.SelectionSharing;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "spixyadmin")
public final class EmbeddedLifecycle {
    @SubscribeEvent
    public static void start(ServerStartedEvent event) {
        // Resetting first keeps state from an earlier server run in this process from carrying
        // into the new one.
        SelectionSharing.reset();
        Selection.reset();
        RequestBudget.reset();
        try {
            // If either class is missing, the ClassNotFoundException skips every registration
            // below, including the local "standalone_claims" policy.
            Class<?> api = Class.forName("com.zalrono.claims.api.ClaimsApi");
            Class<?> type = Class.forName("com.zalrono.claims.api.ExternalTerritoryPolicy");
            // The method is looked up before anything is registered, so a missing signature aborts
            // startup before either policy exists.
            Method intersects = api.getMethod("intersects",
                    MinecraftServer.class,
                    String.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class);
            ClaimsApi.registerExternalTerritoryPolicy("standalone_claims", new ExternalTerritoryPolicy() {
                @Override
                public boolean overlaps(String dim, int x1, int z1, int x2, int z2) {
                    try {
                        // The external method is static, so the receiver is null, and the int
                        // arguments are boxed by `invoke`.
                        return (boolean) intersects.invoke(null, event.getServer(), dim, x1, z1, x2, z2);
                    } catch (ReflectiveOperationException ignored) {
                        // A reflective failure reports an overlap, so the area is treated as
                        // already claimed.
                        return true;
                    }
                }

                @Override
                public Boolean permits(UUID uuid, String dim, String perm, int x, int y, int z) {
                    // Every permission query gets null rather than a true or false answer.
                    return null;
                }
            });
            // A proxy is needed because the external interface is only known at runtime, and it is
            // built with that interface's own class loader. The Object methods are handled so the
            // proxy behaves sanely in hash-based collections.
            Object policy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> switch (method.getName()) {
                case "overlaps" -> ClaimsApi.intersects(event.getServer(),
                        (String) args[0],
                        (int) args[1],
                        (int) args[2],
                        (int) args[3],
                        (int) args[4]);
                case "permits" -> null;
                case "toString" -> "Admin Pro territories";
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                // Any other interface method fails loudly instead of returning a default.
                default -> throw new UnsupportedOperationException();
            });
            // An exception thrown inside the external register call arrives wrapped as
            // InvocationTargetException, which becomes the IllegalStateException below.
            api.getMethod("registerExternalTerritoryPolicy", String.class, type).invoke(null, "spixyadmin", policy);
        } catch (ClassNotFoundException ignored) {
            // No territory protection installed.
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot connect territory protection", error);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        SelectionSharing.reset();
        Selection.reset();
        RequestBudget.reset();
        // This sits outside the try, so it runs even when the external classes are absent and
        // start registered nothing.
        ClaimsApi.unregisterExternalTerritoryPolicy("standalone_claims");
        try {
            Class.forName("com.zalrono.claims.api.ClaimsApi")
                    .getMethod("unregisterExternalTerritoryPolicy", String.class)
                    .invoke(null, "spixyadmin");
        } catch (ClassNotFoundException ignored) {
            // No territory protection installed.
        } catch (ReflectiveOperationException error) {
            // Only logged, so the rest of server shutdown still runs.
            ZalronoAdmin.LOG.warn("Cannot disconnect territory policy", error);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        clear(event);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event);
    }

    private static void clear(PlayerEvent event) {
        // Non-server players are ignored. The selection is cleared before sending, so the client
        // receives the empty state.
        if (event.getEntity() instanceof ServerPlayer player) {
            Selection.clear(player.getUUID());
            ClaimService.sendSelection(player);
        }
    }
}
