// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** The game rules of a server: boolean and integer values by key. */
public class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOFIRETICK = register("doFireTick", BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = register("naturalRegeneration", BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = register("showDeathMessages", BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DO_IMMEDIATE_RESPAWN = register("doImmediateRespawn", BooleanValue.create(false));
    public static final Key<IntegerValue> RULE_RANDOMTICKING = register("randomTickSpeed", IntegerValue.create(3));
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = register("spawnRadius", IntegerValue.create(10));
    public static final Key<IntegerValue> RULE_PLAYERS_SLEEPING_PERCENTAGE = register("playersSleepingPercentage", IntegerValue.create(100));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        TYPES.forEach((key, type) -> rules.put(key, type.createRule()));
    }

    private static <T extends Value<T>> Key<T> register(String id, Type<T> type) {
        Key<T> key = new Key<>(id);
        TYPES.put(key, type);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    /** Calls the visitor for every known rule, in registration order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void visitGameRuleTypes(GameRuleTypeVisitor visitor) {
        // Rules are visited in registration order here, while the game visits them sorted by id.
        TYPES.forEach((key, type) -> {
            if (type.kind == BooleanValue.class) visitor.visitBoolean((Key) key, (Type) type);
            else visitor.visitInteger((Key) key, (Type) type);
        });
    }

    /** The name of a rule. */
    public static final class Key<T extends Value<T>> {
        /**
         * Keys compare by identity here because no equals is defined, while the game's keys
         * compare equal by id.
         */
        private final String id;

        Key(String id) {
            this.id = id;
        }

        public String getId() { return id; }

        @Override
        public String toString() { return id; }
    }

    /** The kind and default of a rule. */
    public static final class Type<T extends Value<T>> {
        private final Class<?> kind;
        private final Supplier<T> constructor;

        Type(Class<?> kind, Supplier<T> constructor) {
            this.kind = kind;
            this.constructor = constructor;
        }

        public T createRule() { return constructor.get(); }
    }

    /** Receives each rule with its type. */
    public interface GameRuleTypeVisitor {
        default void visitBoolean(Key<BooleanValue> key, Type<BooleanValue> type) {}

        default void visitInteger(Key<IntegerValue> key, Type<IntegerValue> type) {}
    }

    /** The current value of one rule. */
    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean defaultValue) {
            return new Type<>(BooleanValue.class, () -> new BooleanValue(defaultValue));
        }

        public boolean get() { return value; }

        /**
         * Only the field is stored and the server argument is ignored; the game also runs the
         * rule's change callback with that server.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) {
            this.value = value;
        }

        public static Type<IntegerValue> create(int defaultValue) {
            return new Type<>(IntegerValue.class, () -> new IntegerValue(defaultValue));
        }

        public int get() { return value; }

        /**
         * As with the boolean setter, the server is ignored and no change callback runs.
         */
        public void set(int value, MinecraftServer server) { this.value = value; }
    }
}
