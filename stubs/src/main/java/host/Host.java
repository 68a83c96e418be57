// Example host (stand-in for NeoForge's loader and the game): loads the mod as NeoForge does, starts a server
// and one in-process client, then acts out one line of input at a time the way players and the console do.
package host;

import com.mojang.authlib.GameProfile;
import com.zalrono.backend.AdminBackend;
import com.zalrono.claims.api.ClaimsApi;
import com.zalrono.clans.api.ClansApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Usage: Host [world folder] [--backend] [--clans] < input. One action per input line:
 * join NAME [op] | quit NAME | client NAME | player NAME | chat NAME TEXT | cmd NAME|console LINE | hold NAME ITEM [COUNT]
 * | left|right NAME X Y Z | left|right NAME TARGET (a player or a mob's id) | right NAME (use the held item)
 * | hurt NAME AMOUNT [KILLER] | move NAME X Y Z | spawn TYPE X Y Z (prints the mob's id) | craft NAME ITEM [COUNT] | explode X Y Z
 * | tick N | sleep MS | key KEY [down|up] | click X Y | scroll X [Y] NOTCHES | type TEXT | close | screen
 * | clan NAME OWNER [MEMBER...] | war CLAN CLAN | region DIM X1 Z1 X2 Z2 | stop
 * When the server halts (stop, or the admin panel's restart), the host waits until it has saved the world and ends.
 */
public final class Host {
    public final MinecraftServer server;
    public final Minecraft client = Minecraft.getInstance();
    public final IEventBus modBus;
    private final Map<String, UUID> clans = new HashMap<>();
    // The game shows the mouse at the window's centre until it moves.
    private int mouseX = client.getWindow().getGuiScaledWidth() / 2, mouseY = client.getWindow().getGuiScaledHeight() / 2;

    private Host(Path world, String... extraMods) throws Exception {
        // A client runs in this process, so the client classes and handlers are loaded too.
        FMLEnvironment.dist = Dist.CLIENT;
        URL toml = Host.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        String text = new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8);
        String modId = tomlValue(text, "modId"), version = tomlValue(text, "version");
        List<String> classes = scan(toml);
        ModList.get().addModFile(List.of(IModInfo.of(modId, version)), new ModFileScanData(classes));
        for (String extra : extraMods) ModList.get().addModFile(List.of(IModInfo.of(extra, "1.0.0")), null);
        ModContainer container = ModList.get().getModContainerById(modId).orElseThrow();

        modBus = BusBuilder.builder().build();
        ClassLoader loader = Host.class.getClassLoader();
        for (String name : classes) {
            Class<?> type = Class.forName(name, false, loader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            }
        }
        for (String name : classes) {
            EventBusSubscriber sub = Class.forName(name, false, loader).getAnnotation(EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(Class.forName(name, true, loader));
        }
        // The configs live in the game folder, the world folder's parent.
        for (ModConfig config : container.getConfigs()) config.load(world.toAbsolutePath().getParent().resolve("config"));

        modBus.post(new RegisterPayloadHandlersEvent());
        // One line per payload channel (the part of the id before "/") with its number of payloads.
        Map<String, Integer> channels = new java.util.TreeMap<>();
        NetworkRegistry.getRegisteredChannels().forEach(id -> channels.merge(id.getPath().split("/")[0], 1, Integer::sum));
        channels.forEach((channel, payloads) -> System.out.println("payload channel " + channel + ": " + payloads + " payloads"));
        modBus.post(new RegisterKeyMappingsEvent(client.options));
        modBus.post(new RegisterGuiLayersEvent(client.gui));
        List<ResourceManagerReloadListener> reload = new ArrayList<>();
        modBus.post(new RegisterClientReloadListenersEvent(reload));
        reload.forEach(l -> l.onResourceManagerReload(client.getResourceManager()));
        CompletableFuture<Void> setup = new CompletableFuture<>();
        client.execute(() -> {
            modBus.post(new FMLClientSetupEvent(client::execute));
            setup.complete(null);
        });
        setup.get();

        Files.createDirectories(world);
        server = new MinecraftServer(world);
        server.start();
    }

    /** Loads the mod and starts the server; extra mod ids (e.g. "spixyclans") count as loaded beside it. */
    public static Host start(Path world, String... extraMods) throws Exception {
        return new Host(world, extraMods);
    }

    public static void main(String[] args) throws Exception {
        Path world = Path.of(args.length > 0 && !args[0].startsWith("--") ? args[0] : "run/world");
        List<String> flags = Arrays.asList(args);
        if (flags.contains("--backend")) {
            // The backend stand-in beside the server; the mod finds it through config/zalrono.toml.
            AdminBackend backend = new AdminBackend(0, "demo-project", "demo-token");
            backend.start();
            Files.createDirectories(Path.of("config"));
            Files.writeString(Path.of("config", "zalrono.toml"), "project_id = \"demo-project\"\nserver_token = \"demo-token\"\n"
                    + "api_base = \"http://127.0.0.1:" + backend.port() + "\"\n");
        }
        Host host = start(world, flags.contains("--clans") ? new String[] {"spixyclans"} : new String[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                String out = host.run(line);
                if (!out.isEmpty()) System.out.println(out);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            if (!host.server.isRunning()) break;
        }
        System.exit(0);
    }

    /** Acts out one input line; returns what the action itself prints (the screen), else "". */
    public String run(String line) throws Exception {
        String[] a = line.trim().split("\\s+");
        String rest = a.length > 2 ? line.trim().split("\\s+", 3)[2] : "";
        String out = "";
        switch (a[0]) {
            case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
            case "quit" -> quit(player(a[1]));
            case "client" -> {
                // The client leaves the previous player's world (that player stays on the server) and enters the named one's.
                ServerPlayer p = player(a[1]);
                Connection previous = Connection.clientBound();
                client.disconnect();
                if (previous != null) previous.unbindClient();
                bindClient(p.connection.getConnection(), p.getGameProfile(), p.level().dimension());
                sendSelf(p);
                // What the server sent the player so far reaches the client now: the tab list and the payloads.
                server.runAndWait(() -> {
                    p.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(server.getPlayerList().getPlayers()));
                    List.copyOf(p.connection.payloads()).forEach(payload -> NetworkRegistry.sendToClient(p, payload));
                });
            }
            case "player" -> out = describe(player(a[1]));
            case "chat" -> player(a[1]).connection.handleChat(rest);
            case "cmd" -> {
                if (a[1].equals("console")) {
                    server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest));
                } else {
                    player(a[1]).connection.handleChatCommand(rest);
                }
            }
            case "hold" -> {
                ServerPlayer p = player(a[1]);
                ItemStack stack = stack(a);
                server.runAndWait(() -> p.setItemInHand(InteractionHand.MAIN_HAND, stack));
                if (isClient(p)) onClient(() -> client.player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy()));
            }
            case "left", "right" -> click(a[0].equals("left"), player(a[1]), Arrays.copyOfRange(a, 2, a.length));
            case "hurt" -> hurt(player(a[1]), Float.parseFloat(a[2]), a.length > 3 ? player(a[3]) : null);
            case "move" -> {
                // As walking there: the player's position changes, on the client too for its own player.
                ServerPlayer p = player(a[1]);
                double x = Double.parseDouble(a[2]), y = Double.parseDouble(a[3]), z = Double.parseDouble(a[4]);
                server.runAndWait(() -> p.setPos(x, y, z));
                if (isClient(p)) onClient(() -> client.player.setPos(x, y, z));
            }
            case "spawn" -> {
                ServerLevel level = server.overworld();
                Entity mob = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(a[1])).create(level);
                mob.setPos(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                server.runAndWait(() -> level.addFreshEntity(mob));
                out = "id " + mob.getId();
            }
            case "craft" -> {
                // The crafted stack is taken from the crafting result into the inventory.
                ServerPlayer p = player(a[1]);
                ItemStack stack = stack(a);
                server.runAndWait(() -> {
                    NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, stack));
                    p.getInventory().add(stack);
                });
            }
            case "explode" -> explode(new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])));
            case "tick" -> {
                // The server halting (the panel's restart) ends the ticks; the game draws a frame each tick too.
                for (int i = Integer.parseInt(a[1]); i > 0 && server.isRunning(); i--) {
                    server.runAndWait(server::runTick);
                    client.runTick();
                    client.renderFrame(mouseX, mouseY);
                }
            }
            case "sleep" -> Thread.sleep(Long.parseLong(a[1]));
            case "key" -> {
                // A press lasts at least the client tick that reads it; "down" and "up" hold it across lines.
                if (a.length < 3 || a[2].equals("down")) client.keyDown(keyCode(a[1]));
                if (a.length < 3) client.runTick();
                if (a.length < 3 || a[2].equals("up")) client.keyUp(keyCode(a[1]));
            }
            case "click" -> {
                mouseX = Integer.parseInt(a[1]);
                mouseY = Integer.parseInt(a[2]);
                client.renderFrame(mouseX, mouseY);
                client.click(mouseX, mouseY);
            }
            case "scroll" -> {
                // scroll X NOTCHES turns the wheel at x, at the mouse's height; scroll X Y NOTCHES moves the mouse there first.
                mouseX = Integer.parseInt(a[1]);
                if (a.length > 3) mouseY = Integer.parseInt(a[2]);
                client.renderFrame(mouseX, mouseY);
                client.scroll(mouseX, mouseY, Double.parseDouble(a[a.length - 1]));
            }
            case "type" -> client.type(line.trim().substring(5));
            case "close" -> {
                Screen closed = client.screen;
                onClient(() -> { if (closed != null) closed.onClose(); });
                // The game draws frames on: a screen that fades out is gone once its fade has ended (at most 1 s).
                for (long end = System.currentTimeMillis() + 1000; client.screen == closed && closed != null
                        && System.currentTimeMillis() < end; Thread.sleep(10)) {
                    client.renderFrame(mouseX, mouseY);
                }
            }
            case "screen" -> {
                settle();
                out = screenText();
            }
            case "clan" -> {
                List<UUID> members = Stream.of(a).skip(3).map(n -> player(n).getUUID()).toList();
                clans.put(a[1], ClansApi.foundClan(server, a[1], a[1].substring(0, Math.min(3, a[1].length())).toUpperCase(),
                        0x55AAFF, player(a[2]).getUUID(), members));
            }
            case "war" -> ClansApi.startWar(server, clans.get(a[1]), clans.get(a[2]));
            case "region" -> ClaimsApi.addRegion(server, a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                    Integer.parseInt(a[4]), Integer.parseInt(a[5]));
            case "stop" -> {
                stop();
                return out;
            }
            default -> throw new IllegalArgumentException("unknown action: " + a[0]);
        }
        if (!server.isRunning()) {
            server.halt(true);
            return out;
        }
        settle();
        if (a[0].equals("join")) {
            // What the mod sent the player while it joined (the licence status among it), or that it was turned away.
            ServerPlayer joined = server.getPlayerList().getPlayerByName(a[1]);
            out = "[" + a[1] + "] " + (joined == null ? "did not join" : "payloads: " + String.join(", ", joined.connection.payloads()
                    .stream().map(payload -> payload.type().id().getPath()).distinct().toList()));
        }
        return out;
    }

    /** The open screen's class and the text it drew in its last frame, one "x,y text" line each. */
    public String screenText() {
        GuiGraphics frame = client.renderFrame(mouseX, mouseY);
        StringBuilder out = new StringBuilder("screen: " + (client.screen == null ? "none" : client.screen.getClass().getName()));
        for (GuiGraphics.Text t : frame.texts) {
            if (t.visible()) out.append('\n').append("  ").append(t.x()).append(',').append(t.y()).append(' ').append(t.text());
        }
        return out.toString();
    }

    public ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private boolean isClient(ServerPlayer p) {
        return p.connection.getConnection().isClientBound();
    }

    /** The stack an input line names: ITEM [COUNT] after the player's name. */
    private static ItemStack stack(String[] a) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[2])), a.length > 3 ? Integer.parseInt(a[3]) : 1);
    }

    private void join(String name, boolean op) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (op) server.getPlayerList().op(profile, 4);
        Connection connection = new Connection(new InetSocketAddress("127.0.0.1", 25565));
        // While the client has no player (none joined yet, or its player quit), the next to join is the client's own
        // player; the others are players on the server only.
        boolean local = Connection.clientBound() == null;
        if (local) {
            bindClient(connection, profile, Level.OVERWORLD);
        } else {
            connection.registerChannels(NetworkRegistry.getRegisteredChannels());
        }
        ServerPlayer joining = new ServerPlayer(server, server.overworld(), profile);
        server.runAndWait(() -> server.getPlayerList().placeNewPlayer(connection, joining));
        sendSelf(joining);
    }

    /**
     * The game sends the client its own player as the server has it (loaded from its save, hurt or respawned):
     * position, held item, health.
     */
    private void sendSelf(ServerPlayer p) {
        if (!isClient(p)) return;
        double x = p.getX(), y = p.getY(), z = p.getZ();
        ItemStack held = p.getMainHandItem().copy();
        float health = p.getHealth();
        client.execute(() -> {
            client.player.setPos(x, y, z);
            client.player.setItemInHand(InteractionHand.MAIN_HAND, held);
            client.player.setHealth(health);
        });
    }

    /** The in-process client enters the world (the dimension) as the profile's player, over the connection. */
    private void bindClient(Connection connection, GameProfile profile, ResourceKey<Level> dimension) {
        String name = profile.getName();
        connection.bindToClient();
        ClientPacketListener listener = new ClientPacketListener(connection);
        listener.chatHandler = text -> player(name).connection.handleChat(text);
        listener.commandHandler = command -> player(name).connection.handleChatCommand(command);
        client.join(new LocalPlayer(new ClientLevel(dimension), listener, profile.getId(), name), new ServerData("server", "127.0.0.1"));
    }

    /** What the player sees of themself: where, health, food, flying, held and worn items, inventory, open menu. */
    private String describe(ServerPlayer p) {
        StringBuilder out = new StringBuilder();
        server.runAndWait(() -> {
            out.append(p.getGameProfile().getName()).append(": ").append(p.level().dimension().location()).append(' ')
                    .append(p.getX()).append(' ').append(p.getY()).append(' ').append(p.getZ())
                    .append(", health ").append(p.getHealth()).append(", food ").append(p.getFoodData().getFoodLevel())
                    .append(p.getAbilities().flying ? ", flying" : ", not flying");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!p.getItemBySlot(slot).isEmpty()) out.append("\n  ").append(slot.getName()).append(": ").append(p.getItemBySlot(slot));
            }
            out.append("\n  inventory:");
            for (int slot = 0; slot < p.getInventory().items.size(); slot++) {
                if (!p.getInventory().items.get(slot).isEmpty()) out.append(' ').append(slot).append('=').append(p.getInventory().items.get(slot));
            }
            out.append("\n  menu: ").append(p.containerMenu == p.inventoryMenu ? "none" : p.containerMenu.getClass().getName());
        });
        return out.toString();
    }

    private void quit(ServerPlayer p) {
        if (isClient(p)) {
            client.disconnect();
            p.connection.getConnection().unbindClient();
        }
        server.runAndWait(() -> server.getPlayerList().remove(p));
    }

    /**
     * A left or right click on a block (x y z), on another player or on a mob (its id), as the game posts it; a
     * right click at nothing uses the held item.
     */
    private void click(boolean left, ServerPlayer p, String[] target) {
        if (target.length == 0 && !left) {
            server.runAndWait(() -> {
                ItemStack held = p.getMainHandItem();
                if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND, held)).isCanceled()) return;
                int nutrition = held.getItem().nutrition();
                if (nutrition <= 0) return;
                // Food is eaten: the food level rises and one item is used up.
                ItemStack eaten = held.copy();
                eaten.setCount(1);
                p.getFoodData().setFoodLevel(Math.min(20, p.getFoodData().getFoodLevel() + nutrition));
                held.shrink(1);
                NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(p, eaten));
            });
            return;
        }
        if (target.length == 1) {
            Entity other = target[0].matches("\\d+") ? p.level().getEntity(Integer.parseInt(target[0])) : player(target[0]);
            if (other == null) throw new IllegalArgumentException("no entity " + target[0]);
            server.runAndWait(() -> {
                if (left) {
                    if (!NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, other)).isCanceled() && other instanceof LivingEntity living) {
                        // A left click on a living entity always deals 1 damage here, whatever is
                        // held; the game uses the attacker's attack damage and attack cooldown.
                        damage(living, 1, p);
                    }
                } else {
                    NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, p.getMainHandItem(), other));
                }
            });
            return;
        }
        BlockPos pos = new BlockPos(Integer.parseInt(target[0]), Integer.parseInt(target[1]), Integer.parseInt(target[2]));
        // The client posts the click for its own player first, as the game does before telling the server.
        if (isClient(p)) {
            onClient(() -> {
                if (left) {
                    NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(client.player, client.player.getMainHandItem(), pos, Direction.UP,
                            PlayerInteractEvent.LeftClickBlock.Action.START));
                } else {
                    NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(client.player, InteractionHand.MAIN_HAND, client.player.getMainHandItem(), pos, Direction.UP));
                }
            });
        }
        server.runAndWait(() -> {
            ServerLevel level = p.serverLevel();
            if (left) {
                var click = new PlayerInteractEvent.LeftClickBlock(p, p.getMainHandItem(), pos, Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START);
                if (NeoForge.EVENT_BUS.post(click).isCanceled()) return;
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, p)).isCanceled()) return;
                // The block goes at once and drops nothing; in the game a survival player mines
                // over several ticks by the block's hardness, and the broken block drops its loot.
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            } else {
                ItemStack held = p.getMainHandItem();
                var click = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, held, pos, Direction.UP);
                if (NeoForge.EVENT_BUS.post(click).isCanceled() || !(held.getItem() instanceof BlockItem item)) return;
                BlockPos at = pos.above();
                BlockState placed = item.getBlock().defaultBlockState();
                // Whatever stands above the clicked block is overwritten; the game places a block
                // only where the spot can be replaced.
                level.setBlockAndUpdate(at, placed);
                if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, at, placed, p)).isCanceled()) {
                    level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
                } else if (!p.isCreative()) {
                    held.shrink(1);
                }
            }
        });
    }

    private void hurt(ServerPlayer p, float amount, ServerPlayer killer) {
        server.runAndWait(() -> damage(p, amount, killer));
    }

    /**
     * Damage on the server thread; at zero health a player dies, drops, and respawns at the spawn point, and a mob
     * drops its loot and leaves its experience to the player who killed it.
     */
    private void damage(LivingEntity victim, float amount, ServerPlayer attacker) {
        DamageSource source = new DamageSource(attacker == null ? "generic" : "player", attacker, attacker);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(victim, source)).isCanceled()) return;
        // Health drops by the whole amount here: armor, enchantments and the short invulnerability
        // after a hit are not applied, unlike the game.
        victim.setHealth(Math.max(0, victim.getHealth() - amount));
        if (!victim.isDeadOrDying() || NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, source)).isCanceled()) {
            if (victim.isDeadOrDying()) victim.setHealth(1);
            if (victim instanceof ServerPlayer p) sendSelf(p);
            return;
        }
        if (!(victim instanceof ServerPlayer p)) {
            drop(victim, source, victim.loot());
            victim.remove(Entity.RemovalReason.KILLED);
            if (attacker == null) return;
            attacker.getStats().increment(attacker, Stats.CUSTOM.get(Stats.MOB_KILLS), 1);
            // The killer picks the experience up at once.
            ExperienceOrb orb = new ExperienceOrb(victim.level(), victim.getX(), victim.getY(), victim.getZ(), victim.experience());
            NeoForge.EVENT_BUS.post(new PlayerXpEvent.PickupXp(attacker, orb));
            attacker.giveExperiencePoints(orb.value);
            return;
        }
        p.getStats().increment(p, Stats.CUSTOM.get(Stats.DEATHS), 1);
        if (attacker != null) attacker.getStats().increment(attacker, Stats.CUSTOM.get(Stats.PLAYER_KILLS), 1);
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) stacks.add(p.getInventory().removeItemNoUpdate(slot));
        drop(p, source, stacks);
        // The player respawns at once here while the death screen still shows; in the game the
        // server respawns the player only when the client asks from that screen.
        if (isClient(p)) client.execute(() -> client.setScreen(new DeathScreen(Component.literal(p.getGameProfile().getName() + " died"), false)));
        // The game gives the player a new entity on respawn; Clone lets mods carry data over.
        ServerPlayer fresh = server.getPlayerList().respawn(p);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, p, true));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
        sendSelf(fresh);
    }

    /** The stacks land where the entity died, after LivingDropsEvent. */
    private static void drop(LivingEntity dead, DamageSource source, List<ItemStack> stacks) {
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) drops.add(new ItemEntity(dead.level(), dead.getX(), dead.getY(), dead.getZ(), stack));
        }
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(dead, source, drops)).getDrops().forEach(dead.level()::addFreshEntity);
    }

    /** An explosion at the position: the blocks within 3 of it are destroyed, save those the mod takes off the list. */
    private void explode(BlockPos at) {
        ServerLevel level = server.overworld();
        server.runAndWait(() -> {
            List<BlockPos> blocks = new ArrayList<>();
            for (int x = -3; x <= 3; x++) {
                for (int y = -3; y <= 3; y++) {
                    for (int z = -3; z <= 3; z++) {
                        BlockPos pos = at.offset(x, y, z);
                        // Every non-air block within radius 3 is taken, with no blast resistance
                        // and no drops; the game's explosion weighs resistance along rays and
                        // drops some of the blocks.
                        if (x * x + y * y + z * z <= 9 && !level.getBlockState(pos).isAir()) blocks.add(pos);
                    }
                }
            }
            // The entity list is always empty here, where the game passes the entities the blast
            // reaches.
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blocks, new ArrayList<>()));
            blocks.forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
        });
    }

    private void stop() {
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) quit(p);
        server.halt(true);
    }

    private static int keyCode(String key) {
        return switch (key.toUpperCase()) {
            case "ESCAPE", "ESC" -> 256;
            case "ENTER" -> 257;
            case "TAB" -> 258;
            case "BACKSPACE" -> 259;
            case "SLASH", "/" -> 47;
            default -> key.length() == 1 ? Character.toUpperCase(key.charAt(0)) : Integer.parseInt(key);
        };
    }

    private void onClient(Runnable task) {
        try {
            CompletableFuture.runAsync(task, client::execute).get();
        } catch (Exception e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Waits until the work each side handed the other (payloads, their replies) has run. */
    public void settle() {
        for (int i = 0; i < 4; i++) {
            server.runAndWait(() -> {});
            onClient(() -> {});
        }
    }

    private static String tomlValue(String toml, String key) {
        for (String line : toml.split("\n")) {
            String[] kv = line.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals(key)) return kv[1].trim().replace("\"", "");
        }
        throw new IllegalStateException("mods.toml has no " + key);
    }

    /** Every class in the classpath root (folder or jar) that holds the mod's mods.toml. */
    private static List<String> scan(URL toml) throws Exception {
        URI uri = toml.toURI();
        Path root;
        if (uri.getScheme().equals("jar")) {
            var fs = java.nio.file.FileSystems.newFileSystem(uri, Map.of());
            root = fs.getPath("/");
        } else {
            root = Path.of(uri).getParent().getParent();
        }
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(f -> root.relativize(f).toString())
                    .filter(f -> f.endsWith(".class") && !f.startsWith("META-INF"))
                    .map(f -> f.substring(0, f.length() - 6).replace('/', '.').replace('\\', '.'))
                    .sorted().toList();
        }
    }
}
