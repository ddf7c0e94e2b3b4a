/*
 * Keeps all client-side Air Freeze state in static maps and lists and turns it into particles,
 * sounds, world geometry, camera kicks and HUD layers. receive() takes each PacketAirFreeze and
 * creates or updates panes, starts bursts and pass-throughs, and records runs. tick() runs at the
 * end of each client tick: it places panes once their entity exists, sheds ambient crystals, fires
 * each burst's particles and sounds after the HITSTOP pause, and drops expired entries. stage()
 * records the camera after particles and, when anything is live, draws three world passes: glass,
 * shockwave and additive light; after the level it runs the full-screen distortion. overlay()
 * draws the HUD from the struck, flash and run timestamps, and clear() resets everything; tick()
 * calls it when the level is gone.
 */
package com.obsadex.jujutsuslop.client.projection;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.ImpactFrame;
import com.obsadex.jujutsuslop.client.ImpactFrameHandler;
import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.network.PacketAirFreeze;
import com.obsadex.jujutsuslop.projection.AirFreeze;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.mcreator.jujutsucraft.entity.FrameEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Client-side visuals and sounds for Air Freeze: the frozen panes, their
 * shatter, the chains they form, runners passing through them, and the screen
 * effects for a player caught in a break.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class AirFreezeFx {
	/** Timings, in ticks. */
	private static final double LIFE = 20;
	/** How long the build takes. */
	private static final double INTRO = 4;
	/** The pause between the break and the shards flying. */
	private static final double HITSTOP = 1.6;
	/** How long a burst is kept. */
	private static final double BURST_LIFE = 46;
	/** Being struck: the screen cracks and the hit-flash. */
	private static final double STRUCK_LIFE = 40;
	/** How long the screen distortion lasts. */
	private static final double SCREEN_LIFE = 26;

	/**
	 * Holds only static members and is never instantiated.
	 */
	private AirFreezeFx() {
	}

	/**
	 * One unseeded generator shared by every effect, so shard layouts, ray directions and particle
	 * spread differ on each break.
	 */
	private static final Random RANDOM = new Random();
	/**
	 * Filled by the registration callbacks and null until then; refracting() and screenPass()
	 * check these before any use.
	 */
	private static ShaderInstance glass;
	private static ShaderInstance shock;
	private static ShaderInstance screen;

	/**
	 * Shader registration sits in its own nested class because it listens on the mod event bus,
	 * while the outer class listens on the default Forge bus.
	 */
	@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		@SubscribeEvent
		public static void shaders(RegisterShadersEvent e) {
			// All three slots are cleared first, so a reload that fails partway leaves none of
			// them holding an instance from an earlier load.
			screen = null;
			shock = null;
			glass = null;
			// The three creations share one try, so an IOException on one skips the ones after it:
			// if shock fails, glass may already be set while screen stays null, and refracting()
			// then still returns false.
			try {
				// Glass and shock are built with one vertex format and screen with another; gv, bv
				// and screenPass must write exactly the attributes of the format their shader was
				// built with.
				e.registerShader(
						new ShaderInstance(e.getResourceProvider(),
								new ResourceLocation("jujutsuslop", "air_freeze_glass"),
								DefaultVertexFormat.f_85819_),
						shader -> glass = shader);
				e.registerShader(
						new ShaderInstance(e.getResourceProvider(),
								new ResourceLocation("jujutsuslop", "air_freeze_shock"),
								DefaultVertexFormat.f_85819_),
						shader -> shock = shader);
				e.registerShader(
						new ShaderInstance(e.getResourceProvider(),
								new ResourceLocation("jujutsuslop", "air_freeze_screen"),
								DefaultVertexFormat.f_85817_),
						shader -> screen = shader);
			} catch (IOException exception) {
				// Without the shaders the world effects fall back to plain quads and
				// the screen pass does not draw.
				JujutsuSlop.LOGGER.error("[JSlop] Air Freeze shaders unavailable: {}", exception.getMessage());
			}
		}
	}

	/**
	 * A standing pane, keyed in PANES by its frame entity id; its geometry fields stay unset until
	 * place() runs, and every renderer skips a pane whose at is null.
	 */
	private static final class Pane {
		final int frame;
		final double born;
		/**
		 * Random value in [0,1) that offsets the phases of jitter, flicker and streaks so panes of
		 * one chain do not move in step; gv also passes it to the glass shader as a colour
		 * channel.
		 */
		final float seed = RANDOM.nextFloat();

		/**
		 * -1 until a packet names an owner; chainKey() then falls back to one chain per frame.
		 */
		int owner = -1;
		/**
		 * Position in the chain from the packet; a higher index makes the pane slightly larger and
		 * raises the build and hum pitch.
		 */
		int index;
		int cast;
		/**
		 * Set only when the packet's placed flag is true; place() then uses it as the centre
		 * instead of the entity position.
		 */
		Vec3 aimed;
		/**
		 * Scale from the packet, floored at 0.3 in receive(); width, height, particle speeds and
		 * ranges all multiply by it.
		 */
		float size = 1F;

		/** Center, right, up and normal. */
		Vec3 at, r, u, n;
		/**
		 * Full width and height in blocks, not half extents: 1.55 and 2.2 times size times the
		 * per-index growth.
		 */
		double w, h;

		/** When the frame went away; -1 while it stands. */
		double gone = -1;
		/** When the frame entity was last seen. */
		double seen;
		/**
		 * Set by burst() or pass(); tick() then drops the pane from PANES on the next tick, while
		 * the Burst keeps its own reference to it.
		 */
		boolean burst;
		/** The late resonance sound has played. */
		boolean resonated;

		/**
		 * born and seen both start at creation, so the 20-tick arrival timeout in tick() counts
		 * from the first placement packet.
		 */
		Pane(int frame, double now) {
			this.frame = frame;
			this.born = now;
			this.seen = now;
		}

		/** World position from pane-space offsets in blocks. */
		Vec3 world(double x, double y, double depth) {
			// r, u and n are unit vectors from the rotated axes in place(), so the offsets are in
			// blocks; for example world(w/2, h/2, 0) is the top-right corner of the unscaled pane.
			return at.m_82549_(r.m_82490_(x)).m_82549_(u.m_82490_(y)).m_82549_(n.m_82490_(depth));
		}
	}

	/** One triangle of the shatter, with everything its flight needs. */
	private static final class Shard {
		/**
		 * Corner positions in pane space, in blocks from the pane centre, taken from the jittered
		 * grid in shards().
		 */
		final float[] x = new float[3], y = new float[3];
		/**
		 * The same corners mapped to 0..1 across the pane, so the glass shader samples the spot
		 * each piece came from.
		 */
		final float[] uu = new float[3], vv = new float[3];
		/**
		 * Centroid of the triangle; shardPoint() rotates the corners around it and moves it along
		 * the flight path.
		 */
		double cx, cy;
		/**
		 * vx and vy are in-plane speeds pointing away from the pane centre, vd is the speed along
		 * the normal; shardPoint() multiplies all three by the same drag-limited travel.
		 */
		double vx, vy, vd;
		/**
		 * Angular speed in radians per tick about axis, with a random sign.
		 */
		double spin;
		/**
		 * Ticks after the pause before the shard vanishes: 20 to 36, cut to 70% for a
		 * pass-through.
		 */
		double life;
		/** Spin axis, kept per shard so it is not rebuilt every frame. */
		final Vector3f axis = new Vector3f();
	}

	/**
	 * One break, made by burst() or pass(); tick() removes it BURST_LIFE ticks after start, and
	 * its particle and sound work runs once in fire().
	 */
	private static final class Burst {
		final Pane p;
		/**
		 * pass() sets this HITSTOP ticks in the past, so the next tick fires it and its shards
		 * start flying at once.
		 */
		final double start;
		/**
		 * Set by fire() so that work runs only once per burst.
		 */
		boolean fired;
		/** Broken by a runner passing through rather than shattered. */
		boolean pass;
		/** Which side of the pane the shards travel to (±1). */
		double side = 1;
		final List<Shard> shards = new ArrayList<>();

		/** {dx, dy, dz, length, growth, bright} */
		final List<double[]> rays = new ArrayList<>();

		/** Crack segments of the ground web: {ax, az, bx, bz, delay, taper}. */
		final List<double[]> groundCracks = new ArrayList<>();

		/** Eight (angle, length) pairs for the flash spikes. */
		final double[] spikes = new double[16];
		/**
		 * Slow rotation of the flash spikes, within ±0.125 radians per tick.
		 */
		final float spin = (RANDOM.nextFloat() - 0.5F) * 0.25F;
		/**
		 * Stays NaN when the downward ray in burst() hits no block; every ground effect checks
		 * isNaN before using it.
		 */
		double groundY = Double.NaN;
		/**
		 * The block that ray hit; fire() uses its texture for ground dust.
		 */
		BlockState ground;
		/**
		 * Marks the chain's first break, which plays two extra sounds and flashes bystanders.
		 */
		boolean first;

		Burst(Pane p, double start) {
			this.p = p;
			this.start = start;
		}
	}

	/** Panes from one cast by one owner, in line. */
	private static final class Chain {
		/**
		 * Taken from the lowest-index pane placed so far; dir is that pane's normal, and every
		 * distance along the chain is measured on it.
		 */
		Vec3 start, dir;
		/**
		 * Starts at the largest int so the first pane placed always sets start, dir and size.
		 */
		int startIndex = Integer.MAX_VALUE;
		/**
		 * Furthest break position projected onto dir; chainLight() draws the beam to far plus 4.5
		 * times size.
		 */
		double far;
		/**
		 * Times of the chain's first and latest break, -1 until one happens; tick() keeps the
		 * chain 16 ticks past last once no pane holds it.
		 */
		double first = -1, last = -1;
		double size = 1;
		/** The local player's look ray enters this chain. */
		boolean primed;
		/**
		 * Index of the pane the look ray enters, -1 while not primed; prime() resets both each
		 * frame.
		 */
		int entry = -1;
		/**
		 * True when the look direction agrees with the order of increasing index, so chainLight()
		 * draws its arrows that way.
		 */
		boolean forward = true;
	}

	/** A runner's trail. */
	private static final class Runner {
		/**
		 * start and end are clock times; end stays -1 until the phase-4 packet.
		 */
		final double start;
		final float size;
		/**
		 * tick() removes a runner 10 ticks after it ended, or 60 ticks after it started whatever
		 * its state.
		 */
		double end = -1;
		/**
		 * Interpolated body positions, oldest first; world() appends to it and keeps at most 48
		 * points.
		 */
		final List<Vec3> trail = new ArrayList<>();

		Runner(double start, float size) {
			this.start = start;
			this.size = size;
		}
	}

	/**
	 * Keyed by the running entity's id; a new phase-3 packet replaces that entity's runner.
	 */
	private static final Map<Integer, Runner> RUNNERS = new HashMap<>();
	/**
	 * Both start at -100 so nothing looks active at startup; a run counts as current while
	 * runSince is after runEnded.
	 */
	private static double runSince = -100;
	private static double runEnded = -100;

	/** Whether the local player is currently running through a chain. */
	public static boolean shunting() {
		// The 100-tick cap ends a run even when no end packet arrives; for example a start at 50
		// with no end reads true until 150.
		double now = SuiteClient.now(0);
		return runSince > runEnded && now - runSince < 100;
	}

	/** While running, the player's own movement input is ignored. */
	@SubscribeEvent
	public static void input(MovementInputUpdateEvent event) {
		// While shunting() holds, both impulse values and two input flags are cleared and the
		// entity's motion is set to the zero vector, so the local player cannot steer mid-run.
		if (!shunting())
			return;
		Input motion = event.getInput();
		motion.f_108567_ = 0;
		motion.f_108566_ = 0;
		motion.f_108572_ = false;
		motion.f_108573_ = false;
		event.getEntity().m_20256_(Vec3.f_82478_);
	}

	/** A spark on an entity caught in a break. */
	private record Hit(Vec3 at, double start, double size, float spin) {
	}

	/**
	 * Keyed by frame entity id; holds placed, waiting and fading panes alike.
	 */
	private static final Map<Integer, Pane> PANES = new HashMap<>();
	private static final List<Burst> BURSTS = new ArrayList<>();
	/**
	 * Keyed by chainKey(); a chain outlives its panes until its last break has played.
	 */
	private static final Map<Long, Chain> CHAINS = new HashMap<>();
	private static final List<Hit> HITS = new ArrayList<>();

	/** Frame entity id -> when a packet last named it. */
	private static final Map<Integer, Double> AIR = new HashMap<>();

	/** Whether a packet has recently named {@code frame} as an Air Freeze pane. */
	public static boolean isAir(int frame) {
		// True for 200 ticks after any packet naming the frame, whatever its phase, since tick()
		// prunes older entries.
		return AIR.containsKey(frame);
	}

	/**
	 * Counts waiting and fading panes too, not only visible ones.
	 */
	public static int panes() {
		return PANES.size();
	}

	public static int bursts() {
		return BURSTS.size();
	}

	/** When the local player was last struck. */
	private static double struckAt = -100;
	/**
	 * Strength of the current strike, 0..1; repeat hits raise it in struck().
	 */
	private static double struckPower;
	/**
	 * Last time impact frames were queued; struck() allows a new set only 20 ticks later.
	 */
	private static double framesAt = -100;
	/**
	 * The HUD flash lasts 6 ticks from flashAt; overlay() inverts the screen when the power is
	 * above 0.45.
	 */
	private static double flashAt = -100;
	private static double flashPower;
	/** Where on screen the strike landed (0..1). */
	private static float struckU = 0.5F, struckV = 0.5F;
	/** Screen crack segments: {x0, y0, x1, y1, growthDelay, width}. */
	private static final List<float[]> SCREEN_CRACKS = new ArrayList<>();

	/**
	 * Degrees added to pitch, yaw and roll in camera(); tick() decays them by 0.74, 0.74 and 0.8
	 * each tick.
	 */
	private static double kickPitch, kickYaw, kickRoll;
	/**
	 * Fraction added to the field of view: 0.2 widens it by 20%; tick() multiplies it by 0.72 each
	 * tick.
	 */
	private static double fovPunch;

	/**
	 * Phases: 0 placed, 1 burst, 2 passed through, 3 run started, 4 run
	 * ended.
	 */
	public static void receive(PacketAirFreeze m) {
		// Packets arriving without a level are dropped entirely, even from AIR.
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null)
			return;
		double now = SuiteClient.now(0);
		// Every phase refreshes the frame's AIR entry, so isAir() also reports frames named only
		// in break or run packets.
		AIR.put(m.frame(), now);

		if (m.phase() == 0) {
			// computeIfAbsent lets repeat placement packets update one pane: owner, index, cast
			// and size are overwritten each time, but place() runs only while at is still null.
			Pane p = PANES.computeIfAbsent(m.frame(), id -> new Pane(id, now));
			p.owner = m.owner();
			p.index = m.index();
			p.cast = m.cast();
			if (m.placed()) {
				p.aimed = new Vec3(m.x(), m.y(), m.z());
			}
			p.size = Math.max(0.3F, m.size());
			Entity f = mc.f_91073_.m_6815_(m.frame());
			// If the entity is not in the client level yet, tick() keeps trying for 20 ticks from
			// the pane's birth.
			if (p.at == null && f != null) {
				place(p, f, mc, now);
			}
		} else if (m.phase() == 1) {
			Pane p = PANES.get(m.frame());
			// A break for an unknown, unplaced or already broken pane is ignored, so a pane
			// shattered locally or passed through is not broken twice.
			if (p != null && p.at != null && !p.burst) {
				burst(p, now);
			}
		} else if (m.phase() == 2) {
			Pane p = PANES.get(m.frame());
			// Same guard as the break: a pass-through only applies to a standing, placed pane.
			if (p != null && p.at != null && !p.burst) {
				pass(p, m.owner(), now);
			}
		} else if (m.phase() == 3) {
			// The runner size is floored at 0.5, so a small trail is still visible.
			RUNNERS.put(m.owner(), new Runner(now, Math.max(0.5F, m.size())));
			// The FOV punch, rumble and glitch belong only to the local player's own run; other
			// runners get just a trail.
			if (mc.f_91074_ != null && m.owner() == mc.f_91074_.m_19879_()) {
				runSince = now;
				fovPunch = Math.max(fovPunch, 0.32);
				SuiteClient.rumble(0.7);
				MaxSpeedFilter.glitch(0.5);
			}
		} else if (m.phase() == 4) {
			Runner r = RUNNERS.get(m.owner());
			if (r != null) {
				r.end = now;
			}
			if (mc.f_91074_ != null && m.owner() == mc.f_91074_.m_19879_()) {
				runEnded = now;
				SuiteClient.rumble(0.9);
				// On a run end the index field acts as a flag: a positive value adds a 0.4 HUD
				// flash.
				if (m.index() > 0) {
					flashAt = now;
					flashPower = 0.4;
				}
			}
		}
	}

	/**
	 * Resets every map, list and timer, and destroys the scene copy so copyScene() builds a fresh
	 * one at the current window size.
	 */
	public static void clear() {
		PANES.clear();
		BURSTS.clear();
		CHAINS.clear();
		HITS.clear();
		AIR.clear();
		SCREEN_CRACKS.clear();
		RUNNERS.clear();
		runEnded = -100;
		runSince = -100;
		flashAt = -100;
		framesAt = -100;
		struckAt = -100;
		fovPunch = 0;
		kickRoll = 0;
		kickYaw = 0;
		kickPitch = 0;
		if (scene != null) {
			scene.m_83930_();
			scene = null;
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent e) {
		// Only the END phase counts, so each tick is handled once.
		if (e.phase != TickEvent.Phase.END)
			return;

		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) {
			// left the world: drop everything
			if (!PANES.isEmpty() || !BURSTS.isEmpty())
				clear();
			// The clear runs only when panes or bursts remain, so it does not repeat on every tick
			// spent outside a level.
			return;
		}
		if (mc.m_91104_())
			return;

		double now = SuiteClient.now(0);

		// Iterates over a snapshot of the panes, so the loop body never works on the live map.
		for (Pane p : new ArrayList<>(PANES.values())) {
			if (p.burst || p.gone >= 0)
				continue;
			Entity f = mc.f_91073_.m_6815_(p.frame);

			// An unplaced pane waits for its entity; after 20 ticks without one it is marked gone
			// and fades out like any other.
			if (p.at == null) {
				if (f != null) {
					place(p, f, mc, now);
				} else if (now - p.born > 20) {
					// it never arrived and it is not coming
					p.gone = now;
				}
				continue;
			}

			// A placed pane tolerates up to 2 ticks without its entity before it counts as gone.
			if (f == null || f.m_213877_()) {
				if (now - p.seen > 2) {
					p.gone = now;
				}
				continue;
			}
			p.seen = now;

			// A LivingEntity frame that passes the m_21224_ check shatters locally without waiting
			// for a break packet; otherwise the pane sheds ambient crystals.
			if (f instanceof LivingEntity l && l.m_21224_()) {
				burst(p, now);
			} else {
				ambient(p, mc, now);
			}
		}

		for (Burst b : BURSTS) {
			// Each burst fires exactly once, the first tick at least HITSTOP after its start.
			if (!b.fired && now - b.start >= HITSTOP) {
				fire(b, mc, now);
			}
		}

		// finished work leaves the lists
		PANES.values().removeIf(p -> p.burst || p.gone >= 0 && now - p.gone > 6);
		// Burst panes leave PANES at once (their Burst keeps them); gone panes stay 6 more ticks,
		// matching the fade in look().
		BURSTS.removeIf(b -> now - b.start > BURST_LIFE);
		HITS.removeIf(h -> now - h.start() > 6);
		// && binds tighter than ||, so a runner goes when it ended over 10 ticks ago or started
		// over 60 ago.
		RUNNERS.values().removeIf(r -> r.end >= 0 && now - r.end > 10 || now - r.start > 60);

		// keep the rush going while the local player is running
		if (mc.f_91074_ != null && now - runSince < 20 && runEnded < runSince) {
			fovPunch = Math.max(fovPunch, 0.22);
			SuiteClient.rumble(0.45);
		}

		// A chain stays while any of its panes does; after that it lives until
		// its last break has played out.
		CHAINS.entrySet().removeIf(entry -> {
			// Checks each chain against every pane's key, so cost grows with chains times panes.
			boolean holding = PANES.values().stream()
					.anyMatch(p -> chainKey(p) == entry.getKey().longValue());
			// With no panes and no break (last < 0) a chain is dropped at once; otherwise it stays
			// until 16 ticks after its last break.
			return !holding && (entry.getValue().last < 0 || now - entry.getValue().last > 16);
		});
		// Frame entries older than 200 ticks leave, so isAir() forgets frames no packet has named
		// lately.
		AIR.values().removeIf(t -> now - t > 200);

		// Geometric decay: a pitch kick of -10 becomes -7.4, then about -5.5; camera() stops
		// applying kicks once the three add up to under 0.02.
		kickPitch *= 0.74;
		kickYaw *= 0.74;
		kickRoll *= 0.8;
		fovPunch *= 0.72;

		// Cracks are cleared only after STRUCK_LIFE, so a hit within that time keeps adding to the
		// old set.
		if (now - struckAt > STRUCK_LIFE)
			SCREEN_CRACKS.clear();
	}

	/** Owner and cast when the owner is known, otherwise one chain per frame. */
	private static long chainKey(Pane p) {
		// Owner in the high 32 bits and cast in the low 32: owner 5, cast 3 gives 5 << 32 | 3 =
		// 21474836483; owner keys are never negative, while -2 - frame is at most -2 for
		// non-negative frame ids, so the two forms do not collide.
		return p.owner >= 0 ? ((long) p.owner) << 32 | (p.cast & 0xFFFFFFFFL) : -2L - p.frame;
	}

	// ── the build ────────────────────────────────────────────────────────────

	private static void place(Pane p, Entity f, Minecraft mc, double now) {
		// The pane's orientation comes from the frame entity, not from the caster.
		float yaw = f.m_146908_(), pitch = f.m_146909_();
		// Default centre: the entity position raised by half its height.
		Vec3 center = f.m_20182_().m_82520_(0, f.m_20206_() / 2F, 0);

		Entity o = p.owner >= 0 ? mc.f_91073_.m_6815_(p.owner) : null;

		// The aimed point from the packet wins; otherwise derive the point in
		// front of the caster, if it is close to the frame entity.
		if (p.aimed != null) {
			center = p.aimed;
		} else if (o != null) {
			// Distance in front of the caster grows 1.5 blocks per index: a caster 0.6 wide and
			// index 2 gives 0.6 + 1 + 3 = 4.6 blocks.
			double dis = o.m_20205_() + 1F + 1.5 * p.index;
			double yr = Math.toRadians(yaw + 90F);
			double pr = Math.toRadians(pitch);
			// The point is measured from 75% of the caster's height along the frame's yaw and
			// pitch.
			Vec3 exact = new Vec3(
					o.m_20185_() + Math.cos(yr) * Math.cos(pr) * dis,
					o.m_20186_() + o.m_20206_() * 0.75 - Math.sin(pr) * dis,
					o.m_20189_() + Math.sin(yr) * Math.cos(pr) * dis);
			// The squared distance is compared with 1.8 squared, so the derived point replaces the
			// entity centre only when it lies within 1.8 blocks.
			if (exact.m_82557_(center) < 1.8 * 1.8) {
				center = exact;
			}
		}

		// the pane faces along the frame's yaw and pitch
		Quaternionf q = new Quaternionf()
				.rotationY((float) -Math.toRadians(yaw))
				.rotateX((float) Math.toRadians(pitch));
		// Yaw about Y then pitch about X turns the unit axes into the pane's right, up and normal
		// vectors.
		p.at = center;
		p.r = vec(new Vector3f(1, 0, 0).rotate(q));
		p.u = vec(new Vector3f(0, 1, 0).rotate(q));
		p.n = vec(new Vector3f(0, 0, 1).rotate(q));

		// later panes in a chain are slightly larger
		double grow = 1 + 0.045 * p.index;
		// Growth is 1 + 0.045 per index: at size 1 and index 4 the factor is 1.18, giving a pane
		// about 1.83 by 2.60 blocks.
		p.w = 1.55 * p.size * grow;
		p.h = 2.2 * p.size * grow;
		// seen restarts here so the 2-tick absence rule counts from placement.
		p.seen = now;

		// the lowest index seen so far defines where the chain starts
		Chain c = CHAINS.computeIfAbsent(chainKey(p), key -> new Chain());
		// A lower index arriving later moves the chain's start, direction and size to that pane.
		if (p.index < c.startIndex) {
			c.startIndex = p.index;
			c.start = center;
			c.dir = p.n;
			c.size = p.size;
		}

		mc.f_91073_.m_7106_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 0, 0, 0);
		// Build pitch rises 0.13 per index from 0.7 and reaches its 2.0 cap at index 10.
		mc.f_91073_.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_144243_,
				SoundSource.PLAYERS, 1.6F, (float) Math.min(2.0, 0.7 + 0.13 * p.index), false);
		mc.f_91073_.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_144053_,
				SoundSource.PLAYERS, 0.8F, 1.5F, false);

		// The loop bound scales with the setting: 8 particles at full, 4 at decreased, and 2 at
		// minimal (i < 1.2).
		float s = (float) particles(mc);
		for (int i = 0; i < 8 * s; i++) {
			double a = RANDOM.nextDouble() * Math.PI * 2;
			// Particles start on an ellipse just outside the edge (0.55 of the full size is 1.1
			// half extents) and move inward at 12% of that offset.
			Vec3 off = p.r.m_82490_(Math.cos(a) * p.w * 0.55).m_82549_(p.u.m_82490_(Math.sin(a) * p.h * 0.55));
			Vec3 v = off.m_82490_(-0.12);
			mc.f_91073_.m_7106_(ParticleTypes.f_175821_, center.f_82479_ + off.f_82479_,
					center.f_82480_ + off.f_82480_, center.f_82481_ + off.f_82481_, v.f_82479_, v.f_82480_,
					v.f_82481_);
		}
	}

	private static Vec3 vec(Vector3f v) {
		return new Vec3(v.x, v.y, v.z);
	}

	private static double particles(Minecraft mc) {
		// Multiplier from the client particle setting: 1 for ALL, 0.5 for DECREASED, 0.15
		// otherwise; every particle count and chance in this class multiplies by it.
		ParticleStatus s = mc.f_91066_.m_231929_().m_231551_();
		return s == ParticleStatus.ALL ? 1 : s == ParticleStatus.DECREASED ? 0.5 : 0.15;
	}

	private static void ambient(Pane p, Minecraft mc, double now) {
		// Age is measured from the pane's first packet, not from its placement.
		double age = now - p.born;

		// At full particles the chance per tick is 70%, at minimal about 10%.
		if (RANDOM.nextDouble() < 0.7 * particles(mc)) {
			// shed crystals off the edges
			double a = RANDOM.nextDouble() * Math.PI * 2;
			// Offsets are 1.1 to 1.6 half extents out and up to 0.4 blocks off the plane, and
			// particles drift back toward the centre.
			double rad = 1.1 + RANDOM.nextDouble() * 0.5;
			Vec3 o = p.r.m_82490_(Math.cos(a) * p.w * 0.5 * rad)
					.m_82549_(p.u.m_82490_(Math.sin(a) * p.h * 0.5 * rad))
					.m_82549_(p.n.m_82490_((RANDOM.nextDouble() - 0.5) * 0.8));
			Vec3 v = o.m_82490_(-0.09);
			// From 260 ticks, when look() starts the thaw, the shed particle type changes.
			mc.f_91073_.m_7106_(age > 260 ? ParticleTypes.f_123803_ : ParticleTypes.f_175821_,
					p.at.f_82479_ + o.f_82479_, p.at.f_82480_ + o.f_82480_, p.at.f_82481_ + o.f_82481_,
					v.f_82479_, v.f_82480_, v.f_82481_);
		}

		// once the pane starts to thaw it hums once
		if (!p.resonated && age >= 260) {
			// Flagged first so the hum plays only once per pane.
			p.resonated = true;
			mc.f_91073_.m_7785_(
					p.at.f_82479_, p.at.f_82480_, p.at.f_82481_, SoundEvents.f_276532_,
					SoundSource.PLAYERS, 0.55F, (float) (0.55 + 0.05 * p.index), false);
		}
	}

	// ── the break ────────────────────────────────────────────────────────────

	private static void burst(Pane p, double now) {
		// Marked broken before anything else, so tick() and receive() stop treating it as
		// standing.
		p.burst = true;
		Minecraft mc = Minecraft.m_91087_();

		// The burst starts now, but its particles and sounds wait for fire() after HITSTOP.
		Burst b = new Burst(p, now);
		shards(b);

		// light rays, biased along the pane's normal
		double size = p.size;
		// A random unit vector plus 0.9..1.5 times the normal, renormalised, so the 30 rays lean
		// toward the +n side; each stores direction, length 0.6..1.7, growth 0.3..0.8 (both times
		// size) and a bright flag.
		for (int i = 0; i < 30; i++) {
			Vec3 d = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian())
					.m_82541_()
					.m_82549_(p.n.m_82490_(0.9 + RANDOM.nextDouble() * 0.6))
					.m_82541_();

			b.rays.add(new double[] { d.f_82479_, d.f_82480_, d.f_82481_, (0.6 + RANDOM.nextDouble() * 1.1) * size,
					(0.3 + RANDOM.nextDouble() * 0.5) * size, RANDOM.nextBoolean() ? 1 : 0 });
		}

		// eight flash spikes, alternating long and short
		for (int i = 0; i < 8; i++) {
			// Slot i covers i/8 of the circle plus up to 0.6 of a slot, so spikes keep their
			// order; even spikes reach 3.4..5.0 and odd ones 1.9..3.5, scaled by size when drawn.
			b.spikes[i * 2] = (i + RANDOM.nextDouble() * 0.6) / 8 * Math.PI * 2;
			b.spikes[i * 2 + 1] = (i % 2 == 0 ? 3.4 : 1.9) + RANDOM.nextDouble() * 1.6;
		}

		// find the ground below for the crack web
		BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(p.at, p.at.m_82492_(0, 5 * size + 1, 0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
		// The ray reaches 5*size + 1 blocks down; with no block hit, groundY stays NaN and no
		// ground effect appears.
		if (hit.m_6662_() == HitResult.Type.BLOCK) {
			// The small lift keeps ground decals off the block face so they do not flicker against
			// it.
			b.groundY = hit.m_82450_().f_82480_ + 0.03;
			b.ground = mc.f_91073_.m_8055_(hit.m_82425_());

			// the web reaches less far the higher the pane stood
			double reach = (3.0 + RANDOM.nextDouble()) * size
					* (1 - (p.at.f_82480_ - b.groundY) / (5 * size + 2) * 0.5);
			// 9 to 13 crack rays of 3 to 5 segments; each segment averages reach/segs, so a ray
			// spans about reach. For size 1 and a pane 3 blocks up, reach is 3..4 times 1 -
			// 3/7*0.5, about 0.79, giving 2.4..3.1 blocks.
			int rays = 9 + RANDOM.nextInt(5);
			for (int i = 0; i < rays; i++) {
				double ang = (i + RANDOM.nextDouble() * 0.7) / rays * Math.PI * 2;
				double x = 0, z = 0;
				int segs = 3 + RANDOM.nextInt(3);
				for (int s = 0; s < segs; s++) {
					double len = reach / segs * (0.6 + RANDOM.nextDouble() * 0.8);
					double a = ang + (RANDOM.nextGaussian() * 0.35);
					// Each segment bends by a Gaussian of about 0.35 radians from the ray's base
					// angle, so the rays wander but keep their direction.
					double nx = x + Math.cos(a) * len, nz = z + Math.sin(a) * len;
					// the delay by segment makes the web grow outward
					b.groundCracks.add(new double[] { x, z, nx, nz, (double) s / segs, 1.0 - (double) s / segs * 0.7 });
					// Each segment starts where the last ended, so the rays stay connected; taper
					// falls from 1 toward 0.3 along a ray.
					x = nx;
					z = nz;
				}
			}
		}

		// the first break of a chain is marked
		Chain c = CHAINS.get(chainKey(p));
		// A break whose chain is already gone from CHAINS skips the first-break mark and the beam
		// data.
		if (c != null) {
			if (c.first < 0) {
				c.first = now;
				b.first = true;
			}
			// how far along the chain the breaks have reached
			if (c.start != null) {
				// far only grows, so an early break farther along the chain keeps the beam long.
				c.far = Math.max(c.far, p.at.m_82546_(c.start).m_82526_(c.dir));
			}
			// last restarts the 16-tick hold in tick() on every break.
			c.last = now;
		}

		BURSTS.add(b);
	}

	private static void shards(Burst b) {
		Pane p = b.p;
		// 5 by 7 cells, each split into two triangles: 70 shards per break.
		int cols = 5, rows = 7;

		double[][] px = new double[cols + 1][rows + 1];
		double[][] py = new double[cols + 1][rows + 1];
		double x0 = -p.w / 2, y0 = -p.h / 2;

		// jittered grid; the border stays straight
		for (int i = 0; i <= cols; i++) {
			for (int j = 0; j <= rows; j++) {
				// Border points are not jittered, so the pieces still fill the pane's rectangle;
				// inner points move at most ±42.5% of a cell, so neighbours stay at least 15% of a
				// cell apart and never cross.
				boolean ex = i == 0 || i == cols, ey = j == 0 || j == rows;
				px[i][j] = x0 + p.w * i / cols + (ex ? 0 : (RANDOM.nextDouble() - 0.5) * p.w / cols * 0.85);
				py[i][j] = y0 + p.h * j / rows + (ey ? 0 : (RANDOM.nextDouble() - 0.5) * p.h / rows * 0.85);
			}
		}

		double diag = Math.hypot(p.w, p.h);
		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				// Each cell gets one of its two diagonals at random, so the cut pattern is not
				// regular.
				double[][] tri = RANDOM.nextBoolean()
						? new double[][] {
								{ px[i][j], py[i][j], px[i + 1][j], py[i + 1][j], px[i + 1][j + 1], py[i + 1][j + 1] },
								{ px[i][j], py[i][j], px[i + 1][j + 1], py[i + 1][j + 1], px[i][j + 1], py[i][j + 1] } }
						: new double[][] {
								{ px[i][j], py[i][j], px[i + 1][j], py[i + 1][j], px[i][j + 1], py[i][j + 1] },
								{ px[i + 1][j], py[i + 1][j], px[i + 1][j + 1], py[i + 1][j + 1], px[i][j + 1],
										py[i][j + 1] } };

				for (double[] t : tri) {
					Shard s = new Shard();
					for (int k = 0; k < 3; k++) {
						s.x[k] = (float) t[k * 2];
						s.y[k] = (float) t[k * 2 + 1];
						// uu and vv map pane-space corners to 0..1 via (coord - min) / extent,
						// matching the UVs of the whole pane quad.
						s.uu[k] = (float) ((t[k * 2] - x0) / p.w);
						s.vv[k] = (float) ((t[k * 2 + 1] - y0) / p.h);
					}

					s.cx = (s.x[0] + s.x[1] + s.x[2]) / 3F;
					s.cy = (s.y[0] + s.y[1] + s.y[2]) / 3F;

					// The floor of 0.05 keeps the division below finite when a centroid lies at
					// the pane centre.
					double d = Math.max(0.05, Math.hypot(s.cx, s.cy));
					// near is 1 at the centre and falls to 0 at two thirds of the diagonal; a
					// corner shard, about half a diagonal out, still gets 0.25.
					double near = Math.max(0, 1 - d / diag * 1.5);

					// shards near the centre fly faster
					double out = (0.14 + RANDOM.nextDouble() * 0.3 + 0.35 * near) * p.size;
					// Dividing by d gives a unit direction away from the centre, so in-plane speed
					// is out regardless of distance.
					s.vx = s.cx / d * out;
					// A small upward bias lifts every shard.
					s.vy = s.cy / d * out + 0.05;
					s.vd = (0.25 + RANDOM.nextDouble() * 0.5 + 0.45 * near) * p.size;

					s.axis.set((float) RANDOM.nextGaussian(), (float) RANDOM.nextGaussian(),
							(float) RANDOM.nextGaussian()).normalize();
					s.spin = (0.3 + RANDOM.nextDouble() * 0.8) * (RANDOM.nextBoolean() ? 1 : -1);

					// Every shard lives 20 to 36 ticks after the pause.
					s.life = 20 + RANDOM.nextDouble() * 16;
					b.shards.add(s);
				}
			}
		}
	}

	private static void fire(Burst b, Minecraft mc, double now) {
		// Set first so this work never repeats for the burst.
		b.fired = true;
		Pane p = b.p;
		Vec3 c = p.at;
		double q = particles(mc);
		double size = p.size;
		ClientLevel level = mc.f_91073_;

		// A pass-through gets only a small directed pop and one sound, with no ground effects,
		// hits, strike or flash.
		if (b.pass) {
			// a pass-through: a small pop towards the side the runner went
			Vec3 push = b.p.n.m_82490_(b.side);
			level.m_7106_(ParticleTypes.f_123747_, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0);
			spray(level, ParticleTypes.f_175821_, c, push, (int) (16 * q), 0.4, 0.9, size);
			spray(level, ParticleTypes.f_123810_, c, push, (int) (8 * q), 0.6, 1.1, size);
			spray(level, ParticleTypes.f_123797_, c, push, (int) (10 * q), 0.5, 1.0, size);
			level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_12317_,
					SoundSource.PLAYERS, 1.0F, 1.4F + RANDOM.nextFloat() * 0.3F, false);
			return;
		}

		// From here on: a full shatter with ring, sprays, ground response, sounds, entity sparks
		// and the local player's reaction.
		level.m_7106_(ParticleTypes.f_235902_, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0);
		level.m_7106_(ParticleTypes.f_123747_, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0);

		// a ring in the pane's plane
		for (int i = 0; i < 20 * q; i++) {
			// The angle divides by the same scaled count, so the ring stays evenly spaced: at 0.15
			// particles three points sit 120 degrees apart.
			double a = (double) i / (20 * q) * Math.PI * 2;
			double sp = (0.35 + RANDOM.nextDouble() * 0.3) * size;
			Vec3 v = p.r.m_82490_(Math.cos(a) * sp).m_82549_(p.u.m_82490_(Math.sin(a) * sp))
					.m_82549_(p.n.m_82490_(0.15 * size));
			level.m_7106_(ParticleTypes.f_123796_, c.f_82479_, c.f_82480_, c.f_82481_, v.f_82479_, v.f_82480_,
					v.f_82481_);
		}
		// Sprays all lean along the pane normal; counts scale with the particle setting and speeds
		// with size.
		spray(level, ParticleTypes.f_175821_, c, p.n, (int) (26 * q), 0.3, 0.7, size);
		spray(level, ParticleTypes.f_123810_, c, p.n, (int) (12 * q), 0.5, 0.9, size);
		spray(level, ParticleTypes.f_175830_, c, p.n, (int) (14 * q), 0.3, 0.6, size);
		spray(level, ParticleTypes.f_123797_, c, p.n, (int) (18 * q), 0.5, 1.0, size);
		// glass fragments from JujutsuCraft, when its particle is available
		try {
			// Any RuntimeException from fetching or spawning this particle skips just these
			// fragments; the rest of the break goes on.
			spray(level, JujutsucraftModParticleTypes.PARTICLE_BROKEN_GLASS_SMALL.get(), c, p.n,
					(int) (12 * q), 0.3, 0.6, size);
		} catch (RuntimeException ignored) {
		}

		// close to the ground, the terrain answers
		if (!Double.isNaN(b.groundY) && c.f_82480_ - b.groundY < 4 * size) {
			// Terrain reacts within 4*size above ground; close falls from 1 at the ground to its
			// 0.25 floor: a pane 2 blocks up at size 1 gives 0.5 and a radius of 5 blocks.
			double close = Mth.m_14008_(1 - (c.f_82480_ - b.groundY) / (4 * size), 0.25, 1);
			TerrainFx.airBurst(new Vec3(c.f_82479_, b.groundY, c.f_82481_), p.n, (3.5 + 3.0 * close) * size, close);
		}
		// Ground dust uses the hit block's own texture through BlockParticleOption.
		if (!Double.isNaN(b.groundY) && b.ground != null && !b.ground.m_60795_()) {
			BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, b.ground);
			for (int i = 0; i < 26 * q; i++) {
				double a = RANDOM.nextDouble() * Math.PI * 2;
				double rr = RANDOM.nextDouble() * 1.6 * size;
				double sp = (0.2 + RANDOM.nextDouble() * 0.35) * size;
				level.m_7106_(dust, c.f_82479_ + Math.cos(a) * rr, b.groundY + 0.1, c.f_82481_ + Math.sin(a) * rr,
						Math.cos(a) * sp, 0.15 + RANDOM.nextDouble() * 0.25, Math.sin(a) * sp);
			}
			// Twelve points on a 0.6-block circle at ground level, moving outward.
			for (int i = 0; i < 12 * q; i++) {
				double a = (double) i / (12 * q) * Math.PI * 2;
				level.m_7106_(ParticleTypes.f_123759_, c.f_82479_ + Math.cos(a) * 0.6, b.groundY + 0.15,
						c.f_82481_ + Math.sin(a) * 0.6, Math.cos(a) * 0.35 * size, 0.02, Math.sin(a) * 0.35 * size);
			}
		}

		// Three layered sounds; the main one gets a random pitch of 0.5..0.7.
		float pitch = 0.5F + RANDOM.nextFloat() * 0.2F;
		level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11983_, SoundSource.PLAYERS, 1.8F, pitch, false);
		level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_12313_, SoundSource.PLAYERS, 0.9F, 0.6F, false);
		level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.7F,
				1.05F + RANDOM.nextFloat() * 0.25F, false);

		// the chain's first break sounds louder
		if (b.first) {
			level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_215771_, SoundSource.PLAYERS,
					1.4F, 1.3F, false);
			level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_144050_, SoundSource.PLAYERS,
					1.6F, 0.6F, false);
		}

		// sparks on living entities nearby
		double reach = 6 * size;
		// Candidates come from the box grown by 6*size around the centre; the caster and entities
		// failing the m_6084_ check are skipped.
		for (LivingEntity l : level.m_45976_(LivingEntity.class, new AABB(c, c).m_82400_(reach))) {
			if (l.m_19879_() == p.owner || !l.m_6084_())
				continue;
			// not on the frames themselves
			if (l instanceof FrameEntity)
				continue;

			// not on the local player in first person
			if (l == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_())
				continue;

			// A spark at 55% of the entity's height, at least 0.6 in size; hitLight draws it for 5
			// ticks.
			HITS.add(new Hit(l.m_20182_().m_82520_(0, l.m_20206_() * 0.55, 0),
					now, Math.max(0.6, l.m_20206_() * 0.6), RANDOM.nextFloat() * 6.28F));
			for (int i = 0; i < 6 * q; i++) {
				level.m_7106_(ParticleTypes.f_123797_, l.m_20185_(), l.m_20186_() + l.m_20206_() * 0.6, l.m_20189_(),
						RANDOM.nextGaussian() * 0.4, RANDOM.nextGaussian() * 0.4, RANDOM.nextGaussian() * 0.4);
			}
		}

		// the local player's part in it

		LocalPlayer me = mc.f_91074_;
		// With no local player, the break stops after its world effects.
		if (me == null)
			return;

		Vec3 eye = me.m_146892_();
		double dist = eye.m_82554_(c);
		// Rumble falls with eye distance: at 10 blocks it is (1.15 - 10/26) * 0.9, about 0.69, and
		// it reaches 0 past about 30 blocks.
		SuiteClient.rumble(Mth.m_14008_(1.15 - dist / 26, 0, 1) * 0.9);

		boolean caster = me.m_19879_() == p.owner;
		Vec3 body = me.m_20182_().m_82520_(0, me.m_20206_() * 0.5, 0);
		double bodyDist = body.m_82554_(c);

		// Anyone but the caster who passes both checks and whose body is within 7*size is struck;
		// power 1.2 - d/(7*size) is clamped to 0.35..1, so 3.5 blocks at size 1 gives 0.7.
		if (!caster && me.m_6084_() && !me.m_5833_() && bodyDist < 7 * size) {
			struck(b, Mth.m_14008_(1.2 - bodyDist / (7 * size), 0.35, 1), now, mc);
		} else if (b.first && dist < 40) {
			// anyone near a chain's first break gets a flash
			flashAt = now;
			// Power falls with eye distance: 0.85 within 14 blocks, 0.45 at 30; only above 0.45,
			// that is closer than 30 blocks, does overlay() invert the screen.
			flashPower = Mth.m_14008_(1.2 - dist / 40, 0, 0.85);
		}
	}

	/** Particles from {@code c}, spread around the direction {@code fwd}. */
	private static void spray(Level level, ParticleOptions type, Vec3 c, Vec3 fwd, int n,
			double min, double max, double size) {
		// A random unit vector plus 0.7 times fwd, renormalised, biases each particle toward fwd;
		// n of zero or less spawns nothing.
		for (int i = 0; i < n; i++) {
			Vec3 d = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian())
					.m_82541_()
					.m_82549_(fwd.m_82490_(0.7))
					.m_82541_();

			// Speed is uniform in min..max, times size.
			double sp = (min + RANDOM.nextDouble() * (max - min)) * size;
			level.m_7106_(type, c.f_82479_, c.f_82480_, c.f_82481_, d.f_82479_ * sp, d.f_82480_ * sp, d.f_82481_ * sp);
		}
	}

	// ── being struck ─────────────────────────────────────────────────────────

	/**
	 * The local player caught in a break: screen cracks, impact frames, sounds
	 * and a camera kick. A hit soon after the last one adds cracks to it
	 * instead of starting over.
	 */
	private static void struck(Burst b, double power, double now, Minecraft mc) {
		// Hits more than 8 ticks apart start over; closer ones add to the current set of cracks.
		boolean fresh = now - struckAt > 8;

		// The pane centre is projected with the camera stored in stage(), so the cracks start
		// where the break appears.
		float[] uv = project(b.p.at);
		// The height is floored at 1 so a zero-height window cannot divide by zero.
		float aspect = (float) mc.m_91268_().m_85441_() / Math.max(1, mc.m_91268_().m_85442_());

		if (fresh) {
			struckAt = now;
			struckPower = power;
			struckU = uv[0];
			struckV = uv[1];
			SCREEN_CRACKS.clear();
			// Crack coordinates are in screen heights with y flipped: u = 0.5 on a 16:9 screen
			// gives x = 0.889, and cracks() times a 1080 height gives 960, the horizontal centre.
			screenCracks(uv[0] * aspect, 1f - uv[1], aspect, 11 + RANDOM.nextInt(5), 1.0);

			// impact frames, at most once per second
			if (now - framesAt > 20) {
				// Three short impact frames queue together, at most once per 20 ticks.
				framesAt = now;
				ImpactFrameHandler.addFrames(
						new ImpactFrame().setDuration(2).setThreshold(0.5f),
						new ImpactFrame().setDuration(2).setInverted(true).setThreshold(0.5f),
						new ImpactFrame().setDuration(1).setThreshold(0.35f).setThresholdLerp(0.2f));
			}

			// These sounds play at the listener rather than at a world position.
			SoundManager sounds = mc.m_91106_();
			sounds.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11983_, 0.45F, 1.0F));
			sounds.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11913_, 0.55F, 0.7F));
			sounds.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12316_, 0.5F, 1.0F));
		} else {
			// A repeat raises the power by 0.1 above the larger value, capped at 1: 0.7 then 0.5
			// gives 0.8.
			struckPower = Math.min(1.0, Math.max(struckPower, power) + 0.1);
			// each further hit throws fresh cracks where it fell
			if (SCREEN_CRACKS.size() < 260)
				screenCracks(uv[0] * aspect, 1f - uv[1], aspect, 3 + RANDOM.nextInt(3), 0.6);
			// The 260-segment cap bounds the list: one fresh hit adds about 60 to 100 segments,
			// and each repeat about 20 to 40.
			mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11983_,
					0.6F + RANDOM.nextFloat() * 0.2F, 0.6F));
		}

		// Repeat hits kick at 45% strength; a fresh hit of power 0.7 moves pitch by -7 degrees.
		double k = fresh ? power : power * 0.45;
		kickPitch -= 10 * k;
		kickYaw += (RANDOM.nextDouble() - 0.5) * 9 * k;
		kickRoll += (RANDOM.nextBoolean() ? 1 : -1) * (5 + RANDOM.nextDouble() * 4) * k;
		fovPunch = Math.max(fovPunch, 0.2 * k);
		// Every strike, fresh or not, rumbles at full strength.
		SuiteClient.rumble(1.0);
	}

	/** Where a world point lands on screen (0..1), using the last captured camera. */
	private static float[] project(Vec3 p) {
		// The point is taken relative to the stored camera, the same camera-relative space the
		// stored view matrix was captured in.
		Vector4f v = new Vector4f((float) (p.f_82479_ - lastCam.f_82479_), (float) (p.f_82480_ - lastCam.f_82480_),
				(float) (p.f_82481_ - lastCam.f_82481_), 1F);
		// JOML's mul applies the matrix to the vector, so this is projection times view times
		// point.
		v.mul(LAST_VIEW).mul(LAST_PROJ);
		// Points behind or almost at the camera (w of 0.05 or less) fall back to the screen
		// centre.
		if (v.w <= 0.05F)
			return new float[] { 0.5F, 0.5F };
		// Clip space is turned into 0..1 with y up and clamped to 0.08..0.92, so the impact never
		// sits on the screen edge.
		return new float[] { Mth.m_14036_((v.x / v.w + 1F) / 2F, 0.08F, 0.92F),
				Mth.m_14036_((v.y / v.w + 1F) / 2F, 0.08F, 0.92F) };
	}

	/** Radial cracks with side branches from (ix, iy), plus two small rings round it. */
	private static void screenCracks(float ix, float iy, float aspect, int rays, double weight) {
		// Rays reach 0.75 times the larger of aspect and 1: at 16:9 that is about 1.33 screen
		// heights, enough to cross the screen.
		double reach = Math.max(aspect, 1F) * 0.75;
		for (int i = 0; i < rays; i++) {
			double ang = (i + RANDOM.nextDouble() * 0.7) / rays * Math.PI * 2;
			double x = ix, y = iy;
			// Each ray has 4 to 6 segments with delay s/segs and width falling to 35% at the tip,
			// so cracks grow outward and thin.
			int segs = 4 + RANDOM.nextInt(3);
			for (int s = 0; s < segs; s++) {
				double len = reach / segs * (0.55 + RANDOM.nextDouble() * 0.8);
				double a = ang + RANDOM.nextGaussian() * 0.3;
				double nx = x + Math.cos(a) * len, ny = y + Math.sin(a) * len;
				float w = (float) (weight * (1 - (double) s / segs * 0.65));
				SCREEN_CRACKS.add(new float[] { (float) x, (float) y, (float) nx, (float) ny, (float) s / segs, w });
				// A 35% chance per segment adds a branch at 0.5..1.1 radians, 40..90% as long and
				// at 55% width, which appears only after the segment it leaves from.
				if (RANDOM.nextDouble() < 0.35) {
					double ba = a + (RANDOM.nextBoolean() ? 1 : -1) * (0.5 + RANDOM.nextDouble() * 0.6);
					double bl = len * (0.4 + RANDOM.nextDouble() * 0.5);
					SCREEN_CRACKS.add(new float[] { (float) nx, (float) ny, (float) (nx + Math.cos(ba) * bl),
							(float) (ny + Math.sin(ba) * bl), (float) (s + 1) / segs, w * 0.55F });
				}
				x = nx;
				y = ny;
			}
		}
		// Two broken rings of 10 chords at radii about 0.045 and 0.115 screen heights, each
		// chord's ends jittered ±25%, with delays 0.1 and 0.3.
		for (int ring = 0; ring < 2; ring++) {
			double r0 = 0.045 + ring * 0.07;
			int n = 10;
			for (int i = 0; i < n; i++) {
				double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
				double ra = r0 * (0.75 + RANDOM.nextDouble() * 0.5);
				double rb = r0 * (0.75 + RANDOM.nextDouble() * 0.5);
				SCREEN_CRACKS.add(new float[] { (float) (ix + Math.cos(a0) * ra), (float) (iy + Math.sin(a0) * ra),
						(float) (ix + Math.cos(a1) * rb), (float) (iy + Math.sin(a1) * rb), 0.1F + ring * 0.2F,
						(float) (weight * 0.7) });
			}
		}
	}

	@SubscribeEvent
	public static void camera(ViewportEvent.ComputeCameraAngles e) {
		// Kicks whose magnitudes add up to under 0.02 degrees are ignored.
		if (Math.abs(kickPitch) + Math.abs(kickYaw) + Math.abs(kickRoll) < 0.02)
			return;
		e.setPitch((float) (e.getPitch() + kickPitch));
		e.setYaw((float) (e.getYaw() + kickYaw));
		e.setRoll((float) (e.getRoll() + kickRoll));
	}

	@SubscribeEvent
	public static void fov(ViewportEvent.ComputeFov e) {
		// The punch multiplies the field of view; below 0.002 it has no effect.
		if (fovPunch > 0.002)
			e.setFOV(e.getFOV() * (1 + fovPunch));
	}

	@SubscribeEvent
	public static void stage(RenderLevelStageEvent e) {
		// Nothing is drawn during an external shadow pass, so the effects cast no shadows and the
		// stored camera is not overwritten.
		if (OculusCompat.isRenderingShadowPass())
			return;
		// The camera is stored even when nothing is drawn, so a strike later in this frame
		// projects with the current view.
		if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			// remember the camera for projecting strikes onto the screen
			LAST_VIEW.set(e.getPoseStack().m_85850_().m_252922_());
			// lastCam is the camera position those two matrices were captured for; project()
			// depends on the three matching.
			LAST_PROJ.set(e.getProjectionMatrix());
			lastCam = e.getCamera().m_90583_();
			if (PANES.isEmpty() && BURSTS.isEmpty() && HITS.isEmpty() && RUNNERS.isEmpty())
				return;
			world(e);
		} else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			// The screen distortion runs after the whole level, so it warps the full rendered
			// scene.
			screenPass(e.getPartialTick());
		}
	}

	private static boolean refracting() {
		// Refraction needs both world shaders and no external shader pack; otherwise plainGlass()
		// and the ring fallback in burstLight() stand in.
		return glass != null && shock != null && !OculusCompat.isShadersActive();
	}

	/** The copy of the rendered scene that the refraction shaders sample. */
	private static TextureTarget scene;

	/** Copies the main target into {@link #scene} and returns its texture id. */
	private static int copyScene() {
		// Saves the current read and draw framebuffer bindings first, so the caller's framebuffer
		// state can be put back.
		RenderTarget main = Minecraft.m_91087_().m_91385_();

		int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);

		// The copy is rebuilt whenever the main target's size changes, for example after a window
		// resize.
		if (scene == null || scene.f_83915_ != main.f_83915_ || scene.f_83916_ != main.f_83916_) {
			if (scene != null)
				scene.m_83930_();
			scene = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
			// GL_LINEAR filtering is set on the copy, so offset lookups by the shaders come out
			// smooth.
			scene.m_83936_(GL11.GL_LINEAR);
		}

		// The main target is bound so the copy below reads from it.
		main.m_83947_(false);
		RenderSystem.activeTexture(GL13.GL_TEXTURE0);
		RenderSystem.bindTexture(scene.m_83975_());
		// glCopyTexSubImage2D copies the bound read framebuffer into the copy's texture, the full
		// width and height of the main target.
		GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, main.f_83915_, main.f_83916_);
		RenderSystem.bindTexture(0);

		// Both bindings go back to what they were before the copy.
		GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
		GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
		return scene.m_83975_();
	}

	/**
	 * The view and projection matrices stored in stage(), read by project().
	 */
	private static final Matrix4f LAST_VIEW = new Matrix4f(), LAST_PROJ = new Matrix4f();
	private static Vec3 lastCam = Vec3.f_82478_;
	/**
	 * M and C are the pose matrix and camera position of the current world() call; v, gv and bv
	 * subtract C and transform by M, so they are valid only inside world().
	 */
	private static Matrix4f M;
	private static Vec3 C;
	/**
	 * Negated camera left and camera up, the basis for billboards that face the viewer.
	 */
	private static Vec3 camRight, camUp;

	private static void world(RenderLevelStageEvent e) {
		Minecraft mc = Minecraft.m_91087_();
		float partial = e.getPartialTick();
		double now = SuiteClient.now(partial);

		// Must be set before any vertex helper runs, since all of them read M and C.
		M = e.getPoseStack().m_85850_().m_252922_();
		C = e.getCamera().m_90583_();

		Vector3f left = e.getCamera().m_252775_();
		Vector3f up = e.getCamera().m_253028_();
		camRight = new Vec3(-left.x, -left.y, -left.z);
		camUp = new Vec3(up.x, up.y, up.z);

		// which of the local player's chains the look ray enters
		prime(mc, partial);

		// extend each active runner's trail from its interpolated position
		for (Map.Entry<Integer, Runner> r : RUNNERS.entrySet()) {
			// Ended runners keep their trail but stop growing.
			if (r.getValue().end >= 0)
				continue;
			Entity who = mc.f_91073_.m_6815_(r.getKey());
			if (who == null)
				continue;
			// Uses the entity's position at the partial tick, raised 55% of its height, so the
			// trail moves smoothly between ticks.
			Vec3 at = who.m_20318_(partial).m_82520_(0, who.m_20206_() * 0.55, 0);
			List<Vec3> t = r.getValue().trail;
			// A point is added only after moving more than 0.3 blocks (0.09 is the squared
			// distance).
			if (t.isEmpty() || t.get(t.size() - 1).m_82557_(at) > 0.09)
				t.add(at);
			// Capped at 48 points; the oldest drops first.
			if (t.size() > 48)
				t.remove(0);
		}

		// The scene is copied once for all panes; without the shaders the glass
		// is drawn plain.
		boolean refract = refracting();
		// The current texture slot is saved so the finally block can restore it.
		int previous = RenderSystem.getShaderTexture(0);
		// The scene is copied once per frame and shared by every pane, shard and shock front.
		int tex = refract ? copyScene() : -1;

		// Depth is tested but, with writing off, not written, so overlapping translucent layers do
		// not hide one another.
		RenderSystem.enableDepthTest();
		RenderSystem.disableCull();
		RenderSystem.enableBlend();
		RenderSystem.depthMask(false);

		// The finally block puts back the texture, depth writing, blending and culling even if
		// drawing throws.
		try {
			// — the glass: standing panes, the pause, and the shards —
			if (refract) {
				// Time is taken modulo 4800 to keep it small for the shader's float uniform.
				glass.m_173356_("Time")
						.m_5985_((float) (now % 4800));
				RenderSystem.setShader(() -> glass);
				RenderSystem.setShaderTexture(0, tex);
			}

			RenderSystem.defaultBlendFunc();
			// Pane and pause quads go in one QUADS batch, shards in a separate TRIANGLES batch,
			// each flushed before the next begins.
			if (refract) {
				BufferBuilder b = Tesselator.m_85913_().m_85915_();
				b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
				for (Pane p : PANES.values())
					if (p.at != null) {
						paneGlass(b, p, now);
					}
				for (Burst bu : BURSTS) {
					double t = now - bu.start;
					// Bursts still in their pause draw as a whole shaking pane instead of shards.
					if (t < HITSTOP) {
						hitstopGlass(b, bu, t);
					}
				}
				Tesselator.m_85913_().m_85914_();

				b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
				for (Burst bu : BURSTS) {
					double t = now - bu.start - HITSTOP;
					// Shards appear only once the pause has ended, with t measured from that
					// moment.
					if (t >= 0) {
						shardGlass(b, bu, t);
					}
				}
				Tesselator.m_85913_().m_85914_();
			} else
				plainGlass(now);

			// — the shockwave, which warps what is behind it —

			double[] fronts = BURSTS.stream().mapToDouble(bu -> now - bu.start - HITSTOP).toArray();
			// The array is indexed like BURSTS, so fronts[i] is the time since burst i's shards
			// started and is negative during the pause.
			if (refract) {
				RenderSystem.setShader(() -> shock);
				RenderSystem.setShaderTexture(0, tex);
				RenderSystem.defaultBlendFunc();

				BufferBuilder b = Tesselator.m_85913_().m_85915_();
				b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
				for (int i = 0; i < BURSTS.size(); i++) {
					// Pass-throughs get no shock front; other bursts get one for 10 ticks.
					if (!BURSTS.get(i).pass && fronts[i] >= 0 && fronts[i] < 10) {
						front(b, BURSTS.get(i), fronts[i]);
					}
				}
				Tesselator.m_85913_().m_85914_();
			}

			// — everything luminous rides on top, additively —

			RenderSystem.setShader(GameRenderer::m_172811_);
			// Additive blending, so every light layer only brightens what is behind it.
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

			BufferBuilder b = Tesselator.m_85913_().m_85915_();
			// All light geometry goes into one triangle batch, so every helper used below must
			// emit whole triangles.
			b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

			for (Chain c : CHAINS.values()) {
				// Chains are drawn first, under the panes and bursts.
				chainLight(b, c, now);
			}

			for (Pane p : PANES.values()) {
				if (p.at != null)
					paneLight(b, p, now);
			}

			for (int i = 0; i < BURSTS.size(); i++) {
				Burst bu = BURSTS.get(i);
				double t = now - bu.start;
				if (t < HITSTOP) {
					hitstopLight(b, bu, t);
				} else {
					// burstLight gets the time since the pause ended plus whether refraction ran,
					// so it can draw the ring in place of the shock front.
					burstLight(b, bu, fronts[i], refract);
				}
			}

			for (Hit h : HITS) {
				hitLight(b, h, now - h.start());
			}

			for (Runner r : RUNNERS.values())
				runnerLight(b, r, now);

			Tesselator.m_85913_().m_85914_();
		} finally {
			RenderSystem.setShaderTexture(0, previous);
			RenderSystem.depthMask(true);
			RenderSystem.defaultBlendFunc();
			RenderSystem.enableCull();
		}
	}

	// ── geometry helpers ─────────────────────────────────────────────────────

	private static void v(BufferBuilder b, Vec3 p, float r, float g, float bl, float a) {
		// Position and colour only; alpha is clamped to 0..1 and r, g, b pass through unclamped.
		b.m_252986_(M, (float) (p.f_82479_ - C.f_82479_),
				(float) (p.f_82480_ - C.f_82480_),
				(float) (p.f_82481_ - C.f_82481_))
				.m_85950_(r, g, bl, Mth.m_14036_(a, 0, 1))
				.m_5752_();
	}

	/** A glass vertex: the colour channels carry crack, seed, white and alpha for the shader. */
	private static void gv(BufferBuilder b, Vec3 p, float u, float vv, float crack, float seed, float white, float a) {
		// The colour channels carry shader data: red is crack, green the pane seed, blue white,
		// alpha alpha; all but seed are clamped to 0..1.
		b.m_252986_(M, (float) (p.f_82479_ - C.f_82479_),
				(float) (p.f_82480_ - C.f_82480_),
				(float) (p.f_82481_ - C.f_82481_))
				.m_7421_(u, vv)
				.m_85950_(Mth.m_14036_(crack, 0, 1), seed, Mth.m_14036_(white, 0, 1), Mth.m_14036_(a, 0, 1))
				.m_5752_();
	}

	/**
	 * Two triangles, c0 c1 c2 and c0 c2 c3, since the light batch uses TRIANGLES mode.
	 */
	private static void quad(BufferBuilder b, Vec3 c0, float a0, Vec3 c1, float a1, Vec3 c2, float a2,
			Vec3 c3, float a3, float r, float g, float bl) {
		v(b, c0, r, g, bl, a0);
		v(b, c1, r, g, bl, a1);
		v(b, c2, r, g, bl, a2);
		v(b, c0, r, g, bl, a0);
		v(b, c2, r, g, bl, a2);
		v(b, c3, r, g, bl, a3);
	}

	/** A strip from a to c across {@code side}, fading out towards its edges. */
	private static void seg(BufferBuilder b, Vec3 a, Vec3 c, Vec3 side, double wa, double wc,
			float r, float g, float bl, float aa, float ac) {
		// Two quads share the centre line at full alpha and fade to 0 at each outer edge, giving a
		// soft strip; widths wa and wc are full widths at each end.
		Vec3 sa = side.m_82490_(wa / 2), sc = side.m_82490_(wc / 2);
		quad(b, a.m_82546_(sa), 0, a, aa, c, ac, c.m_82546_(sc), 0, r, g, bl);
		quad(b, a, aa, a.m_82549_(sa), 0, c.m_82549_(sc), 0, c, ac, r, g, bl);
	}

	/** A strip from a to c, turned to face the camera. */
	private static void ribbon(BufferBuilder b, Vec3 a, Vec3 c, double wa, double wc,
			float r, float g, float bl, float aa, float ac) {
		// The side is the segment crossed with the direction to the camera, so the strip turns its
		// face toward the viewer.
		Vec3 d = c.m_82546_(a);
		Vec3 mid = a.m_82549_(c).m_82490_(0.5);
		Vec3 side = d.m_82537_(C.m_82546_(mid));
		// A segment pointing straight at the camera has no side vector and is skipped.
		if (side.m_82556_() < 1.0e-9)
			return;
		seg(b, a, c, side.m_82541_(), wa, wc, r, g, bl, aa, ac);
	}

	/** A solid strip from a to c lying in the plane with normal n. */
	private static void flat(BufferBuilder b, Vec3 n, Vec3 a, Vec3 c, double w,
			float r, float g, float bl, float alpha) {
		// The side lies in the plane with normal n, at right angles to the segment; a segment
		// along n has none and is skipped.
		Vec3 side = n.m_82537_(c.m_82546_(a));
		if (side.m_82556_() < 1.0e-9)
			return;
		side = side.m_82541_().m_82490_(w / 2);

		quad(b, a.m_82546_(side), alpha, a.m_82549_(side), alpha, c.m_82549_(side), alpha, c.m_82546_(side), alpha,
				r, g, bl);
	}

	/**
	 * A fan of 24 triangles, bright at the centre and alpha 0 at the rim.
	 */
	private static void disc(BufferBuilder b, Vec3 c, Vec3 e1, Vec3 e2, double rad,
			float r, float g, float bl, float alpha) {
		int n = 24;
		for (int i = 0; i < n; i++) {
			double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
			v(b, c, r, g, bl, alpha);
			v(b, c.m_82549_(e1.m_82490_(Math.cos(a0) * rad)).m_82549_(e2.m_82490_(Math.sin(a0) * rad)), r, g, bl, 0);
			v(b, c.m_82549_(e1.m_82490_(Math.cos(a1) * rad)).m_82549_(e2.m_82490_(Math.sin(a1) * rad)), r, g, bl, 0);
		}
	}

	/**
	 * 40 segments; each has an inner and an outer quad peaking at radius rad and fading to 0 at
	 * rad - w and rad + w, with the inner edge floored at 0.
	 */
	private static void ring(BufferBuilder b, Vec3 c, Vec3 e1, Vec3 e2, double rad, double w,
			float r, float g, float bl, float alpha) {
		int n = 40;
		double in = Math.max(0, rad - w), out = rad + w;
		for (int i = 0; i < n; i++) {
			double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
			Vec3 d0 = e1.m_82490_(Math.cos(a0)).m_82549_(e2.m_82490_(Math.sin(a0)));
			Vec3 d1 = e1.m_82490_(Math.cos(a1)).m_82549_(e2.m_82490_(Math.sin(a1)));

			quad(b,
					c.m_82549_(d0.m_82490_(in)), 0,
					c.m_82549_(d1.m_82490_(in)), 0,
					c.m_82549_(d1.m_82490_(rad)), alpha,
					c.m_82549_(d0.m_82490_(rad)), alpha, r, g, bl);
			quad(b,
					c.m_82549_(d0.m_82490_(rad)), alpha,
					c.m_82549_(d1.m_82490_(rad)), alpha,
					c.m_82549_(d1.m_82490_(out)), 0,
					c.m_82549_(d0.m_82490_(out)), 0, r, g, bl);
		}
	}

	// ── pass 1: the pane, tinted glass ───────────────────────────────────────

	private record Look(double scale, Vec3 jitter, float crack, float white, float alpha, double heat) {
	}

	/** Everything that colours a pane this frame; the glass and light passes both read it. */
	private static Look look(Pane p, double now) {
		// e is 0 to 1 over the INTRO ticks of the build.
		double age = now - p.born;
		// At age 2 with INTRO 4, e is 0.5, the scale 1 + 0.38 * 0.25 = 1.095, and alpha sqrt(0.5)
		// * 0.96, about 0.68.
		double e = Mth.m_14008_(age / INTRO, 0, 1);

		// it shrinks into place as it arrives
		double scale = 1 + 0.38 * (1 - e) * (1 - e);

		// a primed chain glows; an old pane thaws, shakes and flickers
		Chain chain = CHAINS.get(chainKey(p));
		// Glow applies only while prime() has marked the chain in this frame.
		boolean primed = chain != null && chain.primed;
		// The thaw ramps from 0 at 260 ticks to 1 at 300.
		double thaw = Mth.m_14008_((age - 260) / 40, 0, 1);
		// Heat swings between 0.3 and 0.6 while primed, with each index out of phase.
		double heat = primed ? 0.45 + 0.15 * Math.sin(now * 0.9 + p.index * 0.7) : 0;

		// The shake grows with thaw squared, up to 0.06*size blocks; at half thaw it is a quarter
		// of that.
		double amp = 0.06 * p.size * thaw * thaw;
		// High, different frequencies on the right and up axes make the shake look random.
		Vec3 jit = p.r.m_82490_(Math.sin(now * 37.1 + p.seed * 11) * amp)
				.m_82549_(p.u.m_82490_(Math.cos(now * 41.3 + p.seed * 7) * amp));

		// The crack value reaches at most 0.4 while standing; hitstopGlass() drives it up to 1.
		float crack = (float) (thaw * 0.4);

		// A white flash fades over the first 2.5 ticks; the added flicker needs heat above 0.5, so
		// only near the peak of a primed glow.
		float white = (float) (Math.max(0, 0.9 * (1 - age / 2.5))
				+ (heat > 0.5 ? 0.12 * (0.5 + 0.5 * Math.sin(now * 3.1 + p.seed * 6)) * heat : 0));

		float alpha = (float) Math.sqrt(e);
		if (thaw > 0) {
			// At full thaw alpha drops by 39% to 65% as it flickers.
			alpha *= (float) (1 - 0.65 * thaw * (0.6 + 0.4 * Math.sin(now * 2.3 + p.seed * 5)));
		}
		if (p.gone >= 0) {
			// A gone pane fades linearly to 0 over 6 ticks, matching its removal in tick().
			alpha *= (float) Math.max(0, 1 - (now - p.gone) / 6);
		}

		return new Look(scale, jit, crack, white, alpha * 0.96F, heat);
	}

	private static void paneGlass(BufferBuilder b, Pane p, double now) {
		// The same Look drives this glass quad and paneLight(), so glass and light shake and fade
		// together.
		Look l = look(p, now);
		glassQuad(b, p, l.scale(), l.jitter(), l.crack(), l.white(), l.alpha());
	}

	private static void glassQuad(BufferBuilder b, Pane p, double s, Vec3 jit, float crack, float white, float alpha) {
		// hw and hh are half extents after scaling, and UVs 0..1 across the corners match the
		// shard UVs from shards().
		double hw = p.w / 2 * s, hh = p.h / 2 * s;
		gv(b, p.world(-hw, -hh, 0).m_82549_(jit), 0, 0, crack, p.seed, white, alpha);
		gv(b, p.world(hw, -hh, 0).m_82549_(jit), 1, 0, crack, p.seed, white, alpha);
		gv(b, p.world(hw, hh, 0).m_82549_(jit), 1, 1, crack, p.seed, white, alpha);
		gv(b, p.world(-hw, hh, 0).m_82549_(jit), 0, 1, crack, p.seed, white, alpha);
	}

	private static void hitstopGlass(BufferBuilder b, Burst bu, double t) {
		// k runs 0..1 over the pause.
		double k = t / HITSTOP;
		// it shakes during the pause
		Vec3 jit = bu.p.r.m_82490_((RANDOM.nextDouble() - 0.5) * 0.08 * bu.p.size)
				.m_82549_(bu.p.u.m_82490_((RANDOM.nextDouble() - 0.5) * 0.08 * bu.p.size));

		// The pane shrinks to 91%, crack rises 0.6 to 1 and white 0.2 to 0.8; the jitter is drawn
		// fresh every frame.
		glassQuad(b, bu.p, 1 - 0.09 * k, jit, (float) (0.6 + 0.4 * k), (float) (0.2 + 0.6 * k), 1);
	}

	/** Where one corner of a shard has got to after {@code t} ticks. */
	private static Vec3 shardPoint(Pane p, Shard s, int k, double t) {
		// The rotation angle grows linearly, spin times t radians.
		Quaternionf q = new Quaternionf().fromAxisAngleRad(s.axis, (float) (s.spin * t));

		// Corners are rotated about the centroid, so the shard spins in place as it flies.
		Vector3f o = new Vector3f((float) (s.x[k] - s.cx), (float) (s.y[k] - s.cy), 0).rotate(q);

		// outward flight slowed by drag, plus a little gravity
		double drag = 1 - Math.exp(-t * 0.09);
		// travel = (1 - e^(-0.09t)) / 0.09 tends to about 11.1 speed units: at t = 10 it is about
		// 6.6.
		double travel = drag / 0.09;

		// Gravity adds -0.018 t squared in world y: 7.2 blocks down after 20 ticks.
		return p.world(s.cx + s.vx * travel + o.x, s.cy + s.vy * travel + o.y,
				s.vd * travel + o.z).m_82520_(0, -0.018 * t * t, 0);
	}

	/** The shards through the glass shader. */
	private static void shardGlass(BufferBuilder b, Burst bu, double t) {
		// White fades from 0.75 over the first 3 ticks after the pause.
		float white = (float) Math.max(0, 0.75 * (1 - t / 3));
		for (Shard s : bu.shards) {
			// Expired shards are skipped but stay in the list until the burst is removed.
			if (t > s.life)
				continue;
			// Alpha fades over each shard's last 8 ticks.
			float a = (float) Mth.m_14008_((s.life - t) / 8, 0, 1);
			for (int k = 0; k < 3; k++) {
				gv(b, shardPoint(bu.p, s, k, t), s.uu[k], s.vv[k], 0, bu.p.seed, white, a);
			}
		}
	}

	/** Without the shaders: plain translucent panes and shards. */
	private static void plainGlass(double now) {
		// Position-colour shader with normal blending; world() switches to additive only
		// afterwards.
		RenderSystem.setShader(GameRenderer::m_172811_);
		RenderSystem.defaultBlendFunc();

		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

		for (Pane p : PANES.values()) {
			if (p.at == null)
				continue;
			Look l = look(p, now);
			double hw = p.w / 2 * l.scale(), hh = p.h / 2 * l.scale();
			// Alpha rises with the flash: 0.22 of the pane alpha at rest, up to 0.72 while white
			// is 1.
			float a = l.alpha() * (0.22F + 0.5F * l.white());
			// White also shifts the tint from pale blue toward white.
			float w = Math.min(1, l.white());

			quad(b,
					p.world(-hw, -hh, 0).m_82549_(l.jitter()), a,
					p.world(hw, -hh, 0).m_82549_(l.jitter()), a,
					p.world(hw, hh, 0).m_82549_(l.jitter()), a,
					p.world(-hw, hh, 0).m_82549_(l.jitter()), a,
					0.7F + 0.3F * w, 0.9F + 0.1F * w, 1);
		}

		for (Burst bu : BURSTS) {
			double t = now - bu.start - HITSTOP;
			// During the pause a fixed 0.8-alpha white pane stands in for the shaking glass.
			if (t < 0) {
				double hw = bu.p.w / 2, hh = bu.p.h / 2;
				quad(b,
						bu.p.world(-hw, -hh, 0), 0.8F,
						bu.p.world(hw, -hh, 0), 0.8F,
						bu.p.world(hw, hh, 0), 0.8F,
						bu.p.world(-hw, hh, 0), 0.8F, 1, 1, 1);
				continue;
			}
			for (Shard s : bu.shards) {
				if (t > s.life)
					continue;
				// Shards are drawn at 35% of the fade used by shardGlass.
				float a = (float) Mth.m_14008_((s.life - t) / 8, 0, 1) * 0.35F;
				for (int k = 0; k < 3; k++)
					v(b, shardPoint(bu.p, s, k, t), 0.78F, 0.93F, 1, a);
			}
		}

		Tesselator.m_85913_().m_85914_();
	}

	// ── pass 2: light ────────────────────────────────────────────────────────

	private static void paneLight(BufferBuilder b, Pane p, double now) {
		// Light reads the same Look as the glass, so both scale, shake and fade as one.
		Look l = look(p, now);
		double age = now - p.born;
		double s = l.scale();
		double hw = p.w / 2 * s, hh = p.h / 2 * s;
		double heat = l.heat();
		float a = l.alpha();
		Vec3 j = l.jitter();
		Vec3 n = p.n;

		// Heat moves the tint from cyan toward white.
		float cr = (float) (0.55 + 0.45 * heat);
		float cg = (float) (0.86 + 0.14 * heat);
		// The pulse stays within 0.85..1.15, and faster while primed.
		double pulse = 0.85 + 0.15 * Math.sin(age * (0.5 + heat * 2.5) + p.seed * 6);

		// the glow around the rim
		for (int i = 0; i < 3; i++) {
			// Three glow rims at 0.05, 0.13 and 0.21 blocks outside, alpha 0.17, 0.085 and 0.057
			// times the pulse.
			double g = 0.05 + i * 0.08;

			rect(b, p, j, -hw - g, -hh - g, hw + g, hh + g, 0.08,
					0.55F, 0.85F, 1, (float) (0.17 / (i + 1) * pulse) * a);
		}
		// the inner glow of a primed pane
		if (heat > 0) {
			// The inner disc grows with heat, from 0.6 to about 0.9 of the smaller half extent.
			disc(b, p.at.m_82549_(j), p.r, p.u, Math.min(hw, hh) * (0.6 + 0.5 * heat),
					cr, cg, 1, (float) (0.32 * heat * pulse) * a);
		}

		// the rim
		rect(b, p, j, -hw, -hh, hw, hh, 0.055, cr, cg, 1, (float) (0.95 * pulse) * a);

		// the inner rail and the holes along both sides
		double inset = Math.min(0.15, p.w * 0.07) * s;
		// inset is 7% of the width capped at 0.15 blocks: width 1.55 gives about 0.11.
		double hole = inset * 0.42;
		// Holes are 42% of the inset, spaced 2.6 hole sizes apart.
		double step = hole * 2.6;

		rect(b, p, j, -hw + inset, -hh + inset * 0.6, hw - inset, hh - inset * 0.6, 0.020,
				0.62F, 0.9F, 1, 0.8F * a);

		// The loop stops before a hole would cross the inner rail near the top.
		for (double y = -hh + inset; y + hole < hh - inset * 0.6; y += step) {
			for (int side = -1; side <= 1; side += 2) {
				double cx = side * (hw - inset / 2);

				rect(b, p, j, cx - hole / 2, y, cx + hole / 2, y + hole, 0.014,
						0.85F, 0.95F, 1, 0.7F * a);
			}
		}

		// corner brackets that fly in during the build
		double e = Mth.m_14008_(age / INTRO, 0, 1);
		// Corner brackets start 1.1*size blocks out and close in quadratically over INTRO.
		double fly = (1 - e) * (1 - e) * 1.1 * p.size;
		double len = 0.32 * p.size;

		for (int sx = -1; sx <= 1; sx += 2) {
			for (int sy = -1; sy <= 1; sy += 2) {
				double x = sx * (hw + 0.12 + fly), y = sy * (hh + 0.12 + fly);
				Vec3 corner = p.world(x, y, 0).m_82549_(j);

				// Brackets fade in over the first 1.5 ticks.
				float ba = (float) (Math.min(1, age / 1.5) * pulse) * a;
				flat(b, n, corner, p.world(x - sx * len, y, 0).m_82549_(j), 0.040, 1, 1, 1, ba);
				flat(b, n, corner, p.world(x, y - sy * len, 0).m_82549_(j), 0.040, 1, 1, 1, ba);
			}
		}

		// cross-hairs on the corners
		for (int sx = -1; sx <= 1; sx += 2) {
			for (int sy = -1; sy <= 1; sy += 2) {
				double x = sx * hw, y = sy * hh;
				// Each cross-hair arm breathes between 0.11 and 0.25 blocks, out of phase per
				// corner.
				double gl = 0.18 + 0.07 * Math.sin(age * 0.7 + sx + sy * 2);

				flat(b, n, p.world(x - gl, y, 0).m_82549_(j), p.world(x + gl, y, 0).m_82549_(j), 0.024, 1, 1, 1,
						0.9F * a);
				flat(b, n, p.world(x, y - gl, 0).m_82549_(j), p.world(x, y + gl, 0).m_82549_(j), 0.024, 1, 1, 1,
						0.9F * a);
			}
		}

		// streaks drawn inward towards the pane
		for (int i = 0; i < 12; i++) {
			double ang = p.seed * 6.28 + i * Math.PI * 2 / 12 + age * 0.03;
			// Each of the 12 streaks loops its phase 0..1, staggered by index.
			double ph = (age * (0.08 + heat * 0.1) + i * 0.37 + p.seed) % 1.0;
			// Distances are in half extents: a streak moves from 2.15 toward 0.25, its tail always
			// 0.45 behind and floored at 0.15.
			double r0 = (1 - ph) * 1.9 + 0.25, r1 = Math.max(0.15, r0 - 0.45);

			Vec3 dir = p.r.m_82490_(Math.cos(ang) * hw).m_82549_(p.u.m_82490_(Math.sin(ang) * hh));

			// Alpha follows sin(pi * phase), so streaks fade in and out at the ends of their path.
			float sa = (float) (Math.sin(Math.PI * ph) * (0.35 + 0.4 * heat)) * a;

			ribbon(b, p.at.m_82549_(dir.m_82490_(r0)).m_82549_(j), p.at.m_82549_(dir.m_82490_(r1)).m_82549_(j),
					0.05 * p.size, 0.015 * p.size, 0.75F, 0.93F, 1, sa, sa * 0.4F);
		}

		// a white flash while it forms
		if (age < 2.5) {
			// A white flash for the first 2.5 ticks, matching the glass flash in look().
			float fa = (float) (0.8 * (1 - age / 2.5)) * a;
			quad(b, p.world(-hw, -hh, 0).m_82549_(j), fa, p.world(hw, -hh, 0).m_82549_(j), fa,
					p.world(hw, hh, 0).m_82549_(j), fa, p.world(-hw, hh, 0).m_82549_(j), fa, 1, 1, 1);
		}
	}

	/** An outlined rectangle in the pane's plane: four flat strips. */
	private static void rect(BufferBuilder b, Pane p, Vec3 j, double x0, double y0, double x1, double y1, double w,
			float r, float g, float bl, float a) {
		// Horizontal edges are extended by half the width so they cover the corners where vertical
		// edges meet them.
		flat(b, p.n, p.world(x0 - w / 2, y0, 0).m_82549_(j), p.world(x1 + w / 2, y0, 0).m_82549_(j), w, r, g, bl, a);
		flat(b, p.n, p.world(x0 - w / 2, y1, 0).m_82549_(j), p.world(x1 + w / 2, y1, 0).m_82549_(j), w, r, g, bl, a);
		flat(b, p.n, p.world(x0, y0, 0).m_82549_(j), p.world(x0, y1, 0).m_82549_(j), w, r, g, bl, a);
		flat(b, p.n, p.world(x1, y0, 0).m_82549_(j), p.world(x1, y1, 0).m_82549_(j), w, r, g, bl, a);
	}

	private static void chainLight(BufferBuilder b, Chain c, double now) {
		// The chain's standing panes are gathered again each frame and sorted by index.
		List<Pane> line = new ArrayList<>();
		for (Pane p : PANES.values()) {
			if (p.at == null || p.burst || p.gone >= 0)
				continue;
			if (CHAINS.get(chainKey(p)) == c)
				line.add(p);
		}
		line.sort((x, y) -> Integer.compare(x.index, y.index));

		// links between the corners of consecutive panes
		for (int i = 0; i + 1 < line.size(); i++) {
			Pane p0 = line.get(i), p1 = line.get(i + 1);
			// Links join only consecutive indices, so a gap from a pane already broken leaves no
			// link across it.
			if (p1.index != p0.index + 1)
				continue;
			// Links fade in over 4 ticks after the later pane's birth, up to 0.4 alpha.
			float a = (float) Math.min(Mth.m_14008_((now - p1.born) / 4, 0, 1), 1) * 0.4F;
			for (int sx = -1; sx <= 1; sx += 2) {
				for (int sy = -1; sy <= 1; sy += 2) {
					Vec3 a0 = p0.world(sx * p0.w / 2, sy * p0.h / 2, 0);
					Vec3 a1 = p1.world(sx * p1.w / 2, sy * p1.h / 2, 0);

					ribbon(b, a0, a1, 0.050, 0.050, 0.55F, 0.85F, 1F, a, a);

					// a bead running along each link
					double ph = (now * 0.12 + i * 0.17 + (sx + 2 * sy) * 0.11) % 1.0;
					// The bead head moves along the link each tick with a tail 18% of the link
					// behind, cut off at the far end.
					Vec3 head = a0.m_82549_(a1.m_82546_(a0).m_82490_(ph));
					ribbon(b, head, a0.m_82549_(a1.m_82546_(a0).m_82490_(Math.min(1, ph + 0.18))),
							0.09, 0.02, 1, 1, 1, a * 1.8F, 0);
				}
			}
		}

		// arrows through a primed chain, from the entry pane in the direction of
		// travel
		if (c.primed && line.size() > 0) {
			// The arrows start at the entry pane, or at the first pane if no standing pane has
			// that index.
			int from = 0;
			for (int i = 0; i < line.size(); i++) {
				if (line.get(i).index == c.entry)
					from = i;
			}
			// The loop walks up or down the sorted line depending on forward.
			for (int i = from; c.forward ? i < line.size() : i >= 0; i += c.forward ? 1 : -1) {
				Pane p = line.get(i);
				Vec3 fwd = p.n.m_82490_(c.forward ? 1 : -1);
				double ph = (now * 0.25 + i * 0.12) % 1.0;
				// Arrow tips slide from 0.4 blocks behind the pane to 0.4 ahead along the travel
				// direction.
				Vec3 tip = p.at.m_82549_(fwd.m_82490_(-0.4 + ph * 0.8));
				Vec3 arm = p.u.m_82490_(0.32 * p.size);
				float a = (float) (Math.sin(Math.PI * ph) * 0.85);

				ribbon(b, tip.m_82546_(fwd.m_82490_(0.3 * p.size)).m_82549_(arm), tip,
						0.070, 0.070, 1, 1, 1, a, a);
				ribbon(b, tip.m_82546_(fwd.m_82490_(0.3 * p.size)).m_82546_(arm), tip,
						0.070, 0.070, 1, 1, 1, a, a);
			}
		}

		// The beam needs a break and a known start.
		if (c.first < 0 || c.start == null)
			return;
		// after the first break: a beam along the chain, its spiral and rings
		double t = now - c.first - HITSTOP;
		// The beam plays for 14 ticks after the first break's pause.
		if (t < 0 || t > 14)
			return;

		double smax = c.size;
		// Length reaches past the furthest break by 4.5 times the chain size.
		double len = c.far + 4.5 * smax;
		Vec3 a = c.start.m_82546_(c.dir.m_82490_(0.6));
		Vec3 z = c.start.m_82549_(c.dir.m_82490_(len));
		float fade = (float) (1 - t / 14);

		// The outer beam widens over time and fades with the shared fade.
		ribbon(b, a, z, 1.6 * smax * (1 + t * 0.08), 0.5 * smax, 0.55F, 0.85F, 1, 0.5F * fade,
				0.1F * fade);

		if (t < 9) {
			// A thin white core fades out over the first 9 ticks.
			ribbon(b, a, z, 0.4 * smax * (1 - t / 9), 0.12 * smax, 1, 1, 1, (float) (1 - t / 9),
					0.3F * (float) (1 - t / 9));
		}

		// a basis around the chain's direction
		Vec3 side = c.dir.m_82537_(new Vec3(0, 1, 0));

		// When dir is almost vertical, crossing with up gives no side, so the x axis is used
		// instead.
		if (side.m_82556_() < 1.0e-4)
			side = c.dir.m_82537_(new Vec3(1, 0, 0));
		side = side.m_82541_();

		// side and over are unit vectors at right angles to dir and to each other.
		Vec3 over = side.m_82537_(c.dir).m_82541_();

		// three spiralling strands
		for (int s0 = 0; s0 < 3; s0++) {
			Vec3 last = null;
			for (double s = 0; s <= len; s += 0.35) {
				// Three strands 2.094 radians apart, a third of a turn, sampled every 0.35 blocks.
				double ang = s * 1.4 + s0 * 2.094 - t * 0.7;
				// The radius wobbles 0.35..0.75 times size and grows over time.
				double rad = (0.55 + 0.2 * Math.sin(s * 0.9 + s0)) * smax * (1 + t * 0.12);

				Vec3 pt = c.start.m_82549_(c.dir.m_82490_(s))
						.m_82549_(side.m_82490_(Math.cos(ang) * rad))
						.m_82549_(over.m_82490_(Math.sin(ang) * rad));

				if (last != null) {
					ribbon(b, last, pt, 0.07 * smax, 0.07 * smax, 0.8F, 0.95F, 1, 0.55F * fade,
							0.55F * fade);
				}
				last = pt;
			}
		}

		for (double s = 0; s < len; s += 2.2 * smax) {
			// k runs 0..1 over 6 ticks, staggered along the chain: the far end starts 2.4 ticks
			// later.
			double k = Mth.m_14008_(t / 6 - s / len * 0.4, 0, 1);
			if (k <= 0 || k >= 1)
				continue;

			ring(b, c.start.m_82549_(c.dir.m_82490_(s + k * 1.5)), side, over, (0.5 + k * 1.6) * smax,
					0.18 * smax * (1 - k), 0.7F, 0.9F, 1, (float) (0.6 * (1 - k)) * fade);
		}
	}

	private static void hitstopLight(BufferBuilder b, Burst bu, double t) {
		Pane p = bu.p;

		// during the pause: a white rim with a glow round it, shrinking slightly
		double k = t / HITSTOP;
		// Same shrink as hitstopGlass(), so light and glass line up.
		double s = 1 - 0.09 * k;
		double hw = p.w / 2 * s, hh = p.h / 2 * s;

		rect(b, p, Vec3.f_82478_, -hw, -hh, hw, hh, 0.08, 1, 1, 1, 1);
		for (int g = 1; g <= 3; g++) {
			rect(b, p, Vec3.f_82478_, -hw - g * 0.10, -hh - g * 0.10,
					hw + g * 0.10, hh + g * 0.10, 0.10, 0.6F, 0.88F, 1, (float) (0.4 / g));
		}
		// and a growing flash behind it
		disc(b, p.at, camRight, camUp, Math.max(p.w, p.h) * (0.5 + 0.4 * k), 1, 1, 1,
				(float) (0.35 + 0.4 * k));
	}

	// ── pass 3: the shockwave front ──────────────────────────────────────────

	/**
	 * The shockwave front for the shock shader: a camera-facing quad, pulled
	 * towards the camera so it covers the front sphere.
	 */
	private static void front(BufferBuilder b, Burst bu, double t) {
		// p runs 0..1 over 10 ticks.
		double p = t / 10;

		double ease = 1 - Math.pow(1 - p, 3);
		// Cubic ease-out to 6*size: at t = 5, p = 0.5 gives 0.875, so the radius is 5.25 at size
		// 1.
		double radius = Math.max(0.3, 6F * bu.p.size * ease);

		Vec3 toCam = C.m_82546_(bu.p.at);
		double dist = toCam.m_82553_();
		// When the camera is inside the front, or nearly, no quad is drawn.
		if (dist < radius * 1.05 + 0.3)
			return;

		Vec3 dir = toCam.m_82490_(1 / dist);
		double shift = radius * 0.85;
		// Moving the quad 0.85 radius toward the camera and scaling it by (dist - shift)/dist
		// keeps the angle it covers on screen the same as a quad of size radius at the burst
		// centre.
		double scale = radius * (dist - shift) / dist;

		Vec3 c = bu.p.at.m_82549_(dir.m_82490_(shift));
		Vec3 rr = camRight.m_82490_(scale), uu = camUp.m_82490_(scale);

		// The front stays fully opaque until p reaches 0.6, then fades.
		float a = (float) Math.min(1, (1 - p) * 2.5);
		float prog = (float) p;
		float k = 1;

		bv(b, c.m_82546_(rr).m_82546_(uu), -1, -1, prog, k, a);
		bv(b, c.m_82549_(rr).m_82546_(uu), 1, -1, prog, k, a);
		bv(b, c.m_82549_(rr).m_82549_(uu), 1, 1, prog, k, a);
		bv(b, c.m_82546_(rr).m_82549_(uu), -1, 1, prog, k, a);
	}

	private static void bv(BufferBuilder b, Vec3 p, float u, float vv, float prog, float k, float a) {
		// UVs span -1..1 across the quad, and the colour channels carry progress, a constant k, 0
		// and alpha for the shock shader.
		b.m_252986_(M, (float) (p.f_82479_ - C.f_82479_),
				(float) (p.f_82480_ - C.f_82480_),
				(float) (p.f_82481_ - C.f_82481_))
				.m_7421_(u, vv)
				.m_85950_(prog, k, 0, a)
				.m_5752_();
	}

	// ── what landed ──────────────────────────────────────────────────────────

	private static void burstLight(BufferBuilder b, Burst bu, double t, boolean refract) {
		Pane p = bu.p;
		Vec3 c = p.at;
		double size = p.size;

		// glowing shards
		if (t < 10) {
			// Glow lasts 10 ticks after the pause; one corner is bright and two dim, so each shard
			// gets a gradient.
			float ga = (float) (0.6 * (1 - t / 10));
			for (Shard s : bu.shards) {
				if (t > s.life)
					continue;
				Vec3 p0 = shardPoint(p, s, 0, t);
				Vec3 p1 = shardPoint(p, s, 1, t);
				Vec3 p2 = shardPoint(p, s, 2, t);
				v(b, p0, 0.85F, 0.95F, 1, ga);
				v(b, p1, 0.85F, 0.95F, 1, ga * 0.2F);
				v(b, p2, 0.85F, 0.95F, 1, ga * 0.2F);
			}
		}

		// the flash
		if (t < 5) {
			// Two camera-facing flash discs: a white core for 5 ticks and a blue halo for 8.
			disc(b, c, camRight, camUp, (1.6 + t * 0.5) * size, 1, 1, 1, (float) (1 - t / 5));
		}
		if (t < 8) {
			disc(b, c, camRight, camUp, (3.4 + t * 0.3) * size, 0.55F, 0.85F, 1, (float) (0.45 * (1 - t / 8)));
		}
		if (t < 5) {
			double k = 1 - t / 5;
			for (int i = 0; i < 8; i++) {
				// Spikes rotate at the burst's spin rate, and their length shrinks with the square
				// root of the remaining fade.
				double ang = bu.spikes[i * 2] + bu.spin * t;
				double len = bu.spikes[i * 2 + 1] * size * Math.sqrt(k);
				Vec3 d = camRight.m_82490_(Math.cos(ang)).m_82549_(camUp.m_82490_(Math.sin(ang)));
				ribbon(b, c, c.m_82549_(d.m_82490_(len)), 0.3 * size * k, 0, 1, 1, 1, (float) k, 0);
			}
		}

		// a ring in the pane's plane
		if (t < 10) {
			double k = t / 10;
			// The plane ring eases out to 6.1*size over 10 ticks as its width shrinks.
			ring(b, c, p.r, p.u, (0.6 + (1 - Math.pow(1 - k, 2)) * 5.5) * size, (0.35 * (1 - k) + 0.05) * size,
					0.75F, 0.93F, 1, (float) (0.85 * (1 - k)));
		}

		// rings travelling off along the normal
		for (int i = 0; i < 3; i++) {
			// Three rings staggered 1.6 ticks apart, each lasting 12 ticks and moving
			// 0.5..5.5*size along the normal on the burst's side.
			double k = (t - i * 1.6) / 12;
			if (k < 0 || k > 1)
				continue;
			ring(b, c.m_82549_(p.n.m_82490_((0.5 + k * 5) * size * bu.side)), p.r, p.u, (0.4 + k * 3.2) * size,
					(0.25 * (1 - k) + 0.04) * size, 0.7F, 0.9F, 1, (float) (0.7 * (1 - k)));
		}

		// A pass-through stops here: no fallback front, rays or ground effects.
		if (bu.pass)
			return;

		// without the shock shader, the front is a plain ring
		if (!refract && t < 10) {
			// Without refraction, a flat ring follows the same radius curve the shock shader's
			// front uses.
			double k = t / 10;
			ring(b, c, camRight, camUp, Math.max(0.3, 6 * size * (1 - Math.pow(1 - k, 3))),
					(0.5 * (1 - k) + 0.05) * size, 0.7F, 0.9F, 1, (float) (0.6 * (1 - k)));
		}

		// the rays
		if (t < 8) {
			double k = t / 8;
			for (double[] r : bu.rays) {
				Vec3 d = new Vec3(r[0], r[1], r[2]);
				// Each ray head starts at its length and moves out at 2.2 times its growth per
				// tick; the tail shortens to nothing over 8 ticks.
				Vec3 head = c.m_82549_(d.m_82490_(r[3] + t * r[4] * 2.2));
				Vec3 tail = head.m_82546_(d.m_82490_(r[3] * 1.6 * (1 - k)));
				float w = r[5] > 0 ? 1 : 0.7F;
				ribbon(b, tail, head, 0.02 * size, 0.09 * size * (1 - k), w, 0.95F, 1, 0,
						(float) (0.9 * (1 - k)));
			}
		}

		// on the ground: a ring, frost and the crack web
		if (!Double.isNaN(bu.groundY)) {
			Vec3 g = new Vec3(c.f_82479_, bu.groundY, c.f_82481_);
			Vec3 ex = new Vec3(1, 0, 0);
			Vec3 ez = new Vec3(0, 0, 1);
			// hgt is 1 at ground level and falls with height to a floor of 0.3, weakening every
			// ground effect.
			double hgt = Mth.m_14008_(1 - (c.f_82480_ - bu.groundY) / (5 * size + 1), 0.3, 1);
			if (t < 14) {
				double k = t / 14;
				ring(b, g, ex, ez, (0.5 + (1 - Math.pow(1 - k, 2)) * 7 * size) * hgt,
						(0.45 * (1 - k) + 0.05) * size, 0.7F, 0.9F, 1, (float) (0.8 * (1 - k) * hgt));
			}
			// Frost fades linearly over 40 ticks.
			float frost = (float) (0.32 * hgt * Mth.m_14008_(1 - t / 40, 0, 1));
			if (frost > 0) {
				disc(b, g, ex, ez, 3.4 * size * hgt, 0.5F, 0.82F, 1, frost);
			}
			// The crack web holds full alpha until 20 ticks and fades to 0 at 38.
			float ca = (float) (0.95 * hgt * Mth.m_14008_((38 - t) / 18, 0, 1));
			if (ca > 0) {
				for (double[] k : bu.groundCracks) {
					// A segment with delay d starts growing at t = 3d and is complete 1.25 ticks
					// later: delay 0.5 grows from 1.5 to 2.75.
					double grow = Mth.m_14008_((t / 3 - k[4]) * 2.4, 0, 1);
					if (grow <= 0)
						continue;
					Vec3 a = g.m_82520_(k[0], 0, k[1]);
					Vec3 z = g.m_82520_(k[0] + (k[2] - k[0]) * grow, 0, k[1] + (k[3] - k[1]) * grow);
					// A thin white core and a wider, dimmer blue glow, both tapered by the
					// segment's taper.
					flat(b, new Vec3(0, 1, 0), a, z, 0.07 * k[5] * size, 1, 1, 1, ca);
					flat(b, new Vec3(0, 1, 0), a, z, 0.26 * k[5] * size, 0.55F, 0.85F, 1, ca * 0.3F);
				}
			}
		}
	}

	private static void hitLight(BufferBuilder b, Hit h, double t) {
		if (t > 5)
			return;
		// The spark lasts 5 ticks, shrinking with k.
		double k = 1 - t / 5;
		double s = h.size();
		disc(b, h.at(), camRight, camUp, (0.8 + t * 0.2) * s, 1, 1, 1, (float) (0.8 * k));
		for (int i = 0; i < 6; i++) {
			// Six spikes 60 degrees apart from the stored spin, long and short in turn.
			double ang = h.spin() + i * Math.PI / 3;
			double len = (i % 2 == 0 ? 1.8 : 1.1) * s * Math.sqrt(k);
			Vec3 d = camRight.m_82490_(Math.cos(ang)).m_82549_(camUp.m_82490_(Math.sin(ang)));
			ribbon(b, h.at(), h.at().m_82549_(d.m_82490_(len)), 0.18 * s * k, 0, 1, 0.97F, 0.95F, (float) k, 0);
		}
	}

	/** A runner breaks through a pane: the shards go the way the runner went, with no pause. */
	private static void pass(Pane p, int runner, double now) {
		// Marked broken at once so later packets and tick() leave the pane alone.
		p.burst = true;
		Minecraft mc = Minecraft.m_91087_();
		Entity who = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(runner);
		// side is the sign of the runner's body centre on the pane normal; an unknown runner or
		// one exactly in the plane gives +1.
		double side = who == null ? 1
				: Math.signum(who.m_20182_().m_82520_(0, who.m_20206_() * 0.5, 0).m_82546_(p.at).m_82526_(p.n));
		if (side == 0)
			side = 1;

		// Starting HITSTOP in the past makes shards fly at once and fire() run on the next tick.
		Burst b = new Burst(p, now - HITSTOP);
		b.pass = true;
		shards(b);
		// Shards leave mostly along the normal at 2.4 times their depth speed, with 60% of their
		// in-plane speed and 70% of their life.
		for (Shard s : b.shards) {
			s.vd *= 2.4 * side;
			s.vx *= 0.6;
			s.vy *= 0.6;
			s.life *= 0.7;
		}
		// 18 rays close around the runner's side of the normal, all marked bright.
		for (int i = 0; i < 18; i++) {
			Vec3 d = new Vec3(RANDOM.nextGaussian() * 0.35, RANDOM.nextGaussian() * 0.35, RANDOM.nextGaussian() * 0.35)
					.m_82549_(p.n.m_82490_(side)).m_82541_();
			b.rays.add(new double[] { d.f_82479_, d.f_82480_, d.f_82481_, (0.8 + RANDOM.nextDouble()) * p.size,
					(0.5 + RANDOM.nextDouble() * 0.5) * p.size, 1 });
		}
		for (int i = 0; i < 8; i++) {
			b.spikes[i * 2] = (i + RANDOM.nextDouble() * 0.6) / 8 * Math.PI * 2;
			// Spikes are much shorter than a shatter's, 1.2 to 2.0.
			b.spikes[i * 2 + 1] = 1.2 + RANDOM.nextDouble() * 0.8;
		}
		b.side = side;
		BURSTS.add(b);
	}

	/** Marks the local player's chains that the look ray enters, with entry pane and direction. */
	private static void prime(Minecraft mc, float partial) {
		// Flags are cleared every frame, so a chain stays primed only while the look ray keeps
		// entering it.
		for (Chain c : CHAINS.values()) {
			c.primed = false;
			c.entry = -1;
		}
		LocalPlayer me = mc.f_91074_;
		// Nothing is primed without a local player or while SuiteClient.speedActive() returns
		// true.
		if (me == null || SuiteClient.speedActive())
			return;

		Map<Chain, List<Pane>> mine = new HashMap<>();
		for (Pane p : PANES.values()) {
			// Only the local player's own standing, placed panes count.
			if (p.at == null || p.burst || p.gone >= 0 || p.owner != me.m_19879_())
				continue;
			Chain c = CHAINS.get(chainKey(p));
			if (c != null)
				mine.computeIfAbsent(c, k -> new ArrayList<>()).add(p);
		}

		Vec3 eye = me.m_20299_(partial);
		Vec3 look = me.m_20252_(partial);
		for (Map.Entry<Chain, List<Pane>> e : mine.entrySet()) {
			List<Pane> line = e.getValue();
			line.sort((x, y) -> Integer.compare(x.index, y.index));
			List<Vec3> centers = new ArrayList<>();
			for (Pane p : line)
				centers.add(p.at);
			// The sorted centres go to AirFreeze.entry with the lowest-index pane's size; a
			// negative result means the look ray misses this chain.
			int entry = AirFreeze.entry(eye, look, centers, line.get(0).size);
			if (entry < 0)
				continue;
			Chain c = e.getKey();
			c.primed = true;
			c.entry = line.get(entry).index;
			// Direction is taken from first to last centre; a single-pane chain counts as forward.
			Vec3 along = centers.size() > 1 ? centers.get(centers.size() - 1).m_82546_(centers.get(0)) : look;
			c.forward = along.m_82526_(look) >= 0;
		}
	}

	private static void runnerLight(BufferBuilder b, Runner r, double now) {
		List<Vec3> t = r.trail;
		if (t.size() < 2)
			return;
		// Ended trails fade linearly over 10 ticks.
		float fade = r.end < 0 ? 1 : (float) Math.max(0, 1 - (now - r.end) / 10);
		if (fade <= 0)
			return;

		// the trail, widening towards its head
		int n = t.size();
		for (int i = 1; i < n; i++) {
			// k0 and k1 run 0 at the oldest point to 1 at the newest, so width and alpha grow
			// toward the head.
			float k0 = (float) (i - 1) / (n - 1);
			float k1 = (float) i / (n - 1);
			ribbon(b, t.get(i - 1), t.get(i), 1.6 * r.size * k0, 1.6 * r.size * k1, 0.55F, 0.85F, 1,
					0.45F * k0 * fade, 0.45F * k1 * fade);
			ribbon(b, t.get(i - 1), t.get(i), 0.35 * r.size * k0, 0.35 * r.size * k1, 1, 1, 1,
					0.9F * k0 * fade, 0.9F * k1 * fade);
		}

		// rings around the trail
		Vec3 dir = t.get(n - 1).m_82546_(t.get(0));
		// A trail that has not moved enough has no direction, and the rings are skipped.
		if (dir.m_82556_() < 1.0e-4)
			return;
		dir = dir.m_82541_();
		Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
		if (side.m_82556_() < 1.0e-4)
			side = dir.m_82537_(new Vec3(1, 0, 0));
		side = side.m_82541_();
		Vec3 over = side.m_82537_(dir).m_82541_();
		// A ring every 6 points: larger toward the tail, brighter toward the head.
		for (int i = 0; i < n; i += 6) {
			float k = (float) i / (n - 1);
			ring(b, t.get(i), side, over, (0.5 + (1F - k) * 1.2) * r.size, 0.12 * r.size, 0.7F, 0.9F, 1,
					0.5F * k * fade);
		}
	}

	// ── the screen ───────────────────────────────────────────────────────────

	/** The full-screen distortion after being struck. */
	private static void screenPass(float partial) {
		// The distortion needs the screen shader and no external shader pack.
		if (screen == null || OculusCompat.isShadersActive())
			return;
		double age = SuiteClient.now(partial) - struckAt;
		// It lasts SCREEN_LIFE ticks after the last fresh strike.
		if (age < 0 || age > SCREEN_LIFE)
			return;
		double k = age / SCREEN_LIFE;
		// Strength falls as (1 - k)^1.3: power 1 at half life gives about 0.41.
		float amount = (float) (struckPower * Math.pow(1 - k, 1.3));
		if (amount < 0.01F)
			return;

		int previous = RenderSystem.getShaderTexture(0);
		// The scene copy is taken first; the main target is then bound to draw on, so the shader
		// reads the old frame and writes over it.
		int tex = copyScene();
		RenderTarget main = Minecraft.m_91087_().m_91385_();
		main.m_83947_(false);

		screen.m_173356_("ScreenSize").m_7971_(main.f_83915_, main.f_83916_);
		screen.m_173356_("Center").m_7971_(struckU, struckV);
		screen.m_173356_("Amount").m_5985_(amount);
		screen.m_173356_("Age").m_5985_((float) k);
		screen.m_173356_("Time").m_5985_((float) (SuiteClient.now(partial) % 4800));
		RenderSystem.setShaderTexture(0, tex);
		RenderSystem.setShader(() -> screen);
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		// Blending is off, so the quad replaces every pixel rather than mixing with it.
		RenderSystem.disableBlend();
		RenderSystem.disableCull();

		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
		// Corners span -1..1 with UVs 0..1, and no pose matrix is applied to them, unlike the
		// world vertices.
		b.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
		b.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
		b.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
		b.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
		Tesselator.m_85913_().m_85914_();

		// Restores the texture slot and the state changed above for later rendering.
		RenderSystem.setShaderTexture(0, previous);
		RenderSystem.enableCull();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.depthMask(true);
		RenderSystem.enableDepthTest();
	}

	/** The HUD: speed lines while running, the flash, and the struck overlay. */
	@SubscribeEvent
	public static void overlay(RenderGuiEvent.Post e) {
		double now = SuiteClient.now(e.getPartialTick());
		double flash = now - flashAt;
		double hit = now - struckAt;
		// The flash lasts 6 ticks and needs a positive power.
		boolean flashing = flash >= 0 && flash < 6 && flashPower > 0;
		boolean struck = hit >= 0 && hit < STRUCK_LIFE;
		double run = now - runSince;
		double after = runEnded >= runSince ? now - runEnded : -1;
		// Speed lines show for the first 20 ticks of a run and at most 6 ticks after it ends.
		boolean rushing = run >= 0 && run < 20 && (after < 0 || after < 6);
		if (!flashing && !struck && !rushing)
			return;

		GuiGraphics g = e.getGuiGraphics();
		g.m_280262_();
		float w = e.getWindow().m_85445_();
		float h = e.getWindow().m_85446_();
		Matrix4f m = g.m_280168_().m_85850_().m_252922_();

		RenderSystem.setShader(GameRenderer::m_172811_);
		RenderSystem.enableBlend();
		RenderSystem.disableDepthTest();
		RenderSystem.disableCull();

		if (rushing) {
			// Speed lines ramp in over 1.5 ticks and out over 6 after the run ends.
			float k = (float) (after < 0 ? Math.min(1, run / 1.5) : Math.max(0, 1 - after / 6));
			speedLines(m, w, h, k, (long) now);
		}

		if (flashing) {
			// With ONE_MINUS_DST_COLOR and a white fill the result is 1 minus the screen colour,
			// an inverted frame; this happens only in a flash's first tick and above 0.45, so the
			// 0.4 run-end flash never inverts.
			if (flash < 1 && flashPower > 0.45) {
				// a strong flash inverts the screen for a moment
				RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
						GlStateManager.DestFactor.ZERO, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
				fill(m, 0, 0, w, h, 1, 1, 1, 1);
			} else {
				RenderSystem.defaultBlendFunc();
				fill(m, 0, 0, w, h, 1, 1, 1, (float) (flashPower * 0.5 * Math.max(0, 1 - flash / 6)));
			}
		}

		if (struck) {
			float pw = (float) struckPower;
			RenderSystem.defaultBlendFunc();
			// A full white fill fades out over 1.2 ticks from the strike.
			if (hit < 1.2) {
				fill(m, 0, 0, w, h, 1, 1, 1, pw * (float) (1 - hit / 1.2));
			}
			if (hit < 6) {
				frameBorder(m, w, h, (float) (1 - hit / 6) * pw);
			}
			// The red vignette fades over 30 ticks.
			vignette(m, w, h, (float) (0.6 * pw * Math.max(0, 1 - hit / 30)));
			cracks(m, h, hit, pw);
		}

		RenderSystem.defaultBlendFunc();
		RenderSystem.enableCull();
		RenderSystem.enableDepthTest();
	}

	/** Radial speed lines; the seed changes once per tick. */
	private static void speedLines(Matrix4f m, float w, float h, float k, long tick) {
		// Seeding from the tick keeps the same lines for every frame within one tick and gives a
		// new pattern on the next.
		Random lines = new Random(tick * 7919L);
		float cx = w / 2, cy = h / 2;
		float reach = (float) Math.hypot(w, h) * 0.6F;
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
		for (int i = 0; i < 46; i++) {
			double ang = lines.nextDouble() * Math.PI * 2;
			// Each line is a thin triangle: a point at 32..62% of reach with alpha 0 and a base at
			// full reach with alpha a.
			float r0 = reach * (0.32F + lines.nextFloat() * 0.3F);
			float wid = (1.5F + lines.nextFloat() * 3.5F) * k;
			float a = (0.25F + lines.nextFloat() * 0.45F) * k;
			float dx = (float) Math.cos(ang), dy = (float) Math.sin(ang);
			float nx = -dy * wid, ny = dx * wid;
			float bright = lines.nextFloat() < 0.3F ? 0.7F : 1;
			b.m_252986_(m, cx + dx * r0, cy + dy * r0, 0).m_85950_(bright, 0.95F, 1, 0).m_5752_();
			b.m_252986_(m, cx + dx * reach + nx, cy + dy * reach + ny, 0).m_85950_(bright, 0.95F, 1, a).m_5752_();
			b.m_252986_(m, cx + dx * reach - nx, cy + dy * reach - ny, 0).m_85950_(bright, 0.95F, 1, a).m_5752_();
		}
		Tesselator.m_85913_().m_85914_();
		RenderSystem.defaultBlendFunc();
	}

	private static void fill(Matrix4f m, float x0, float y0, float x1, float y1, float r, float g, float b, float a) {
		// Draws and flushes a single quad at once, so calls stay in call order.
		BufferBuilder bb = Tesselator.m_85913_().m_85915_();
		bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		bb.m_252986_(m, x0, y0, 0).m_85950_(r, g, b, a).m_5752_();
		bb.m_252986_(m, x0, y1, 0).m_85950_(r, g, b, a).m_5752_();
		bb.m_252986_(m, x1, y1, 0).m_85950_(r, g, b, a).m_5752_();
		bb.m_252986_(m, x1, y0, 0).m_85950_(r, g, b, a).m_5752_();
		Tesselator.m_85913_().m_85914_();
	}

	/** A film-strip frame around the screen, with holes down both sides. */
	private static void frameBorder(Matrix4f m, float w, float h, float a) {
		// Side bands are 7.5% of the width and top and bottom bars 4.5% of the height.
		float side = w * 0.075F;
		float bar = h * 0.045F;
		// Holes are 32% of the band width, spaced 2.1 hole sizes apart and 80% as tall as wide.
		float hole = side * 0.32F;
		float step = hole * 2.1F;
		fill(m, 0, 0, side, h, 0.02F, 0.03F, 0.05F, a);
		fill(m, w - side, 0, w, h, 0.02F, 0.03F, 0.05F, a);
		fill(m, side, 0, w - side, bar, 0.02F, 0.03F, 0.05F, a);
		fill(m, side, h - bar, w - side, h, 0.02F, 0.03F, 0.05F, a);
		for (float y = step * 0.4F; y + hole < h; y += step) {
			fill(m, (side - hole) / 2, y, (side + hole) / 2, y + hole * 0.8F, 0.85F, 0.95F, 1, a * 0.9F);
			fill(m, w - (side + hole) / 2, y, w - (side - hole) / 2, y + hole * 0.8F, 0.85F, 0.95F, 1, a * 0.9F);
		}
		// Edge lines are 0.4% of the height, at least 1 unit thick.
		float t = Math.max(1, h * 0.004F);
		fill(m, side, bar, w - side, bar + t, 0.65F, 0.9F, 1, a);
		fill(m, side, h - bar - t, w - side, h - bar, 0.65F, 0.9F, 1, a);
		fill(m, side, bar, side + t, h - bar, 0.65F, 0.9F, 1, a);
		fill(m, w - side - t, bar, w - side, h - bar, 0.65F, 0.9F, 1, a);
	}

	/** A red vignette: four trapezoids fading inward from the edges. */
	private static void vignette(Matrix4f m, float w, float h, float a) {
		if (a <= 0.005F)
			return;
		// The vignette reaches inward 32% of the shorter side.
		float d = Math.min(w, h) * 0.32F;
		float r = 0.45F, g = 0.02F, bl = 0.03F;
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		// Each trapezoid has its outer screen edge at alpha a and its inner edge at 0, so the red
		// fades inward.
		b.m_252986_(m, 0, 0, 0).m_85950_(r, g, bl, a).m_5752_();
		b.m_252986_(m, d, d, 0).m_85950_(r, g, bl, 0).m_5752_();
		b.m_252986_(m, w - d, d, 0).m_85950_(r, g, bl, 0).m_5752_();
		b.m_252986_(m, w, 0, 0).m_85950_(r, g, bl, a).m_5752_();
		b.m_252986_(m, 0, h, 0).m_85950_(r, g, bl, a).m_5752_();
		b.m_252986_(m, w, h, 0).m_85950_(r, g, bl, a).m_5752_();
		b.m_252986_(m, w - d, h - d, 0).m_85950_(r, g, bl, 0).m_5752_();
		b.m_252986_(m, d, h - d, 0).m_85950_(r, g, bl, 0).m_5752_();
		b.m_252986_(m, 0, 0, 0).m_85950_(r, g, bl, a).m_5752_();
		b.m_252986_(m, 0, h, 0).m_85950_(r, g, bl, a).m_5752_();
		b.m_252986_(m, d, h - d, 0).m_85950_(r, g, bl, 0).m_5752_();
		b.m_252986_(m, d, d, 0).m_85950_(r, g, bl, 0).m_5752_();
		b.m_252986_(m, w, 0, 0).m_85950_(r, g, bl, a).m_5752_();
		b.m_252986_(m, w - d, d, 0).m_85950_(r, g, bl, 0).m_5752_();
		b.m_252986_(m, w - d, h - d, 0).m_85950_(r, g, bl, 0).m_5752_();
		b.m_252986_(m, w, h, 0).m_85950_(r, g, bl, a).m_5752_();
		Tesselator.m_85913_().m_85914_();
	}

	/** The screen cracks: they grow out, then slide down and fade. */
	private static void cracks(Matrix4f m, float h, double t, float power) {
		if (SCREEN_CRACKS.isEmpty())
			return;
		// Full strength until 24 ticks, gone at 40, and never below half strength for weak hits.
		float fade = (float) Mth.m_14008_((40 - t) / 16, 0, 1) * Math.max(0.5F, power);
		// After 22 ticks the cracks slide down quadratically: at 32 ticks the drop is 100 * 0.0008
		// = 0.08 of the height.
		float drop = (float) (Math.max(0, t - 22) * Math.max(0, t - 22) * 0.0008) * h;
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		// a wide blue glow first, then the thin white line
		for (int pass = 0; pass < 2; pass++) {
			for (float[] k : SCREEN_CRACKS) {
				// A segment with delay d starts at t = 2.2d and is complete 0.88 ticks later.
				float grow = (float) Mth.m_14008_((t / 2.2 - k[4]) * 2.5, 0, 1);
				if (grow <= 0)
					continue;
				// Both coordinates are in screen heights, so one factor h maps them to GUI units.
				float x0 = k[0] * h;
				float y0 = k[1] * h + drop;
				float x1 = (k[0] + (k[2] - k[0]) * grow) * h;
				float y1 = (k[1] + (k[3] - k[1]) * grow) * h + drop;
				float width = pass == 0 ? 5.5F * k[5] : 1.3F * k[5] + 0.4F;
				float a = (pass == 0 ? 0.22F : 0.95F) * fade;
				float r = pass == 0 ? 0.55F : 1;
				float g = pass == 0 ? 0.85F : 1;
				guiLine(b, m, x0, y0, x1, y1, width, r, g, 1, a);
			}
		}
		// a star where the first crack starts
		float cx = SCREEN_CRACKS.get(0)[0] * h;
		float cy = SCREEN_CRACKS.get(0)[1] * h + drop;
		// The star shrinks over 10 ticks to 30% of 3.5% of the height.
		float rad = h * 0.035F * (float) Math.max(0.3, 1 - t / 10);
		guiLine(b, m, cx - rad, cy, cx + rad, cy, rad * 0.5F, 1, 1, 1, 0.8F * fade);
		guiLine(b, m, cx, cy - rad, cx, cy + rad, rad * 0.5F, 1, 1, 1, 0.8F * fade);
		Tesselator.m_85913_().m_85914_();
		RenderSystem.defaultBlendFunc();
	}

	private static void guiLine(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float width,
			float r, float g, float bl, float a) {
		float dx = x1 - x0, dy = y1 - y0;
		// The length is floored so a zero-length segment does not divide by zero.
		float l = (float) Math.max(0.0001, Math.hypot(dx, dy));
		// The normal, scaled to half the width, offsets both ends to make a quad centred on the
		// line.
		float nx = -dy / l * width / 2, ny = dx / l * width / 2;
		b.m_252986_(m, x0 + nx, y0 + ny, 0).m_85950_(r, g, bl, a).m_5752_();
		b.m_252986_(m, x1 + nx, y1 + ny, 0).m_85950_(r, g, bl, a).m_5752_();
		b.m_252986_(m, x1 - nx, y1 - ny, 0).m_85950_(r, g, bl, a).m_5752_();
		b.m_252986_(m, x0 - nx, y0 - ny, 0).m_85950_(r, g, bl, a).m_5752_();
	}
}
