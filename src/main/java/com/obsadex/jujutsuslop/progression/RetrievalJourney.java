/*
 * Handles the relic step of a retrieval mission. While site 0 is open, tick runs display every 20
 * ticks if the site's chunk is loaded and the recorded relic frame is gone; display builds a
 * pedestal with an owner-tagged frame. Clicking that frame, or a block within 4 blocks of site 0,
 * calls take, which checks the host's mission and closes the site. Afterwards tick counts down a
 * pursuit warning, spawns return waves, and re-arms the warning while the player stays far from
 * extraction. All state lives in the host's MissionOperations state, so party members act on the
 * host's run.
 */
package com.obsadex.jujutsuslop.progression;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class RetrievalJourney {
	/**
	 * The placement runs inside MissionObjectiveProtection.build.
	 */
	static void display(ServerPlayer p, BlockPos center){
		MissionObjectiveProtection.build(p.m_284548_(), () -> displayAuthored(p, center));
	}

	// Reuses this player's relic frame if one is nearby, otherwise builds the pedestal and places a new one.
	private static void displayAuthored(ServerPlayer p, BlockPos center){
		ServerLevel l = p.m_284548_();
		// The search box reaches 4 blocks around center; a live frame owned by this player is
		// adopted instead of a second one being built.
		for(var existing : l.m_45976_(ItemFrame.class, new AABB(center).m_82400_(4))) if(existing.m_6084_() && existing.getPersistentData().m_128403_("jslop_relic_owner") && existing.getPersistentData().m_128342_("jslop_relic_owner").equals(p.m_20148_())){
			MissionOperations.state(p).m_128362_("relicFrame",existing.m_20148_());
			return;
		}
		// Blocks at center +1 and +2 form the pedestal, and the frame hangs one block south of the
		// upper one.
		l.m_7731_(center.m_7494_(), Blocks.f_152593_.m_49966_(), 3);
		l.m_7731_(center.m_6630_(2), Blocks.f_152593_.m_49966_(), 3);
		ItemFrame frame = new ItemFrame(l, center.m_7918_(0, 2, 1), Direction.SOUTH);
		// Fixed, Invulnerable and ItemDropChance are set by saving the frame to NBT, editing the
		// tag and loading it back.
		CompoundTag saved = frame.m_20240_(new CompoundTag());
		saved.m_128379_("Fixed", true);
		saved.m_128379_("Invulnerable",true);
		saved.m_128350_("ItemDropChance",0f);
		frame.m_20258_(saved);
		Item finger = ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft","sukuna_finger"));
		// If the item is not registered, the frame is placed empty.
		if(finger != null) frame.m_31805_(new ItemStack(finger));
		frame.getPersistentData().m_128362_("jslop_relic_owner",p.m_20148_());
		// The id is recorded only when the spawn succeeds, so tick tries again on a later pass.
		if(l.m_7967_(frame)) MissionOperations.state(p).m_128362_("relicFrame",frame.m_20148_());
	}

	public static boolean take(ServerPlayer taker){
		// Mission data comes from the host, but the dimension, game mode and distance checks use
		// the taker.
		ServerPlayer p = PartyMissions.host(taker);
		CompoundTag rank = RankProgression.data(p);
		MissionCatalog.Mission m = MissionCatalog.find(rank.m_128461_("missionId"));
		if(m == null || !m.retrieval() || !RankProgression.active(p) ||
			!MissionInstances.isInstance(taker.m_9236_().m_46472_()) || taker.f_8941_.m_9290_() != GameType.SURVIVAL) return false;
		CompoundTag d = MissionOperations.state(p);
		// closed0 blocks a second take; a squared distance above 36 means the taker is more than 6
		// blocks from site 0.
		if(d.m_128471_("closed0") || taker.m_20238_(Vec3.m_82512_(MissionOperations.site(d,0))) > 36) return false;
		d.m_128379_("closed0", true);
		d.m_128405_("sealed", 1);
		rank.m_128405_("done", 1);
		if(d.m_128403_("relicFrame")){
			Entity frame = p.m_284548_().m_8791_(d.m_128342_("relicFrame"));
			if(frame != null) frame.m_146870_();
			d.m_128473_("relicFrame");
		}
		RitualSites.recover(p.m_284548_(),MissionOperations.site(d,0));
		d.m_128405_("returnAge",0);
		d.m_128405_("returnWaves",0);
		// 120 ticks is the six seconds announced below; tick counts it down to the first wave.
		d.m_128405_("pursuitWarning",120);
		CompoundTag ambient = MissionAtmosphere.data(p);
		ambient.m_128405_("warning",0);
		// This pushes the atmosphere's next mark 600 past its current age.
		ambient.m_128405_("next",ambient.m_128451_("age") + 600);
		PartyMissions.sound(p,SoundEvents.f_215762_,0.65f,0.7f);
		MissionOperations.say(p,"Cursed object secured. Something has noticed. Return to extraction; pursuit arrives in six seconds.");
		PlayerProgression.sync(p);
		return true;
	}

	@SubscribeEvent
	public static void interact(PlayerInteractEvent.EntityInteract event){
		if(event.getTarget().getPersistentData().m_128403_("jslop_relic_owner")){
			// Every interaction with a relic frame is cancelled, whoever clicks it, so the frame's
			// own handling never runs; only a player whose host owns the frame goes on to take.
			event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
			if(event.getEntity() instanceof ServerPlayer p && event.getTarget().getPersistentData().m_128342_("jslop_relic_owner").equals(PartyMissions.host(p).m_20148_())) take(p);
		}
	}

	@SubscribeEvent
	public static void pedestal(PlayerInteractEvent.RightClickBlock event){
		if(!(event.getEntity() instanceof ServerPlayer p)) return;
		ServerPlayer host = PartyMissions.host(p);
		MissionCatalog.Mission m = MissionCatalog.find(RankProgression.data(host).m_128461_("missionId"));
		if(m != null && m.retrieval() && RankProgression.active(host) &&
			event.getPos().m_123331_(MissionOperations.site(MissionOperations.state(host),0)) <= 16 && take(p)){
			event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	static void tick(ServerPlayer p, MissionCatalog.Mission m){
		CompoundTag d = MissionOperations.state(p);
		if(!d.m_128471_("closed0")){
			BlockPos center = MissionOperations.site(d,0);
			// Checked on every 20th player tick, and only while the site's chunk is loaded.
			if(p.f_19797_ % 20 == 0 && p.m_284548_().m_46805_(center) &&
				(!d.m_128403_("relicFrame") || p.m_284548_().m_8791_(d.m_128342_("relicFrame")) == null)) display(p,center);
			return;
		}
		// returnAge counts ticks since take reset it to 0.
		int age = d.m_128451_("returnAge") + 1;
		d.m_128405_("returnAge",age);
		if(d.m_128451_("pursuitWarning") > 0){
			d.m_128405_("pursuitWarning",d.m_128451_("pursuitWarning") - 1);
			// The wave index passed is the count before the increment, so the first wave is 0.
			if(d.m_128451_("pursuitWarning") == 0){
				MissionAtmosphere.spawnReturnWave(p,m,d.m_128451_("returnWaves"));
				d.m_128405_("returnWaves",d.m_128451_("returnWaves") + 1);
			}
		} else if(d.m_128451_("returnWaves") < 5 && age % 600 == 0 &&
			p.m_20238_(Vec3.m_82512_(BlockPos.m_122022_(d.m_128454_("extraction")))) > 2304){
			d.m_128405_("pursuitWarning",120);
			MissionOperations.say(p,"The object is calling again. Pursuing signatures approach.");
		}
	}

	private RetrievalJourney(){}
}
