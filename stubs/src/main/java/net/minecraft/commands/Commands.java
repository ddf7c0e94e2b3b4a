// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;

public class Commands {
    public enum CommandSelection {
        ALL(true, true), DEDICATED(false, true), INTEGRATED(true, false);
        public final boolean f_82144_, f_82145_;
        CommandSelection(boolean integrated, boolean dedicated) { f_82144_ = integrated; f_82145_ = dedicated; }
    }
    private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(o -> new LiteralMessage("Unknown " + o));
    private static final SimpleCommandExceptionType BAD_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Ignores the selection and registers eight simplified commands; Minecraft registers its whole
     * set, some by server kind.
     */
    public Commands(CommandSelection selection) { registerVanilla(); }
    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return m_82127_(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return m_82129_(name, type); }

    public int m_230957_(CommandSourceStack source, String line) { return performCommand(source, line.startsWith("/") ? line.substring(1) : line); }
    public int performPrefixedCommand(CommandSourceStack source, String line) { return m_230957_(source, line); }
    public int performCommand(CommandSourceStack source, String line) {
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // Sends Brigadier's combined text as one failure; Minecraft sends the raw message,
            // then a line marking the error spot.
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    /**
     * Takes numbers or ~ with an optional offset, slots 3 to 5 flagging relative axes; unlike
     * Minecraft, ^ is rejected and whole x and z are not centred. Example: ~ 64 ~5 gives
     * {0,64,5,1,0,1}, which resolve with origin (10,70,20) turns into (10,64,25).
     */
    private static final ArgumentType<double[]> POS = r -> {
        double[] v = new double[6];
        for (int i = 0; i < 3; i++) {
            if (i > 0) { if (!r.canRead() || r.peek() != ' ') throw BAD_VALUE.createWithContext(r); r.skip(); }
            if (r.canRead() && r.peek() == '~') { v[i + 3] = 1; r.skip(); if (r.canRead() && r.peek() != ' ') v[i] = r.readDouble(); }
            else v[i] = r.readDouble();
        }
        return v;
    };
    /** An item argument: an id, then an optional SNBT compound for the stack's tag (item_id{...}). */
    private record ItemInput(ResourceLocation id, CompoundTag tag) {}
    /**
     * The id is not looked up here, unlike Minecraft, so an unknown item fails only when give
     * runs.
     */
    private static final ArgumentType<ItemInput> ITEM = r -> {
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ' ' && r.peek() != '{') r.skip();
        ResourceLocation id = ResourceLocation.m_135820_(r.getString().substring(start, r.getCursor()));
        if (id == null) { r.setCursor(start); throw ResourceLocationArgument.INVALID.createWithContext(r); }
        return new ItemInput(id, r.canRead() && r.peek() == '{' ? new TagParser(r).m_129373_() : null);
    };
    private static final ArgumentType<CompoundTag> NBT = r -> new TagParser(r).m_129373_();
    private static Vec3 resolve(double[] v, Vec3 o) { return new Vec3(v[0] + (v[3] > 0 ? o.x : 0), v[1] + (v[4] > 0 ? o.y : 0), v[2] + (v[5] > 0 ? o.z : 0)); }

    private void registerVanilla() {
        // Rule and value are plain words checked in gamerule; Minecraft builds one literal per
        // rule with a typed value.
        dispatcher.register(m_82127_("gamerule").requires(s -> s.m_6761_(2))
            .then(m_82129_("rule", StringArgumentType.word()).executes(c -> gamerule(c, null))
                .then(m_82129_("value", StringArgumentType.word()).executes(c -> gamerule(c, StringArgumentType.getString(c, "value"))))));
        // Only set and query daytime exist; set takes no d, s or t suffix.
        dispatcher.register(m_82127_("time").requires(s -> s.m_6761_(2))
            .then(m_82127_("set").then(m_82129_("time", StringArgumentType.word()).executes(c -> time(c, StringArgumentType.getString(c, "time")))))
            .then(m_82127_("query").then(m_82127_("daytime").executes(c -> { long t = c.getSource().m_81372_().m_46468_() % 24000L; c.getSource().m_288197_(() -> Component.m_237113_("The time is " + t), false); return (int) t; }))));
        dispatcher.register(m_82127_("give").requires(s -> s.m_6761_(2))
            .then(m_82129_("targets", EntityArgument.m_91470_())
                .then(m_82129_("item", ITEM).executes(c -> give(c, 1))
                    .then(m_82129_("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(m_82127_("kill").requires(s -> s.m_6761_(2))
            .executes(c -> kill(c.getSource(), List.of(c.getSource().m_81374_())))
            .then(m_82129_("targets", EntityArgument.m_91460_()).executes(c -> kill(c.getSource(), EntityArgument.m_91461_(c, "targets")))));
        dispatcher.register(m_82127_("effect").requires(s -> s.m_6761_(2))
            .then(m_82127_("clear").executes(c -> clear(c.getSource(), List.of(c.getSource().m_81374_()), null))
                .then(m_82129_("targets", EntityArgument.m_91460_()).executes(c -> clear(c.getSource(), EntityArgument.m_91461_(c, "targets"), null))
                    .then(m_82129_("effect", ResourceLocationArgument.m_106984_()).executes(c -> clear(c.getSource(), EntityArgument.m_91461_(c, "targets"), effect(c))))))
            .then(m_82127_("give").then(m_82129_("targets", EntityArgument.m_91460_())
                .then(m_82129_("effect", ResourceLocationArgument.m_106984_()).executes(c -> give(c, 30, 0))
                    .then(m_82129_("seconds", IntegerArgumentType.integer(1, 1000000)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"), 0))
                        .then(m_82129_("amplifier", IntegerArgumentType.integer(0, 255)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier")))))))));
        dispatcher.register(m_82127_("summon").requires(s -> s.m_6761_(2))
            .then(m_82129_("entity", ResourceLocationArgument.m_106984_()).executes(c -> summon(c, c.getSource().m_81371_(), null))
                .then(m_82129_("pos", POS).executes(c -> summon(c, resolve(c.getArgument("pos", double[].class), c.getSource().m_81371_()), null))
                    .then(m_82129_("nbt", NBT).executes(c -> summon(c, resolve(c.getArgument("pos", double[].class), c.getSource().m_81371_()), c.getArgument("nbt", CompoundTag.class)))))));
        dispatcher.register(m_82127_("damage").requires(s -> s.m_6761_(2))
            .then(m_82129_("target", EntityArgument.m_91449_()).then(m_82129_("amount", FloatArgumentType.floatArg(0)).executes(Commands::damage))));
        var advancement = m_82127_("advancement").requires(s -> s.m_6761_(2));
        // Only the only mode for a whole advancement exists; Minecraft also has everything, from,
        // through, until and criteria.
        for (boolean grant : new boolean[]{true, false})
            advancement.then(m_82127_(grant ? "grant" : "revoke").then(m_82129_("targets", EntityArgument.m_91470_())
                .then(m_82127_("only").then(m_82129_("advancement", ResourceLocationArgument.m_106984_()).executes(c -> advancement(c, grant))))));
        dispatcher.register(advancement);
    }

    private static int gamerule(CommandContext<CommandSourceStack> c, String value) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "rule");
        GameRules rules = c.getSource().m_81377_().m_129900_();
        GameRules.Value<?> rule = rules.getRule(name);
        if (rule == null) throw UNKNOWN.create("game rule '" + name + "'");
        if (value == null) { c.getSource().m_288197_(() -> Component.m_237113_("Gamerule " + name + " is currently set to: " + rule.m_5831_()), false); return rule.m_6855_(); }
        if (rule instanceof GameRules.BooleanValue && !value.equals("true") && !value.equals("false")) throw BAD_VALUE.create();
        if (rule instanceof GameRules.IntegerValue) try { Integer.parseInt(value); } catch (NumberFormatException e) { throw BAD_VALUE.create(); }
        rule.setFromString(value, c.getSource().m_81377_());
        c.getSource().m_288197_(() -> Component.m_237113_("Gamerule " + name + " is now set to: " + rule.m_5831_()), true);
        return rule.m_6855_();
    }
    private static int time(CommandContext<CommandSourceStack> c, String value) throws CommandSyntaxException {
        // Accepts negative values, which Minecraft's time argument rejects.
        long t = switch (value) { case "day" -> 1000; case "noon" -> 6000; case "night" -> 13000; case "midnight" -> 18000; default -> { try { yield Long.parseLong(value); } catch (NumberFormatException e) { throw BAD_VALUE.create(); } } };
        for (ServerLevel l : c.getSource().m_81377_().m_129785_()) l.m_8615_(t);
        c.getSource().m_288197_(() -> Component.m_237113_("Set the time to " + t), true);
        // Returns the count as given (30000 stays 30000); Minecraft returns day time modulo 24000
        // (6000).
        return (int) t;
    }
    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ItemInput input = c.getArgument("item", ItemInput.class);
        ResourceLocation id = input.id();
        Item item = BuiltInRegistries.ITEM.m_7745_(id);
        if (item == null) throw UNKNOWN.create("item '" + id + "'");
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(c, "targets");
        // One uncapped stack of the full count; Minecraft splits it into full stacks, limits it to
        // 100 stacks and plays a pickup sound.
        for (ServerPlayer p : targets) { ItemStack s = new ItemStack(item, count); if (input.tag() != null) s.m_41751_(input.tag().m_6426_()); if (!p.m_36356_(s)) p.m_36176_(s, false); }
        c.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + id + "] to " + (targets.size() == 1 ? targets.iterator().next().m_7755_().getString() : targets.size() + " players")), true);
        return targets.size();
    }
    private static int kill(CommandSourceStack src, Collection<? extends Entity> targets) {
        for (Entity e : targets) e.m_6074_();
        src.m_288197_(() -> Component.m_237113_("Killed " + (targets.size() == 1 ? targets.iterator().next().m_7755_().getString() : targets.size() + " entities")), true);
        return targets.size();
    }
    private static MobEffect effect(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(c, "effect");
        MobEffect e = BuiltInRegistries.MOB_EFFECT.m_7745_(id);
        if (e == null) throw UNKNOWN.create("effect '" + id + "'");
        return e;
    }
    private static int give(CommandContext<CommandSourceStack> c, int seconds, int amplifier) throws CommandSyntaxException {
        MobEffect effect = effect(c);
        int n = 0;
        // Always multiplies by 20; Minecraft uses the number as ticks for instantaneous effects.
        for (Entity e : EntityArgument.m_91461_(c, "targets")) if (e instanceof LivingEntity l && l.m_7292_(new MobEffectInstance(effect, seconds * 20, amplifier))) n++;
        int applied = n;
        // Succeeds even with no target affected; Minecraft fails then, as it does for clear.
        c.getSource().m_288197_(() -> Component.m_237113_("Applied effect " + BuiltInRegistries.MOB_EFFECT.m_7981_(effect) + " to " + applied + " target(s)"), true);
        return n;
    }
    private static int clear(CommandSourceStack src, Collection<? extends Entity> targets, MobEffect effect) {
        int n = 0;
        for (Entity e : targets) if (e instanceof LivingEntity l && (effect == null ? l.m_21219_() : l.m_21195_(effect))) n++;
        int removed = n;
        src.m_288197_(() -> Component.m_237113_("Removed effects from " + removed + " target(s)"), true);
        return n;
    }
    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos, CompoundTag nbt) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(c, "entity");
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.m_7745_(id);
        if (type == null) throw UNKNOWN.create("entity '" + id + "'");
        ServerLevel level = c.getSource().m_81372_();
        CompoundTag tag = nbt == null ? new CompoundTag() : nbt.m_6426_();
        tag.m_128359_("id", id.toString());
        Entity e = EntityType.m_20645_(tag, level, x -> { x.m_7678_(pos.x, pos.y, pos.z, x.m_146908_(), x.m_146909_()); return x; });
        if (e == null) throw new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity")).create();
        // Adds the entity without finalizing a mob's spawn, checking bounds or adding passengers,
        // as Minecraft's summon does.
        level.m_7967_(e);
        c.getSource().m_288197_(() -> Component.m_237113_("Summoned new " + e.m_7755_().getString()), true);
        return 1;
    }
    private static int damage(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Entity target = EntityArgument.m_91452_(c, "target");
        float amount = FloatArgumentType.getFloat(c, "amount");
        if (!target.m_6469_(target.m_269291_().m_269264_(), amount)) throw new SimpleCommandExceptionType(new LiteralMessage("Target is invulnerable to the given damage type")).create();
        c.getSource().m_288197_(() -> Component.m_237113_("Applied " + amount + " damage to " + target.m_7755_().getString()), true);
        return 1;
    }
    private static int advancement(CommandContext<CommandSourceStack> c, boolean grant) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(c, "advancement");
        Advancement a = c.getSource().m_81377_().m_129889_().m_136041_(id);
        if (a == null) throw UNKNOWN.create("advancement: " + id);
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(c, "targets");
        int n = 0;
        for (ServerPlayer p : targets) {
            AdvancementProgress progress = p.m_8960_().m_135996_(a);
            boolean changed = false;
            for (String criterion : grant ? progress.m_8219_() : progress.m_8220_()) changed |= grant ? p.m_8960_().m_135988_(a, criterion) : p.m_8960_().m_135998_(a, criterion);
            if (changed) n++;
        }
        String who = targets.size() == 1 ? targets.iterator().next().m_7755_().getString() : targets.size() + " players";
        if (n == 0) throw new SimpleCommandExceptionType(new LiteralMessage(grant ? "Couldn't grant advancement [" + id + "] to " + who + " as they already have it" : "Couldn't revoke advancement [" + id + "] from " + who + " as they don't have it")).create();
        c.getSource().m_288197_(() -> Component.m_237113_((grant ? "Granted the advancement [" + id + "] to " : "Revoked the advancement [" + id + "] from ") + who), true);
        return n;
    }
}
