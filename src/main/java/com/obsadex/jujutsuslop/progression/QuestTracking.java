/*
 * Builds the "quest" tag of a player's HUD snapshot: a title, tick count, done/total counts and a
 * list of rows. Each row carries a title, detail text, done flag, progress clamped to 0–1 and an
 * optional packed position. Three cases are tried in order: the debrief return, a catalogued
 * mission read from MissionOperations state, and otherwise a promotion read from rank data and
 * PromotionField. Mission data comes from the party host, while debrief and return-hold values
 * come from the player's own data. When no case applies, an empty quest tag is written.
 */
package com.obsadex.jujutsuslop.progression;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class QuestTracking {
    public static void snapshot(ServerPlayer p, CompoundTag out) {
        MissionAtmosphere.snapshot(p,out);
        // p is rebound to the party host, so mission values are the host's; self and own keep the
        // original player for debrief and return-hold values.
        ServerPlayer self=p;CompoundTag own=RankProgression.data(p);p=PartyMissions.host(p);CompoundTag q=new CompoundTag();ListTag rows=new ListTag();CompoundTag rank=RankProgression.data(p);
        // The return-hold count is shown against 40 ticks, so a hold of 20 gives progress 0.5.
        if(MissionDebrief.active(self)){q.m_128359_("title","Return from assignment");q.m_128405_("ticks",own.m_128451_("debriefTicks"));q.m_128379_("return",true);row(rows,"Return home","Collect items before departure",false,own.m_128451_("returnHold")/40f,null);}
        else if(RankProgression.active(p)&&!MissionInstances.preparing(p)) {
            q.m_128405_("ticks",rank.m_128451_("remaining"));MissionCatalog.Mission m=MissionCatalog.find(rank.m_128461_("missionId"));
            // The total counts one more than the node count, so the extraction row is included.
            if(m!=null){q.m_128359_("title",m.title());CompoundTag d=MissionOperations.state(p);q.m_128405_("done",d.m_128451_("sealed"));q.m_128405_("total",d.m_128451_("count")+1);
                // The first matching state sets the detail: completed, unopened, forming
                // countdown, channel percent, containment, defenders left, relic, then seal.
                // Seconds are (ticks+19)/20, rounding up, so 21 ticks shows 2s. A pending flank on
                // this node overrides the detail.
                for(int i=0;i<d.m_128451_("count");i++){CompoundTag n=MissionOperations.node(d,i);boolean done=d.m_128471_("closed"+i);int alive=MissionOperations.alive(p,i);String detail=done?"Completed":!n.m_128471_("opened")?"Approach to investigate":n.m_128451_("warning")>0?"Signatures forming: "+((n.m_128451_("warning")+19)/20)+"s":n.m_128451_("channel")>0?(m.retrieval()?"Recovering: ":"Sealing: ")+n.m_128451_("channel")+"%":m.kind().equals("CONTAINMENT")?"Crouch when defenders are clear":alive>0?alive+" defenders remain":m.retrieval()?"{use}: Take relic":"Crouch at seal";if(d.m_128441_("flankSite")&&d.m_128451_("flankSite")==i&&d.m_128451_("flankWarning")>0)detail="Flank arriving: "+((d.m_128451_("flankWarning")+19)/20)+"s";row(rows,m.retrieval()?"Retrieve cursed object":m.fieldOperation()?"Seal site "+(i+1):"Defeat "+m.title(),detail,done,n.m_128451_("channel")/100f,MissionOperations.site(d,i));}
                // The return seal is reported ready only once every node is sealed; the extract
                // bar uses channel/60.
                boolean ready=d.m_128451_("sealed")==d.m_128451_("count");if(d.m_128469_("atmosphere").m_128451_("warning")>0)row(rows,"Nearby signatures","Approaching spirits",false,0,null);if(m.retrieval()&&d.m_128451_("pursuitWarning")>0)row(rows,"Relic pursuit","Spirits arrive in "+((d.m_128451_("pursuitWarning")+19)/20)+"s",false,0,null);row(rows,"Extract",ready?"Crouch at the return seal":"Secure the objectives",false,d.m_128451_("channel")/60f,BlockPos.m_122022_(d.m_128454_("extraction")));
            }else{
                // A mission id that resolves to no catalogue entry is treated as a promotion
                // assignment; the wave bar is done over total, floored at 1 to avoid dividing by
                // zero, so 1 of 3 shows one third.
                int grade=rank.m_128451_("next"),route=rank.m_128451_("route"),done=rank.m_128451_("done"),total=PromotionAssignments.waves(grade,route);q.m_128359_("title",PromotionAssignments.title(grade,route,RankProgression.faction(p)));q.m_128405_("done",done);q.m_128405_("total",total);row(rows,"Defeat assigned opponents",done+" / "+total+" completed",done>=total,done/(float)Math.max(1,total),null);
                // The opponent row appears only when the tagged target still resolves to an
                // entity.
                Entity target=rank.m_128403_("target")?RankProgression.missionEntity(p,rank.m_128342_("target")):null;if(target!=null)row(rows,target.m_5446_().getString(),"Current opponent",false,0,target.m_20183_());
                // With field state present, the total gains 2 on ritual routes (cleanse and
                // extract) or 1 otherwise, and done gains 1 once secured; route 2 with three waves
                // thus shows 5 steps. Seal progress is channel/100 and extract progress is
                // extract/60.
                CompoundTag field=PromotionField.data(p);if(!field.m_128456_()){boolean ritual=route==0||route==2,secured=field.m_128471_("secured");q.m_128405_("total",total+(ritual?2:1));q.m_128405_("done",done+(ritual&&secured?1:0));if(done<total&&target==null)row(rows,"Investigate ritual site",field.m_128451_("warning")>0?"Encounter in "+((field.m_128451_("warning")+19)/20)+"s":"Approach the marked site",false,0,PromotionField.site(p));if(ritual)row(rows,"Cleanse ritual source",done<total?"Defeat assigned opponents":secured?"Secured":"Crouch at the seal",secured,field.m_128451_("channel")/100f,PromotionField.site(p));row(rows,"Extract",secured?"Crouch at the return seal":"Complete the assignment",false,field.m_128451_("extract")/60f,BlockPos.m_122022_(field.m_128454_("extraction")));}
                if(rank.m_128403_("observer"))row(rows,"Protect Nanami","Keep the assessor alive",false,0,null);
            }
        }
        // ticksMax is 600 during debrief, 36000 for catalogued missions and 24000 for promotions;
        // the party size is counted from the host.
        if(!q.m_128456_()){q.m_128405_("ticksMax",MissionDebrief.active(self)?600:MissionCatalog.find(rank.m_128461_("missionId"))!=null?36000:24000);q.m_128379_("canReturn",MissionDebrief.canReturn(self));q.m_128405_("returnHold",own.m_128451_("returnHold"));q.m_128405_("party",PartyMissions.participants(p).size());q.m_128365_("rows",rows);out.m_128365_("quest",q);} else out.m_128365_("quest",new CompoundTag());
    }

    /**
     * Progress is clamped to 0–1, so bars never overfill, and a null position leaves the "pos" key
     * out of the row.
     */
    private static void row(ListTag rows,String title,String detail,boolean done,float progress,BlockPos pos){CompoundTag r=new CompoundTag();r.m_128359_("title",title);r.m_128359_("detail",detail);r.m_128379_("done",done);r.m_128350_("progress",Math.max(0,Math.min(1,progress)));if(pos!=null)r.m_128356_("pos",pos.m_121878_());rows.add(r);}
    private QuestTracking() {}
}
