/*
 * Runs promotion assignments: a player picks one of four routes, and the code checks whether
 * dispatch is allowed, moves the party into a mission world, and spawns tagged opponents wave by
 * wave. Per-player state lives in a "promotion" compound inside the player's progression data,
 * keyed by a random token that is also written onto every spawned mob. Server hooks call damage,
 * death and captured to record outcomes on the mobs, and tick reads those flags to advance waves,
 * time out or fail. The static maps hold the live mob references and boss bars, and clearRuntime
 * wipes them.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AdvancementJogoProcedure;
import net.mcreator.jujutsucraft.procedures.AdvancementOtherProcedure;
import net.mcreator.jujutsucraft.procedures.CompletedAdvancementProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static-only holder; the private constructor at the end blocks instantiation.
 */
public final class RankProgression {
	public static final String KEY = "promotion";
	/**
	 * Persistent-data key on spawned mobs whose value is the assignment token, so mobs from an
	 * older assignment stop matching once the token changes.
	 */
	public static final String MARKER = "jslop_promotion_contract";
	/**
	 * Promotion boss bars keyed by player UUID; finish and depart remove them.
	 */
	private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();
	/**
	 * Mob references kept after spawn, death or capture, so a target can still be resolved once
	 * the level no longer returns it by UUID.
	 */
	private static final Map<UUID, Mob> LIVE_TARGETS = new HashMap<>();
	/**
	 * Prefers the retained mob if it is in the player's level and is either not yet removed or
	 * already counts as defeated; otherwise asks the player's server level for the UUID, which may
	 * return null.
	 */
	static Entity missionEntity(ServerPlayer p,UUID id){
		Mob retained=LIVE_TARGETS.get(id);
		return retained!=null&&(!retained.m_213877_()||defeated(retained))&&retained.m_9236_()==p.m_9236_()?retained:p.m_284548_().m_8791_(id);
	}
	static void forget(UUID id){LIVE_TARGETS.remove(id);}
	/**
	 * Builds 29 keys in this order: target, observer, presence, ambient0/pursuer0 through
	 * ambient3/pursuer3, then wave0 to wave17; finish uses them to discard retained mobs and to
	 * clear the stored UUIDs.
	 */
	static String[] targetKeys(){ArrayList<String> keys=new ArrayList<>();keys.add("target");keys.add("observer");keys.add("presence");for(int i=0;i<4;i++){keys.add("ambient"+i);keys.add("pursuer"+i);}for(int i=0;i<18;i++)keys.add("wave"+i);return keys.toArray(String[]::new);}
	static void clearRuntime(){RegularMissions.clearRuntime();LIVE_TARGETS.clear();BARS.clear();}

	/**
	 * Creates the promotion sub-compound on first access, so callers never receive a detached tag.
	 */
	public static CompoundTag data(Player p) {CompoundTag root=PlayerProgression.data(p);if(!root.m_128441_(KEY))root.m_128365_(KEY,new CompoundTag());return root.m_128469_(KEY);}
	/**
	 * Only moves the loading stage forward while the state is "preparing", and syncs only when it
	 * changes; a repeated or lower stage is ignored.
	 */
	public static void loadingStage(ServerPlayer p,int stage){CompoundTag d=data(p);if(d.m_128461_("deploymentState").equals("preparing")&&stage>d.m_128451_("deploymentStage")){d.m_128405_("deploymentStage",stage);PlayerProgression.sync(p);}}
	/**
	 * Scans from 7 down to 1 and returns the first grade grant held, so the highest one wins;
	 * holding grades 1 to 3 returns 3, and holding none returns 0.
	 */
	public static int grade(ServerPlayer p) {for(int i=7;i>0;i--)if(PlayerProgression.has(p,"sorcerer_grade_"+PromotionAssignments.IDS[i]))return i;return 0;}
	/**
	 * CursedSpirit is checked first, so a player with both flags counts as faction 2.
	 */
	public static int faction(Player p) {return p.getPersistentData().m_128471_("CursedSpirit")?2:p.getPersistentData().m_128471_("CurseUser")?1:0;}
	public static boolean active(Player p) {return data(p).m_128403_("token");}
	/**
	 * Counts only bits 0 to 2, the three recommendation routes; bit 3 is the assessment. Seals
	 * 0b1011 masks to 0b011 and gives 2.
	 */
	public static int endorsements(Player p) {return Integer.bitCount(data(p).m_128451_("seals")&7);}
	/**
	 * Does nothing while an assignment is active. When the target grade or faction changes, seals
	 * are reloaded from the ledger for that pair, so progress toward each grade is kept per
	 * faction; grade 2, faction 0 loads ledger_0_3.
	 */
	public static void initialize(ServerPlayer p) {CompoundTag d=data(p);if(active(p))return;int next=Math.min(8,grade(p)+1);int faction=faction(p);if(d.m_128451_("next")!=next||d.m_128451_("faction")!=faction){d.m_128405_("next",next);d.m_128405_("faction",faction);d.m_128405_("seals",d.m_128451_("ledger_"+faction+"_"+next));}}

	/**
	 * Returns the first failing check as a player message, or an empty string when dispatch is
	 * allowed, so the order of checks decides which reason is shown. Routes 0 to 2 are
	 * recommendations and route 3 is the assessment, which needs two recommendations. The cooldown
	 * is shown rounded up: 21 ticks becomes (21+19)/20 = 2 seconds.
	 */
	public static String dispatchBlock(ServerPlayer p,int route){CompoundTag d=data(p);JujutsucraftModVariables.PlayerVariables v=PlayerProgression.vars(p);if(!PlayerProgression.enabled(p))return "Overhauled progression is disabled.";if(route<0||route>=4)return "Select a valid assignment.";if(!p.m_6084_())return "Respawn before dispatching an assignment.";if(MissionInstances.isInstance(p.m_9236_().m_46472_())||MissionInstances.hasReturn(p))return "Return from your current mission world before deploying again.";if(grade(p)>=7)return "You have reached Special Grade, the highest player rank.";if(active(p))return "An assignment is already active. Complete it or use Abandon before dispatching another.";if((d.m_128451_("seals")&(1<<route))!=0)return "This assignment is already recorded for your next grade. Choose a different unfinished route.";if(route<3&&endorsements(p)>=2)return "Two recommendations recorded. Proceed to the promotion assessment.";if(route==3&&endorsements(p)<2)return "Earn two recommendations first ("+endorsements(p)+"/2). Complete two different recommendation missions above Assessment, then return here.";if(p.m_5833_())return "Leave Spectator mode before dispatching an assignment. Survival, Creative and Adventure are supported.";if(p.m_9236_().m_46791_()==Difficulty.PEACEFUL)return "Change difficulty to Easy, Normal or Hard. Promotion opponents cannot be deployed in Peaceful.";if(v==null)return "Your Cursed Technique is still loading. Try again shortly.";if(v.PlayerCurseTechnique==0)return "Choose a Cursed Technique or Heavenly Restriction before starting an assignment.";if(d.m_128451_("cooldown")>0)return "Dispatch cooldown: "+(d.m_128451_("cooldown")+19)/20+" seconds remaining.";return "";}
	/**
	 * Calls initialize first so that next, faction and seals are current before the checks run.
	 */
	public static boolean canStart(ServerPlayer p,int route){initialize(p);return dispatchBlock(p,route).isEmpty();}

	/** Starts the opponent only after the generated mission world reports readiness. */
	public static void start(ServerPlayer p,int route,int expectedGrade){initialize(p);String blocked=(grade(p)+1!=expectedGrade?"Your rank changed. Reopen the assignment for your current grade.":dispatchBlock(p,route));if(!blocked.isEmpty()){data(p).m_128359_("result",blocked);message(p,blocked);PlayerProgression.sync(p);return;}CompoundTag d=data(p);d.m_128362_("token",UUID.randomUUID());d.m_128405_("route",route);d.m_128405_("done",0);d.m_128405_("remaining",24000);d.m_128359_("result","Assignment in progress.");
		/* Move the party into the promotion field before any opponent is deployed. */
		MissionInstances.deploy(p,List.of(),()->{if(!PromotionField.prepare(p)){cancel(p,"Assignment site could not be prepared. Returned without penalty.",false);return;}
			// Only grade 5 assessments for faction 0 get an observer, and it must deploy or the
			// assignment is cancelled without cooldown; its UUID is stored so tick can watch it.
			if(expectedGrade==5&&route==3&&faction(p)==0){Mob observer=spawnAt(p,"nanami_kento",true,PromotionField.site(p),false,0);if(observer==null)observer=recoverPlacement(p,"nanami_kento",true,PromotionField.site(p),0,Integer.MAX_VALUE);if(observer==null){cancel(p,"The assessor could not deploy. Returned without penalty; retry deployment.",false);return;}d.m_128362_("observer",observer.m_20148_());}
			// The bar colour follows faction: yellow for faction 0, purple otherwise. It is
			// registered only after deployment succeeds, and the second callback cancels without
			// cooldown when the world cannot be prepared.
			ServerBossEvent bar=new ServerBossEvent(Component.m_237113_("Promotion assignment"),faction(p)==0?BossEvent.BossBarColor.YELLOW:BossEvent.BossBarColor.PURPLE,BossEvent.BossBarOverlay.PROGRESS);bar.m_6543_(p);BARS.put(p.m_20148_(),bar);PlayerProgression.sync(p);},()->cancel(p,"Mission world could not be prepared. Retry deployment without penalty.",false));}

	/**
	 * Spawns an engaging mob around the player's current block, falling back to recoverPlacement
	 * when no spot around the player fits.
	 */
	static Mob spawn(ServerPlayer p,String id,boolean observer){Mob mob=spawnAt(p,id,observer,p.m_20183_(),true,0);return mob!=null?mob:recoverPlacement(p,id,observer,p.m_20183_(),0,Integer.MAX_VALUE);}
	/**
	 * Shorthand with no Y or distance cap.
	 */
	static Mob spawnAt(ServerPlayer p,String id,boolean observer,BlockPos center,boolean engage,int minimumDistance){return spawnAt(p,id,observer,center,engage,minimumDistance,Integer.MAX_VALUE);}
	static Mob spawnAt(ServerPlayer p,String id,boolean observer,BlockPos center,boolean engage,int minimumDistance,int maximumY){return spawnAt(p,id,observer,center,engage,minimumDistance,maximumY,Integer.MAX_VALUE);}
	/**
	 * One mob instance is reused across up to 64 placement attempts. Each attempt turns by a fixed
	 * angle and picks a radius: 0 on the first try; min plus attempt mod (max-min+1) when a
	 * maximum is given; 5 to 8 for observers; otherwise 12 plus attempt mod 37, or mod 13 with no
	 * minimum. With minimum 24, attempt 5 gives radius 17, which the distance check rejects,
	 * because with a minimum set the distance is measured to the nearest party member. The inner
	 * loop runs once, so each continue moves on to the next attempt. The finalize event fires at
	 * most once, and placement is checked again afterwards because the event can change the mob.
	 */
	static Mob spawnAt(ServerPlayer p,String id,boolean observer,BlockPos center,boolean engage,int minimumDistance,int maximumY,int maximumDistance){ServerLevel level=p.m_284548_();EntityType<?> type=ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft",id));if(type==null||!(type.m_20615_(level)instanceof Mob mob))return null;CompoundTag d=data(p);boolean finalized=false;for(int attempt=0;attempt<64;attempt++){double a=attempt*2.399963;int radius=attempt==0?0:maximumDistance<Integer.MAX_VALUE?minimumDistance+attempt%Math.max(1,maximumDistance-minimumDistance+1):(observer?5+attempt%4:12+attempt%(minimumDistance>0?37:13));BlockPos origin=BlockPos.m_274561_(center.m_123341_()+Math.cos(a)*radius,center.m_123342_(),center.m_123343_()+Math.sin(a)*radius);double horizontal=p.m_20275_(origin.m_123341_()+.5,p.m_20186_(),origin.m_123343_()+.5);double closest=minimumDistance>0?PartyMissions.nearestHorizontal(p,origin.m_123341_()+.5,origin.m_123343_()+.5):horizontal;if(closest<(double)minimumDistance*minimumDistance||horizontal>(double)maximumDistance*maximumDistance)continue;level.m_46745_(origin);if(!MissionDryRoutes.area(level,origin,4))continue;BlockPos surface=MissionDryRoutes.ground(level,origin.m_123341_(),origin.m_123343_());for(int candidate=0;candidate<1;candidate++){BlockPos pos=surface;if(level.m_46805_(pos)&&MissionInstances.border(level,pos).m_61937_(pos)&&level.m_8055_(pos.m_7495_()).m_60783_(level,pos.m_7495_(),Direction.UP)){mob.m_7678_(pos.m_123341_()+.5,pos.m_123342_(),pos.m_123343_()+.5,0,0);if(!level.m_45786_(mob)||level.m_46855_(mob.m_20191_()))continue;if(!finalized){ForgeEventFactory.onFinalizeSpawn(mob,level,level.m_6436_(pos),MobSpawnType.EVENT,null,null);finalized=true;}if(mob.isSpawnCancelled()){mob.m_146870_();return null;}if(!level.m_45786_(mob)||level.m_46855_(mob.m_20191_()))continue;CompoundTag tag=mob.getPersistentData();tag.m_128362_(MARKER,d.m_128342_("token"));tag.m_128362_("jslop_contract_player",p.m_20148_());tag.m_128379_("jslop_contract_observer",observer);mob.m_21530_();if(observer){AssessmentObserver.follow(mob,p);mob.m_20331_(true);mob.m_6593_(Component.m_237113_("Nanami / Independent Assessor"));mob.m_20340_(true);}else if(engage){ServerPlayer focus=PartyMissions.nearest(p,mob.m_20182_());mob.m_6710_(focus);mob.m_6703_(focus);}if(!level.m_7967_(mob)){mob.m_146870_();return null;}LIVE_TARGETS.put(mob.m_20148_(),mob);tag.m_128347_("jslop_contract_health",mob.m_21233_());return mob;}}}mob.m_146870_();return null;}
	/**
	 * Only used inside a mission instance. It tries the four cardinal points 48 blocks from the
	 * centre and skips any closer to the player than minimumDistance+18; with minimum 24 that is
	 * 42 blocks, compared as the squared value 1764. It then asks MissionTerrain for a clearing
	 * and runs spawnAt around it.
	 */
	static Mob recoverPlacement(ServerPlayer p,String id,boolean observer,BlockPos center,int minimumDistance,int maximumY){if(!MissionInstances.isInstance(p.m_9236_().m_46472_()))return null;EntityType<?> type=ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft",id));if(type==null)return null;for(int attempt=0;attempt<4;attempt++){double angle=attempt*Math.PI/2.0;BlockPos desired=center.m_7918_((int)(Math.cos(angle)*48),0,(int)(Math.sin(angle)*48));if(p.m_20275_(desired.m_123341_()+.5,p.m_20186_(),desired.m_123343_()+.5)<Math.pow(minimumDistance+18,2))continue;BlockPos clearing=MissionTerrain.clearing(p.m_284548_(),desired,18,48,maximumY);if(clearing!=null){Mob mob=spawnAt(p,id,observer,clearing,true,minimumDistance,maximumY);if(mob!=null)return mob;}}return null;}

	/**
	 * The opponent id depends on grade, route, faction and the current wave count "done". It is
	 * placed around the field site, or around the player when no field data exists, at least 24
	 * blocks from the party.
	 */
	private static boolean spawnTarget(ServerPlayer p){CompoundTag d=data(p);String id=PromotionAssignments.target(d.m_128451_("next"),d.m_128451_("route"),faction(p),d.m_128451_("done"));BlockPos center=PromotionField.data(p).m_128456_()?p.m_20183_():PromotionField.site(p);Mob mob=spawnAt(p,id,false,center,true,24);if(mob==null)mob=recoverPlacement(p,id,false,center,24,Integer.MAX_VALUE);if(mob==null)return false;d.m_128362_("target",mob.m_20148_());return true;}

	/**
	 * Resolves a party member to the host first, so mobs are matched against the host's token and
	 * UUID; a mob with a stale token or no contract tags never matches.
	 */
	public static boolean matches(ServerPlayer p,Entity target){p=PartyMissions.host(p);CompoundTag tag=target.getPersistentData();CompoundTag d=data(p);return active(p)&&tag.m_128403_(MARKER)&&tag.m_128403_("jslop_contract_player")&&tag.m_128342_(MARKER).equals(d.m_128342_("token"))&&tag.m_128342_("jslop_contract_player").equals(p.m_20148_());}

	/**
	 * Follows ownership for at most six hops: projectile owner, tame owner, then UUID or
	 * UUID-string tags looked up in the level. Malformed strings are skipped, and an entity that
	 * resolves to itself ends the walk with null.
	 */
	public static ServerPlayer owner(Entity source){int depth=0;Entity next;for(;source!=null&&depth<6;source=next,depth++){if(source instanceof ServerPlayer p)return p;next=source instanceof Projectile projectile?projectile.m_19749_():null;if(next==null&&source instanceof TamableAnimal animal)next=animal.m_269323_();if(next==null&&source.m_9236_()instanceof ServerLevel level)for(String key:new String[]{"OWNER_UUID","Owner","jslop_csm_owner"}){CompoundTag tag=source.getPersistentData();UUID uuid=null;try{uuid=tag.m_128403_(key)?tag.m_128342_(key):UUID.fromString(tag.m_128461_(key));}catch(IllegalArgumentException ignored){}if(uuid!=null){next=level.m_8791_(uuid);if(next!=null)break;}}if(next==source)return null;}return null;}
	/**
	 * Adds damage from party participants to jslop_contract_damage, capping each hit at the
	 * victim's current health so overkill is not counted; a 30-damage hit on a mob with 12 health
	 * adds 12. Observers, non-positive amounts and non-server levels are ignored.
	 */
	public static void damage(LivingEntity victim,Entity source,float amount){CompoundTag tag=victim.getPersistentData();if(!tag.m_128403_("jslop_contract_player")||tag.m_128471_("jslop_contract_observer")||amount<=0||!(victim.m_9236_()instanceof ServerLevel level))return;ServerPlayer p=level.m_7654_().m_6846_().m_11259_(tag.m_128342_("jslop_contract_player"));if(p==null||!matches(p,victim)||!PlayerProgression.enabled(p))return;ServerPlayer attacker=owner(source);data(p);if(PartyMissions.participant(p,attacker)&&!attacker.m_5833_()&&!victim.m_20147_()&&victim instanceof Mob m&&!m.m_21525_())tag.m_128347_("jslop_contract_damage",tag.m_128459_("jslop_contract_damage")+Math.min(amount,victim.m_21223_()));}
	/**
	 * Capture counts as defeat through defeated, and the mob is retained so missionEntity can
	 * still return it after it leaves the level.
	 */
	public static void captured(ServerPlayer player,Entity target){if(!PlayerProgression.enabled(player)||!matches(player,target)||player.m_5833_()||target.getPersistentData().m_128471_("jslop_contract_observer"))return;CompoundTag tag=target.getPersistentData();tag.m_128379_("jslop_contract_captured",true);tag.m_128362_("jslop_contract_captor",player.m_20148_());if(target instanceof Mob mob)LIVE_TARGETS.put(target.m_20148_(),mob);}
	public static boolean capturedBy(ServerPlayer player,Entity target){CompoundTag tag=target.getPersistentData();return matches(player,target)&&tag.m_128471_("jslop_contract_captured")&&tag.m_128403_("jslop_contract_captor")&&player.m_20148_().equals(tag.m_128342_("jslop_contract_captor"));}
	/**
	 * Sets the defeat flag only once per mob, and never for observers.
	 */
	public static void death(LivingEntity victim){CompoundTag tag=victim.getPersistentData();if(tag.m_128403_(MARKER)&&!tag.m_128471_("jslop_contract_observer")&&!tag.m_128471_("jslop_contract_defeated")){tag.m_128379_("jslop_contract_defeated",true);if(victim instanceof Mob mob)LIVE_TARGETS.put(victim.m_20148_(),mob);}}
	/**
	 * A capture counts at once; a death flag also needs the entity to be dead or removed with
	 * reason KILLED.
	 */
	public static boolean defeated(LivingEntity target){CompoundTag tag=target.getPersistentData();return tag.m_128471_("jslop_contract_captured")||(tag.m_128471_("jslop_contract_defeated")&&(target.m_21224_()||target.m_146911_()==Entity.RemovalReason.KILLED));}

	/**
	 * Order matters: the cooldown counts down even with no active assignment, and nothing else
	 * runs while inactive or preparing. The timeout case is checked before the failure case, so
	 * running out of time while alive and in the mission dimension ends with a debrief rather than
	 * a plain departure. Regular missions take over the rest of the tick whenever a missionId is
	 * set.
	 */
	public static void tick(ServerPlayer p) {initialize(p);CompoundTag d=data(p);if(grade(p)>=6&&p.f_19797_%100==0){AdvancementOtherProcedure.execute(p);AdvancementJogoProcedure.execute(p);}if(d.m_128451_("cooldown")>0)d.m_128405_("cooldown",d.m_128451_("cooldown")-1);if(!active(p)||MissionInstances.preparing(p))return;MissionInstances.tick(p);if(d.m_128451_("remaining")<=0&&p.m_6084_()&&PlayerProgression.enabled(p)&&p.m_9236_().m_46472_().m_135782_().toString().equals(d.m_128461_("dimension"))){finish(p,"Assignment timed out. Collect your belongings before returning.",true,true);return;}if(!PlayerProgression.enabled(p)||!p.m_6084_()||p.m_5833_()||!p.m_9236_().m_46472_().m_135782_().toString().equals(d.m_128461_("dimension"))||d.m_128451_("remaining")<=0){depart(p,"Assignment failed: death, departure, timeout or invalid game mode.");return;}d.m_128405_("remaining",d.m_128451_("remaining")-1);PartyScaling.refresh(p);if(!d.m_128461_("missionId").isEmpty()){RegularMissions.tick(p);return;}if(d.m_128403_("observer")){Entity observer=missionEntity(p,d.m_128342_("observer"));if(observer==null||!observer.m_6084_()){cancel(p,"Assessment interrupted: observer lost.");return;}if(observer instanceof Mob mob)AssessmentObserver.follow(mob,p);}
		// A lost target cancels with cooldown. The boss bar updates every 20 ticks: progress is
		// (done+1 minus the health fraction)/waves, so done=1 and waves=3 at 25% health gives
		// 1.75/3 ≈ 0.58, clamped to 0..1.
		if(!PromotionField.tick(p))return;if(!d.m_128403_("target")&&!spawnTarget(p)){cancel(p,"Assignment opponent could not deploy. Returned without penalty.",false);return;}Entity entity=missionEntity(p,d.m_128342_("target"));if(!(entity instanceof Mob mob)||!matches(p,entity)){cancel(p,"Assignment target lost. Your earned recommendations remain.");return;}mob.getPersistentData();if(p.f_19797_%20==0&&BARS.containsKey(p.m_20148_())){int waves=PromotionAssignments.waves(d.m_128451_("next"),d.m_128451_("route"));ServerBossEvent bar=BARS.get(p.m_20148_());bar.m_6456_(Component.m_237113_(PromotionAssignments.title(d.m_128451_("next"),d.m_128451_("route"),faction(p))+" / "+(d.m_128451_("done")+1)+"/"+waves+" / "+d.m_128451_("remaining")/20+"s"));bar.m_142711_(Mth.m_14036_((d.m_128451_("done")+1-mob.m_21223_()/Math.max(1,mob.m_21233_()))/waves,0,1));}
		// A defeated target is discarded and counted. Completion or the next wave is triggered
		// here only when no field data exists; otherwise a missing target is refilled by
		// spawnTarget on a later tick once PromotionField.tick returns true. A live target is
		// re-aimed at the host every 20 ticks.
		if(defeated(mob)){LIVE_TARGETS.remove(mob.m_20148_());mob.m_146870_();d.m_128473_("target");d.m_128405_("done",d.m_128451_("done")+1);int total=PromotionAssignments.waves(d.m_128451_("next"),d.m_128451_("route"));if(PromotionField.data(p).m_128456_()){if(d.m_128451_("done")>=total)complete(p);else if(!spawnTarget(p))cancel(p,"Next wave could not deploy. Returned without penalty.",false);}}else if(p.f_19797_%20==0){mob.m_6710_(p);mob.m_6703_(p);}if(d.m_128403_("observer")){Entity observer=missionEntity(p,d.m_128342_("observer"));if(observer==null||!observer.m_6084_())cancel(p,"Assessment interrupted: observer lost.");}}

	/**
	 * Sets the route's seal bit, mirrors it into the faction/grade ledger and adds next training
	 * points, capped at 1,000,000; route 1 at next 3 turns seals 0b001 into 0b011 and adds 3. A
	 * bit already set cancels with cooldown instead.
	 */
	static void complete(ServerPlayer p) {if(!active(p))return;CompoundTag d=data(p);int route=d.m_128451_("route");int next=d.m_128451_("next");int bit=1<<route;if((d.m_128451_("seals")&bit)!=0){cancel(p,"This recommendation has already been recorded.");return;}d.m_128405_("seals",d.m_128451_("seals")|bit);d.m_128405_("ledger_"+d.m_128451_("faction")+"_"+next,d.m_128451_("seals"));CompoundTag root=PlayerProgression.data(p);root.m_128405_("training",Math.min(1_000_000,root.m_128451_("training")+next));String rare=RareMissionRewards.award(p,next-1,RegularMissions.equipmentRewards(p));CompoundTag card=new CompoundTag();card.m_128359_("outcome","cleared");card.m_128359_("headline",route==3?"Assessment passed":"Recommendation recorded");card.m_128359_("title",PromotionAssignments.title(next,route,faction(p)));card.m_128359_("subtitle",(route==3?PromotionAssignments.GRADES[Math.max(0,Math.min(7,next))]+"  /  assessment":"Sponsor  /  "+PromotionAssignments.sponsor(route,faction(p))));card.m_128405_("accent",-1980553);card.m_128405_("training",next);card.m_128359_("rare",rare);completed(p,(route==3?"Assessment passed":"Recommendation recorded: "+PromotionAssignments.sponsor(route,faction(p)))+". +"+next+" training points."+(rare.isEmpty()?"":" Rare bonus: "+rare+". Collect it from the mission archive after returning."),card);}

	/**
	 * Requires two recommendations plus the assessment bit (8). It grants every grade from 1 to
	 * next so that lower ranks are filled in, then runs initialize again, which moves next up and
	 * loads that grade's ledger.
	 */
	public static void claim(ServerPlayer p,int expectedGrade) {initialize(p);CompoundTag d=data(p);int next=grade(p)+1;if(!PlayerProgression.enabled(p)||!p.m_6084_()||active(p)||next!=expectedGrade||next>7||endorsements(p)<2||(d.m_128451_("seals")&8)==0)return;for(int i=1;i<=next;i++)PlayerProgression.grant(p,"sorcerer_grade_"+PromotionAssignments.IDS[i]);CompletedAdvancementProcedure.execute(p.m_9236_(),p.m_20185_(),p.m_20186_(),p.m_20189_(),p);AdvancementOtherProcedure.execute(p);AdvancementJogoProcedure.execute(p);initialize(p);message(p,"Rank recognized: "+PromotionAssignments.GRADES[next]+". New promotion assignments unlocked.");PlayerProgression.sync(p);}

	/**
	 * The public cancel always applies the dispatch cooldown.
	 */
	public static void cancel(ServerPlayer p,String reason){cancel(p,reason,true);}

	/** Leaves through the party when this player is a companion or hands off; otherwise cancels the assignment. */
	public static void depart(ServerPlayer p,String reason){if(PartyMissions.companion(p)||PartyMissions.handOff(p)){BARS.remove(p.m_20148_());PartyMissions.depart(p,reason,true);}else cancel(p,reason);}

	/**
	 * The boolean controls the 600-tick cooldown; deployment failures pass false.
	 */
	static void cancel(ServerPlayer p,String reason,boolean cooldown){finish(p,reason,cooldown,false);}

	/**
	 * Completion never applies a cooldown and always opens the debrief.
	 */
	static void completed(ServerPlayer p,String reason){finish(p,reason,false,true,null);}
	static void completed(ServerPlayer p,String reason,CompoundTag card){finish(p,reason,false,true,card);}

	private static void finish(ServerPlayer p,String reason,boolean cooldown,boolean debrief){finish(p,reason,cooldown,debrief,null);}
	/**
	 * Companions hand off to the party. When no assignment is active, this only leaves a pending
	 * mission world. Tagged mobs must be discarded before the token is removed, since matches
	 * depends on it; matching entities are gathered into a list before discarding so the level's
	 * entity iteration is not changed mid-loop. The result card is built before release because
	 * release receives it.
	 */
	private static void finish(ServerPlayer p,String reason,boolean cooldown,boolean debrief,CompoundTag card){if(PartyMissions.companion(p)){PartyMissions.depart(p,reason,cooldown);return;}RegularMissions.closeBar(p);ServerBossEvent bar=BARS.remove(p.m_20148_());if(bar!=null)bar.m_7706_();CompoundTag d=data(p);if(!active(p)){if(MissionInstances.hasReturn(p))MissionInstances.leave(p);return;}for(String key:targetKeys()){if(d.m_128403_(key)){Mob retained=LIVE_TARGETS.remove(d.m_128342_(key));if(retained!=null)retained.m_146870_();}}for(ServerLevel level:p.f_8924_.m_129785_()){ArrayList<Entity> cleanup=new ArrayList<>();for(Entity entity:level.m_8583_())if(matches(p,entity))cleanup.add(entity);cleanup.forEach(Entity::m_146870_);}if(debrief)resultCard(p,d,card);PartyMissions.release(p,reason,cooldown,debrief,d.m_128469_("resultCard"));for(String key:targetKeys())d.m_128473_(key);d.m_128473_("missionId");d.m_128473_("operation");d.m_128473_("promotionField");d.m_128473_("token");d.m_128473_("target");d.m_128473_("observer");d.m_128405_("cooldown",cooldown?600:0);d.m_128359_("result",reason);if(debrief)MissionDebrief.begin(p);else MissionInstances.leave(p);message(p,reason);PlayerProgression.sync(p);}

	/**
	 * Missing fields fall back to an "expired" outcome and to a title from the mission catalogue,
	 * or from the promotion route when no catalogue entry exists. The serial goes up on every
	 * card, so each new result has a different number.
	 */
	private static void resultCard(ServerPlayer p,CompoundTag d,CompoundTag card){CompoundTag c=card==null?new CompoundTag():card;if(!c.m_128441_("outcome")){c.m_128359_("outcome","expired");c.m_128359_("headline","Assignment expired");}if(!c.m_128441_("title")){MissionCatalog.Mission m=MissionCatalog.find(d.m_128461_("missionId"));if(m!=null){c.m_128359_("title",m.title());c.m_128359_("subtitle",MissionCatalog.GRADES[Math.max(0,Math.min(7,m.archive()))]+"  /  "+m.typeLabel());c.m_128405_("accent",m.typeColor());}else{c.m_128359_("title",PromotionAssignments.title(d.m_128451_("next"),d.m_128451_("route"),faction(p)));c.m_128359_("subtitle",PromotionAssignments.GRADES[Math.max(0,Math.min(7,d.m_128451_("next")))]+"  /  promotion");c.m_128405_("accent",-1980553);}}c.m_128405_("remaining",Math.max(0,d.m_128451_("remaining")));int serial=d.m_128451_("resultSerial")+1;d.m_128405_("resultSerial",serial);c.m_128405_("serial",serial);d.m_128365_("resultCard",c);}

	/**
	 * Sends a chat line to the player only (second argument false).
	 */
	private static void message(ServerPlayer p,String text){p.m_5661_(Component.m_237113_(text),false);}
	/**
	 * Copies deployment, promotion and debrief state into one outgoing tag, including a block
	 * message per route. promotionCanDispatch repeats only the alive, spectator, difficulty and
	 * technique checks, so it can be true while a route is still blocked.
	 */
	public static void snapshot(ServerPlayer p,CompoundTag out) {out.m_128405_("deploymentSerial",data(p).m_128451_("deploymentSerial"));out.m_128359_("deploymentState",data(p).m_128461_("deploymentState"));out.m_128359_("deploymentError",data(p).m_128461_("deploymentError"));out.m_128405_("deploymentStage",data(p).m_128451_("deploymentStage"));RegularMissions.snapshot(p,out);QuestTracking.snapshot(p,out);out.m_128405_("debriefTicks",data(p).m_128451_("debriefTicks"));out.m_128365_("resultCard",data(p).m_128469_("resultCard"));out.m_128405_("returnHold",data(p).m_128451_("returnHold"));CompoundTag d=data(p);out.m_128405_("promotionGrade",grade(p));out.m_128405_("promotionFaction",faction(p));out.m_128405_("promotionSeals",d.m_128451_("seals"));out.m_128379_("promotionActive",active(p));out.m_128405_("promotionRoute",d.m_128451_("route"));out.m_128405_("promotionDone",d.m_128451_("done"));out.m_128405_("promotionRemaining",d.m_128451_("remaining"));out.m_128405_("promotionCooldown",d.m_128451_("cooldown"));out.m_128359_("promotionResult",d.m_128461_("result"));for(int route=0;route<4;route++)out.m_128359_("promotionBlock"+route,dispatchBlock(p,route));out.m_128379_("promotionCanDispatch",p.m_6084_()&&!p.m_5833_()&&p.m_9236_().m_46791_()!=Difficulty.PEACEFUL&&PlayerProgression.vars(p)!=null&&PlayerProgression.vars(p).PlayerCurseTechnique!=0);}
	private RankProgression() {}
}
