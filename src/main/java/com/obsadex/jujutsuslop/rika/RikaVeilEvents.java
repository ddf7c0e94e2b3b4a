package com.obsadex.jujutsuslop.rika;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketRikaVeil;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class RikaVeilEvents {
    /** Set once the departure veil has been sent. */
    private static final String SENT_OUT = "jslop_veil_out";

    private RikaVeilEvents() {
    }

    /**
     * A player's Rika: a Rika entity carrying jujutsucraft's Player flag or the partial model tag.
     */
    public static boolean playersRika(Entity e) {
        if (!(e instanceof RikaEntity) && !(e instanceof Rika2Entity)) {
            return false;
        }
        var t = e.getPersistentData();
        // Strike actors never take the veil.
        if (t.m_128471_("jslop_rika_strike_actor")) {
            return false;
        }
        // The partial model tag admits partial Rikas that lack jujutsucraft's Player flag.
        return t.m_128471_("Player") || t.m_128471_("jslop_partial_rika_model");
    }

    /**
     * Sends the appearance veil to players tracking the chunk of a freshly spawned player Rika;
     * entities loaded from disk are skipped.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        Entity rika = event.getEntity();
        // Entities loaded from disk are skipped so reloading a chunk does not replay the entrance
        // veil.
        if (event.loadedFromDisk()
            || !(event.getLevel() instanceof ServerLevel level) || !playersRika(rika)) {
            return;
        }
        // A summon already flagged to despawn gets the quick form of the entrance veil.
        boolean quick = rika.getPersistentData().m_128459_("despawn_flag") > 0;
        LevelChunk chunk = level.m_46745_(rika.m_20183_());
        ModNetwork.CHANNEL.send(
            PacketDistributor.TRACKING_CHUNK.with(() -> chunk),
            new PacketRikaVeil((byte) 0, rika.m_19879_(), quick, 0)
        );
    }

    /**
     * Sends the departure veil once when a player's Rika is flagged to despawn while idle.
     */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        Entity rika = event.getEntity();
        if (rika.m_9236_().m_5776_() || !playersRika(rika)) {
            return;
        }
        CompoundTag t = rika.getPersistentData();
        double depart = t.m_128459_("despawn_flag");
        if (depart <= 0) {
            return;
        }
        // friend_num_worker is nonzero only after bind stamps a lean, so a summon that was never
        // bound sends no veil. The veil waits until no skill is playing.
        if (t.m_128459_("skill") == 0.0 && t.m_128459_("friend_num_worker") != 0.0
            && !t.m_128471_(SENT_OUT)) {
            // The flag is set before sending so the veil goes out once, not on every tick.
            t.m_128379_(SENT_OUT, true);
            ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY.with(() -> rika),
                new PacketRikaVeil((byte) 1, rika.m_19879_(), false,
                    depart == 1 ? 61 : 6)
            );
        }
    }
}
