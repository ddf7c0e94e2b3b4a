/*
 * Runs the lifecycle of three kinds of managed domains: it creates one DomainInstance per caster
 * while the caster's construction counter runs, updates that instance every tick, and on the first
 * active tick moves captured entities into a separate interior dimension, recording where each
 * came from. Callers drive it through observeFormation, then observeActiveTick or the
 * tickTransferred methods, and finally observeCollapse, which sends members back and deletes the
 * shell, interior art and record. State lives in DomainSavedData, looked up by caster UUID, and in
 * each caster's persistent NBT. Interior terrain for Skandha and Shrine domains is generated chunk
 * by chunk in a fixed centre-out order, spread over many ticks.
 */
package com.obsadex.jujutsuslop.domain;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.ModEntities;
import com.obsadex.jujutsuslop.progression.PlayerProgression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.HorizonOfTheCaptivatingSkandhaActiveProcedure;
import net.mcreator.jujutsucraft.procedures.MalevolentShrineActiveProcedure;
import net.mcreator.jujutsucraft.procedures.UnlimitedVoidActiveProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.registries.ForgeRegistries;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.network.PacketRedirection;

public final class DomainManager {
	/**
	 * Capture radius in blocks around the exterior centre; refreshCaptureCandidates compares
	 * squared distances against 22 * 22 = 484.
	 */
	public static final double JJC_CLOSED_DOMAIN_RADIUS = 22;
/**
 * Persistent-data flag on a caster that maintainForcedTestDomain checks before it keeps the domain
 * effect alive.
 */
public static final String FORCED_TEST_PERSISTENT = "jslop_forced_domain_persistent";
	/**
	 * Duration in ticks given to the domain effect each time maintainForcedTestDomain tops it up.
	 */
	private static final int FORCED_TEST_DOMAIN_DURATION = 72000;
	/**
	 * Registry ids of the external mod's effects and entity types, resolved through
	 * ForgeRegistries each time they are needed; the lookups may return null, and every caller
	 * checks for that.
	 */
	private static final ResourceLocation DOMAIN_EFFECT = new ResourceLocation("jujutsucraft", "domain_expansion");
	private static final ResourceLocation NEUTRALIZATION_EFFECT = new ResourceLocation("jujutsucraft", "neutralization");
	private static final ResourceLocation UNLIMITED_VOID_ART = new ResourceLocation("jujutsucraft", "entity_unlimited_void");
	private static final ResourceLocation DAGON_PALM_ART = new ResourceLocation("jujutsucraft", "palm_tree");
	private static final ResourceLocation MALEVOLENT_SHRINE_ART = new ResourceLocation("jujutsucraft", "entity_malevolent_shrine");
	/**
	 * Keys for the three interior dimensions; interiorLevel chooses one from an instance's
	 * definition id.
	 */
	public static final ResourceKey<Level> UNLIMITED_VOID_LEVEL = ResourceKey.m_135785_(
		Registries.f_256858_,
		new ResourceLocation("jujutsuslop", "unlimited_void")
	);
	public static final ResourceKey<Level> CAPTIVATING_SKANDHA_LEVEL = ResourceKey.m_135785_(
		Registries.f_256858_,
		new ResourceLocation("jujutsuslop", "captivating_skandha")
	);
	public static final ResourceKey<Level> MALEVOLENT_SHRINE_LEVEL = ResourceKey.m_135785_(
		Registries.f_256858_,
		new ResourceLocation("jujutsuslop", "malevolent_shrine")
	);
	/**
	 * Factor applied to a member's offset from the domain centre when it is placed in the
	 * interior; Captivating Skandha uses 2 instead, and artwork is not scaled.
	 */
	private static final double INTERIOR_SCALE = 4;
	/**
	 * Chunk ticket keyed by instance id, so each instance holds its own ticket at the interior
	 * anchor while the domain forms.
	 */
	private static final TicketType<UUID> FORMATION_PREWARM_TICKET = TicketType.m_9465_(
		"jujutsuslop_domain_formation_prewarm",
		Comparator.comparing(UUID::toString),
		80
	);
	/**
	 * Ids of instances whose first prewarm log line has been written; after that, prewarm logging
	 * happens only on ticks divisible by 10.
	 */
	private static final Set<UUID> PREWARM_LOGGED = new HashSet<>();
	/**
	 * Chunks added to the target count per construction tick during Skandha formation, and per
	 * call when Shrine terrain continues during the active phase.
	 */
	private static final int SKANDHA_FORMATION_CHUNKS_PER_TICK = 3;
	/**
	 * Chunks built per active tick while Skandha terrain is still incomplete.
	 */
	private static final int SKANDHA_ACTIVE_CHUNKS_PER_TICK = 1;
	/**
	 * Shared by the Skandha and Shrine builders; the index into this list is stored per instance
	 * as skandhaChunksBuilt, so the order must not change while instances are saved.
	 */
	private static final List<ChunkPos> SKANDHA_CHUNK_ORDER = createSkandhaChunkOrder();

	private DomainManager() {
	}

	public static void observeUnlimitedVoidFormation(ServerLevel level, Entity caster) {
		observeFormation(level, caster, DomainInstance.UNLIMITED_VOID);
	}

	public static void observeCaptivatingSkandhaFormation(ServerLevel level, Entity caster) {
		observeFormation(level, caster, DomainInstance.CAPTIVATING_SKANDHA);
	}

	/**
	 * Shrine formation is observed only while the caster's "cnt2" value is zero; any other value
	 * skips the whole update for that tick.
	 */
	public static void observeMalevolentShrineFormation(ServerLevel level, Entity caster) {
		if (caster.getPersistentData().m_128459_("cnt2") == 0) {
			observeFormation(level, caster, DomainInstance.MALEVOLENT_SHRINE);
		}
	}

	/**
	 * Common formation path for all three domains; definition is used only when this caster has no
	 * instance on record yet.
	 */
	private static void observeFormation(ServerLevel level, Entity caster, ResourceLocation definition) {
		var nbt = caster.getPersistentData();
		double constructionTick = nbt.m_128459_("cnt1");
		// Formation is tracked only once "cnt1" is positive, so a caster at zero or below creates
		// no instance and changes nothing.
		if (constructionTick <= 0) {
			return;
		}
		DomainSavedData data = DomainSavedData.get(level.m_7654_());
		// At most one instance exists per caster, so later formation ticks reuse the first one and
		// keep its id, anchor and creation tick.
		DomainInstance instance = data.byCaster(caster.m_20148_()).orElseGet(() -> {
			Vec3 center = centerOf(caster);
			DomainInstance created = new DomainInstance(
				UUID.randomUUID(),
				caster.m_20148_(),
				definition,
				level.m_46472_().m_135782_(),
				center,
				level.m_46467_()
			);
			// The interior anchor is allocated once, at creation, and later code builds terrain
			// and places members relative to it.
			created.setInteriorAnchor(data.allocateInteriorAnchor());
			data.put(created);
			JujutsuSlop.LOGGER.info(
				"[DomainTrace] event=create instance={} definition={} caster={} dimension={} center=({},{},{}) cnt1={}",
				created.instanceId(),
				created.definitionId(),
				caster.m_20149_(),
				created.exteriorDimension(),
				center.f_82479_,
				center.f_82480_,
				center.f_82481_,
				constructionTick
			);
			return created;
		});
		// Order matters: the observation stores the new state and construction tick first, and the
		// shell and capture set then read that updated instance.
		updateObservation(data, instance, level, caster, constructionTick, DomainInstance.State.FORMING);
		prewarmInteriorDuringFormation(level.m_7654_(), instance, constructionTick);
		updateShell(data, instance, level, caster);
		refreshCaptureCandidates(data, instance, level, caster);
	}

	/**
	 * Loads and builds part of the interior while the domain forms, so less work is left for the
	 * tick when members are moved in.
	 */
	private static void prewarmInteriorDuringFormation(MinecraftServer server, DomainInstance instance, double constructionTick) {
		ServerLevel interior = server.m_129880_(interiorLevel(instance));
		// Without the interior dimension or an anchor there is nothing to warm; the rejection is
		// logged and formation continues without it.
		if (interior == null || instance.interiorAnchor() == null) {
			JujutsuSlop.LOGGER.warn(
					"[DomainPrewarmDiag] stage=reject instance={} reason={} tick={}",
					instance.instanceId(),
					interior == null ? "missing_dimension" : "missing_anchor",
					constructionTick
			);
			return;
		}
		// Chunk that holds the anchor; the ticket and every chunk offset below are relative to it.
		ChunkPos center = new ChunkPos(BlockPos.m_274446_(instance.interiorAnchor()));
		interior.m_7726_().m_8387_(
				FORMATION_PREWARM_TICKET,
				center,
				3,
				instance.instanceId()
		);
		// The tick is clamped to 0..24 and mapped onto a 5 x 5 grid around the centre chunk; for
		// example, tick 7 gives dx = 7 % 5 - 2 = 0 and dz = 7 / 5 - 2 = -1, and any tick of 24 or
		// more stays on the corner (2, 2).
		int ordinal = Math.max(0, Math.min(24, (int) constructionTick));
		int side = 5;
		int dx = ordinal % side - 2;
		int dz = ordinal / side - 2;
		long started = System.nanoTime();
		// Shrine terrain is built at two chunks per construction tick, so tick 10 asks for the
		// first 20 entries of SKANDHA_CHUNK_ORDER; buildShrineChunks skips any already built.
		if (DomainInstance.MALEVOLENT_SHRINE.equals(instance.definitionId())) {
			int desired = Math.min(SKANDHA_CHUNK_ORDER.size(), Math.max(0, (int) constructionTick) * 2);
			buildShrineChunks(interior, instance, center, desired);
			// The tableau is placed once, the first time the tick reaches 34; the
			// skandhaPalmsBuilt flag stops it repeating, and the saved data is touched after the
			// flag changes.
			if ((int) constructionTick >= 34 && !instance.skandhaPalmsBuilt()) {
				populateShrineTableau(interior, instance);
				instance.setSkandhaPalmsBuilt(true);
				DomainSavedData.get(server).m_77762_();
			}
		} else if (!DomainInstance.CAPTIVATING_SKANDHA.equals(instance.definitionId())) {
			interior.m_6325_(center.f_45578_ + dx, center.f_45579_ + dz);
		}

		if (DomainInstance.CAPTIVATING_SKANDHA.equals(instance.definitionId())) {
			// Three chunks per construction tick, capped at the 625 offsets, so tick 34 asks for
			// 102 chunks.
			int desired = Math.min(SKANDHA_CHUNK_ORDER.size(), Math.max(0, (int) constructionTick) * SKANDHA_FORMATION_CHUNKS_PER_TICK);
			buildSkandhaChunks(interior, instance, center, desired);
			// Palms are planted once, at tick 34 or later, and are guarded by the same flag the
			// Shrine uses.
			if ((int) constructionTick >= 34 && !instance.skandhaPalmsBuilt()) {
				plantSkandhaPalms(interior, instance);
				instance.setSkandhaPalmsBuilt(true);
				DomainSavedData.get(server).m_77762_();
			}
		}
		long elapsedUs = (System.nanoTime() - started) / 1_000L;
		// Set.add returns true only the first time an instance is seen, so the first call always
		// logs and later calls log every tenth tick.
		if (PREWARM_LOGGED.add(instance.instanceId()) || (int) constructionTick % 10 == 0) {
			JujutsuSlop.LOGGER.info(
					"[DomainPrewarmDiag] stage=formation_warm_staged instance={} constructionTick={} ordinal={} offset=({}, {}) center=({}, {}) chunksTouched=1 elapsedUs={} ticketRadius=3 destination={}",
					instance.instanceId(),
					constructionTick,
					ordinal,
					dx,
					dz,
					center.f_45578_,
					center.f_45579_,
					elapsedUs,
					interior.m_46472_().m_135782_()
			);
		}
	}

	/**
	 * Per-tick update after formation; casters whose select and skill_domain values match none of
	 * the three domains are ignored.
	 */
	public static void observeActiveTick(ServerLevel level, Entity caster) {
		if (!isManagedDomainCaster(caster)) {
			return;
		}
		DomainSavedData data = DomainSavedData.get(level.m_7654_());
		DomainInstance instance = data.byCaster(caster.m_20148_()).orElse(null);
		if (instance == null) {
			return;
		}
		// A true "Cover" flag on the caster marks the instance CLASHING rather than ACTIVE.
		DomainInstance.State state = caster.getPersistentData().m_128471_("Cover")
			? DomainInstance.State.CLASHING
			: DomainInstance.State.ACTIVE;
		updateObservation(data, instance, level, caster, caster.getPersistentData().m_128459_("cnt1"), state);
		updateShell(data, instance, level, caster);
		// Each continue and atmosphere step checks the definition itself, so only the one that
		// matches this instance does work.
		continueSkandhaGeneration(level.m_7654_(), data, instance);
		continueShrineGeneration(level.m_7654_(), data, instance);
		tickUnlimitedVoidAtmosphere(level.m_7654_(), instance);
		// The transfer runs once per instance; transferIntoInterior sets transferred even when no
		// member could be moved.
		if (!instance.transferred()) {
			transferIntoInterior(data, instance, level.m_7654_());
		}
	}

	/**
	 * Finishes Shrine terrain after formation, three more chunks per call until all 625 offsets
	 * are built.
	 */
	private static void continueShrineGeneration(
			MinecraftServer server,
			DomainSavedData data,
			DomainInstance instance) {
		if (!DomainInstance.MALEVOLENT_SHRINE.equals(instance.definitionId())
				|| instance.skandhaChunksBuilt() >= SKANDHA_CHUNK_ORDER.size()) {
			return;
		}
		// The last-build-tick guard limits building to one batch per interior game tick even when
		// this is called more than once in a tick.
		ServerLevel interior = server.m_129880_(MALEVOLENT_SHRINE_LEVEL);
		if (interior == null || instance.interiorAnchor() == null
				|| instance.skandhaLastBuildTick() == interior.m_46467_()) {
			return;
		}
		instance.setSkandhaLastBuildTick(interior.m_46467_());
		buildShrineChunks(interior, instance, new ChunkPos(BlockPos.m_274446_(instance.interiorAnchor())),
				Math.min(SKANDHA_CHUNK_ORDER.size(), instance.skandhaChunksBuilt() + SKANDHA_FORMATION_CHUNKS_PER_TICK));
		data.m_77762_();
	}

	/**
	 * Finishes Skandha terrain after formation at one chunk per interior tick, so later offsets
	 * near the 12-chunk edge arrive gradually.
	 */
	private static void continueSkandhaGeneration(
			MinecraftServer server,
			DomainSavedData data,
			DomainInstance instance) {
		if (!DomainInstance.CAPTIVATING_SKANDHA.equals(instance.definitionId())
				|| instance.skandhaChunksBuilt() >= SKANDHA_CHUNK_ORDER.size()) {
			return;
		}
		ServerLevel interior = server.m_129880_(CAPTIVATING_SKANDHA_LEVEL);
		if (interior == null || instance.interiorAnchor() == null) {
			return;
		}
		if (instance.skandhaLastBuildTick() == interior.m_46467_()) {
			return;
		}
		instance.setSkandhaLastBuildTick(interior.m_46467_());
		ChunkPos center = new ChunkPos(BlockPos.m_274446_(instance.interiorAnchor()));
		// For example, with 102 chunks built at formation, active ticks build entries 102, 103 and
		// so on until 625.
		int desired = Math.min(
				SKANDHA_CHUNK_ORDER.size(),
				instance.skandhaChunksBuilt() + SKANDHA_ACTIVE_CHUNKS_PER_TICK
		);
		buildSkandhaChunks(interior, instance, center, desired);
		data.m_77762_();
	}

	/**
	 * Builds the entries of SKANDHA_CHUNK_ORDER in [built, desiredCount), offset from center, then
	 * stores desiredCount as the new progress; a count at or below the progress does nothing.
	 */
	private static void buildSkandhaChunks(
		ServerLevel interior,
		DomainInstance instance,
		ChunkPos center,
		int desiredCount
	) {
		int built = instance.skandhaChunksBuilt();
		if (desiredCount <= built) {
			return;
		}
		long started = System.nanoTime();
		for (int i = built; i < desiredCount; i++) {
			ChunkPos offset = SKANDHA_CHUNK_ORDER.get(i);
			buildSkandhaChunk(
					interior,
					instance,
					center.f_45578_ + offset.f_45578_,
					center.f_45579_ + offset.f_45579_
			);
		}
		// The progress is stored only after every chunk in the range is built, so an exception
		// part way leaves the old count and the range is tried again.
		instance.setSkandhaChunksBuilt(desiredCount);
		JujutsuSlop.LOGGER.debug(
				"[SkandhaTerrain] instance={} range=[{},{}) elapsedUs={}",
				instance.instanceId(),
				built,
				desiredCount,
				(System.nanoTime() - started) / 1_000L
		);
	}

	/**
	 * Lists all 625 chunk offsets in a 25 x 25 square (-12..12 on each axis) and orders them from
	 * the centre outwards.
	 */
	private static List<ChunkPos> createSkandhaChunkOrder() {
		List<ChunkPos> offsets = new ArrayList<>(25 * 25);
		for (int dz = -12; dz <= 12; dz++) {
			for (int dx = -12; dx <= 12; dx++) {
				offsets.add(new ChunkPos(dx, dz));
			}
		}
		// Sorting by square ring, then squared distance, then z, then x gives (0,0) first, then
		// (0,-1), (-1,0), (1,0), (0,1), then ring 1's corners, then ring 2, and so on.
		offsets.sort(Comparator
				.comparingInt((ChunkPos pos) -> Math.max(Math.abs(pos.f_45578_), Math.abs(pos.f_45579_)))
				.thenComparingInt(pos -> pos.f_45578_ * pos.f_45578_ + pos.f_45579_ * pos.f_45579_)
				.thenComparingInt(pos -> pos.f_45579_)
				.thenComparingInt(pos -> pos.f_45578_)
		);
		// List.copyOf makes the order unmodifiable, since every instance indexes into it.
		return List.copyOf(offsets);
	}

	/**
	 * Ends a managed domain of this caster; casters without an instance, or with one of another
	 * definition, are left alone.
	 */
	public static void observeCollapse(ServerLevel level, Entity caster, String reason) {
		DomainSavedData data = DomainSavedData.get(level.m_7654_());
		DomainInstance instance = data.byCaster(caster.m_20148_()).orElse(null);
		if (instance == null || !isManagedDefinition(instance.definitionId())) {
			return;
		}
		// The collapse is recorded before members are returned, and the instance is removed from
		// the saved data only at the end, because the return, art removal and shell removal all
		// read it.
		instance.beginCollapse(level.m_46467_());
		data.m_77762_();
		JujutsuSlop.LOGGER.info(
				"[DomainTrace] event=collapse instance={} caster={} reason={} members={} failed={} cover={} age={}",
				instance.instanceId(),
				caster.m_20149_(),
				reason,
				instance.members().size(),
				instance.failed(),
				instance.cover(),
				level.m_46467_() - instance.createdTick()
		);
		// Members go back first, then the interior art is removed, then the exterior shell;
		// returnMembers queues the records of entities it cannot find.
		returnMembers(data, instance, level.m_7654_());
		removeInteriorArt(instance, level.m_7654_());
		removeShell(level.m_7654_(), instance);
		data.removeByCaster(caster.m_20148_());
	}

	/**
	 * Keeps the domain effect of a forced test domain topped up once its members have been
	 * moved into the interior. Returns whether the caster has such a domain.
	 */
	public static boolean maintainForcedTestDomain(Entity caster) {
		// Works only for a live LivingEntity in a server level that carries the forced flag.
		if (!caster.m_6084_() || !caster.getPersistentData().m_128471_(FORCED_TEST_PERSISTENT)
				|| !(caster instanceof LivingEntity living)
				|| !(caster.m_9236_() instanceof ServerLevel level)) {
			return false;
		}
		// The effect is maintained only after the members have been moved into the interior.
		DomainInstance instance = byCaster(level.m_7654_(), caster.m_20148_()).orElse(null);
		if (instance == null || !instance.transferred() || !isManagedDefinition(instance.definitionId())) {
			return false;
		}
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_EFFECT);
		if (effect == null) {
			return false;
		}
		MobEffectInstance current = living.m_21124_(effect);
		// The effect is refreshed when missing or below 1200 ticks, so it cycles between 1200 and
		// 72000 instead of being reapplied every tick.
		if (current == null || current.m_19557_() < 1200) {
			// An existing effect keeps its amplifier; a missing one takes the instance's barrier
			// amplifier.
			int amplifier = current == null ? instance.barrierAmplifier() : current.m_19564_();
			living.m_7292_(new MobEffectInstance(effect, FORCED_TEST_DOMAIN_DURATION, amplifier, false, false));
		}
		return true;
	}

	public static Collection<DomainInstance> active(MinecraftServer server) {
		return DomainSavedData.get(server).instances();
	}

	/**
	 * The id is tried as an instance id first and then as a caster id.
	 */
	public static Optional<DomainInstance> find(MinecraftServer server, UUID idOrCaster) {
		DomainSavedData data = DomainSavedData.get(server);
		return data.byId(idOrCaster).or(() -> data.byCaster(idOrCaster));
	}

	/**
	 * Tries three ways, in order, to move a player out of a domain: a queued pending return, then
	 * ending the player's own domain, then the entry record of any domain that lists the player as
	 * a member. Returns true on the first that succeeds.
	 */
	public static boolean recoverObservationRecord(ServerPlayer player) {
		DomainSavedData data = DomainSavedData.get(player.f_8924_);
		DomainEntryRecord pending = data.pendingReturn(player.m_20148_()).orElse(null);
		if (pending != null && returnEntity(player, pending, player.f_8924_)) {
			data.clearPendingReturn(player.m_20148_());
			return true;
		}
		// The player may be the caster of a domain that is still on record.
		DomainInstance own = data.removeByCaster(player.m_20148_());
		// Ending the player's own domain follows the same steps as observeCollapse, but the record
		// is removed first.
		if (own != null) {
			returnMembers(data, own, player.f_8924_);
			removeInteriorArt(own, player.f_8924_);
			removeShell(player.f_8924_, own);
			return true;
		}
		// Otherwise return the player through its entry record in any domain it belongs to.
		for (DomainInstance instance : data.instances()) {
			// Only instances that list the player as a member and hold an entry record for them
			// are tried; the first successful return wins.
			if (!instance.members().contains(player.m_20148_())) {
				continue;
			}
			DomainEntryRecord record = instance.entryRecords().get(player.m_20148_());
			if (record == null) {
				continue;
			}
			if (returnEntity(player, record, player.f_8924_)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recovery used only for returns that were queued because the entity could not be found at
	 * collapse; the queue entry is cleared only when the return succeeds.
	 */
	public static boolean recoverPendingReturn(ServerPlayer player) {
		DomainSavedData data = DomainSavedData.get(player.f_8924_);
		DomainEntryRecord record = data.pendingReturn(player.m_20148_()).orElse(null);
		if (record == null) {
			return false;
		}
		if (returnEntity(player, record, player.f_8924_)) {
			data.clearPendingReturn(player.m_20148_());
			JujutsuSlop.LOGGER.info("[DomainTrace] event=login_recovery entity={} destination={}", player.m_20148_(), record.dimension());
			return true;
		}
		return false;
	}

	/**
	 * Each of these three checks passes if either "select" or "skill_domain" equals the given
	 * value.
	 */
	public static boolean isUnlimitedVoidCaster(Entity caster) {
		var nbt = caster.getPersistentData();
		return nbt.m_128459_("select") == 2 || nbt.m_128459_("skill_domain") == 2;
	}

	public static boolean isCaptivatingSkandhaCaster(Entity caster) {
		var nbt = caster.getPersistentData();
		return nbt.m_128459_("select") == 8 || nbt.m_128459_("skill_domain") == 8;
	}

	public static boolean isMalevolentShrineCaster(Entity caster) {
		var nbt = caster.getPersistentData();
		return nbt.m_128459_("select") == 1 || nbt.m_128459_("skill_domain") == 1;
	}

	public static boolean isManagedDomainCaster(Entity caster) {
		return isUnlimitedVoidCaster(caster) || isCaptivatingSkandhaCaster(caster)
				|| isMalevolentShrineCaster(caster);
	}

	public static Optional<DomainInstance> byCaster(MinecraftServer server, UUID casterId) {
		return DomainSavedData.get(server).byCaster(casterId);
	}

	/**
	 * True only for an Unlimited Void instance whose members have already been moved into the
	 * interior.
	 */
	public static boolean isTransferredUnlimitedVoid(MinecraftServer server, UUID casterId) {
		DomainInstance instance = DomainSavedData.get(server).byCaster(casterId).orElse(null);
		return instance != null && instance.transferred()
			&& DomainInstance.UNLIMITED_VOID.equals(instance.definitionId());
	}

	public static boolean isTransferredManagedDomain(MinecraftServer server, UUID casterId) {
		DomainInstance instance = DomainSavedData.get(server).byCaster(casterId).orElse(null);
		return instance != null && instance.transferred() && isManagedDefinition(instance.definitionId());
	}

	/**
	 * Active-phase tick for a transferred Unlimited Void: update the record, neutralize members,
	 * then run the external payload, whose exceptions are logged so the domain still ticks.
	 */
	public static void tickTransferredUnlimitedVoid(ServerLevel level, Entity caster) {
		observeActiveTick(level, caster);
		applyManagedNeutralization(level.m_7654_(), caster);
		try {
			UnlimitedVoidActiveProcedure.execute(level, caster);
		} catch (RuntimeException exception) {
			JujutsuSlop.LOGGER.error("[DomainTrace] managed Unlimited Void payload failed", exception);
		}
		var active = domainEffect(caster);
		// The charge runs when the remaining effect duration is a multiple of 20, and only for
		// players.
		if (active != null && caster instanceof Player && active.m_19557_() % 20 == 0) {
			// Charge curse power once a second and end the domain when the player can no longer pay.
			caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
					null).ifPresent(variables -> {
						// Curse power left after the pending change decides the end: a negative
						// change is scaled by PlayerProgression.costFactor, so with 30 power, a
						// change of -20 and a factor of 2, 30 - 40 = -10 and the domain effect is
						// removed.
						variables.PlayerCursePowerChange -= 20;
						if (variables.PlayerCursePower + variables.PlayerCursePowerChange * (
								variables.PlayerCursePowerChange < 0
										? PlayerProgression.costFactor(caster)
										: 1) <= 0 && caster instanceof LivingEntity living) {
							MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_EFFECT);
							if (effect != null)
								living.m_21195_(effect);
						}
					});
		}
	}

	/**
	 * Dispatches the per-tick work of a transferred domain by definition; Unlimited Void goes
	 * through its own method, and the other two share the same update steps with their own
	 * payload.
	 */
	public static void tickTransferredManagedDomain(ServerLevel level, Entity caster) {
		DomainInstance instance = DomainSavedData.get(level.m_7654_())
				.byCaster(caster.m_20148_()).orElse(null);
		if (instance == null) {
			return;
		}
		// Called every tick; for casters without the forced flag it returns false and changes
		// nothing.
		maintainForcedTestDomain(caster);
		if (DomainInstance.UNLIMITED_VOID.equals(instance.definitionId())) {
			tickTransferredUnlimitedVoid(level, caster);
			return;
		}
		observeActiveTick(level, caster);
		applyManagedNeutralization(level.m_7654_(), caster);
		try {
			// Any definition other than Shrine that reaches this point runs the Skandha payload.
			if (DomainInstance.MALEVOLENT_SHRINE.equals(instance.definitionId())) {
				MalevolentShrineActiveProcedure.execute(level, caster);
			} else {
				HorizonOfTheCaptivatingSkandhaActiveProcedure.execute(level, caster);
			}
		} catch (RuntimeException exception) {
			JujutsuSlop.LOGGER.error("[DomainTrace] managed Captivating Skandha payload failed", exception);
		}
	}

	/**
	 * Gives members a short neutralization effect while the domain stands; it is reapplied on each
	 * tick this runs.
	 */
	private static void applyManagedNeutralization(MinecraftServer server, Entity caster) {
		DomainInstance instance = DomainSavedData.get(server).byCaster(caster.m_20148_()).orElse(null);
		MobEffect neutralization = ForgeRegistries.MOB_EFFECTS.getValue(NEUTRALIZATION_EFFECT);
		if (instance == null || neutralization == null) {
			return;
		}
		// Amplifier is the caster's "skill_domain" plus 10, so a value of 2 gives amplifier 12.
		int amplifier = (int) (caster.getPersistentData().m_128459_("skill_domain") + 10);
		for (UUID memberId : instance.members()) {
			Entity member = findEntity(server, memberId);
			// Skips the caster, dead or non-living members, members that have their own domain
			// effect and members whose "select" is not zero; the 20-tick duration runs out soon
			// after the domain stops reapplying it.
			if (member != caster && member instanceof LivingEntity living && member.m_6084_()
					&& domainEffect(member) == null && member.getPersistentData().m_128459_("select") == 0) {
				living.m_7292_(new MobEffectInstance(neutralization, 20, amplifier, false, false));
			}
		}
	}

	public static Entity entity(MinecraftServer server, UUID entityId) {
		return findEntity(server, entityId);
	}

	/**
	 * Copies the caster's centre, effect duration and amplifier and its "Failed" and "Cover" flags
	 * into the instance, and logs only when state, failed or cover changed.
	 */
	private static void updateObservation(
		DomainSavedData data,
		DomainInstance instance,
		ServerLevel level,
		Entity caster,
		double constructionTick,
		DomainInstance.State state
	) {
		// Without a domain effect the duration and amplifier are recorded as 0.
		MobEffectInstance effect = domainEffect(caster);
		int duration = effect == null ? 0 : effect.m_19557_();
		int amplifier = effect == null ? 0 : effect.m_19564_();
		DomainInstance.State oldState = instance.state();
		boolean oldFailed = instance.failed();
		boolean oldCover = instance.cover();
		instance.observe(
			centerOf(caster),
			level.m_46467_(),
			constructionTick,
			duration,
			amplifier,
			caster.getPersistentData().m_128471_("Failed"),
			caster.getPersistentData().m_128471_("Cover"),
			state
		);
		data.m_77762_();
		if (oldState != state || oldFailed != instance.failed() || oldCover != instance.cover()) {
			JujutsuSlop.LOGGER.info(
				"[DomainTrace] event=state instance={} caster={} state={} duration={} amplifier={} failed={} cover={}",
				instance.instanceId(),
				caster.m_20149_(),
				state,
				duration,
				amplifier,
				instance.failed(),
				instance.cover()
			);
		}
	}

	/**
	 * Rebuilds the member set from the caster and every living entity strictly inside the capture
	 * sphere around the exterior centre.
	 */
	private static void refreshCaptureCandidates(
		DomainSavedData data,
		DomainInstance instance,
		ServerLevel level,
		Entity caster
	) {
		Vec3 center = instance.exteriorCenter();
		double radiusSq = JJC_CLOSED_DOMAIN_RADIUS * JJC_CLOSED_DOMAIN_RADIUS;
		Set<UUID> candidates = new LinkedHashSet<>();
		// The caster is added first and whatever its distance, and the LinkedHashSet keeps it
		// first in the member order.
		candidates.add(caster.m_20148_());
		// The box query is only a coarse filter; the squared-distance check then drops corners of
		// the box, for example an entity 20 blocks along x and 10 along z (500 > 484).
		for (LivingEntity entity : level.m_6443_(
			LivingEntity.class,
			new AABB(center, center).m_82400_(JJC_CLOSED_DOMAIN_RADIUS),
			Entity::m_6084_
		)) {
			if (entity.m_20182_().m_82557_(center) < radiusSq) {
				candidates.add(entity.m_20148_());
			}
		}
		// Members are saved and logged only when replaceMembers returns true.
		if (instance.replaceMembers(candidates)) {
			data.m_77762_();
			JujutsuSlop.LOGGER.info(
				"[DomainTrace] event=members instance={} caster={} count={} members={}",
				instance.instanceId(),
				caster.m_20149_(),
				candidates.size(),
				candidates
			);
		}
	}

	/**
	 * Keeps one shell entity for the instance at the exterior centre and pushes formation and
	 * breach state to it.
	 */
	private static void updateShell(
		DomainSavedData data,
		DomainInstance instance,
		ServerLevel level,
		Entity caster
	) {
		ServerLevel exteriorLevel = level.m_7654_()
			.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, instance.exteriorDimension()));
		if (exteriorLevel == null) {
			return;
		}
		DomainShellEntity shell = null;
		// A stored shell is reused only if it is found and lives in the exterior dimension;
		// otherwise a new one is spawned.
		if (instance.shellEntityId() != null) {
			Entity existing = findEntity(level.m_7654_(), instance.shellEntityId());
			if (existing instanceof DomainShellEntity domainShell && existing.m_9236_() == exteriorLevel) {
				shell = domainShell;
			}
		}
		// After the transfer a lost shell is not replaced, so only the shell spawned before that
		// keeps being updated.
		if (shell == null) {
			if (instance.transferred()) {
				// Once the members are inside the interior, a missing shell is not recreated.
				return;
			}
			shell = ModEntities.DOMAIN_SHELL.get().m_20615_(exteriorLevel);
			if (shell == null) {
				JujutsuSlop.LOGGER.error("[DomainTrace] event=shell_create_failed instance={}", instance.instanceId());
				return;
			}
			// The shell gets the instance and caster ids, which removeShell later uses to find it.
			shell.initialize(instance.instanceId(), caster.m_20148_());
			Vec3 center = instance.exteriorCenter();
			shell.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0, 0);
			if (!exteriorLevel.m_7967_(shell)) {
				JujutsuSlop.LOGGER.error("[DomainTrace] event=shell_spawn_failed instance={}", instance.instanceId());
				return;
			}
			// The shell id is stored only after the spawn succeeds, so a failed spawn is tried
			// again on the next call.
			instance.setShellEntityId(shell.m_20148_());
			data.m_77762_();
			JujutsuSlop.LOGGER.info("[DomainTrace] event=shell_spawn instance={} entity={}", instance.instanceId(), shell.m_20148_());
		}
		Vec3 center = instance.exteriorCenter();
		shell.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
		// While forming, the visual ratio is construction tick / 34 capped at 1, so tick 17 gives
		// 0.5; any other state shows the full shell.
		float formation = instance.state() == DomainInstance.State.FORMING
			? (float) Math.min(1, instance.constructionTick() / 34)
			: 1;
		shell.updateVisual(formation, instance.failed());
		shell.updateBreach(instance.breached(), instance.breachNormal());
	}

	/**
	 * Moves every living captured member into the interior dimension, keeping each one's position
	 * relative to the domain centre in scaled form, and records where non-artwork members came
	 * from so they can be sent back.
	 */
	private static void transferIntoInterior(DomainSavedData data, DomainInstance instance, MinecraftServer server) {
		ServerLevel destination = server.m_129880_(interiorLevel(instance));
		if (destination == null) {
			JujutsuSlop.LOGGER.error("[DomainTrace] event=transfer_failed instance={} reason=missing_dimension", instance.instanceId());
			return;
		}
		Vec3 anchor = interiorAnchor(instance);
		Entity sourceCaster = findEntity(server, instance.casterId());
		// Unlimited Void measures offsets from the caster's current position, falling back to the
		// exterior centre if the caster is not found.
		Vec3 casterSourcePosition = sourceCaster == null ? instance.exteriorCenter() : sourceCaster.m_20182_();
		int transferred = 0;
		Set<UUID> destinationMembers = new LinkedHashSet<>();
		for (UUID memberId : instance.members()) {
			Entity member = findEntity(server, memberId);
			// Members that are missing, dead or not living are skipped and drop out of the member
			// set below.
			if (member instanceof LivingEntity && member.m_6084_()) {
				ResourceLocation memberType = ForgeRegistries.ENTITY_TYPES.getKey(member.m_6095_());
				// Artwork entities move with the domain but get no entry record and are not kept
				// as members, so they are never returned.
				boolean artwork = isDomainArtwork(instance, memberType);
				DomainEntryRecord record = DomainEntryRecord.capture(member);
				// The record is taken before the move, so it holds the exterior position and
				// rotation.
				if (!artwork) {
					instance.addEntryRecord(record);
				}
				double spatialScale = DomainInstance.CAPTIVATING_SKANDHA.equals(instance.definitionId())
						? 2 : INTERIOR_SCALE;
				// For example, in Unlimited Void a member 5 blocks east of the caster gets offset
				// (20, y, 0) at scale 4 and lands at anchor x + 20, y 2, anchor z; artwork keeps
				// its raw offset.
				Vec3 offset = member.m_20182_()
					.m_82546_(DomainInstance.UNLIMITED_VOID.equals(instance.definitionId())
					? casterSourcePosition
					: instance.exteriorCenter())
					.m_82490_(artwork ? 1 : spatialScale);
				// The Unlimited Void caster always lands on the anchor itself.
				if (DomainInstance.UNLIMITED_VOID.equals(instance.definitionId())
						&& member.m_20148_().equals(instance.casterId())) {
					offset = Vec3.f_82478_;
				}
				// Shrine artwork is placed 11 blocks north of the anchor at y 2; Skandha members
				// land on dry ground near their scaled offset, with the caster at offset 0,0;
				// everyone else goes to y 2 at anchor plus offset.
				Vec3 target = artwork && DomainInstance.MALEVOLENT_SHRINE.equals(instance.definitionId())
						? new Vec3(anchor.f_82479_, 2, anchor.f_82481_ - 11)
						: DomainInstance.CAPTIVATING_SKANDHA.equals(instance.definitionId())
							? drySkandhaLanding(
									anchor,
									member.m_20148_().equals(instance.casterId()) ? 0 : offset.f_82479_,
									member.m_20148_().equals(instance.casterId()) ? 0 : offset.f_82481_
							)
							: new Vec3(anchor.f_82479_ + offset.f_82479_, 2, anchor.f_82481_ + offset.f_82481_);
				// Load the destination chunk before moving the entity.
				destination.m_46745_(BlockPos.m_274446_(target));
				long transferStarted = System.nanoTime();
				Entity moved;
				// Players are moved with PortalAPI and then given back the yaw, pitch and velocity
				// read before the move.
				if (member instanceof ServerPlayer player) {
					// Keep the player's orientation and velocity across the teleport.
					Vec3 velocity = player.m_20184_();
					float yaw = player.m_146908_();
					float pitch = player.m_146909_();
					PortalAPI.teleportEntity(player, destination, target);
					player.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, yaw, pitch);
					player.m_20256_(velocity);
					player.f_19864_ = true;
					moved = player;
				} else {
					// Other entities go through changeDimension, which can hand back a different
					// entity object.
					moved = teleport(member, destination, target, member.m_146908_(), member.m_146909_());
				}
				long transferElapsedUs = (System.nanoTime() - transferStarted) / 1_000L;
				if (moved != null) {
					transferred++;
					if (!artwork) {
						destinationMembers.add(moved.m_20148_());
					}
					// When the moved entity has a new UUID, the entry record is copied under that
					// UUID so the return later finds it.
					if (!artwork && !moved.m_20148_().equals(memberId)) {
						instance.replaceEntryRecord(memberId, new DomainEntryRecord(
							moved.m_20148_(),
							record.dimension(),
							record.x(),
							record.y(),
							record.z(),
							record.yaw(),
							record.pitch()
						));
					}
					JujutsuSlop.LOGGER.info(
						"[DomainTrace] event=entity_transfer instance={} source={} destination={} type={}",
						instance.instanceId(),
						memberId,
						moved.m_20148_(),
						ForgeRegistries.ENTITY_TYPES.getKey(moved.m_6095_())
					);
					JujutsuSlop.LOGGER.info(
							"[DomainPrewarmDiag] stage=activation_handoff instance={} entity={} player={} elapsedUs={} destination={} target={} clientPath={}",
							instance.instanceId(),
							moved.m_20148_(),
							moved instanceof ServerPlayer,
							transferElapsedUs,
							destination.m_46472_().m_135782_(),
							target,
							moved instanceof ServerPlayer ? "warm_custom" : "entity_recreation"
					);
				} else if (!artwork) {
					destinationMembers.add(memberId);
				}
			}
		}
		// The member set now holds destination ids of non-artwork members, both moved and unmoved,
		// so later lookups find the interior entities.
		instance.replaceMembers(destinationMembers);
		instance.setTransferred(true);
		data.m_77762_();
		JujutsuSlop.LOGGER.info(
			"[DomainTrace] event=transfer_in instance={} destination={} anchor=({},{},{}) transferred={}/{}",
			instance.instanceId(),
			interiorLevel(instance).m_135782_(),
			anchor.f_82479_,
			anchor.f_82480_,
			anchor.f_82481_,
			transferred,
			instance.members().size()
		);
	}

	/**
	 * Sends each recorded entity back to where it was captured; entities that cannot be found are
	 * queued for recovery, while entities found but not returned are only left out of the count.
	 */
	private static void returnMembers(DomainSavedData data, DomainInstance instance, MinecraftServer server) {
		int returned = 0;
		for (DomainEntryRecord record : instance.entryRecords().values()) {
			Entity entity = findEntity(server, record.entityId());
			if (entity == null || !returnEntity(entity, record, server)) {
				if (entity == null) {
					data.queueReturn(record);
				}
				continue;
			}
			returned++;
		}
		if (!instance.entryRecords().isEmpty()) {
			JujutsuSlop.LOGGER.info(
				"[DomainTrace] event=transfer_out instance={} returned={}/{}",
				instance.instanceId(),
				returned,
				instance.entryRecords().size()
			);
		}
	}

	/**
	 * Moves an entity to its recorded dimension and position with the recorded rotation; returns
	 * false if that dimension is not loaded.
	 */
	private static boolean returnEntity(Entity entity, DomainEntryRecord record, MinecraftServer server) {
		ServerLevel destination = server.m_129880_(ResourceKey.m_135785_(
			Registries.f_256858_,
			record.dimension()
		));
		if (destination == null) {
			return false;
		}
		Vec3 target = new Vec3(record.x(), record.y(), record.z());
		// Load the return chunk before moving the entity.
		destination.m_46745_(BlockPos.m_274446_(target));
		// Players keep their current velocity on return; other entities arrive with zero velocity
		// through teleport.
		if (entity instanceof ServerPlayer player) {
			Vec3 velocity = player.m_20184_();
			PortalAPI.teleportEntity(player, destination, target);
			player.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, record.yaw(), record.pitch());
			player.m_20256_(velocity);
			player.f_19864_ = true;
			JujutsuSlop.LOGGER.info(
					"[DomainTrace] event=seamless_return entity={} destination={} target={}",
					player.m_20148_(),
					destination.m_46472_().m_135782_(),
					target
			);
			return true;
		}
		return teleport(entity, destination, target, record.yaw(), record.pitch()) != null;
	}

	/**
	 * Moves an entity to the target position in another dimension with the given rotation and
	 * no velocity. Returns the entity in the destination, or null if the move failed.
	 */
	private static Entity teleport(
			Entity entity,
			ServerLevel destination,
			Vec3 target,
			float yaw,
			float pitch
	) {
		// Runs before either branch, so players and other entities both pass through it before the
		// move.
		entity.m_8127_();
		if (entity instanceof ServerPlayer player) {
			player.m_8999_(destination, target.f_82479_, target.f_82480_, target.f_82481_, yaw, pitch);
			player.m_20256_(Vec3.f_82478_);
			return player;
		}
		// For non-players, the teleporter places the new entity at target with the given rotation
		// instead of a position chosen by the game.
		return entity.changeDimension(destination, new ITeleporter() {
			@Override
			public Entity placeEntity(
					Entity traveler,
					ServerLevel currentWorld,
					ServerLevel destinationWorld,
					float ignoredYaw,
					Function<Boolean, Entity> repositionEntity
			) {
				Entity result = repositionEntity.apply(false);
				result.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, yaw, pitch);
				result.m_20256_(Vec3.f_82478_);
				return result;
			}
		});
	}

	/**
	 * Uses the stored anchor when there is one; otherwise derives a fixed grid point from the
	 * instance id.
	 */
	private static Vec3 interiorAnchor(DomainInstance instance) {
		if (instance.interiorAnchor() != null) {
			return instance.interiorAnchor();
		}
		UUID instanceId = instance.instanceId();
		// The two UUID halves are XORed, and the low and high 32 bits pick x and z cells in
		// -100..100, 8192 blocks apart; for example, a low part of 250 gives floorMod(250, 201) -
		// 100 = -51, so x = -417792.
		long mixed = instanceId.getMostSignificantBits() ^ instanceId.getLeastSignificantBits();
		int gridX = Math.floorMod((int) mixed, 201) - 100;
		int gridZ = Math.floorMod((int) (mixed >>> 32), 201) - 100;
		return new Vec3(gridX * 8192.0, 2, gridZ * 8192.0);
	}

	/**
	 * Removes the shell of an instance from the exterior dimension by searching near the centre,
	 * then by stored id if the search finds nothing.
	 */
	private static void removeShell(MinecraftServer server, DomainInstance instance) {
		ServerLevel exterior = server.m_129880_(ResourceKey.m_135785_(
				Registries.f_256858_,
				instance.exteriorDimension()
		));
		if (exterior == null) {
			return;
		}
		// The chunk at the centre is loaded first so the entity search around it can find the
		// shell.
		Vec3 center = instance.exteriorCenter();
		exterior.m_46745_(BlockPos.m_274446_(center));
		// Shells are matched within 32 blocks by instance id or by caster id, so a leftover shell
		// of the same caster is removed too.
		int removed = 0;
		// Remove every shell that belongs to this instance or its caster.
		for (DomainShellEntity shell : exterior.m_6443_(
				DomainShellEntity.class,
				new AABB(center, center).m_82400_(32),
				entity -> entity.instanceId().map(instance.instanceId()::equals).orElse(false)
						|| entity.casterId().map(instance.casterId()::equals).orElse(false)
		)) {
			shell.m_146870_();
			removed++;
		}
		if (removed == 0 && instance.shellEntityId() != null) {
			Entity shell = exterior.m_8791_(instance.shellEntityId());
			if (shell != null) {
				shell.m_146870_();
				removed = 1;
			}
		}
		JujutsuSlop.LOGGER.info("[DomainTrace] event=shell_remove instance={} removed={}", instance.instanceId(), removed);
	}

	/**
	 * Removes artwork of this domain type within 128 blocks of the anchor whose "OWNER_UUID"
	 * matches the caster.
	 */
	private static void removeInteriorArt(DomainInstance instance, MinecraftServer server) {
		ServerLevel interior = server.m_129880_(interiorLevel(instance));
		if (interior == null) {
			return;
		}
		Vec3 anchor = interiorAnchor(instance);
		interior.m_46745_(BlockPos.m_274446_(anchor));
		for (Entity entity : interior.m_6249_(
			(Entity) null,
			new AABB(anchor, anchor).m_82400_(128),
			candidate -> isDomainArtwork(instance, ForgeRegistries.ENTITY_TYPES.getKey(candidate.m_6095_()))
		&& candidate.getPersistentData().m_128461_("OWNER_UUID").equals(instance.casterId().toString())
		)) {
			entity.m_146870_();
		}
	}

	/**
	 * Searches every loaded level and returns the first entity with the id, or null when no level
	 * has it.
	 */
	private static Entity findEntity(MinecraftServer server, UUID entityId) {
		for (ServerLevel level : server.m_129785_()) {
			Entity entity = level.m_8791_(entityId);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * The domain centre is read from the caster's three "pos_doma" values rather than from its
	 * position.
	 */
	private static Vec3 centerOf(Entity caster) {
		var nbt = caster.getPersistentData();
		return new Vec3(
			nbt.m_128459_("x_pos_doma"),
			nbt.m_128459_("y_pos_doma"),
			nbt.m_128459_("z_pos_doma")
		);
	}

	/**
	 * Returns null for non-living entities and when the domain effect is not registered.
	 */
	private static MobEffectInstance domainEffect(Entity caster) {
		if (!(caster instanceof LivingEntity living)) {
			return null;
		}
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_EFFECT);
		return effect == null ? null : living.m_21124_(effect);
	}

	/**
	 * Any definition other than Captivating Skandha or Malevolent Shrine maps to the Unlimited
	 * Void dimension.
	 */
	public static ResourceKey<Level> interiorLevel(DomainInstance instance) {
		if (DomainInstance.CAPTIVATING_SKANDHA.equals(instance.definitionId())) {
			return CAPTIVATING_SKANDHA_LEVEL;
		}
		if (DomainInstance.MALEVOLENT_SHRINE.equals(instance.definitionId())) {
			return MALEVOLENT_SHRINE_LEVEL;
		}
		return UNLIMITED_VOID_LEVEL;
	}

	private static boolean isManagedDefinition(ResourceLocation definition) {
		return DomainInstance.UNLIMITED_VOID.equals(definition)
				|| DomainInstance.CAPTIVATING_SKANDHA.equals(definition)
				|| DomainInstance.MALEVOLENT_SHRINE.equals(definition);
	}

	/**
	 * Any definition other than Unlimited Void or Malevolent Shrine is checked against the palm
	 * type.
	 */
	private static boolean isDomainArtwork(DomainInstance instance, ResourceLocation type) {
		if (DomainInstance.UNLIMITED_VOID.equals(instance.definitionId())) {
			return UNLIMITED_VOID_ART.equals(type);
		}
		if (DomainInstance.MALEVOLENT_SHRINE.equals(instance.definitionId())) {
			return MALEVOLENT_SHRINE_ART.equals(type);
		}
		return DAGON_PALM_ART.equals(type);
	}

	/**
	 * Height function of the Skandha island, taken at an offset from the anchor; sea columns
	 * return 58 and land columns 64 to 105.
	 */
	private static int skandhaSurfaceY(Vec3 anchor, double offsetX, double offsetZ) {
		double x = offsetX;
		// The island is centred 80 blocks south of the anchor (positive z), and dividing x squared
		// by 1.7 stretches it along x.
		double z = offsetZ - 80;
		double radial = Math.sqrt((x * x) / 1.7 + z * z);
		double coastNoise = Math.sin(x * 0.13) * 3.2
				+ Math.cos(z * 0.09) * 2.5
				+ Math.sin((x + z) * 0.055) * 3;
		// land is the distance inside the noisy coastline; for example, at the anchor itself
		// radial is 80 and the noise is about 4.37, giving land of about 18.4.
		double land = 94 + coastNoise - radial;
		// Every land column ends at least 64 (63 + 1), so a result of 64 or more marks dry ground
		// and 58 marks sea.
		if (land <= 0) {
			return 58;
		}
		// A ridge rises south of z offset 38 and fades to zero 115 blocks from the centre line in
		// x.
		double ridge = Math.max(0, (offsetZ - 38) * 0.19)
				* Math.max(0, 1 - Math.abs(offsetX) / 115);
		// Peaks are centred on z offset 92 and fade to zero 70 blocks away in z.
		double peaks = Math.max(0, Math.sin(offsetX * 0.045) * 7 + 4)
				* Math.max(0, 1 - Math.abs(offsetZ - 92) / 70);
		// At offset (0, 80), land is about 93.7, ridge about 7.98 and peaks about 3.31, so 1 +
		// 12.17 + 7.98 + 3.31 = 24.47 and the height is 87; at the anchor it is 63 + 3 = 66. The
		// sum is capped at 42.
		return 63 + (int) Math.min(42, 1 + land * 0.13 + ridge + peaks);
	}

	/**
	 * Spawns Unlimited Void particles around the anchor and around players inside who are apart
	 * from it, and mirrors each particle to nearby players outside.
	 */
	private static void tickUnlimitedVoidAtmosphere(MinecraftServer server, DomainInstance instance) {
		if (!DomainInstance.UNLIMITED_VOID.equals(instance.definitionId())
				|| instance.interiorAnchor() == null) {
			return;
		}
		ServerLevel interior = server.m_129880_(UNLIMITED_VOID_LEVEL);
		// Particles are produced only on interior game ticks divisible by 5.
		if (interior == null || interior.m_46467_() % 5 != 0) {
			return;
		}
		SimpleParticleType particle = JujutsucraftModParticleTypes.PARTICLE_UNLIMITED_VOID.get();
		Vec3 anchor = instance.interiorAnchor();
		List<Vec3> atmosphereCenters = new ArrayList<>();
		atmosphereCenters.add(anchor);
		// A player inside becomes an extra centre only when it is more than 16 blocks (squared
		// 256) from every centre so far; there are at most four centres, anchor included.
		for (UUID memberId : instance.members()) {
			Entity member = findEntity(server, memberId);
			if (!(member instanceof ServerPlayer) || member.m_9236_() != interior) {
				continue;
			}
			boolean separated = atmosphereCenters.stream()
					.allMatch(existing -> existing.m_82557_(member.m_20182_()) > 256);
			if (separated) {
				atmosphereCenters.add(member.m_20182_());
			}
			if (atmosphereCenters.size() >= 4) {
				break;
			}
		}
		// The seed is mixed from the game time and the instance id, so each interior tick gives a
		// new but reproducible pattern.
		long seed = interior.m_46467_() * -7046029254386353131L
				^ instance.instanceId().getLeastSignificantBits();
		for (Vec3 center : atmosphereCenters) {
			for (int i = 0; i < 2; i++) {
				// Xorshift steps advance the seed before each particle, so every particle draws
				// new bits.
				seed ^= seed >>> 12;
				seed ^= seed << 25;
				seed ^= seed >>> 27;
				// Separate bit fields give the angle (16 bits), radius 10 to 64 blocks and height
				// 2 to 24 blocks above the centre.
				double angle = ((seed >>> 11) & 65_535L) / 65_535.0 * Math.PI * 2;
				double radius = 10 + ((seed >>> 29) & 255L) / 255.0 * 54;
				double height = 2 + ((seed >>> 37) & 127L) / 127.0 * 22;
				double x = center.f_82479_ + Math.cos(angle) * radius;
				// Particles are kept at least 2 blocks above the anchor height.
				double y = Math.max(anchor.f_82480_ + 2, center.f_82480_ + height);
				double z = center.f_82481_ + Math.sin(angle) * radius;
				interior.m_8767_(particle, x, y, z, 1, 0.2, 0.2, 0.2, 0.0);
				// Also send the particle, redirected into the interior dimension, to players
				// near the domain in the exterior dimension.
				var packet = new ClientboundLevelParticlesPacket(
						particle, true, x, y, z, 0.2F, 0.2F, 0.2F, 0.0F, 1
				);
				// Players outside the interior, in the exterior dimension and within 128 blocks
				// (squared 16384) of the exterior centre get the redirected packet.
				for (ServerPlayer player : server.m_6846_().m_11314_()) {
					if (player.m_9236_() != interior && player.m_9236_().m_46472_().m_135782_()
							.equals(instance.exteriorDimension())
							&& player.m_20182_().m_82557_(instance.exteriorCenter()) < 16_384) {
						PacketRedirection.sendRedirectedPacket(
								player.f_8906_, packet, UNLIMITED_VOID_LEVEL
						);
					}
				}
			}
		}
	}

	/**
	 * Returns a landing spot above dry Skandha ground, as near as possible to the desired offset.
	 */
	private static Vec3 drySkandhaLanding(Vec3 anchor, double desiredX, double desiredZ) {
		// The desired spot is used directly when it is land; at offset 0,0 the surface is 66, so
		// the caster lands at y 67.
		int surface = skandhaSurfaceY(anchor, desiredX, desiredZ);
		if (surface >= 64) {
			return new Vec3(anchor.f_82479_ + desiredX, surface + 1, anchor.f_82481_ + desiredZ);
		}
		// Search outward in square rings for the nearest dry column; fall back to the anchor.
		for (int radius = 2; radius <= 96; radius += 2) {
			for (int dx = -radius; dx <= radius; dx += 2) {
				Vec3 north = drySkandhaCandidate(anchor, desiredX + dx, desiredZ - radius);
				if (north != null) return north;
				Vec3 south = drySkandhaCandidate(anchor, desiredX + dx, desiredZ + radius);
				if (south != null) return south;
			}
			for (int dz = -radius + 2; dz <= radius - 2; dz += 2) {
				Vec3 west = drySkandhaCandidate(anchor, desiredX - radius, desiredZ + dz);
				if (west != null) return west;
				Vec3 east = drySkandhaCandidate(anchor, desiredX + radius, desiredZ + dz);
				if (east != null) return east;
			}
		}
		// If no land is found within 96 blocks, the anchor column is used with y at least 65.
		int fallbackY = skandhaSurfaceY(anchor, 0, 0);
		return new Vec3(anchor.f_82479_, Math.max(65, fallbackY + 1), anchor.f_82481_);
	}

	/**
	 * Returns the position one block above the surface at this offset, or null when the offset is
	 * sea.
	 */
	private static Vec3 drySkandhaCandidate(Vec3 anchor, double x, double z) {
		int surface = skandhaSurfaceY(anchor, x, z);
		return surface >= 64
				? new Vec3(anchor.f_82479_ + x, surface + 1, anchor.f_82481_ + z)
				: null;
	}

	/**
	 * Writes the Skandha terrain of one chunk straight into the chunk: terrain blocks from y 59 to
	 * each column's surface, then decoration on top.
	 */
	private static void buildSkandhaChunk(ServerLevel level, DomainInstance instance, int chunkX, int chunkZ) {
		LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
		Vec3 anchor = instance.interiorAnchor();
		int baseX = chunkX << 4;
		int baseZ = chunkZ << 4;
		int[][] heights = new int[18][18];
		// A height grid padded by one block lets each column read its neighbours' heights.
		for (int gx = 0; gx < 18; gx++) {
			for (int gz = 0; gz < 18; gz++) {
				heights[gx][gz] = skandhaSurfaceY(
						anchor,
						baseX + gx - 1 - anchor.f_82479_,
						baseZ + gz - 1 - anchor.f_82481_
				);
			}
		}
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int lx = 0; lx < 16; lx++) {
			for (int lz = 0; lz < 16; lz++) {
				int x = baseX + lx;
				int z = baseZ + lz;
				// Column heights come from the padded grid; sea columns (58) are left untouched.
				int top = heights[lx + 1][lz + 1];
				if (top <= 58) {
					continue;
				}
				int east = heights[lx + 2][lz + 1];
				int south = heights[lx + 1][lz + 2];
				// Slope compares only the east and south neighbours; a difference of 2 or more
				// blocks marks steep ground.
				int slope = Math.max(Math.abs(top - east), Math.abs(top - south));
				// The hash depends only on world x and z, so a column rebuilt at the same position
				// gets the same blocks.
				long hash = terrainHash(x, z);
				for (int y = 59; y <= top; y++) {
					// Shore columns are those with a surface of 66 or less; cliffs need a surface
					// of 74 or more and a slope of at least 2.
					boolean shore = top <= 66;
					boolean cliff = top >= 74 && slope >= 2;
					Block block = tropicalTerrainBlock(hash, top, y, shore, cliff);
					chunk.m_6978_(cursor.m_122178_(x, y, z), block.m_49966_(), false);
				}
				for (int y = top + 1; y <= 63; y++) {
					chunk.m_6978_(cursor.m_122178_(x, y, z), Blocks.f_49990_.m_49966_(), false);
				}
				// Decoration reuses the column hash, so vegetation is fixed by position.
				decorateSkandhaColumn(chunk, x, top, z, hash, slope);
			}
		}
	}

	/**
	 * Chooses one terrain block from the depth below the surface, shore and cliff flags and a hash
	 * roll.
	 */
	private static Block tropicalTerrainBlock(long hash, int top, int y, boolean shore, boolean cliff) {
		int depth = top - y;
		// Cliff faces replace the top five layers with a rock mix chosen by hash + y * 17 mod 19;
		// rolls 4 and 7 apply only above 88 or below 82 respectively.
		if (cliff && depth <= 5) {
			int rock = Math.floorMod(hash + y * 17L, 19);
			if (rock <= 2) return Blocks.f_50334_;
			if (rock == 3) return Blocks.f_152496_;
			if (rock == 4 && top > 88) return Blocks.f_152497_;
			if (rock == 5) return Blocks.f_50122_;
			if (rock == 6) return Blocks.f_50228_;
			if (rock == 7 && top < 82) return Blocks.f_50079_;
			return Blocks.f_50069_;
		}
		// The top block uses its own roll, mod 23 on shores and mod 43 inland, so most tops get
		// the last default block.
		if (y == top) {
			if (shore) {
				int texture = Math.floorMod(hash, 23);
				return texture == 0 ? Blocks.f_49994_ : texture <= 3 ? Blocks.f_50062_ : Blocks.f_49992_;
			}
			int texture = Math.floorMod(hash, 43);
			if (texture == 0) return Blocks.f_50599_;
			if (texture <= 2) return Blocks.f_50546_;
			if (texture == 3) return Blocks.f_152544_;
			if (texture == 4) return Blocks.f_152549_;
			if (texture == 5 && top < 70) return Blocks.f_220864_;
			return Blocks.f_50440_;
		}
		// The next three layers under the top depend only on whether the column is shore.
		if (depth <= 3) {
			return shore ? Blocks.f_49992_ : Blocks.f_50493_;
		}
		// Deeper layers of high columns sometimes get ore-like blocks: one y in 19 above 82, and
		// one y in 29 above 92.
		if (top > 82 && Math.floorMod(hash + y, 19) == 0) {
			return Blocks.f_50334_;
		}
		if (top > 92 && Math.floorMod(hash + y, 29) == 0) {
			return Blocks.f_152496_;
		}
		return Blocks.f_50069_;
	}

	/**
	 * Places at most one feature above a flat land column; shore columns (66 or lower) and slopes
	 * of 2 or more get nothing.
	 */
	private static void decorateSkandhaColumn(LevelChunk chunk, int x, int top, int z, long hash, int slope) {
		if (top <= 66 || slope >= 2) {
			return;
		}
		// The roll runs from 0 to 996: 0 to 104 plants, 105 to 117 flowers chosen by roll % 5, 118
		// to 125 bushes, 126 to 130 rocks, 132 one block, and 140 and 141 trees; other values
		// leave the column bare.
		int roll = Math.floorMod(hash >>> 8, 997);
		BlockPos above = new BlockPos(x, top + 1, z);
		if (roll < 105) {
			Block vegetation = roll < 24 ? Blocks.f_50035_ : Blocks.f_50034_;
			chunk.m_6978_(above, vegetation.m_49966_(), false);
		} else if (roll < 118) {
			Block flower = switch (roll % 5) {
				case 0 -> Blocks.f_50113_;
				case 1 -> Blocks.f_50114_;
				case 2 -> Blocks.f_50115_;
				case 3 -> Blocks.f_50111_;
				default -> Blocks.f_50112_;
			};
			chunk.m_6978_(above, flower.m_49966_(), false);
		} else if (roll < 126) {
			buildSkandhaBush(chunk, x, top + 1, z, hash);
		} else if (roll < 131) {
			Block rock = (hash & 1L) == 0 ? Blocks.f_50079_ : Blocks.f_50652_;
			chunk.m_6978_(above, rock.m_49966_(), false);
		} else if (roll == 132) {
			chunk.m_6978_(above, Blocks.f_50036_.m_49966_(), false);
		} else if (roll == 140 || roll == 141) {
			buildSkandhaTree(chunk, x, top + 1, z, hash, roll == 141);
		}
	}

	/**
	 * Bush of a plus-shaped layer of leaves with an extra block on top when the hash's lowest bit
	 * is clear; setChunkDecoration drops parts outside the chunk.
	 */
	private static void buildSkandhaBush(LevelChunk chunk, int x, int y, int z, long hash) {
		Block leaves = (hash & 2L) == 0 ? Blocks.f_50053_ : Blocks.f_152470_;
		setChunkDecoration(chunk, x, y, z, leaves);
		setChunkDecoration(chunk, x + 1, y, z, leaves);
		setChunkDecoration(chunk, x - 1, y, z, leaves);
		setChunkDecoration(chunk, x, y, z + 1, leaves);
		setChunkDecoration(chunk, x, y, z - 1, leaves);
		if ((hash & 1L) == 0) {
			setChunkDecoration(chunk, x, y + 1, z, leaves);
		}
	}

	/**
	 * Grows a tree with a leaf crown; roll 141 gives the broad kind.
	 */
	private static void buildSkandhaTree(LevelChunk chunk, int x, int y, int z, long hash, boolean broad) {
		// Only grow trees away from the chunk edges.
		int localX = x & 15;
		int localZ = z & 15;
		// Trunks only start 3 to 12 blocks into the chunk, so a crown of radius up to 3 stays
		// inside it.
		if (localX < 3 || localX > 12 || localZ < 3 || localZ > 12) {
			return;
		}
		// Broad trees get trunks 6 to 8 blocks tall, others 8 to 12.
		int height = broad ? 6 + Math.floorMod(hash, 3) : 8 + Math.floorMod(hash, 5);
		Block log = broad ? Blocks.f_49999_ : Blocks.f_50002_;
		Block leaves = broad ? Blocks.f_152471_ : Blocks.f_50053_;
		for (int dy = 0; dy < height; dy++) {
			setChunkDecoration(chunk, x, y + dy, z, log);
		}
		int crown = y + height;
		int radius = broad ? 3 : 2;
		// Four leaf layers around the crown: radius - 1 two below, full radius at one below and at
		// crown level, and 1 above; a block is placed when |dx| + |dz| is at most layer radius +
		// 1.
		for (int dy = -2; dy <= 1; dy++) {
			int layerRadius = dy == 1 ? 1 : radius - (dy == -2 ? 1 : 0);
			for (int dx = -layerRadius; dx <= layerRadius; dx++) {
				for (int dz = -layerRadius; dz <= layerRadius; dz++) {
					if (Math.abs(dx) + Math.abs(dz) <= layerRadius + 1) {
						setChunkDecoration(chunk, x + dx, crown + dy, z + dz, leaves);
					}
				}
			}
		}
		// Non-broad trees with hash bit 4 set get one extra block beside the trunk two blocks
		// below the crown.
		if (!broad && (hash & 4L) != 0) {
			setChunkDecoration(chunk, x + 1, y + height - 2, z, Blocks.f_50262_);
		}
	}

	/**
	 * Writes a block only when x and z fall inside this chunk, so features that cross a chunk edge
	 * are cut off there.
	 */
	private static void setChunkDecoration(LevelChunk chunk, int x, int y, int z, Block block) {
		if ((x >> 4) == chunk.m_7697_().f_45578_ && (z >> 4) == chunk.m_7697_().f_45579_) {
			chunk.m_6978_(new BlockPos(x, y, z), block.m_49966_(), false);
		}
	}

	/**
	 * Deterministic per-column hash: the int coordinates are widened to long by the multiply, and
	 * shift-xor-multiply steps spread the bits.
	 */
	private static long terrainHash(int x, int z) {
		long value = x * 341873128712L ^ z * 132897987541L;
		value ^= value >>> 13;
		value *= 1274126177L;
		return value ^ (value >>> 16);
	}

	/**
	 * Height one block above the interior floor at the given offset from the anchor.
	 */
	public static double interiorSurfaceY(DomainInstance instance, double offsetX, double offsetZ) {
		// Non-Skandha interiors report y 1 at every offset.
		return DomainInstance.CAPTIVATING_SKANDHA.equals(instance.definitionId())
				? skandhaSurfaceY(instance.interiorAnchor(), offsetX, offsetZ) + 1 : 1;
	}

	/**
	 * Same progress counter and chunk order as buildSkandhaChunks, using the Shrine chunk builder
	 * and without logging.
	 */
	private static void buildShrineChunks(
			ServerLevel level,
			DomainInstance instance,
			ChunkPos center,
			int desiredCount
	) {
		int built = instance.skandhaChunksBuilt();
		if (desiredCount <= built) return;
		for (int i = built; i < desiredCount; i++) {
			ChunkPos offset = SKANDHA_CHUNK_ORDER.get(i);
			buildShrineChunk(level, instance, center.f_45578_ + offset.f_45578_, center.f_45579_ + offset.f_45579_);
		}
		instance.setSkandhaChunksBuilt(desiredCount);
	}

	/**
	 * Builds a river channel along the anchor's x axis with rising banks on both sides.
	 */
	private static void buildShrineChunk(ServerLevel level, DomainInstance instance, int chunkX, int chunkZ) {
		LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
		Vec3 anchor = instance.interiorAnchor();
		int baseX = chunkX << 4;
		int baseZ = chunkZ << 4;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int lx = 0; lx < 16; lx++) {
			for (int lz = 0; lz < 16; lz++) {
				int x = baseX + lx;
				int z = baseZ + lz;
				double ox = x - anchor.f_82479_;
				double oz = z - anchor.f_82481_;
				long hash = terrainHash(x, z);
				// The river runs along x, with a half-width of 24 that varies by up to 7.5 blocks
				// along x.
				double riverHalfWidth = 24 + Math.sin(ox * 0.018) * 5 + Math.sin(ox * 0.047) * 2.5;
				double bankDistance = Math.abs(oz) - riverHalfWidth;
				// River columns get only two layers at y 0 and 1, and nothing else.
				if (bankDistance <= 0) {
					chunk.m_6978_(pos.m_122178_(x, 0, z), Blocks.f_50730_.m_49966_(), false);
					chunk.m_6978_(pos.m_122178_(x, 1, z), Blocks.f_50214_.m_49966_(), false);
					continue;
				}
				double brokenNoise = Math.sin(x * 0.071) * 5 + Math.cos(z * 0.053) * 4
						+ Math.sin((x - z) * 0.029) * 7;
				// Bank height grows with distance from the river (0.48 per block), plus noise and
				// a wave along x, capped at 92 above 2; the floor of 2 keeps every bank column
				// above the river bed.
				int top = 2 + (int) Math.min(92, bankDistance * 0.48 + brokenNoise
						+ Math.max(0, Math.sin(ox * 0.025) * 15));
				top = Math.max(2, top);
				for (int y = 1; y <= top; y++) {
					int roll = Math.floorMod(hash + y * 31L, 29);
					Block block = roll == 0 ? Blocks.f_50450_ : roll <= 2 ? Blocks.f_50080_
							: roll <= 6 ? Blocks.f_50137_ : roll <= 10 ? Blocks.f_152550_
							: roll == 11 ? Blocks.f_50134_ : roll == 12 ? Blocks.f_50136_ : Blocks.f_50730_;
					chunk.m_6978_(pos.m_122178_(x, y, z), block.m_49966_(), false);
				}
				// Roughly 4 in 97 columns below 78 get one top block, and otherwise 1 in 131 gets
				// another.
				if (Math.floorMod(hash, 97L) < 4 && top < 78) {
					chunk.m_6978_(pos.m_122178_(x, top + 1, z), Blocks.f_50083_.m_49966_(), false);
				} else if (Math.floorMod(hash, 131L) == 0) {
					chunk.m_6978_(pos.m_122178_(x, top + 1, z), Blocks.f_50084_.m_49966_(), false);
				}
			}
		}
	}

	/**
	 * Places the shrine art once and 34 still skeletons along the river banks.
	 */
	private static void populateShrineTableau(ServerLevel level, DomainInstance instance) {
		Vec3 anchor = instance.interiorAnchor();
		// The shrine entity is spawned only when none is within 80 blocks of the anchor, and it
		// gets the caster's "OWNER_UUID" so removeInteriorArt can find it.
		boolean hasShrine = !level.m_6249_((Entity) null, new AABB(anchor, anchor).m_82400_(80),
				e -> MALEVOLENT_SHRINE_ART.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()))).isEmpty();
		if (!hasShrine) {
			EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(MALEVOLENT_SHRINE_ART);
			if (type != null) {
				Entity shrine = type.m_20615_(level);
				if (shrine != null) {
					shrine.m_7678_(anchor.f_82479_, 2, anchor.f_82481_ - 11, 0, 0);
					shrine.getPersistentData().m_128359_("OWNER_UUID", instance.casterId().toString());
					shrine.m_20331_(true);
					level.m_7967_(shrine);
				}
			}
		}
		// Skeleton x is anchor - 70 plus i * 47 mod 141; for example, i = 1 gives x offset -23 on
		// the +z side at z offset 47, and i = 2 gives x offset +24 on the -z side at z offset -66.
		for (int i = 0; i < 34; i++) {
			double x = anchor.f_82479_ - 70 + Math.floorMod(i * 47, 141);
			double side = (i & 1) == 0 ? -1 : 1;
			double z = anchor.f_82481_ + side * (28 + Math.floorMod(i * 19, 48));
			Skeleton skeleton = EntityType.f_20524_.m_20615_(level);
			if (skeleton == null) continue;
			// Height comes from shrineSurfaceAt plus 1 and is never below 3; yaw is i * 83 mod
			// 360.
			skeleton.m_7678_(x, Math.max(3, shrineSurfaceAt(anchor, x, z) + 1), z, Math.floorMod(i * 83, 360), 90);
			skeleton.m_21557_(true);
			skeleton.m_20331_(true);
			skeleton.m_20225_(true);
			skeleton.m_21530_();
			skeleton.m_20124_(Pose.SWIMMING);
			// Each skeleton is tagged with its instance id.
			skeleton.getPersistentData().m_128359_("jslop_domain_instance", instance.instanceId().toString());
			level.m_7967_(skeleton);
		}
	}

	/**
	 * Returns the same column height that buildShrineChunk builds, or 1 inside the river, so
	 * spawned entities stand on that terrain.
	 */
	private static int shrineSurfaceAt(Vec3 anchor, double x, double z) {
		double ox = x - anchor.f_82479_;
		double oz = z - anchor.f_82481_;
		double width = 24 + Math.sin(ox * 0.018) * 5 + Math.sin(ox * 0.047) * 2.5;
		double bank = Math.abs(oz) - width;
		if (bank <= 0) return 1;
		double noise = Math.sin(x * 0.071) * 5 + Math.cos(z * 0.053) * 4 + Math.sin((x - z) * 0.029) * 7;
		return Math.max(2, 2 + (int) Math.min(92, bank * 0.48 + noise + Math.max(0, Math.sin(ox * 0.025) * 15)));
	}

	/**
	 * Plants 30 fixed palms, each given as {x offset, z offset, style}, from the anchor.
	 */
	private static void plantSkandhaPalms(ServerLevel level, DomainInstance instance) {
		Vec3 anchor = instance.interiorAnchor();
		int[][] palms = {
				{-82, 4, 0}, {-63, 11, 2}, {-46, 3, 1}, {-29, 17, 3}, {-10, 8, 0},
				{11, 15, 2}, {31, 5, 1}, {49, 19, 3}, {68, 10, 0}, {87, 25, 2},
				{-104, 39, 1}, {-78, 47, 3}, {-54, 55, 0}, {-31, 43, 2}, {-5, 61, 1},
				{22, 48, 3}, {47, 66, 0}, {74, 51, 2}, {101, 63, 1},
				{-91, 88, 2}, {-62, 103, 0}, {-30, 91, 3}, {3, 112, 1},
				{35, 96, 2}, {66, 119, 3}, {94, 99, 0},
				{-48, 139, 1}, {-11, 148, 2}, {29, 137, 0}, {61, 151, 3},
		};
		for (int i = 0; i < palms.length; i++) {
			int x = (int) anchor.f_82479_ + palms[i][0];
			int z = (int) anchor.f_82481_ + palms[i][1];
			int y = skandhaSurfaceY(anchor, palms[i][0], palms[i][1]) + 1;
			// Only palms whose surface is land (64 or more) are built, so offsets that fall in the
			// sea are skipped.
			if (y > 64) {
				buildSkandhaPalm(level, x, y, z, palms[i][2], i);
			}
		}
	}

	/**
	 * Builds one palm directly in the level: a leaning trunk and a crown of eight drooping arms,
	 * shaped by style and by seed, the palm's list index.
	 */
	private static void buildSkandhaPalm(ServerLevel level, int x, int y, int z, int style, int seed) {
		int height = switch (style) {
			case 1 -> 15 + (seed % 5);
			case 2 -> 11 + (seed % 4);
			case 3 -> 20 + (seed % 7);
			default -> 8 + (seed % 4);
		};
		// Lean and forward are each -1, 0 or 1; seed 0 gives lean 0 and forward 1, and seed 1
		// gives -1 and -1.
		int lean = (seed * 5 + 1) % 3 - 1;
		int forward = (seed * 7 + 2) % 3 - 1;
		// A palm with no lean in either axis gets a lean of one block in x unless its style is 1.
		if (lean == 0 && forward == 0 && style != 1) {
			lean = seed % 2 == 0 ? 1 : -1;
		}
		int tx = x;
		int tz = z;
		for (int h = 0; h < height; h++) {
			// Above the third block the trunk shifts by lean and forward once every 5 blocks
			// (every 4 for style 3), at the height that matches the seed.
			if (h > 2 && h % (style == 3 ? 4 : 5) == (seed % (style == 3 ? 4 : 5))) {
				tx += lean;
				tz += forward;
			}
			level.m_7731_(new BlockPos(tx, y + h, tz), Blocks.f_50002_.m_49966_(), 2);
			// Style 3 trunks get a side block every third layer, except in the top four.
			if (style == 3 && h < height - 4 && h % 3 == 0) {
				level.m_7731_(new BlockPos(tx + h / 3 % 2, y + h, tz),
						Blocks.f_50002_.m_49966_(), 2);
			}
		}
		int crownY = y + height;
		// Arm length by style is 4, 5, 6 or 8 blocks; every third direction, counted with the
		// seed, is one block shorter.
		int reach = switch (style) { case 0 -> 4; case 1 -> 6; case 2 -> 5; default -> 8; };
		level.m_7731_(new BlockPos(tx, crownY, tz), Blocks.f_50053_.m_49966_(), 2);
		int[][] directions = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};
		for (int d = 0; d < directions.length; d++) {
			int arm = reach - ((d + seed) % 3 == 0 ? 1 : 0);
			for (int r = 1; r <= arm; r++) {
				int rise = r <= 2 ? 1 : 0;
				// The first two blocks of an arm rise one above the crown and the last two droop;
				// an arm of 5 ends at crownY + 1, + 1, 0, - 1, - 2.
				int droop = r > arm - 2 ? r - (arm - 2) : 0;
				int px = tx + directions[d][0] * r;
				int pz = tz + directions[d][1] * r;
				int py = crownY + rise - droop;
				level.m_7731_(new BlockPos(px, py, pz), Blocks.f_50053_.m_49966_(), 2);
				if (style >= 2 && r >= 2 && r <= arm - 1 && (r + d) % 2 == 0) {
					level.m_7731_(new BlockPos(px, py - 1, pz), Blocks.f_50053_.m_49966_(), 2);
				}
			}
		}
		// Styles 2 and 3 also get a leaf disc of radius about 2 at crown height.
		if (style == 2 || style == 3) {
			for (int dx = -2; dx <= 2; dx++) {
				for (int dz = -2; dz <= 2; dz++) {
					if (dx * dx + dz * dz <= 5) {
						level.m_7731_(new BlockPos(tx + dx, crownY, tz + dz),
								Blocks.f_50053_.m_49966_(), 2);
					}
				}
			}
		}
	}
}
