/*
 * Animation layer that poses a player in a guard stance while their GuardClient pose is raised or
 * was lowered under 4 ticks ago. The blend weight ramps in over 2 ticks after start and out over 4
 * after lowering, then is smoothstepped; 1 tick into a raise gives 0.5, which stays 0.5. Head,
 * body and arm rotations lerp toward fixed values with a slow breathing sway and a recoil that
 * peaks between 0 and 5 ticks after feedback. In first person the body is left alone and the arms
 * move down and back.
 */
package com.obsadex.jujutsuslop.client.defense;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

public final class GuardLiveAnimation implements IAnimation {
 /**
  * Only the player's UUID is used, to look up its pose on each call.
  */
 private final AbstractClientPlayer player; public GuardLiveAnimation(AbstractClientPlayer p){player=p;}
 /**
  * Reports DISABLED while active and NONE otherwise. setupAnim is empty because transform reads
  * the clock and partial tick directly.
  */
 public FirstPersonMode getFirstPersonMode(float partial){return isActive()?FirstPersonMode.DISABLED:FirstPersonMode.NONE;} public void setupAnim(float partial){}
 // Stays active for 4 ticks after lowering so the pose can blend out.
 public boolean isActive(){GuardClient.Pose s=GuardClient.pose(player.m_20148_());return s!=null&&player.m_6084_()&&(s.raised||GuardClient.clock-s.lowered<4);} @Override public Vec3f get3DTransform(String part,TransformType type,float partial,Vec3f original){return transform(part,type,partial,original,FirstPersonMode.isFirstPersonPass());} Vec3f firstPersonTransform(String part,TransformType type,float partial,Vec3f original){return transform(part,type,partial,original,true);} private Vec3f transform(String part,TransformType type,float partial,Vec3f original,boolean first){if(!isActive()||(type!=TransformType.ROTATION&&type!=TransformType.POSITION))return original;var s=GuardClient.pose(player.m_20148_());double t=GuardClient.clock+partial;float w=s.raised?Mth.m_14036_((float)(t-s.start)/2,0,1):Mth.m_14036_(1-(float)(t-s.lowered)/4,0,1);w=w*w*(3-2*w);if(first&&part.equals("body"))return original;if(type==TransformType.POSITION)return first&&(part.equals("rightArm")||part.equals("leftArm"))?new Vec3f(original.getX(),original.getY()-2*w,original.getZ()-3*w):original;float hit=(float)(Math.max(0,1-(t-s.feedbackAt)/5)*Math.sin(Math.min(1,(t-s.feedbackAt)/5)*Math.PI)),breath=(float)Math.sin(t*.12)*.018f;float x=original.getX(),y=original.getY(),z=original.getZ();switch(part){case"head"->{x+=.04f;y+=.08f;}case"body"->{x=.1f-hit*.08f;y=-.18f;}case"rightArm"->{x=-1.38f+breath-hit*.17f;y=-.3f;z=-.35f;}case"leftArm"->{x=-1.55f-breath-hit*.13f;y=.45f;z=.38f;}default->{return original;}}return new Vec3f(Mth.m_14179_(w,original.getX(),x),Mth.m_14179_(w,original.getY(),y),Mth.m_14179_(w,original.getZ(),z));}
}
