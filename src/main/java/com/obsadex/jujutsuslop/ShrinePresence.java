/*
 * Every 5 game ticks, tells each player which domain areas they are standing inside, as up to four
 * spheres. caster picks entities with an active domain, contains tests a player against one
 * caster, and area works out that caster's centre and radius. area prefers a ShrineEngine cast and
 * otherwise falls back to jujutsucraft's stored domain centre and radius. Each player gets a
 * packet even when the list is empty.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketShrinePresence;
import com.obsadex.jujutsuslop.shrine.ShrineCast;
import com.obsadex.jujutsuslop.shrine.ShrineEngine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class ShrinePresence {
    /**
     * An entity counts as a caster only while it is alive, has the DOMAIN_EXPANSION effect and has
     * skill_domain exactly 1 in its persistent data.
     */
    public static boolean caster(Entity entity) {
        return entity instanceof LivingEntity p && p.m_6084_()
                && p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                && entity.getPersistentData().m_128459_("skill_domain") == 1;
    }

    public static boolean contains(Entity caster, Entity player) {
        // When there is no ShrineEngine cast, the stored domain centre is required because area
        // reads it directly.
        if (!caster(caster) || caster.m_9236_() != player.m_9236_() || !player.m_6084_()) return false;
        CompoundTag data = caster.getPersistentData();
        if (!data.m_128441_("x_pos_doma") || !data.m_128441_("y_pos_doma") || !data.m_128441_("z_pos_doma")) return false;
        // The player is tested at half their height, so a player partly outside the sphere still
        // counts if their middle is inside.
        return area(caster).contains(player.m_20182_().m_82520_(0, player.m_20206_() * 0.5, 0));
    }

    public static PacketShrinePresence.Area area(Entity caster) {
        ShrineCast cast = ShrineEngine.cast(caster);
        if (cast != null) return new PacketShrinePresence.Area(cast.center, cast.radius);
        CompoundTag data = caster.getPersistentData();
        MobEffectInstance effect = ((LivingEntity) caster).m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (effect == null) return new PacketShrinePresence.Area(caster.m_20182_(), 0.0);
        int amp = effect.m_19564_();
        // Any amplifier above 0 scales the radius by 9, and an open domain scales it by 3 more: a
        // world radius of 16 with amplifier 1 gives 144, or 432 if the domain is open.
        double radius = JujutsucraftModVariables.MapVariables.get(caster.m_9236_()).DomainExpansionRadius * (amp > 0 ? 9 : 1);
        if (data.m_128471_("open_domain")) radius *= 3;
        return new PacketShrinePresence.Area(new Vec3(data.m_128459_("x_pos_doma"), data.m_128459_("y_pos_doma"), data.m_128459_("z_pos_doma")), radius);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // Work runs on one tick in five, and a level with no players is skipped.
        if (level.m_46467_() % 5 != 0 || level.m_6907_().isEmpty()) return;

        List<Entity> casters = new ArrayList<>();
        // When the gamerule is off, no casters are gathered, so every player is sent an empty
        // list.
        if (level.m_46469_().m_46207_(JslopGamerules.SHRINE_VISUAL))
            for (Entity entity : level.m_8583_())
                if (caster(entity)) casters.add(entity);

        for (ServerPlayer player : level.m_6907_()) {
            // Areas are sorted by squared distance from their centre to the player, and only the
            // nearest 4 valid ones are kept.
            List<PacketShrinePresence.Area> areas = casters.stream()
                    .filter(caster -> contains(caster, player))
                    .map(ShrinePresence::area)
                    .filter(PacketShrinePresence.Area::valid)
                    .sorted(Comparator.comparingDouble(area -> area.center().m_82557_(player.m_20182_())))
                    .limit(4)
                    .toList();
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new PacketShrinePresence(level.m_46472_().m_135782_(), areas));
        }
    }

    private ShrinePresence() {}
}
