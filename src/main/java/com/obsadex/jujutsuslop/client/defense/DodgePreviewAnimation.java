/*
 * Exposes a sampled dodge pose as a player animation layer for previewing. seek fills the pose
 * buffer from DodgeMotion and enables the layer, and clear disables it. get3DTransform hands the
 * stored rotation or added offset for each part to the animation library. Registration registers
 * this factory and the guard and dodge live factories at client setup, and reloads the clips when
 * renderer layers are added. PreviewRendering hides name tags of entities owned by the open
 * DefenseMotionScreen.
 */
package com.obsadex.jujutsuslop.client.defense;

import com.obsadex.jujutsuslop.JujutsuSlop;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class DodgePreviewAnimation implements IAnimation {
	public static final ResourceLocation ID = new ResourceLocation("jujutsuslop", "dodge_preview");

	/**
	 * One row per entry in DodgeMotion.PARTS: three rotation channels, then three offsets.
	 */
	private final float[][] pose = new float[DodgeMotion.PARTS.length][6];
	private boolean enabled;

	public void seek(DodgeMotion.Direction direction, float tick) {
		DodgeMotion.sample(direction, tick, pose);
		enabled = true;
	}

	public void clear() {
		enabled = false;
	}

	public boolean isActive() {
		// Stays inactive while clips are not loaded, even after seek, because sample leaves the
		// pose untouched in that case.
		return enabled && DodgeMotion.ready();
	}

	@Override
	public void setupAnim(float partial) {}

	@Override
	public Vec3f get3DTransform(String part, TransformType type, float partial, Vec3f original) {
		if(!isActive() || type != TransformType.ROTATION && type != TransformType.POSITION) return original;
		int index = -1;
		for(int i = 0; i < DodgeMotion.PARTS.length; ++i) {
			if(DodgeMotion.PARTS[i].equals(part)) {
				index = i;
				break;
			}
		}
		if(index < 0) return original;
		float[] p = pose[index];
		// Rotation replaces the original outright with the clip's radians, while position adds the
		// clip offset to the original.
		if(type == TransformType.ROTATION) return new Vec3f(p[0], p[1], p[2]);
		return new Vec3f(original.getX() + p[3], original.getY() + p[4], original.getZ() + p[5]);
	}

	@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		@SubscribeEvent
		public static void setup(FMLClientSetupEvent event) {
			event.enqueueWork(() -> PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(new ResourceLocation("jujutsuslop", "guard_live"), 3090, GuardLiveAnimation::new));
			// Each factory is registered through enqueueWork; the preview uses 3200, above the
			// live factories at 3090 and 3100.
			event.enqueueWork(() -> PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(ID, 3200, p -> new DodgePreviewAnimation()));
			event.enqueueWork(() -> PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(new ResourceLocation("jujutsuslop", "dodge_live"), 3100, DodgeLiveAnimation::new));
		}

		@SubscribeEvent
		public static void reload(EntityRenderersEvent.AddLayers event) {
			try {
				// A failed load is logged rather than thrown, which leaves the earlier clips in
				// place.
				DodgeMotion.reload(event.getContext().m_174026_());
			} catch(Exception e) {
				JujutsuSlop.LOGGER.error("Could not load dodge motion clips", e);
			}
		}
	}

	@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
	public static final class PreviewRendering {
		@SubscribeEvent
		public static void name(RenderNameTagEvent event) {
			if(Minecraft.m_91087_().f_91080_ instanceof DefenseMotionScreen screen && screen.ownsPreview(event.getEntity())) {
				// DENY suppresses the name tag only for the entity that the open screen owns.
				event.setResult(Event.Result.DENY);
			}
		}
	}
}
