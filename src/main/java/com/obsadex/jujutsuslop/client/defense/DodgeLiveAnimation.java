/*
 * Supplies the dodge pose as a player-animation layer, reading each player's motion from
 * DodgeClient. Every transform query samples DodgeMotion into a reused 7x6 pose buffer, using
 * values 0..2 as rotations and 3..5 as offsets. It then blends the sample with the incoming
 * transform by a weight that fades in and out. The layer is active while the motion exists and is
 * not stopped, the player is alive, DodgeMotion is ready, and age is below travel+8. The
 * first-person pass skips bone 0 and gives bones 3 and 4 separate handling.
 */
package com.obsadex.jujutsuslop.client.defense;

import com.obsadex.jujutsuslop.defense.DodgeRules;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

public final class DodgeLiveAnimation implements IAnimation {
    private final AbstractClientPlayer player;private final float[][]pose=new float[7][6];
    public DodgeLiveAnimation(AbstractClientPlayer player){this.player=player;}
    public boolean isActive(){var motion=DodgeClient.motion(player.m_20148_());return motion!=null&&!motion.stopped&&player.m_6084_()&&DodgeMotion.ready()&&motion.age(0)<motion.stats.travel()+8;}
    /**
     * While active, the layer disables the first-person mode.
     */
    public FirstPersonMode getFirstPersonMode(float partialTick){return isActive()?FirstPersonMode.DISABLED:FirstPersonMode.NONE;}
    public void setupAnim(float partialTick){}
    public Vec3f get3DTransform(String part, TransformType type, float partial, Vec3f value){return transform(part,type,partial,value,FirstPersonMode.isFirstPersonPass());}
    /**
     * Same as get3DTransform, but always takes the first-person branch.
     */
    Vec3f firstPersonTransform(String part,TransformType type,float partialTick,Vec3f value){return transform(part,type,partialTick,value,true);}
    private Vec3f transform(String part,TransformType type,float partial,Vec3f value,boolean firstPerson){
        if(!isActive()||(type!=TransformType.ROTATION&&type!=TransformType.POSITION))return value;
        // The animation frame comes from the partial-tick age and the travel length.
        var motion=DodgeClient.motion(player.m_20148_());float frame=DodgeRules.animationTick(motion.age(partial),motion.stats.travel());
        // Part names not in PARTS leave the value unchanged.
        DodgeMotion.sample(motion.clip,frame,pose);int bone=-1;for(int i=0;i<7;i++)if(DodgeMotion.PARTS[i].equals(part))bone=i;if(bone<0)return value;
        // Blend in over the first tick and out over the last three
        float release=Mth.m_14036_((15f-frame)/3f,0,1),fade=Mth.m_14036_(frame,0,1),weight=fade*release;float[]p=pose[bone];
        // The weight is fade times release: frame 0.5 gives 0.5, and frame 13.5 gives release 0.5.
        // In first person, bone 0 is never changed.
        if(firstPerson&&bone==0)return value;
        if(firstPerson&&(bone==3||bone==4)){
            // A backward clip (positive z) uses fixed rotation targets instead of the sampled
            // ones.
            boolean backward=motion.clip.z>0;
            if(backward&&type==TransformType.ROTATION)return new Vec3f(Mth.m_14179_(weight,value.getX(),p[0]-0.4f),Mth.m_14179_(weight,value.getY(),bone==3?-0.15f:0.15f),Mth.m_14179_(weight,value.getZ(),bone==3?-0.4f:0.4f));
            // The offsets are halved on X and Z and shifted by -1.5 on Y and -6 on Z, all scaled
            // by the weight.
            if(type==TransformType.POSITION)return new Vec3f(value.getX()+p[3]*0.5f*weight,value.getY()+(p[4]-1.5f)*weight,value.getZ()+(p[5]*0.5f-6f)*weight);
            return new Vec3f(Mth.m_14179_(weight,value.getX(),p[0]*0.85f),Mth.m_14179_(weight,value.getY(),p[1]*0.2f),Mth.m_14179_(weight,value.getZ(),p[2]*0.65f));
        }
        // Positions are added scaled by the weight, so weight 0 returns the original value.
        if(type==TransformType.POSITION)return new Vec3f(value.getX()+p[3]*weight,value.getY()+p[4]*weight,value.getZ()+p[5]*weight);
        float rotX=p[0],rotY=p[1],rotZ=p[2];
        // The sampled rotation gets the body yaw relative to the dodge yaw, converted to radians.
        if(bone==0)rotY+=Mth.m_14177_(Mth.m_14189_(partial,player.f_20884_,player.f_20883_)-motion.yaw)*0.017453292F;
        // Adds pitch clamped to ±55 degrees and scaled by 0.65, and head yaw relative to the dodge
        // yaw clamped to ±60 degrees.
        if(bone==1){rotX+=Mth.m_14036_(Mth.m_14179_(partial,player.f_19860_,player.m_146909_()),-55,55)*0.017453292F*0.65f;rotY+=Mth.m_14036_(Mth.m_14177_(Mth.m_14189_(partial,player.f_20886_,player.f_20885_)-motion.yaw),-60,60)*0.017453292F;}
        return new Vec3f(Mth.m_14179_(weight,value.getX(),rotX),Mth.m_14179_(weight,value.getY(),rotY),Mth.m_14179_(weight,value.getZ(),rotZ));
    }
}
