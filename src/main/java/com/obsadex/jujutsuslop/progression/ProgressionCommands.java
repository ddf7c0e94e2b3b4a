/*
 * Registers the jslopprogression command tree when Forge fires the command registration event. An
 * experience subcommand overwrites the executing player's fame and raises stored earned experience
 * to match it. An insight subcommand writes a 0–100 insight value for one of five breakthroughs.
 * Both subcommands check the source at level 2 and finish with PlayerProgression.sync. A private
 * status method builds two feedback lines that summarise progression data and live attribute
 * values.
 */
package com.obsadex.jujutsuslop.progression;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class ProgressionCommands {

    /**
     * Order matters here. A name's index selects both the stored key (insight0 to insight4) and
     * the entry read from ProgressionRules.BREAKTHROUGHS. The digits 0 to 4 that insightTarget
     * accepts address the same five slots.
     */
    public static final List<String> INSIGHT_TARGETS = List.of(
            "domain_expansion", "simple_domain", "reverse_cursed_technique",
            "domain_amplification", "falling_blossom_emotion");

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The insight literal is chained onto the root rather than under experience, so the two
        // subcommands sit side by side.
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.m_82127_("jslopprogression").then(Commands.m_82127_("experience")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100_000_000)).executes(c -> {
                            ServerPlayer p = c.getSource().m_81375_();
                            // Calls initialize first; if vars still returns null, the command
                            // returns 0 without changing anything.
                            PlayerProgression.initialize(p);
                            var v = PlayerProgression.vars(p);
                            if (v == null) return 0;
                            v.PlayerFame = IntegerArgumentType.getInteger(c, "amount");
                            v.syncPlayerVariables(p);
                            var d = PlayerProgression.data(p);
                            // Earned experience only rises here. With 500 stored and a new fame
                            // worth 100 under ProgressionRules.earned, it stays 500, so lowering
                            // fame never takes back earned experience.
                            d.m_128405_("earned", Math.max(d.m_128451_("earned"), ProgressionRules.earned(v.PlayerFame)));
                            PlayerProgression.sync(p);
                            return 1;
                        })))
                        .then(Commands.m_82127_("insight")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("target", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                                INSIGHT_TARGETS, builder))
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100))
                                                .executes(c -> {
                                                    // The target is parsed before the enablement check,
                                                    // so an unknown name fails with the syntax error
                                                    // even for a disabled player.
                                                    int target = insightTarget(
                                                            StringArgumentType.getString(c, "target"));
                                                    ServerPlayer p = c.getSource().m_81375_();
                                                    if (!PlayerProgression.enabled(p)) {
                                                        c.getSource().m_81352_(Component.m_237113_(
                                                                "Enable overhauled progression to set breakthrough insight."));
                                                        return 0;
                                                    }
                                                    int amount = IntegerArgumentType.getInteger(c, "amount");
                                                    // Writes the raw amount to a key built from the
                                                    // index, replacing any earlier value; for example,
                                                    // target 2 writes insight2.
                                                    PlayerProgression.data(p).m_128405_("insight" + target, amount);
                                                    PlayerProgression.sync(p);
                                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                                            ProgressionRules.BREAKTHROUGHS[target] + " insight set to "
                                                                    + amount + "/100."), false);
                                                    return 1;
                                                }))));
        event.getDispatcher().register(root);
    }

    /**
     * Resolves a name first by its position in INSIGHT_TARGETS, then as a single digit from 0 to
     * 4. For example, simple_domain gives 1 and "3" gives 3, while "5" or "03" throws a command
     * syntax error that lists the valid names.
     */
    private static int insightTarget(String name) throws CommandSyntaxException {
        int target = INSIGHT_TARGETS.indexOf(name);
        if (target >= 0) return target;
        if (name.length() == 1 && name.charAt(0) >= '0' && name.charAt(0) <= '4') return name.charAt(0) - '0';
        throw new SimpleCommandExceptionType(Component.m_237113_(
                "Unknown breakthrough. Choose: " + String.join(", ", INSIGHT_TARGETS))).create();
    }

    /**
     * Sends two feedback lines. The first covers fame (0 when vars is null), points, allocations
     * for track indices 0–5, practice out of 10, recommendations out of 2, contract state, and the
     * study target with its remaining ticks. The second covers rank, cursed energy (or
     * "unavailable"), and current attribute values. The strength level is the effect amplifier
     * plus one, so amplifier 0 shows 1 and no effect shows 0.
     */
    private static int status(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        var v = PlayerProgression.vars(p);
        var d = PlayerProgression.data(p);
        c.getSource().m_288197_(() -> Component.m_237113_("Progression " + PlayerProgression.enabled(p)
                + " | Experience " + (v == null ? 0 : v.PlayerFame)
                + " | Points " + PlayerProgression.points(p)
                + " | Allocations "
                + IntStream.range(0, 6).mapToObj(i -> ProgressionRules.TRACKS[i] + "="
                        + PlayerProgression.investment(p, i)).collect(Collectors.joining(", "))
                + " | Practice " + d.m_128451_("practice") + "/10"
                + " | Recommendations " + RankProgression.endorsements(p) + "/2"
                + " | Contract " + RankProgression.active(p)
                + " | Study " + d.m_128451_("studyTarget") + " / " + d.m_128451_("studyTicks")
                + " ticks"), false);
        c.getSource().m_288197_(() -> Component.m_237113_("Rank " + PlayerProgression.rank(p)
                + " | CE " + (v == null ? "unavailable" : v.PlayerCursePower + "/" + v.PlayerCursePowerMAX)
                + " | Max HP " + p.m_21233_()
                + " | Armor " + p.m_21133_(Attributes.f_22284_)
                + " | Toughness " + p.m_21133_(Attributes.f_22285_)
                + " | Speed " + p.m_21133_(Attributes.f_22279_)
                + " | Strength level " + (p.m_21023_(MobEffects.f_19600_)
                        ? p.m_21124_(MobEffects.f_19600_).m_19564_() + 1 : 0)), false);
        return 1;
    }
}
