/*
 * Carries one progression request from client to server: a numeric action, a target and an
 * expected value. On the game thread it routes the request to purchase, study, rank mission,
 * regular mission, supply, debrief or archive handling. Deploy actions 4 and 7 also keep a
 * deployment record (serial, stage, state, error) in the rank data, and each path that writes that
 * record syncs it to the player.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.progression.BreakthroughStudy;
import com.obsadex.jujutsuslop.progression.MissionArchiveVisits;
import com.obsadex.jujutsuslop.progression.MissionCatalog;
import com.obsadex.jujutsuslop.progression.MissionDebrief;
import com.obsadex.jujutsuslop.progression.MissionInstances;
import com.obsadex.jujutsuslop.progression.PlayerProgression;
import com.obsadex.jujutsuslop.progression.RankProgression;
import com.obsadex.jujutsuslop.progression.RegularMissions;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PacketProgressionAction(int action, int target, int expected) {
	public PacketProgressionAction(FriendlyByteBuf buf){this(buf.readInt(),buf.readInt(),buf.readInt());}
	public void encode(FriendlyByteBuf buf){buf.writeInt(action);buf.writeInt(target);buf.writeInt(expected);}
	public void handle(Supplier<NetworkEvent.Context> supplier){var ctx=supplier.get();ctx.enqueueWork(()->{
		ServerPlayer p=ctx.getSender(); if(p==null)return;
		// With progression disabled, deploy requests still get a failed state and a new serial, so
		// the client receives an answer. All other actions are dropped.
		if(!PlayerProgression.enabled(p)) {
			if(action==4 || action==7) {
				CompoundTag dispatch = RankProgression.data(p);
				dispatch.m_128405_("deploymentSerial", dispatch.m_128451_("deploymentSerial")+1);
				dispatch.m_128359_("deploymentState", "failed");
				dispatch.m_128359_("deploymentError", "Overhauled progression is disabled.");
				PlayerProgression.sync(p);
			}
			return;
		}
		// The debrief input and archive marks run before the per-tick throttle, so they are never
		// dropped as repeats.
		if(action==10){MissionDebrief.input(p,target==1);return;}
		PlayerProgression.initialize(p);
		if(action==9){MissionArchiveVisits.mark(p,target);PlayerProgression.sync(p);return;}
		var data=PlayerProgression.data(p); long now=p.m_284548_().m_46467_();
		// Only one non-deploy request per game tick is accepted. For example, two purchase clicks
		// arriving in tick 5000 run the first and drop the second. Deploy requests skip this check
		// but still record the tick.
		if(action!=4&&action!=7&&data.m_128441_("requestTick")&&data.m_128454_("requestTick")==now)return;
		data.m_128356_("requestTick",now); boolean deploying=action==4||action==7;
		if(deploying) {
			RankProgression.initialize(p);
			CompoundTag dispatch=RankProgression.data(p);
			// The serial rises on every deploy attempt, so the client can tell a fresh result from
			// an old one.
			dispatch.m_128405_("deploymentSerial",dispatch.m_128451_("deploymentSerial")+1);
			dispatch.m_128405_("deploymentStage",0);
			// An empty string means nothing blocks the deploy. For action 4, expected must equal
			// the current grade plus one; for example, a player at grade 2 must send 3, otherwise
			// the briefing is treated as stale.
			String block=action==7?RegularMissions.blocked(p,MissionCatalog.get(target))
					:RankProgression.grade(p)+1!=expected?"Your rank changed. Reopen the briefing.":RankProgression.dispatchBlock(p,target);
			dispatch.m_128359_("deploymentState",block.isEmpty()?"preparing":"failed"); dispatch.m_128359_("deploymentError",block); PlayerProgression.sync(p);
			if(!block.isEmpty())return;
		}
		// action 1 and action 4 pass expected on; action 6 passes expected as well.
		if(action==1)PlayerProgression.purchase(p,target,expected);
		else if(action==2)BreakthroughStudy.begin(p,target);
		else if(action==3){
			// Stop requests after 3400 study ticks are ignored.
			if(PlayerProgression.data(p).m_128451_("studyTicks")<=3400)PlayerProgression.stopStudy(p);
		}else if(action==4)RankProgression.start(p,target,expected);
		else if(action==5)RankProgression.depart(p,"Assignment abandoned. Earned recommendations retained.");
		else if(action==7)RegularMissions.start(p,target);
		else if(action==8)RegularMissions.claimSupplies(p);
		else if(action==6)RankProgression.claim(p,expected);
		// When no mission instance is left preparing after the start call, the deployment resolves
		// now: ready if a rank mission is active, otherwise failed with the stored result text as
		// the error.
		if(deploying&&!MissionInstances.preparing(p)) {
			var dispatch=RankProgression.data(p);
			dispatch.m_128359_("deploymentState",RankProgression.active(p)?"ready":"failed");
			dispatch.m_128359_("deploymentError",dispatch.m_128461_("result"));
		}
		// A final sync runs on every path that gets this far, including actions that changed
		// nothing.
		PlayerProgression.sync(p);
	});ctx.setPacketHandled(true);}
}
