/*
 * Keeps one ShrineCast per caster UUID for each server level, built lazily by cast() from the
 * caster's persistent record and domain position fields, and dropped by end(), by level unload or
 * when the owner no longer passes identity(). attack() runs one range attack from the cast's
 * center, marking the cast as the running hit on a thread-local while it overwrites and then
 * restores a fixed set of caster NBT fields. At the end of each level tick, open casts share a
 * terrain budget in rotating order, and each gets a finishTick call afterwards.
 */
package com.obsadex.jujutsuslop.shrine;

import com.obsadex.jujutsuslop.cleave.ShrineHitVisuals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks shrine casts per server level and caster, runs their hits, and drives open-domain
 * terrain work each tick.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class ShrineEngine {
    /** Persistent-data key of the caster's cast record. */
    public static final String RECORD = "jslop_shrine_cast";

    /**
     * Keyed by level identity, and the inner map keeps insertion order, which fixes the order open
     * casts are collected in before the per-tick rotation.
     */
    private static final Map<ServerLevel,LinkedHashMap<UUID,ShrineCast>> CASTS=new IdentityHashMap<>();
    /**
     * Set only for the duration of attack(), so hit(), hitting() and eligible() see a cast only
     * while its range attack is running on this thread.
     */
    private static final ThreadLocal<ShrineCast> HIT=new ThreadLocal<>();

    /** NBT fields an attack borrows and restores afterwards. */
    private static final String[] SCRATCH={"skill","COOLDOWN_TICKS","Damage","Range","effect",
        "effectConfirm","knockback","x_knockback","y_knockback","z_knockback","swing","attack",
        "DomainAttack","ExtinctionBlock","onlyLiving","onlyRanged","target_type","ignore","betrayal",
        "projectile_type","noEffect"};

    /** Whether the entity may cast this shrine; currently no entity can. */
    public static boolean identity(Entity e) {
        return false;
    }

    /** Whether the caster's domain is open (Domain Expansion amplifier above zero). */
    public static boolean open(Entity e) {
        // The effect lookup is reached only after identity(e) succeeds, so the cast to
        // LivingEntity and the effect instance are read only for entities that pass that check.
        return identity(e)&&((LivingEntity)e).m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()).m_19564_()>0;
    }

    /** Record the casting height and dimension when a cast starts. */
    public static void begin(Entity e) {
        // Client-side entities get no record; only server levels carry casts.
        if(e==null||!(e.m_9236_() instanceof ServerLevel)||identity(e))return;
        CompoundTag d=e.getPersistentData();
        // An existing record is kept as is when cnt1 is nonzero or cnt3 exceeds one; otherwise it
        // is replaced with a fresh casting height and dimension.
        if(d.m_128441_(RECORD)&&(d.m_128459_("cnt1")!=0||d.m_128459_("cnt3")>1))return;
        CompoundTag r=new CompoundTag(); r.m_128347_("castY",e.m_20186_());
        r.m_128359_("dimension",e.m_9236_().m_46472_().m_135782_().toString());
        d.m_128365_(RECORD,r);
    }

    /** Anchor the cast one block above the given shrine entity. */
    public static void anchor(Entity caster,Entity shrine) {
        if(caster==null||shrine==null)return;
        // getCompound yields a detached empty tag when the record is absent, so the tag is written
        // back below to make the anchor stick.
        begin(caster); CompoundTag r=caster.getPersistentData().m_128469_(RECORD);
        r.m_128347_("x",shrine.m_20185_()); r.m_128347_("y",shrine.m_20186_()+1); r.m_128347_("z",shrine.m_20189_()); r.m_128379_("anchored",true);
        caster.getPersistentData().m_128365_(RECORD,r);
    }

    /** Looks up a cast without creating one. */
    public static ShrineCast existingCast(Entity e) {
        if(e==null||!(e.m_9236_() instanceof ServerLevel l))return null;
        var all=CASTS.get(l); return all==null?null:all.get(e.m_20148_());
    }

    public static ShrineCast cast(Entity e) {
        if(!identity(e)||!(e.m_9236_() instanceof ServerLevel l))return null;
        CompoundTag d=e.getPersistentData(), r=d.m_128469_(RECORD);
        // Dimensions are compared as resource-location strings, the same form begin() and the
        // stamping below write.
        if(r.m_128441_("dimension")&&!r.m_128461_("dimension").equals(l.m_46472_().m_135782_().toString())){
            // Domain records are dimension-local; leaving the dimension ends the cast.
            ((LivingEntity)e).m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()); end(e); return null;
        }
        var all=CASTS.computeIfAbsent(l,v->new LinkedHashMap<>());
        ShrineCast c=all.get(e.m_20148_());
        if(c!=null){align(d,c);return c;}

        // The caster's domain position slots are the fallback shrine point when the record is not
        // anchored, and they are always the center of a closed domain.
        Vec3 old=new Vec3(d.m_128459_("x_pos_doma"),d.m_128459_("y_pos_doma"),d.m_128459_("z_pos_doma"));
        Vec3 shrine=r.m_128471_("anchored")?new Vec3(r.m_128459_("x"),r.m_128459_("y"),r.m_128459_("z")):old;
        boolean open=open(e);
        Vec3 center=open?shrine:old;
        // Open domains use the fixed 200-block radius around the shrine; closed ones take the
        // world's shared domain radius setting.
        double radius=open?ShrineCast.OPEN_RADIUS:JujutsucraftModVariables.MapVariables.get(l).DomainExpansionRadius;
        // The casting height falls back to the caster's current Y when the record has none, and
        // the cast's start time is the level's game time.
        c=new ShrineCast(e.m_20148_(),center,shrine,radius,r.m_128441_("castY")?r.m_128459_("castY"):e.m_20186_(),open,l.m_46467_());
        all.put(e.m_20148_(),c);
        // Records without a dimension get one stamped, together with a stable floor baseline.
        if(!r.m_128441_("dimension")){
            r.m_128359_("dimension",l.m_46472_().m_135782_().toString());
            r.m_128347_("castY",c.castingY); d.m_128365_(RECORD,r);
        }
        align(d,c);
        return c;
    }

    /** Mirror an open cast's center into the caster's domain position slots. */
    private static void align(CompoundTag d,ShrineCast c) {
        // Closed casts leave the position slots untouched, because their center was read from
        // them.
        if(c.open){ d.m_128347_("x_pos_doma",c.center.f_82479_);
            d.m_128347_("y_pos_doma",c.center.f_82480_); d.m_128347_("z_pos_doma",c.center.f_82481_); }
    }

    /** The cast whose hit is currently running on this thread. */
    public static ShrineCast hit(){return HIT.get();}
    public static boolean hitting(Entity caster){return HIT.get()!=null&&HIT.get().owner.equals(caster.m_20148_());}

    /** Kill eligibility for the narrow window while a shrine hit is running. */
    public static boolean eligible(Entity caster,Entity victim) {
        ShrineCast c=HIT.get();
        // The victim's bounding-box center, not its feet, must lie inside the domain sphere;
        // entities flagged hwb_active, dead or invulnerable ones, and the caster itself are
        // excluded.
        return c!=null&&victim instanceof LivingEntity l&&victim!=caster&&l.m_6084_()&&!victim.m_20147_()
            &&victim.m_9236_()==caster.m_9236_()&&!victim.getPersistentData().m_128471_("hwb_active")
            &&c.contains(victim.m_20191_().m_82399_());
    }

    /** Run one shrine hit, at most once per two ticks, restoring the borrowed NBT fields afterwards. */
    public static void attack(Entity e) {
        ShrineCast c=cast(e); if(c==null)return;
        ServerLevel level=(ServerLevel)e.m_9236_(); long now=level.m_46467_();
        // The slot is claimed before the Failed/Cover check, so a blocked attempt also uses it;
        // with a hit at tick 100, a call at 101 returns and one at 102 runs.
        if(c.lastAttack!=Long.MIN_VALUE&&now-c.lastAttack<2)return; c.lastAttack=now;
        CompoundTag d=e.getPersistentData();
        if(d.m_128471_("Failed")||d.m_128471_("Cover"))return;
        CompoundTag saved=new CompoundTag();
        // Saved values are copies, so the overwrites below cannot alter them.
        for(String key:SCRATCH)if(d.m_128441_(key))saved.m_128365_(key,d.m_128423_(key).m_6426_());
        ShrineCast previous=HIT.get(); HIT.set(c);
        try{
            // Range is twice the radius, so an open domain's 200 radius gives 400.
            d.m_128347_("skill",120); d.m_128347_("Damage",11); d.m_128347_("Range",c.radius*2);
            d.m_128347_("effect",1); d.m_128347_("effectConfirm",0); d.m_128347_("knockback",0);
            for(String key:new String[]{"x_knockback","y_knockback","z_knockback",
                "target_type","projectile_type"})d.m_128347_(key,0);
            for(String key:new String[]{"attack","swing","ExtinctionBlock","onlyLiving","onlyRanged",
                    "ignore","betrayal","noEffect"})d.m_128379_(key,false);
            d.m_128379_("DomainAttack",true);
            ShrineHitVisuals.contact(e,()->RangeAttackProcedure.execute(level,c.center.f_82479_,
                c.center.f_82480_,c.center.f_82481_,e));
        } finally {
            // Keys that were absent before the hit are removed rather than left holding the
            // temporary values.
            for(String key:SCRATCH)if(saved.m_128441_(key))d.m_128365_(key,saved.m_128423_(key)); else d.m_128473_(key);
            // Restoring rather than clearing keeps an outer hit visible if attacks nest.
            if(previous==null)HIT.remove(); else HIT.set(previous);
        }
    }

    public static void end(Entity e){
        // Removing the cached cast makes the next cast() rebuild it from whatever record is then
        // present.
        if(e==null)return; e.getPersistentData().m_128473_(RECORD);
        if(e.m_9236_() instanceof ServerLevel l&&CASTS.containsKey(l))CASTS.get(l).remove(e.m_20148_());
    }

    @SubscribeEvent public static void unload(LevelEvent.Unload e){
        // Dropping the level's entry stops the static map from holding an unloaded level.
        if(e.getLevel() instanceof ServerLevel l)CASTS.remove(l);
    }

    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent e){
        if(e.phase!=TickEvent.Phase.END||!(e.level instanceof ServerLevel level))return;
        var all=CASTS.get(level); if(all==null)return;
        // Owners that cannot be found by UUID in this level, or no longer pass identity(), lose
        // their cast here.
        all.entrySet().removeIf(v->!identity(level.m_8791_(v.getKey())));
        ArrayList<ShrineCast> ordered=new ArrayList<>();
        for(var v:all.values())if(v.open)ordered.add(v);
        if(ordered.isEmpty())return;
        // Rotating by game time changes which cast works first; with three open casts at tick 7
        // the rotation distance is 1, so the last cast moves to the front.
        Collections.rotate(ordered,(int)(level.m_46467_()%ordered.size()));
        // Pending light tasks count as zero unless the chunk source's light engine implements
        // ShrineLightWork.
        int pending=level.m_7726_().m_7827_() instanceof ShrineLightWork work
            ?work.jslop$pendingShrineLightTasks():0;
        ShrineTerrain.Budget budget=new ShrineTerrain.Budget(
            ShrineTerrain.Budget.limit(level.m_46467_(),level.m_7654_().m_129903_(),pending));
        // Each pass gives every open cast up to 128 units of work in turn, and the loop stops once
        // the budget is spent or a whole pass makes no progress.
        while(budget.available()) {
            boolean moved=false;
            for(ShrineCast c:ordered){
                Entity owner=level.m_8791_(c.owner); if(!(owner instanceof LivingEntity living))continue;
                if(owner.getPersistentData().m_128471_("Failed")||owner.getPersistentData().m_128471_("Cover"))continue;
                moved|=c.terrain.work(level,living,budget,128);
                if(!budget.available())break;
            }
            if(!moved)break;
        }
        // Every open cast gets its finishTick, including those skipped above because their owner
        // was missing, not living, or flagged.
        for(ShrineCast c:ordered)c.terrain.finishTick(level,level.m_8791_(c.owner));
    }
    private ShrineEngine() { }
}
