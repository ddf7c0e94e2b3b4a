/*
 * Client half of a guard mechanic. Each tick the guard key state is sent to the server as numbered
 * input packets, and a raise is predicted locally. Server snapshots for any player are turned into
 * Pose records keyed by UUID. Every Pose time is an absolute value of the static client clock,
 * made by adding the server's relative ages and durations to the current clock, so clock, POSES
 * and snapshot are shared by all methods here and by the animation layer. While the local pose is
 * guarding or broken, movement and attack or use input are held back, and an overlay draws the
 * smoothed strain with a status label.
 */
package com.obsadex.jujutsuslop.client.defense;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.ModConfigs;
import com.obsadex.jujutsuslop.client.GuardHudSettings;
import com.obsadex.jujutsuslop.client.hud.HudWidgets;
import com.obsadex.jujutsuslop.defense.GuardRules;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketGuardInput;
import com.obsadex.jujutsuslop.network.PacketGuardInvestment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid="jujutsuslop",value=Dist.CLIENT)
public final class GuardClient {
 /**
  * Key code -1 gives the mapping no default key, and it only conflicts with other in-game
  * bindings. When the sneak option is on, tick and binding also treat the sneak key as the guard
  * key.
  */
 public static final KeyMapping KEY=new KeyMapping("key.jujutsuslop.guard",KeyConflictContext.IN_GAME,InputConstants.Type.KEYSYM,-1,"key.categories.jujutsuslop.defense");
 /**
  * snapshot is the last server tag for the local player. clock advances only while a world and
  * player exist and the game is not paused. sequence starts at -1, so the first input sent is 0,
  * and receive skips pose updates whose ack is below it. held is the last key state sent. loaded
  * becomes true on the first local snapshot and is reset on dimension change, clone and logout.
  * shownStrain keeps the bar's smoothed value between frames.
  */
 public static CompoundTag snapshot=new CompoundTag(); public static final Map<UUID,Pose> POSES=new HashMap<>(); public static long clock; private static int sequence=-1; private static boolean held,loaded; private static ResourceLocation dimension; private static double shownStrain;
 /**
  * All times are clock ticks. lowered starts at -1000 so the animation's 4-tick blend-out is not
  * running before any guard. A serial change whose feedbackAt is at most 2 ticks old plays contact
  * effects. Feedback 3 marks a broken guard.
  */
 public static final class Pose{public boolean raised;public long start,end,recovery,feedbackAt,lowered=-1000,perfect;public int feedback,serial=-1;}
 /**
  * Null when no snapshot or prediction exists for that player yet.
  */
 public static Pose pose(UUID id){return POSES.get(id);}
 /**
  * Returns a clone so callers cannot change the snapshot's array. If the stored ranks fail
  * GuardRules.valid against the stored capacity, five zero ranks are used instead.
  */
 public static int[] ranks(){int[] stored=snapshot.m_128465_("ranks");return GuardRules.valid(stored,snapshot.m_128451_("capacity"))?stored.clone():new int[5];}
 /**
  * Guarding means the local pose is raised and the clock has not yet reached its end tick.
  */
 public static boolean active(){LocalPlayer p=Minecraft.m_91087_().f_91074_;Pose s=p==null?null:pose(p.m_20148_());return s!=null&&s.raised&&clock<s.end;}
 /**
  * Broken means feedback kind 3 with the recovery tick still ahead. binding names the sneak key
  * when the sneak option is on, otherwise the guard key.
  */
 public static boolean broken(){LocalPlayer p=Minecraft.m_91087_().f_91074_;Pose s=p==null?null:pose(p.m_20148_());return s!=null&&s.feedback==3&&clock<s.recovery;} public static String binding(){Minecraft mc=Minecraft.m_91087_();return ModConfigs.GUARD_WITH_SNEAK.get()?mc.f_91066_.f_92090_.m_90863_().getString():KEY.m_90863_().getString();}
 // Server state for a player; for the local player, replies older than the last sent input only refresh the snapshot.
 public static void receive(CompoundTag tag){Minecraft mc=Minecraft.m_91087_();if(tag==null||mc.f_91073_==null||mc.f_91074_==null||!tag.m_128403_("player")||!tag.m_128461_("dimension").equals(mc.f_91073_.m_46472_().m_135782_().toString()))return;UUID id=tag.m_128342_("player");boolean local=id.equals(mc.f_91074_.m_20148_());if(local){snapshot=tag.m_6426_();loaded=true;}if(local&&tag.m_128451_("ack")<sequence)return;Pose s=POSES.computeIfAbsent(id,x->new Pose());boolean raised=tag.m_128471_("raised");if(s.raised&&!raised)s.lowered=clock;s.raised=raised;s.start=clock-tag.m_128451_("age");s.end=clock+tag.m_128451_("remaining");s.perfect=clock+tag.m_128451_("perfect");s.recovery=clock+tag.m_128451_("recovery");s.feedback=tag.m_128451_("feedback");s.feedbackAt=clock-tag.m_128451_("feedbackAge");if(s.serial!=tag.m_128451_("serial")&&s.feedbackAt>=clock-2)contact(mc,id,s.feedback);s.serial=tag.m_128451_("serial");}
 /**
  * Draws a ring of dust 0.65 blocks ahead and 1.25 up, in the vertical plane across the look
  * direction, with a radius of 0.35. Each particle drifts outward at 0.04 of its offset. Kind 2
  * uses 24 particles, kind 3 uses 18, and other kinds use 8. For 8 particles the angle step is
  * 2π/8, about 0.785. Kind 1 plays at volume 0.35, and kind 2 at pitch 1.5.
  */
 private static void contact(Minecraft mc,UUID id,int kind){if(kind<1||mc.f_91073_==null)return;Player p=mc.f_91073_.m_46003_(id);if(p==null)return;Vec3 look=p.m_20154_(),center=p.m_20182_().m_82549_(look.m_82490_(.65)).m_82520_(0,1.25,0),side=look.m_82537_(new Vec3(0,1,0)).m_82541_();DustParticleOptions dust=new DustParticleOptions(new Vector3f(kind==3?.75f:.7f,kind==3?.23f:.85f,kind==3?.37f:1f),kind==2?.85f:.55f);int count=kind==2?24:(kind==3?18:8);for(int i=0;i<count;i++){double angle=i*Math.PI*2/count;Vec3 v=side.m_82490_(Math.cos(angle)*.35).m_82520_(0,Math.sin(angle)*.35,0);mc.f_91073_.m_7106_(dust,center.f_82479_+v.f_82479_,center.f_82480_+v.f_82480_,center.f_82481_+v.f_82481_,v.f_82479_*.04,v.f_82480_*.04,v.f_82481_*.04);}p.m_5496_(kind==3?SoundEvents.f_12347_:(kind==2?SoundEvents.f_144243_:SoundEvents.f_12346_),kind==1?.35f:.6f,kind==2?1.5f:1.1f);}
 // Sends the guard key state on change and every 10 ticks while held, predicting the raise locally.
 @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e){if(e.phase!=TickEvent.Phase.START)return;Minecraft mc=Minecraft.m_91087_();if(mc.f_91073_==null||mc.f_91074_==null||mc.m_91104_())return;clock++;if(!mc.f_91073_.m_46472_().m_135782_().equals(dimension)){dimension=mc.f_91073_.m_46472_().m_135782_();POSES.clear();held=false;loaded=false;ModNetwork.CHANNEL.sendToServer(new PacketGuardInvestment(0,0,0,0));}boolean down=mc.f_91080_==null&&mc.m_91302_()&&mc.f_91074_.m_6084_()&&!mc.f_91074_.m_5833_()&&(KEY.m_90857_()||ModConfigs.GUARD_WITH_SNEAK.get()&&mc.f_91066_.f_92090_.m_90857_());while(KEY.m_90859_());if(down!=held||down&&clock%10==0){boolean edge=down&&!held;held=down;ModNetwork.CHANNEL.sendToServer(new PacketGuardInput(++sequence,down));Pose s=POSES.computeIfAbsent(mc.f_91074_.m_20148_(),x->new Pose());if(!down&&s.raised){s.raised=false;s.lowered=clock;}else if(edge&&loaded&&!DodgeClient.active()&&!broken()&&clock>=s.recovery&&!mc.f_91074_.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())){s.raised=true;s.start=clock;s.end=clock+GuardRules.stats(ranks()).window();s.perfect=clock+GuardRules.stats(ranks()).perfect();}}if(DodgeClient.active()){Pose s=pose(mc.f_91074_.m_20148_());if(s!=null&&s.raised){s.raised=false;s.lowered=clock;}}for(Pose s:POSES.values())if(s.raised&&clock>=s.end){s.raised=false;s.lowered=clock;}POSES.keySet().removeIf(id->mc.f_91073_.m_46003_(id)==null);}
 /**
  * While guarding or broken, one movement input flag is cleared and the entity state is set off
  * each input update. Attack and use-item presses are cancelled without a swing. Clone sets
  * dimension to null, so the next tick treats it as a dimension change: it clears poses and sends
  * a zeroed investment packet. Logout resets all state, including sequence and clock.
  */
 @SubscribeEvent public static void movement(MovementInputUpdateEvent e){if(active()||broken()){e.getInput().f_108572_=false;e.getEntity().m_6858_(false);}} @SubscribeEvent public static void interaction(InputEvent.InteractionKeyMappingTriggered e){if((active()||broken())&&(e.isAttack()||e.isUseItem())){e.setCanceled(true);e.setSwingHand(false);}} @SubscribeEvent public static void clone(ClientPlayerNetworkEvent.Clone e){POSES.clear();dimension=null;loaded=false;held=false;} @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e){POSES.clear();snapshot=new CompoundTag();dimension=null;sequence=-1;loaded=false;held=false;clock=0;shownStrain=0;}
 /**
  * Mod-bus registration of the key and of an overlay drawn above all others, which delegates to
  * hud.
  */
 @Mod.EventBusSubscriber(modid="jujutsuslop",value=Dist.CLIENT,bus=Mod.EventBusSubscriber.Bus.MOD)public static final class GuardRegistration{@SubscribeEvent public static void guardKeys(RegisterKeyMappingsEvent e){e.register(KEY);} @SubscribeEvent public static void guardOverlay(RegisterGuiOverlaysEvent e){e.registerAboveAll("guard",(gui,g,p,w,h)->hud(g,p));}}
 /**
  * The bar eases toward strain divided by the threshold, with the threshold floored at 1, by the
  * factor 1-exp(-0.28·d). For strain 30 and threshold 60 the target is 0.5. The label checks
  * broken, then guarding (perfect while the perfect tick is ahead), then recovering, then held.
  * flash falls from 1 to 0 over 8 ticks after feedback. While guarding, the hint shows the
  * remaining ticks divided by 20; 30 ticks reads "1.5s".
  */
 public static void hud(GuiGraphics g,float pt){Minecraft mc=Minecraft.m_91087_();if(!loaded||mc.f_91074_==null||mc.f_91066_.f_92062_||mc.f_91080_!=null||mc.f_91074_.m_5833_())return;Pose s=pose(mc.f_91074_.m_20148_());double target=snapshot.m_128459_("strain")/Math.max(1,snapshot.m_128459_("threshold"));shownStrain=Mth.m_14139_(1-Math.exp(-Math.max(.001,mc.m_91297_())*.28),shownStrain,target);String label=broken()?"GUARD BROKEN":(active()?(s.perfect>clock?"PERFECT TIMING":"GUARDING"):(s!=null&&clock<s.recovery?"RECOVERING":(held?"RELEASE TO RESET":"GUARD")));double flash=s==null?0:Math.max(0,1-(clock+pt-s.feedbackAt)/8);String hint=binding()+" / Hold guard";if(active())hint=String.format(Locale.ROOT,"%s / %.1fs",binding(),Math.max(0,s.end-clock-pt)/20);drawWidget(g,g.m_280182_(),g.m_280206_(),shownStrain,label,(clock+pt)/20,s==null?0:s.feedback,flash,hint,GuardHudSettings.load());}
 /**
  * The widget is skipped entirely at zero opacity. Strain is clamped to 0..1. Opacity is applied
  * as the shader alpha around a translated and scaled pose, and afterwards the pose is popped and
  * the colour reset to opaque, so later rendering is not tinted.
  */
 public static void drawWidget(GuiGraphics g,int sw,int sh,double strain,String label,double t,int feedback,double flash,String hint,GuardHudSettings settings){if(settings.opacity()<=0)return;Minecraft mc=Minecraft.m_91087_();GuardHudSettings.Bounds b=settings.bounds(sw,sh);strain=Mth.m_14008_(strain,0,1);g.m_280262_();RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();RenderSystem.setShaderColor(1,1,1,(float)settings.opacity());g.m_280168_().m_85836_();g.m_280168_().m_85837_(b.x(),b.y(),0);g.m_280168_().m_85841_((float)b.scale(),(float)b.scale(),1);boolean unavailable=label.contains("BROKEN")||label.contains("RECOVER")||label.contains("RELEASE");HudWidgets.guard(g,strain,label,t,feedback,flash,hint);g.m_280262_();g.m_280168_().m_85849_();RenderSystem.setShaderColor(1,1,1,1);RenderSystem.enableDepthTest();}
}
