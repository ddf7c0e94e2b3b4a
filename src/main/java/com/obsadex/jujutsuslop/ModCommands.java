/*
 * Builds the permission-gated /jslop command tree when Forge fires its command-registration event,
 * and implements the handlers behind it. The registered branches edit counters and unlock flags in
 * a player's persistent data, then call the matching sync helper so the change reaches the player.
 * Every handler replies to the command source and returns an int that Brigadier reports as the
 * command result. A second group of static handlers reads and alters domain state through
 * DomainManager, forces nearby entities into test domains, and drives JjcPortalAudit and ClashLog.
 * The run* methods adapt a raw CommandContext to those handlers by casting its source. The class
 * keeps no state of its own: everything lives in player data, DomainManager, DomainSavedData and
 * the audit and log helpers.
 */
package com.obsadex.jujutsuslop;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.obsadex.jujutsuslop.domain.DagonDomainTestController;
import com.obsadex.jujutsuslop.domain.DomainInstance;
import com.obsadex.jujutsuslop.domain.DomainManager;
import com.obsadex.jujutsuslop.domain.DomainSavedData;
import com.obsadex.jujutsuslop.domain.DomainShellEntity;
import com.obsadex.jujutsuslop.domain.GojoDomainTestController;
import com.obsadex.jujutsuslop.domain.SukunaDomainTestController;
import com.obsadex.jujutsuslop.domain.clash.ClashLog;
import com.obsadex.jujutsuslop.domain.spatial.JjcPortalAudit;
import com.obsadex.jujutsuslop.network.PacketRequestUnlockOpenDomain;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE)

public class ModCommands {

    /**
     * Assembles the whole tree on one root literal and registers it with the event's dispatcher
     * exactly once, at the end. Each branch ends in an executes lambda that resolves its
     * arguments, changes player data, syncs, and sends feedback.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requirement sits on the root literal, so a source that fails the level-2 check can
        // reach none of the subcommands below it.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("jslop")
                .requires(src -> src.m_6761_(2));

        // /jslop refinement add <player> <amt> | remove <player> <amt> | set <player> <0-50>
        root.then(Commands.m_82127_("refinement")
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                                        .executes(ctx -> {
                                            // Parsing resolves the selector to exactly one server
                                            // player; the amount argument's bounds (1 to
                                            // Integer.MAX_VALUE) are enforced by Brigadier before
                                            // this lambda runs.
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                            int amt = IntegerArgumentType.getInteger(ctx, "amount");
                                            // The current balance is read through
                                            // RefinementPoints, but the new value is written
                                            // straight to the same persistent key below, so the
                                            // getter and this key must stay in step.
                                            int before = RefinementPoints.getAvailable(target);
                                            // Caps the grant so before + granted can never pass
                                            // Integer.MAX_VALUE. For example, before = 2147483640
                                            // and amt = 100 give granted = 7 and a total of
                                            // 2147483647.
                                            int granted = Math.min(amt, Integer.MAX_VALUE - before);
                                            // The write happens before the sync so the synced
                                            // state already includes the new balance.
                                            target.getPersistentData().m_128347_("refinement_points_available", before + granted);
                                            RefinementPoints.sync(target);
                                            // The feedback text is built lazily inside the
                                            // supplier and reports the clamped amount, not the
                                            // requested one.
                                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                                    "Added " + granted + " refinement point(s) to " + target.m_7755_().getString()
                                                            + ". Available: " + (before + granted) + "/2147483647"), true);
                                            // Returns the amount actually added, so a fully capped
                                            // balance yields 0 as the command result.
                                            return granted;
                                        }))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                            int amt = IntegerArgumentType.getInteger(ctx, "amount");
                                            int before = RefinementPoints.getAvailable(target);
                                            // Clamps the removal at the current balance so it
                                            // never goes below zero. With before = 3 and amt = 10,
                                            // removed = 3 and the balance ends at 0.
                                            int removed = Math.min(amt, before);
                                            target.getPersistentData().m_128347_("refinement_points_available", before - removed);
                                            RefinementPoints.sync(target);
                                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                                    "Removed " + removed + " refinement point(s) from " + target.m_7755_().getString()
                                                            + ". Available: " + (before - removed) + "/2147483647"), true);
                                            // Returns the amount actually removed rather than the
                                            // requested amount.
                                            return removed;
                                        }))))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 50))
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                            int amt = IntegerArgumentType.getInteger(ctx, "amount");
                                            // Overwrites the stored value outright with no clamp
                                            // against the old value; the argument bounds are the
                                            // only range check.
                                            target.getPersistentData().m_128347_("domain_refinement", amt);
                                            RefinementPoints.sync(target);
                                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                                    "Set " + target.m_7755_().getString() + "'s refinement level to " + amt + "/50"), true);
                                            // Returns the new level, so setting 0 reports a result
                                            // of 0.
                                            return amt;
                                        })))));

        // /jslop advtech add <player> <amt> | remove <player> <amt>
        root.then(Commands.m_82127_("advtech")
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                            int amt = IntegerArgumentType.getInteger(ctx, "amount");
                                            // Mirrors refinement add on the
                                            // advtech_points_available key, with the same overflow
                                            // cap and AdvTechPoints sync.
                                            int before = AdvTechPoints.getAvailable(target);
                                            // Headroom check. With before = 2147483000 and amt =
                                            // 1000, only 647 is granted and the total lands
                                            // exactly on Integer.MAX_VALUE.
                                            int granted = Math.min(amt, Integer.MAX_VALUE - before);
                                            target.getPersistentData().m_128347_("advtech_points_available", before + granted);
                                            AdvTechPoints.sync(target);
                                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                                    "Added " + granted + " advtech point(s) to " + target.m_7755_().getString()
                                                            + ". Available: " + (before + granted) + "/2147483647"), true);
                                            return granted;
                                        }))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                            int amt = IntegerArgumentType.getInteger(ctx, "amount");
                                            int before = AdvTechPoints.getAvailable(target);
                                            // Same floor-at-zero clamp as refinement remove. With
                                            // before = 5 and amt = 2, removed = 2 and 3 remain.
                                            int removed = Math.min(amt, before);
                                            target.getPersistentData().m_128347_("advtech_points_available", before - removed);
                                            AdvTechPoints.sync(target);
                                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                                    "Removed " + removed + " advtech point(s) from " + target.m_7755_().getString()
                                                            + ". Available: " + (before - removed) + "/2147483647"), true);
                                            return removed;
                                        })))));

        // /jslop rctexp add <player> <amt>
        root.then(Commands.m_82127_("rctexp")
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                            int amt = IntegerArgumentType.getInteger(ctx, "amount");
                                            // Reads and writes rct_exp with a different pair of
                                            // tag accessors from the point branches. The total is
                                            // before + amt, with no cap applied.
                                            int before = target.getPersistentData().m_128451_("rct_exp");
                                            target.getPersistentData().m_128405_("rct_exp", before + amt);
                                            // RctPoints.sync is the sync partner for this key; the
                                            // point branches use their own helpers.
                                            RctPoints.sync(target);
                                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                                    "[JSlop] Gave " + amt + " RCT exp to " + target.m_7755_().getString() + " (total: " + (before + amt) + ")"), true);
                                            return amt;
                                        })))));

        // /jslop bfexp add <player> <amt>
        root.then(Commands.m_82127_("bfexp")
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                            int amt = IntegerArgumentType.getInteger(ctx, "amount");
                                            // Same read-add-write pattern as rctexp, on the bf_exp
                                            // key, followed by BlackFlashPoints.sync.
                                            int before = target.getPersistentData().m_128451_("bf_exp");
                                            target.getPersistentData().m_128405_("bf_exp", before + amt);
                                            BlackFlashPoints.sync(target);
                                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                                    "[JSlop] Gave " + amt + " Black Flash exp to " + target.m_7755_().getString() + " (total: " + (before + amt) + ")"), true);
                                            return amt;
                                        })))));

        // /jslop unlockHWB [player]
        root.then(Commands.m_82127_("unlockHWB")
                .executes(ctx -> grantHWB(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> grantHWB(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        // /jslop unlockPerfectBody [player]
        root.then(Commands.m_82127_("unlockPerfectBody")
                .executes(ctx -> grantPerfectBody(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> grantPerfectBody(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        // /jslop unlockOpenDomain [player]  — skips witness requirement; still blocked for Sukuna/Kenjaku/Kaori CTs
        root.then(Commands.m_82127_("unlockOpenDomain")
                .executes(ctx -> grantOpenDomain(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> grantOpenDomain(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        // /jslop unlockCOT [player]
        root.then(Commands.m_82127_("unlockCOT")
                .executes(ctx -> grantCOT(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> grantCOT(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        // Registration must come after all then() calls, because the finished root node is what
        // gets added to the dispatcher.
        event.getDispatcher().register(root);
    }

    /**
     * Sets both the witnessed and the unlocked flag, so the target counts as having met the
     * witness step as well as holding the unlock. The change is pushed through AdvTechPoints.sync.
     * Feedback goes to the source only, since the second argument is false, and the method always
     * returns 1.
     */
    private static int grantHWB(net.minecraft.commands.CommandSourceStack src,
                                ServerPlayer player) {
        player.getPersistentData().m_128379_("witnessed_hwb", true);
        player.getPersistentData().m_128379_("unlocked_hwb",  true);
        AdvTechPoints.sync(player);
        src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                "[JJS] Unlocked HWB for " + player.m_7755_().getString()), false);
        return 1;
    }

    private static int grantPerfectBody(net.minecraft.commands.CommandSourceStack src,
                                        ServerPlayer player) {
        // Only one flag is set here, with no witness flag alongside it. It still syncs through
        // AdvTechPoints.
        player.getPersistentData().m_128379_("perfect_body", true);
        AdvTechPoints.sync(player);
        src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                "[JSlop] Unlocked Perfect Body for " + player.m_7755_().getString()), false);
        return 1;
    }

    /**
     * Gated on PacketRequestUnlockOpenDomain.isRestrictedCT, the same check the packet path uses.
     * A restricted player gets no flags written and the command result is 0.
     */
    private static int grantOpenDomain(net.minecraft.commands.CommandSourceStack src,
                                       ServerPlayer player) {
        if (PacketRequestUnlockOpenDomain.isRestrictedCT(player)) {
            src.m_81352_(net.minecraft.network.chat.Component.m_237113_(
                    "[JJS] " + player.m_7755_().getString()
                            + " has a restricted CT (Sukuna/Kenjaku/Kaori) — denied."));
            return 0;
        }
        // Writes both witnessed_open_domain and open_domain_unlocked, then syncs with
        // OpenDomain.sync rather than AdvTechPoints.
        player.getPersistentData().m_128379_("witnessed_open_domain", true);
        player.getPersistentData().m_128379_("open_domain_unlocked",  true);
        OpenDomain.sync(player);
        src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                "[JJS] Unlocked Open Domain for " + player.m_7755_().getString()), false);
        return 1;
    }

    /**
     * Sets the single cursed_object_transform_unlocked flag and syncs through AdvTechPoints, like
     * perfect body. Always returns 1.
     */
    private static int grantCOT(net.minecraft.commands.CommandSourceStack src, ServerPlayer player) {
        player.getPersistentData().m_128379_("cursed_object_transform_unlocked", true);
        AdvTechPoints.sync(player);
        src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                "[JJS] Unlocked COT for " + player.m_7755_().getString()), false);
        return 1;
    }

    // The domain debug and portal audit handlers below are not registered as commands.
    private static int listDomains(CommandSourceStack source) {
        // Sends a count header, then one line per active domain, and returns that count, so an
        // empty collection prints only "0" and yields a result of 0.
        Collection<DomainInstance> active = DomainManager.active(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("[JSlop] Active observed domains: " + active.size()), false);
        for (DomainInstance instance : active) {
            // Each lambda captures its own loop variable, so every line shows the domain it was
            // built for even though sending happens through a supplier.
            source.m_288197_(() -> Component.m_237113_("- " + instance.instanceId() + " " + instance.definitionId()
                + " state=" + instance.state() + " caster=" + instance.casterId()
                + " members=" + instance.members().size()), false);
        }
        return active.size();
    }

    private static int inspectDomain(CommandSourceStack source, String rawUuid) {
        final UUID id;
        // A malformed UUID is caught here and reported as an error with result 0, instead of
        // letting the exception escape the command.
        try {
            id = UUID.fromString(rawUuid);
        } catch (IllegalArgumentException exception) {
            source.m_81352_(Component.m_237113_("[JSlop] Invalid UUID: " + rawUuid));
            return 0;
        }
        // The lookup is by a single UUID; the error text below shows it may match either an
        // instance id or a caster id.
        DomainInstance instance = DomainManager.find(source.m_81377_(), id).orElse(null);
        if (instance == null) {
            source.m_81352_(Component.m_237113_("[JSlop] No active domain with instance or caster UUID " + id));
            return 0;
        }
        // Dumps every recorded field on multiple lines separated by \n. The position comes from
        // formatPosition so it has one decimal place.
        source.m_288197_(() -> Component.m_237113_("[JSlop] Domain " + instance.instanceId()
            + "\n definition=" + instance.definitionId() + "\n state=" + instance.state()
            + " caster=" + instance.casterId() + "\n exterior=" + instance.exteriorDimension()
            + " @ " + formatPosition(instance) + "\n created=" + instance.createdTick()
            + " lastObserved=" + instance.lastObservedTick()
            + " cnt1=" + instance.constructionTick()
            + "\n effectDuration=" + instance.effectDuration()
            + " amplifier=" + instance.barrierAmplifier() + " failed=" + instance.failed()
            + " cover=" + instance.cover() + " shell=" + instance.shellEntityId()
            + "\n members=" + instance.members()), false);
        return 1;
    }

    private static int recoverDomainRecord(CommandSourceStack source, ServerPlayer player) {
        // DomainManager.recoverObservationRecord returns whether anything changed. False means
        // there was no stored entry point, which is reported as an error with result 0.
        final boolean changed = DomainManager.recoverObservationRecord(player);
        if (!changed) {
            source.m_81352_(Component.m_237113_("[JSlop] " + player.m_7755_().getString()
                + " has no domain return record to recover."));
            return 0;
        }
        // Success feedback here passes true, unlike the list and inspect replies, which pass
        // false.
        source.m_288197_(() -> Component.m_237113_("[JSlop] Recovered "
            + player.m_7755_().getString() + " from their recorded domain entry point."), true);
        return 1;
    }

    private static int forceNearbyGojoUv(CommandSourceStack source) {
        Vec3 center = source.m_81371_();
        ServerLevel level = source.m_81372_();
        // Matches only the exact registry id jujutsucraft:gojo_satoru; other Gojo variants with
        // different ids are not picked up.
        ResourceLocation regularGojo = new ResourceLocation("jujutsucraft", "gojo_satoru");
        int queued = 0;
        // The search region is a point box at the source position grown by 32.0, so it is a cube
        // rather than a sphere. Its corners lie about 55 blocks away (32 × √3).
        for (Entity entity : level.m_6249_((Entity) null, new AABB(center, center).m_82400_(32.0),
            candidate -> regularGojo.equals(ForgeRegistries.ENTITY_TYPES.getKey(candidate.m_6095_())))) {
            // Each match is handed to GojoDomainTestController.start, and the loop counts how many
            // were queued.
            GojoDomainTestController.start(entity);
            queued++;
        }
        // Copies the mutable counter into an effectively final local so the feedback lambda below
        // can capture it.
        int result = queued;
        if (result == 0) {
            source.m_81352_(Component.m_237113_("[JSlop] No regular Satoru Gojo entities found within 32 blocks."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("[JSlop] Forced " + result
            + " regular Satoru Gojo entit" + (result == 1 ? "y" : "ies") + " to activate Unlimited Void."), true);
        return result;
    }

    /**
     * Same scan-and-start pattern as the Gojo handler, for the exact id jujutsucraft:dagon,
     * handing matches to DagonDomainTestController.
     */
    private static int forceNearbyDagonDomain(CommandSourceStack source) {
        Vec3 center = source.m_81371_();
        ServerLevel level = source.m_81372_();
        ResourceLocation dagonType = new ResourceLocation("jujutsucraft", "dagon");
        int queued = 0;
        for (Entity entity : level.m_6249_((Entity) null, new AABB(center, center).m_82400_(32.0),
            candidate -> dagonType.equals(ForgeRegistries.ENTITY_TYPES.getKey(candidate.m_6095_())))) {
            DagonDomainTestController.start(entity);
            queued++;
        }
        int result = queued;
        if (result == 0) {
            source.m_81352_(Component.m_237113_("[JSlop] No Dagon entities found within 32 blocks."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("[JSlop] Forced " + result
            + " Dagon entit" + (result == 1 ? "y" : "ies")
            + " to activate Horizon of the Captivating Skandha."), true);
        return result;
    }

    private static int forceNearbySukunaDomain(CommandSourceStack source) {
        Vec3 center = source.m_81371_();
        ServerLevel level = source.m_81372_();
        // Accepts three entity paths under one namespace. The filter checks namespace and path
        // separately instead of comparing a single ResourceLocation.
        Set<String> types = Set.of("sukuna", "sukuna_fushiguro", "sukuna_perfect");
        int queued = 0;
        for (Entity entity : level.m_6249_((Entity) null, new AABB(center, center).m_82400_(32.0), candidate -> {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(candidate.m_6095_());
            // The explicit null check guards entity types with no registry key before their
            // namespace is read.
            return id != null && "jujutsucraft".equals(id.m_135827_()) && types.contains(id.m_135815_());
        })) {
            SukunaDomainTestController.start(entity);
            queued++;
        }
        int result = queued;
        if (result == 0) {
            source.m_81352_(Component.m_237113_("[JSlop] No Sukuna entities found within 32 blocks."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("[JSlop] Forced " + result
            + " Sukuna entit" + (result == 1 ? "y" : "ies")
            + " to activate closed Malevolent Shrine."), true);
        return result;
    }

    /**
     * Picks the nearest domain that has transferred, has an interior anchor, sits in the source's
     * dimension, and lies within 192 blocks of it.
     */
    private static int breachNearestDomain(CommandSourceStack source) {
        DomainInstance instance = DomainManager.active(source.m_81377_()).stream()
            .filter(candidate -> candidate.transferred() && candidate.interiorAnchor() != null)
            .filter(candidate -> candidate.exteriorDimension().equals(source.m_81372_().m_46472_().m_135782_()))
            .filter(candidate -> candidate.exteriorCenter().m_82557_(source.m_81371_()) <= 192.0D * 192.0D)
            .min(Comparator.comparingDouble(candidate -> candidate.exteriorCenter().m_82557_(source.m_81371_())))
            .orElse(null);
        if (instance == null) {
            source.m_81352_(Component.m_237113_("[JSlop] No transferred domain shell found within 192 blocks."));
            return 0;
        }
        // The breach normal points from the domain's exterior center toward the command source. A
        // source at (110, 64, 100) and a center at (100, 64, 100) give (10, 0, 0), which
        // normalizes to (1, 0, 0).
        Vec3 normal = source.m_81371_().m_82546_(instance.exteriorCenter());
        // If the source stands on the center, the difference vector has near-zero length and
        // cannot be normalized, so a fixed +Z direction is used instead.
        if (normal.m_82556_() < 1.0E-8D) normal = new Vec3(0, 0, 1);
        normal = normal.m_82541_();
        instance.setBreach(true, normal);
        // DomainSavedData is notified right after the instance is mutated, so the breach is
        // recorded along with the stored domain data.
        DomainSavedData.get(source.m_81377_()).m_77762_();
        // The live shell entity is updated with the same normal only when its id is recorded, the
        // entity is found in the source's level, and it is a DomainShellEntity. Otherwise only the
        // stored instance changes.
        if (instance.shellEntityId() != null) {
            Entity shell = source.m_81372_().m_8791_(instance.shellEntityId());
            if (shell instanceof DomainShellEntity domainShell) {
                domainShell.updateBreach(true, normal);
            }
        }
        // Logs the instance id and normal components so the breach direction can be checked in the
        // server log.
        JujutsuSlop.LOGGER.info("[DomainView] test_breach instance={} normal=({},{},{})",
            instance.instanceId(), normal.f_82479_, normal.f_82480_, normal.f_82481_);
        source.m_288197_(() -> Component.m_237113_("[JSlop] Opened a test breach on the nearest domain shell."), true);
        return 1;
    }

    private static int portalAuditStatus(CommandSourceStack source) {
        // Reports the enabled state together with JjcPortalAudit.summary() in one feedback line.
        source.m_288197_(() -> Component.m_237113_("[JSlop] Portal audit "
            + (JjcPortalAudit.enabled() ? "enabled: " : "disabled: ") + JjcPortalAudit.summary()), false);
        return 1;
    }

    private static int portalAuditDump(CommandSourceStack source) {
        // The full dump goes to the logger, not to chat. The leading newline starts the multi-line
        // dump on its own line, and chat gets only the summary.
        String dump = JjcPortalAudit.dump();
        JujutsuSlop.LOGGER.info("\n{}", dump);
        source.m_288197_(() -> Component.m_237113_("[JSlop] Portal audit written to latest.log: "
            + JjcPortalAudit.summary()), false);
        return 1;
    }

    private static int portalAuditClear(CommandSourceStack source) {
        // Clears the audit counters without changing whether auditing is enabled.
        JjcPortalAudit.clear();
        source.m_288197_(() -> Component.m_237113_("[JSlop] Portal audit counters cleared."), false);
        return 1;
    }

    /**
     * Shared by the enable and disable wrappers; the message echoes the requested state.
     */
    private static int portalAuditToggle(CommandSourceStack source, boolean enabled) {
        JjcPortalAudit.setEnabled(enabled);
        source.m_288197_(() -> Component.m_237113_("[JSlop] Portal audit "
            + (enabled ? "enabled." : "disabled.")), false);
        return 1;
    }

    private static String formatPosition(DomainInstance instance) {
        // Locale.ROOT keeps the decimal point as '.' whatever the server locale. For example, x =
        // 12.34 prints as 12.3.
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f",
            instance.exteriorCenter().f_82479_, instance.exteriorCenter().f_82480_,
            instance.exteriorCenter().f_82481_);
    }

    // Toggle per-player domain-clash debug logging; on enable, also start a full trace file.
    private static int runClashDebugToggle(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Acts only on the executing player; the flag is a per-player toggle stored under
        // jslop_clash_debug.
        ServerPlayer p = ((CommandSourceStack) src.getSource()).m_81375_();
        String key = "jslop_clash_debug";
        // Flips the current value. Turning it off removes the key rather than storing false, so
        // absence means off.
        boolean on = !p.getPersistentData().m_128471_(key);
        if (on) p.getPersistentData().m_128379_(key, true);
        else p.getPersistentData().m_128473_(key);
        String where;
        if (on) {
            // Starting a trace may yield a null path, which is reported in the message instead of
            // failing the command.
            java.nio.file.Path file = ClashLog.start();
            where = file == null ? " (log file could not be opened)" : " Full trace: " + file;
        } else {
            // The trace path is taken before ClashLog.stop() so the message can say where the
            // trace was saved.
            java.nio.file.Path file = ClashLog.file();
            ClashLog.stop();
            where = file == null ? "" : " Trace saved to " + file;
        }
        // The message is built once into a final local so the feedback lambda can capture it. The
        // enabled text also explains the abbreviations used in the debug output.
        String msg = "[JSlop] Domain clash debug " + (on
            ? "enabled. P = pressure, m = momentum; losses are per second. "
              + "'counted' = health loss the clash saw, 'dealt' = final damage events." : "disabled.") + where;
        ((CommandSourceStack) src.getSource()).m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    private static int runPortalAuditDisable(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Each run* wrapper takes a raw CommandContext, casts its source to CommandSourceStack,
        // and delegates to the typed handler.
        return portalAuditToggle((CommandSourceStack) src.getSource(), false);
    }

    private static int runPortalAuditEnable(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return portalAuditToggle((CommandSourceStack) src.getSource(), true);
    }

    private static int runPortalAuditClear(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return portalAuditClear((CommandSourceStack) src.getSource());
    }

    private static int runPortalAuditDump(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return portalAuditDump((CommandSourceStack) src.getSource());
    }

    private static int runPortalAuditStatus(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return portalAuditStatus((CommandSourceStack) src.getSource());
    }

    private static int runBreachNearestDomain(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return breachNearestDomain((CommandSourceStack) src.getSource());
    }

    private static int runForceSukunaDomain(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return forceNearbySukunaDomain((CommandSourceStack) src.getSource());
    }

    private static int runForceDagonDomain(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return forceNearbyDagonDomain((CommandSourceStack) src.getSource());
    }

    private static int runForceGojoUv(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return forceNearbyGojoUv((CommandSourceStack) src.getSource());
    }

    private static int runRecoverDomainRecord(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Reads the target from the player argument, in contrast to the wrapper below, which uses
        // the source's own player.
        return recoverDomainRecord((CommandSourceStack) src.getSource(),
            EntityArgument.m_91474_(src, "player"));
    }

    private static int runRecoverOwnDomainRecord(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return recoverDomainRecord((CommandSourceStack) src.getSource(),
            ((CommandSourceStack) src.getSource()).m_81375_());
    }

    private static int runInspectDomain(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // The UUID arrives as a plain string argument so inspectDomain can report a parse failure
        // itself.
        return inspectDomain((CommandSourceStack) src.getSource(), StringArgumentType.getString(src, "instance-or-caster-uuid"));
    }

    private static int runListDomains(com.mojang.brigadier.context.CommandContext src)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Delegates with no arguments beyond the source; the listing covers every active domain on
        // the server.
        return listDomains((CommandSourceStack) src.getSource());
    }

}
