/*
 * Runs the field part of a promotion for one player. prepare picks a ritual site from a preplanned
 * location, builds it and records the player's current position as extraction; tick is then called
 * repeatedly to drive the encounter countdown, the seal channel and the extraction hold. Field
 * state lives in the "promotionField" sub-tag of the rank data, next to the "next", "route",
 * "done" and "target" keys read from RankProgression. tick returns true when there is no field
 * state, when a target is tagged, or when the encounter countdown has just run out.
 */
package com.obsadex.jujutsuslop.progression;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class PromotionField {
    static CompoundTag data(ServerPlayer p){return RankProgression.data(p).m_128469_("promotionField");}
    static BlockPos site(ServerPlayer p){return BlockPos.m_122022_(data(p).m_128454_("site"));}
    static boolean prepare(ServerPlayer p){
        // The field tag is replaced by a fresh empty one before any check, so a failed prepare
        // leaves empty field state, which tick treats as nothing to do.
        CompoundTag rank=RankProgression.data(p);CompoundTag d=new CompoundTag();rank.m_128365_("promotionField",d);
        String theme=PromotionAssignments.terrain(rank.m_128451_("next"),rank.m_128451_("route"));BlockPos home=p.m_20183_();
        // Preparation needs a planned "site0" entry under "drySites"; without it nothing is built.
        CompoundTag planned=rank.m_128469_("drySites");if(!planned.m_128441_("site0")) return false;
        BlockPos desired=BlockPos.m_122022_(planned.m_128454_("site0"));
        BlockPos site=MissionLandmarks.findSite(p.m_284548_(),desired);
        // If the landmark search finds nothing, or its result fails the loaded or area checks, a
        // clearing search near the same planned position is used instead.
        if(site==null||!MissionDryRoutes.loaded(p.m_284548_(),site,16)||!MissionDryRoutes.area(p.m_284548_(),site,12))
            site=MissionTerrain.clearing(p.m_284548_(),desired,12,28,Integer.MAX_VALUE);
        if(site==null) return false;
        d.m_128356_("site",site.m_121878_());d.m_128356_("extraction",home.m_121878_());
        MissionLandmarks.build(p.m_284548_(),home,theme,0,true);RitualSites.build(p.m_284548_(),site,theme,rank.m_128451_("route"));
        // The operation tag holds a single node (count 1) at the site, so the node-0 and "closed0"
        // writes in tick refer to this site; its seed comes from the rank token's low bits.
        CompoundTag operation=new CompoundTag();operation.m_128356_("seed",rank.m_128342_("token").getLeastSignificantBits());operation.m_128405_("count",1);operation.m_128356_("site0",site.m_121878_());operation.m_128356_("extraction",home.m_121878_());rank.m_128365_("operation",operation);
        return true;
    }
    static boolean tick(ServerPlayer p){
        CompoundTag rank=RankProgression.data(p);CompoundTag d=data(p);if(d.m_128456_()) return true;
        BlockPos site=site(p),home=BlockPos.m_122022_(d.m_128454_("extraction"));int route=rank.m_128451_("route"),done=rank.m_128451_("done"),total=PromotionAssignments.waves(rank.m_128451_("next"),route);
        // Wisps are refreshed every tenth player tick; the site's wisps take the secured flag so
        // they change once the seal is done.
        if(p.f_19797_%10==0){MissionLandmarks.wisps(p,site,d.m_128471_("secured"),false);MissionLandmarks.wisps(p,home,false,true);}
        if(route!=1&&route!=3&&RankProgression.faction(p)==0) MissionAtmosphere.tick(p,ambient(p));
        if(done>=total){
            if(!d.m_128471_("secured")){
                // For ritual routes 0 and 2 the player must crouch within 4 blocks of the site for
                // SEAL_TICKS consecutive ticks; stepping away or standing resets the channel to 0.
                // Routes 1 and 3 are secured on the first tick after the last wave.
                boolean ritual=route==0||route==2;int held=ritual&&near(p,site,4)&&p.m_6144_()?d.m_128451_("channel")+1:0;d.m_128405_("channel",held);if(ritual&&held<MissionOperationRules.SEAL_TICKS) return false;
                d.m_128379_("secured",true);d.m_128405_("channel",0);MissionOperations.state(p).m_128405_("sealed",1);MissionOperations.state(p).m_128379_("closed0",true);p.m_6330_(SoundEvents.f_144243_,SoundSource.AMBIENT,0.6f,0.8f);p.m_284548_().m_8767_(ParticleTypes.f_123810_,site.m_123341_()+0.5,site.m_123342_()+1,site.m_123343_()+0.5,32,2,0.8,2,0.025);MissionOperations.say(p,"Assignment objective secured. Return to extraction.");
            }
            // Extraction works the same way, with a crouch held within 4 blocks of home for
            // EXTRACT_TICKS ticks; the method still returns false on the tick it completes the
            // rank.
            d.m_128405_("extract",near(p,home,4)&&p.m_6144_()?d.m_128451_("extract")+1:0);if(d.m_128451_("extract")>=MissionOperationRules.EXTRACT_TICKS) RankProgression.complete(p);return false;
        }
        // While a target is tagged, no countdown runs. Otherwise the 100-tick countdown starts
        // only once the player is within 52 blocks, and true is returned on the tick it reaches
        // zero; the next untargeted tick near the site starts it again.
        if(rank.m_128403_("target")) return true;if(d.m_128451_("warning")==0){
            if(!near(p,site,52)) return false;d.m_128405_("warning",100);MissionOperations.node(MissionOperations.state(p),0).m_128379_("opened",true);MissionOperations.say(p,route==1?"Target signature located. Prepare to engage.":"Cursed signatures gathering. Prepare for the next encounter.");p.m_6330_(SoundEvents.f_11736_,SoundSource.AMBIENT,0.4f,0.7f);return false;
        }d.m_128405_("warning",d.m_128451_("warning")-1);return d.m_128451_("warning")==0;
    }
    static MissionCatalog.Mission ambient(ServerPlayer p){
        // An ambient mission is made only for faction 0 on routes 0 and 2 with field state
        // present, matching the condition on the atmosphere call in tick.
        CompoundTag rank=RankProgression.data(p);int route=rank.m_128451_("route");if(data(p).m_128456_()||route==1||route==3||RankProgression.faction(p)!=0) return null;
        return new MissionCatalog.Mission("promotion_roaming","Promotion",Math.max(0,rank.m_128451_("next")-1),"INFESTATION",false,"",new String[0],0,0,new String[0],PromotionAssignments.terrain(rank.m_128451_("next"),route),null);
    }

    /**
     * Squared distance to the block centre is compared with the squared radius, so radius 4
     * accepts up to 16.
     */
    private static boolean near(ServerPlayer p,BlockPos pos,int radius){return p.m_20238_(Vec3.m_82512_(pos))<=radius*radius;}
    private PromotionField() {}
}
