/*
 * Runs the ordinary commission cycle. blocked decides whether a catalog mission may start, start
 * records the mission in the player's rank data and deploys the player and crew, tick hands each
 * tick to MissionOperations, and complete pays out through pay and passes the result card to
 * RankProgression. Boss bars live in BARS under the player's UUID; start creates them once
 * deployment succeeds, updateBar refreshes them, and closeBar or rekeyBar removes them. Rewards
 * collect in the missionSupplies list of the progression data until claimSupplies moves them into
 * the inventory. snapshot copies what a client screen reads and takes the mission fields from the
 * party host.
 */
package com.obsadex.jujutsuslop.progression;

import com.obsadex.jujutsuslop.mixin.ProgressionServerAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class RegularMissions {
	/**
	 * Runtime only and never written to NBT, so bars dropped by clearRuntime come back only
	 * through a new start.
	 */
	private static final Map<UUID,ServerBossEvent> BARS = new HashMap<>();

	static void closeBar(ServerPlayer p){
		// The bar is removed before it is hidden, so a second call finds nothing and does nothing.
		ServerBossEvent bar = BARS.remove(p.m_20148_());
		if(bar != null) bar.m_7706_();
	}

	static void clearRuntime(){ BARS.clear(); }

	/**
	 * Moves a bar to a new player object under the new UUID, so later updateBar and closeBar calls
	 * for that player still find it; the bar is shown to the new player instead of the old one.
	 */
	static void rekeyBar(ServerPlayer from, ServerPlayer to){
		ServerBossEvent bar = BARS.remove(from.m_20148_());
		if(bar != null){ bar.m_6539_(from); bar.m_6543_(to); BARS.put(to.m_20148_(), bar); }
	}

	// Returns the reason a mission cannot be started, or an empty string when it can.
	public static String blocked(ServerPlayer p, MissionCatalog.Mission m){
		if(m == null) return "This mission could not be found.";
		if(!PlayerProgression.enabled(p)) return "Overhauled progression is disabled.";
		if(m.assassination() && RankProgression.faction(p) == 0) return "This mission is available only to curse users and curses.";
		// Grades are 1-based here: requiredRank 3 reads GRADES[2].
		if(RankProgression.grade(p) < m.requiredRank()) return "Requires " + MissionCatalog.GRADES[m.requiredRank()-1] + " recognition.";
		if(!p.m_6084_() || p.m_5833_()) return "You must be alive and outside Spectator mode.";
		if(p.m_9236_().m_46791_() == Difficulty.PEACEFUL) return "Set the difficulty to Easy, Normal or Hard.";
		JujutsucraftModVariables.PlayerVariables v = PlayerProgression.vars(p);
		if(v == null || v.PlayerCurseTechnique == 0) return "Choose a Cursed Technique or Heavenly Restriction first.";
		if(RankProgression.active(p) || MissionInstances.hasReturn(p) || MissionInstances.isInstance(p.m_9236_().m_46472_()))
			return "Finish or abandon your current assignment first.";
		if(RankProgression.data(p).m_128451_("cooldown") > 0)
			return "Dispatch cooldown: " + ((RankProgression.data(p).m_128451_("cooldown") + 19) / 20) + "s.";
		return "";
	}

	public static void start(ServerPlayer p, int index){
		start(p, index, List.of());
	}

	public static void start(ServerPlayer p, int index, List<ServerPlayer> crew){
		// Initialization runs before blocked so that data(p) reads a prepared tag; a refusal is
		// reported only through the result string.
		RankProgression.initialize(p);
		MissionCatalog.Mission m = MissionCatalog.get(index);
		String reason = blocked(p,m);
		if(!reason.isEmpty()){
			RankProgression.data(p).m_128359_("result", reason);
			return;
		}
		CompoundTag d = RankProgression.data(p);
		// The mission fields, including a new random token, are written before deploy, so they are
		// already in place when either deploy callback runs.
		d.m_128362_("token", UUID.randomUUID());
		d.m_128359_("missionId", m.id());
		d.m_128405_("route", -1);
		d.m_128405_("done", 0);
		d.m_128405_("remaining", 36_000);
		d.m_128359_("result", m.title() + " / mission in progress.");
		// Both failure paths share this: prepare returning false inside the success callback, and
		// deploy's own failure callback. It cancels the host with false, then marks every crew
		// member failed and appends the host's result text as it stands after cancel.
		Runnable failed = () -> {
			RankProgression.cancel(p, "Deployment could not find safe ground. Retry without penalty.", false);
			for(ServerPlayer player : crew){
				CompoundTag tag = RankProgression.data(player);
				tag.m_128359_("deploymentState", "failed");
				tag.m_128359_("deploymentError", "The mission world could not be prepared. " + RankProgression.data(p).m_128461_("result"));
				PlayerProgression.sync(player);
			}
		};
		MissionInstances.deploy(p, crew, () -> {
			if(!MissionOperations.prepare(p, m)){
				failed.run();
				return;
			}
			// The bar exists only once the site is prepared, so updateBar calls made before this
			// point do nothing.
			ServerBossEvent bar = new ServerBossEvent(Component.m_237113_(m.title()), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
			bar.m_6543_(p);
			BARS.put(p.m_20148_(), bar);
			// Crew members who fail any check (the m_9232_ flag, being alive, having no active
			// mission of their own, having no pending return) are left behind.
			var boarding = crew.stream()
				.filter(q -> !q.m_9232_() && q.m_6084_() && !RankProgression.active(q) && !MissionInstances.hasReturn(q))
				.toList();
			for(ServerPlayer q : crew){
				// Only members still shown as preparing are switched to failed, so a state set
				// elsewhere is not overwritten.
				if(!boarding.contains(q)){
					CompoundTag tag = RankProgression.data(q);
					if(tag.m_128461_("deploymentState").equals("preparing")){
						tag.m_128359_("deploymentState", "failed");
						tag.m_128359_("deploymentError", "You were no longer able to board the party operation.");
						PlayerProgression.sync(q);
					}
				}
			}
			// A copy is passed because toList gives an unmodifiable list; when nobody boards, the
			// host goes alone.
			if(!boarding.isEmpty()) PartyMissions.board(p, new ArrayList<>(boarding));
		}, failed);
	}

	public static void tick(ServerPlayer p){
		MissionCatalog.Mission m = MissionCatalog.find(RankProgression.data(p).m_128461_("missionId"));
		// A missionId that no longer matches the catalog ends the mission instead of ticking with
		// nothing to run.
		if(m == null){ RankProgression.cancel(p,"Commission definition unavailable."); return; }
		MissionOperations.tick(p,m);
	}

	static void updateBar(ServerPlayer p, String text, float progress, int pressure){
		ServerBossEvent bar = BARS.get(p.m_20148_());
		if(bar == null) return;
		bar.m_6456_(Component.m_237113_(text));
		// Progress is clamped to 0..1, so 1.4 shows a full bar; a pressure of 50 or more turns the
		// bar red.
		bar.m_142711_(Mth.m_14036_(progress,0f,1f));
		bar.m_6451_(pressure >= 50 ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.PURPLE);
	}

	static void complete(ServerPlayer p, MissionCatalog.Mission m){
		// Stale calls are ignored: the player must be active and still on this mission, so a
		// different or finished mission pays nothing.
		if(!RankProgression.active(p) || !RankProgression.data(p).m_128461_("missionId").equals(m.id())) return;
		// The crew is paid before the host's own payout.
		PartyMissions.payCrew(p,m);
		Payout paid = pay(p,m);
		RankProgression.completed(p, paid.message() , paid.card());
		((ProgressionServerAccess)p.f_8924_).jslop$playerStorage().m_78433_(p);
	}

	record Payout(String message, CompoundTag card){}

	static Payout pay(ServerPlayer p, MissionCatalog.Mission m){
		CompoundTag root = PlayerProgression.data(p);
		CompoundTag clears = root.m_128469_("missionClears");
		// first is read before the flag is set, so only the first clear of each id grants training
		// points and tools.
		boolean first = !clears.m_128471_(m.id());
		clears.m_128379_(m.id(), true);
		root.m_128365_("missionClears", clears);
		CompoundTag counters = root.m_128469_("operationCompletions");
		// The completion count for each id stops at 1,000,000.
		counters.m_128405_(m.id(), Math.min(1_000_000, counters.m_128451_(m.id()) + 1));
		root.m_128365_("operationCompletions", counters);
		var v = PlayerProgression.vars(p);
		if(v != null){
			// Negative fame is raised to 0 before experience is added, and the total stops at 1e9:
			// fame -50 with 200 experience becomes 200.
			v.PlayerFame = Math.min(1_000_000_000D, Math.max(0D, v.PlayerFame) + m.experience());
			// Keeping the larger value means earned never drops, even if fame ends lower than
			// before.
			root.m_128405_("earned", Math.max(root.m_128451_("earned"), ProgressionRules.earned(v.PlayerFame)));
		}
		if(first) root.m_128405_("training", Math.min(1_000_000, root.m_128451_("training") + m.requiredRank()));
		ListTag rewards = equipmentRewards(p);
		// Tool ids are looked up in the jujutsucraft namespace; a null result or Items.f_41852_ is
		// skipped.
		if(first) for(String id : m.tools()){
			Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", id));
			if(item != null && item != Items.f_41852_)
				rewards.add(new ItemStack(item).m_41739_(new CompoundTag()));
		}
		// RareMissionRewards can add to the same list before it is stored; an empty return means
		// no rare reward, which drops that clause from the message.
		String rare = RareMissionRewards.award(p, m.archive(), rewards);
		root.m_128365_("missionSupplies", rewards);
		if(v != null) v.syncPlayerVariables(p);
		CompoundTag card = new CompoundTag();
		card.m_128359_("outcome","cleared");
		card.m_128359_("headline","Commission cleared");
		card.m_128359_("title", m.title());
		// archive is clamped into 0..7 before GRADES is indexed: archive 9 reads GRADES[7], and -1
		// reads GRADES[0].
		card.m_128359_("subtitle", MissionCatalog.GRADES[Math.max(0,Math.min(7,m.archive()))] + "  /  " + m.typeLabel());
		card.m_128405_("accent", m.typeColor());
		card.m_128405_("xp", m.experience());
		card.m_128405_("training", first ? m.requiredRank() : 0);
		card.m_128379_("first", first);
		card.m_128359_("rare", rare);
		// This counts the whole stored list, including items left over from earlier clears.
		card.m_128405_("supplies", rewards.size());
		((ProgressionServerAccess)p.f_8924_).jslop$playerStorage().m_78433_(p);
		return new Payout("Commission cleared. +"+m.experience()+" Experience" +
			(first ? ", +"+m.requiredRank()+" training points." : ".") +
			(rare.isEmpty() ? "" : " Rare reward: " + rare + ".") +
			(rewards.isEmpty() ? "" : " Rewards await collection in the archive."), card);
	}

	// Drops empty and vanilla items from the stored rewards and returns what is left.
	static ListTag equipmentRewards(ServerPlayer p){
		CompoundTag root = PlayerProgression.data(p);
		// Type 10 selects compound entries; the put below stores the filtered list even when none
		// existed before.
		var rewards = root.m_128437_("missionSupplies", 10);
		rewards.removeIf(tag -> {
			ItemStack stack = ItemStack.m_41712_((CompoundTag)tag); ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_()); return stack.m_41619_() || id == null || id.m_135827_().equals("minecraft");
		});
		root.m_128365_("missionSupplies", rewards);
		return rewards;
	}

	public static void claimSupplies(ServerPlayer p){
		// Nothing is claimed during a mission, while a return is pending, or while the player is
		// dead.
		if(RankProgression.active(p) || MissionInstances.hasReturn(p) || !p.m_6084_()) return;
		CompoundTag root = PlayerProgression.data(p);
		var rewards = equipmentRewards(p);
		var remaining = new ListTag();
		for(Tag tag : rewards){
			ItemStack stack = ItemStack.m_41712_((CompoundTag)tag);
			// Adding to the inventory shrinks the stack by the amount that fit, and the leftover
			// is kept for a later claim: 64 items with room for 40 leave 24 stored.
			p.m_150109_().m_36054_(stack);
			if(!stack.m_41619_()) remaining.add(stack.m_41739_(new CompoundTag()));
		}
		// The stored list is replaced with the leftovers, so fully claimed entries disappear.
		root.m_128365_("missionSupplies", remaining);
		p.f_36096_.m_38946_();
		((ProgressionServerAccess)p.f_8924_).jslop$playerStorage().m_78433_(p);
	}

	public static void snapshot(ServerPlayer p, CompoundTag out){
		out.m_128405_("missionIntroSeen", MissionArchiveVisits.mask(p));
		var blocks = new ListTag();
		// One string per catalog mission, in MissionCatalog.all() order, so the client matches
		// them by index.
		for(MissionCatalog.Mission m : MissionCatalog.all()) blocks.add(StringTag.m_129297_(blocked(p,m)));
		out.m_128365_("missionBlocks",blocks);
		out.m_128365_("missionClears", PlayerProgression.data(p).m_128469_("missionClears").m_6426_());
		out.m_128405_("missionSupplies", equipmentRewards(p).size());
		// Party members see the host's mission id and objective rather than their own.
		ServerPlayer host = PartyMissions.host(p);
		out.m_128359_("missionId",RankProgression.data(host).m_128461_("missionId"));
		out.m_128359_("missionObjective",MissionOperations.state(host).m_128461_("objective"));
	}

	private RegularMissions(){}
}
