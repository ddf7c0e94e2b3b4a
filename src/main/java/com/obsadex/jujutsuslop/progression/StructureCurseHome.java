/*
 * Keeps ordinary and elite curse mobs that are flagged as structure ambients tied to the structure
 * they stand in. A Forge tick handler runs every 5 ticks on flagged mobs and calls keepHome. For
 * an unbound curse, keepHome binds it to the first nearby structure box that contains it, storing
 * a home position and the bounds in persistent data. It then walks or teleports the mob back
 * depending on how far outside the bounds it has strayed, while owned or tamed mobs have that
 * binding stripped.
 */
package com.obsadex.jujutsuslop.progression;

import com.obsadex.jujutsuslop.csm.CsmSpiritParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class StructureCurseHome {
    static final String HOME = "jslop_structure_home", BOUNDS = "jslop_structure_bounds";
    /**
     * Looks up the mob's registry key in the entity catalog; an unknown type returns false, and
     * otherwise only the two curse buckets count.
     */
    public static boolean curse(Mob mob) { var e = JjcEntityCatalog.entries().get(ForgeRegistries.ENTITY_TYPES.getKey(mob.getType())); return e != null && (e.bucket().equals("ORDINARY_CURSES") || e.bucket().equals("ELITE_CURSE_ARCHETYPES")); }
    /**
     * Any owner key, the deployed flag, a promotion contract UUID or a tamed TamableAnimal counts
     * as owned.
     */
    static boolean owned(Mob mob) { var n = mob.getPersistentData(); return n.hasUUID("Owner") || n.contains("OWNER_UUID") || n.contains("jslop_csm_owner") || n.contains("JSLOP_CSM_OWNER") || n.getBoolean("CSM_DEPLOYED") || n.hasUUID("jslop_promotion_contract") || mob instanceof TamableAnimal a && a.isTame(); }
    /**
     * Does nothing for non-curses or owned mobs; home is the mob's current block packed as a long,
     * bounds are stored min corner then max corner, and movement is restricted to 32 blocks around
     * home.
     */
    public static void bind(Mob mob, BoundingBox box) { if (!curse(mob) || owned(mob)) return; var n = mob.getPersistentData(); n.putLong(HOME, mob.blockPosition().asLong()); n.putIntArray(BOUNDS, new int[]{box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()}); mob.restrictTo(mob.blockPosition(), 32); }
    /**
     * Squared distance from pos to the box, zero when inside; max coordinates get +1 because block
     * boxes are inclusive. Example: minX 0, maxX 9, x 15.0 gives max(-15, max(0, 5)) = 5 on that
     * axis.
     */
    public static double distanceSquared(BoundingBox box, Vec3 pos) { double x=Math.max(box.minX()-pos.x,Math.max(0,pos.x-(box.maxX()+1))), y=Math.max(box.minY()-pos.y,Math.max(0,pos.y-(box.maxY()+1))), z=Math.max(box.minZ()-pos.z,Math.max(0,pos.z-(box.maxZ()+1))); return x*x+y*y+z*z; }
    /**
     * Owned flagged mobs still go through keepHome so their binding gets stripped; unowned ones
     * are only kept home when progression worldgen is enabled outside mission instances, otherwise
     * their restriction is dropped.
     */
    @SubscribeEvent public static void living(LivingEvent.LivingTickEvent e) { if (e.getEntity() instanceof Mob mob && mob.level() instanceof ServerLevel level && mob.tickCount % 5 == 0 && mob.getPersistentData().getBoolean("JSLOP_STRUCTURE_AMBIENT")) { if (owned(mob)) keepHome(mob, level); else if (ProgressionWorldgen.enabled(level) && !MissionInstances.isInstance(level.dimension())) keepHome(mob, level); else mob.clearRestriction(); } }
    public static void keepHome(Mob mob, ServerLevel level) {
        if (!mob.isAlive() || !curse(mob)) return; var n = mob.getPersistentData();
        if (owned(mob)) { n.remove(HOME); n.remove(BOUNDS); n.remove("JSLOP_STRUCTURE_AMBIENT"); mob.clearRestriction(); return; }
        if (!n.contains(HOME)) {
            if (mob.tickCount % 100 != 0) return; // look for an enclosing structure only every 100 ticks
            StructureAmbientSpawns.nearby(level, mob.blockPosition()).stream().filter(b->StructureAmbientSpawns.contains(b,mob.blockPosition())).findFirst().ifPresent(b->bind(mob,b));
        }
        // Stops here until a structure has been bound, and also when the bounds array is
        // malformed.
        int[] b = n.getIntArray(BOUNDS); if (b.length != 6 || !n.contains(HOME)) return;
        BoundingBox box = new BoundingBox(b[0],b[1],b[2],b[3],b[4],b[5]); BlockPos home = BlockPos.of(n.getLong(HOME));
        // More than 60 blocks outside the bounds teleports the mob back; more than 24 makes it walk home.
        mob.restrictTo(home,32); double distance = distanceSquared(box, mob.position());
        // Beyond 3600 (60 squared), finds a landing spot, drops combat, teleports with a burst
        // before and after, and zeroes motion and fall distance.
        if (distance > 3600) { BlockPos at = landing(mob, level, home, box); if (at == null) return; clearCombat(mob); CsmSpiritParticles.manifestationBurst(level, mob); mob.teleportTo(at.getX()+.5,at.getY(),at.getZ()+.5); mob.setDeltaMovement(Vec3.ZERO); mob.fallDistance=0; CsmSpiritParticles.manifestationBurst(level, mob); }
        else if (distance > 576 && mob.distanceToSqr(Vec3.atCenterOf(home)) > 144 && mob.tickCount % 20 == 0) { clearCombat(mob); mob.getNavigation().moveTo(home.getX()+.5,home.getY(),home.getZ()+.5,1.15); }
        else if (mob.getTarget() == null && mob.tickCount % 80 == 0 && mob.distanceToSqr(Vec3.atCenterOf(home)) > 576) mob.getNavigation().moveTo(home.getX()+.5,home.getY(),home.getZ()+.5,1);
    }
    /**
     * Drops target, last attacker and current path before a return move.
     */
    private static void clearCombat(Mob mob) { mob.setTarget(null); mob.setLastHurtByMob(null); mob.getNavigation().stop(); }
    private static BlockPos landing(Mob mob, ServerLevel level, BlockPos home, BoundingBox bounds) {
        level.getChunkAt(home); // load the home chunk before searching around it
        // Probes up to 65 columns: ring 0 is home itself, and later rings turn about 2.4 radians
        // each, with radius 4, 8, 12, 16 or 20 cycling by ring % 5; for example, ring 6 has radius
        // 8.
        for (int ring=0; ring<65; ring++) {
            double a=ring*2.399963; int r=ring==0?0:4+(ring%5)*4; BlockPos start=home.offset((int)(Math.cos(a)*r),0,(int)(Math.sin(a)*r));
            // Unloaded columns are skipped rather than loaded.
            if (!level.isLoaded(start)) continue;
            // Checks 34 heights per column: offsets 0, -1, +1, -2, +2 and so on out to +16 and
            // -16, then finally the motion-blocking surface height.
            for (int y=0;y<34;y++) {
                BlockPos p=start.offset(0,y==33 ? level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,start).getY()-start.getY() : (y%2==0?y/2:-(y+1)/2),0);
                // A candidate must lie inside the structure bounds and the world border, and stand
                // on a block whose top face is sturdy.
                if (!StructureAmbientSpawns.contains(bounds,p) || !level.getWorldBorder().isWithinBounds(p) || !level.getBlockState(p.below()).isFaceSturdy(level,p.below(),Direction.UP)) continue;
                // Shifts the mob's current box so its bottom centre sits at p, to test whether it
                // fits there.
                AABB box=mob.getBoundingBox().move(Vec3.atBottomCenterOf(p).subtract(mob.position()));
                if (level.getWorldBorder().isWithinBounds(box) && level.noCollision(mob,box) && !level.containsAnyLiquid(box)) return p;
            }
        }
        // With no fitting spot, keepHome leaves the mob where it is this tick.
        return null;
    }
    private StructureCurseHome() {}
}
