/*
 * Server-side record of one domain. Its identity is fixed at construction: instance, caster,
 * definition, exterior dimension and creation tick. Callers refresh the rest: the sampled fields
 * set by observe, the member set, per-entity entry records, shell entity, interior anchor, breach
 * data and build progress. A new instance starts FORMING with lastObservedTick equal to
 * createdTick. Members and entry records leave the class only as read-only views, so they change
 * only through the add and replace methods. save writes everything into one NBT compound, load
 * rebuilds it, and optional fields are written and tested by key presence.
 */
package com.obsadex.jujutsuslop.domain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class DomainInstance {
  public static final ResourceLocation UNLIMITED_VOID
    = new ResourceLocation("jujutsuslop", "unlimited_void");
  public static final ResourceLocation CAPTIVATING_SKANDHA
    = new ResourceLocation("jujutsuslop", "captivating_skandha");
  public static final ResourceLocation MALEVOLENT_SHRINE
    = new ResourceLocation("jujutsuslop", "malevolent_shrine");
  /**
   * observe may set any state, and beginCollapse forces COLLAPSING. load falls back to FORMING
   * when the saved name matches no constant.
   */
  public enum State { FORMING, ACTIVE, CLASHING, COLLAPSING }

  private final UUID instanceId;
  private final UUID casterId;
  private final ResourceLocation definitionId;
  private final ResourceLocation exteriorDimension;
  private final long createdTick;
  /**
   * Insertion-ordered, so save writes members in the order they joined and load restores that
   * order.
   */
  private final Set<UUID> members = new LinkedHashSet<>();

  private State state;
  private Vec3 exteriorCenter;
  private long lastObservedTick;
  private double constructionTick;
  private int effectDuration;
  private int barrierAmplifier;
  private boolean failed;
  private boolean cover;
  private UUID shellEntityId;
  private boolean transferred;
  private Vec3 interiorAnchor;
  private boolean breached;
  private Vec3 breachNormal;
  private int skandhaChunksBuilt;
  private boolean skandhaPalmsBuilt;
  /**
   * Long.MIN_VALUE means no build tick has been recorded yet. load restores it when the key is
   * absent.
   */
  private long skandhaLastBuildTick = Long.MIN_VALUE;
  /**
   * Keyed by entity UUID. The add, replace and load paths all key each record by its own entityId.
   */
  private final Map<UUID, DomainEntryRecord> entryRecords = new LinkedHashMap<>();

  public DomainInstance(
    UUID instanceId,
    UUID casterId,
    ResourceLocation definitionId,
    ResourceLocation exteriorDimension,
    Vec3 exteriorCenter,
    long createdTick
  ) {
    this.instanceId = instanceId;
    this.casterId = casterId;
    this.definitionId = definitionId;
    this.exteriorDimension = exteriorDimension;
    this.exteriorCenter = exteriorCenter;
    this.createdTick = createdTick;
    this.lastObservedTick = createdTick;
    this.state = State.FORMING;
  }

  public UUID instanceId() { return instanceId; }
  public UUID casterId() { return casterId; }
  public ResourceLocation definitionId() { return definitionId; }
  public ResourceLocation exteriorDimension() { return exteriorDimension; }
  public Vec3 exteriorCenter() { return exteriorCenter; }
  public long createdTick() { return createdTick; }
  public long lastObservedTick() { return lastObservedTick; }
  public State state() { return state; }
  public double constructionTick() { return constructionTick; }
  public int effectDuration() { return effectDuration; }
  public int barrierAmplifier() { return barrierAmplifier; }
  public boolean failed() { return failed; }
  public boolean cover() { return cover; }
  public UUID shellEntityId() { return shellEntityId; }
  public boolean transferred() { return transferred; }
  public Vec3 interiorAnchor() { return interiorAnchor; }
  public boolean breached() { return breached; }
  public Vec3 breachNormal() { return breachNormal; }
  /**
   * The returned views are read-only but live, so they reflect later changes to this instance.
   */
  public java.util.Map<UUID, DomainEntryRecord> entryRecords() { return java.util.Collections.unmodifiableMap(entryRecords); }
  public DomainEntryRecord entryRecord(UUID entityId) { return entryRecords.get(entityId); }
  public Set<UUID> members() { return Collections.unmodifiableSet(members); }
  public int skandhaChunksBuilt() { return skandhaChunksBuilt; }
  public boolean skandhaPalmsBuilt() { return skandhaPalmsBuilt; }
  public long skandhaLastBuildTick() { return skandhaLastBuildTick; }

  public void addMember(UUID entityId) { members.add(entityId); }

  /**
   * Overwrites every sampled field in one call, state included, so callers must pass current
   * values for all of them. Members and entry records are untouched.
   */
  public void observe(
    Vec3 center,
    long gameTick,
    double constructionTick,
    int effectDuration,
    int barrierAmplifier,
    boolean failed,
    boolean cover,
    State state
  ) {
    this.exteriorCenter = center;
    this.lastObservedTick = gameTick;
    this.constructionTick = constructionTick;
    this.effectDuration = effectDuration;
    this.barrierAmplifier = barrierAmplifier;
    this.failed = failed;
    this.cover = cover;
    this.state = state;
  }

  /** Replaces the member set; returns whether it changed. */
  public boolean replaceMembers(Set<UUID> observed) {
    // Set equality ignores order. A set with the same ids returns false and keeps the existing
    // order; otherwise the members are copied in observed's iteration order and true is returned.
    if (members.equals(observed)) return false;
    members.clear();
    members.addAll(observed);
    return true;
  }

  public void beginCollapse(long gameTick) {
    state = State.COLLAPSING;
    lastObservedTick = gameTick;
  }

  public void setShellEntityId(UUID shellEntityId) {
    this.shellEntityId = shellEntityId;
  }

  public void addEntryRecord(DomainEntryRecord record) {
    // putIfAbsent keeps the first record for an entity, so a later capture cannot overwrite the
    // pose saved on first entry. Use replaceEntryRecord to overwrite.
    entryRecords.putIfAbsent(record.entityId(), record);
  }

  public void replaceEntryRecord(UUID oldEntityId, DomainEntryRecord record) {
    // Removing by the old id first lets a record move to a new UUID without leaving a stale entry.
    // When both ids match, this simply overwrites.
    entryRecords.remove(oldEntityId);
    entryRecords.put(record.entityId(), record);
  }

  public void setTransferred(boolean transferred) {
    this.transferred = transferred;
  }

  public void setInteriorAnchor(Vec3 interiorAnchor) {
    this.interiorAnchor = interiorAnchor;
  }

  public void setBreach(boolean breached, Vec3 normal) {
    this.breached = breached;
    // A normal is kept only while breached and only if it is non-null with squared length above
    // 1e-8, and it is stored normalized. Otherwise breachNormal becomes null.
    this.breachNormal = breached && normal != null && normal.m_82556_() > 1.0E-8
      ? normal.m_82541_()
      : null;
  }

  public void setSkandhaChunksBuilt(int chunks) {
    // Clamped to 0..625, so -3 stores 0 and 700 stores 625.
    skandhaChunksBuilt = Math.max(0, Math.min(625, chunks));
  }

  public void setSkandhaPalmsBuilt(boolean built) {
    skandhaPalmsBuilt = built;
  }

  public void setSkandhaLastBuildTick(long tick) {
    skandhaLastBuildTick = tick;
  }

  public CompoundTag save() {
    var tag = new CompoundTag();
    tag.m_128362_("InstanceId", instanceId);
    tag.m_128362_("CasterId", casterId);
    tag.m_128359_("Definition", definitionId.toString());
    tag.m_128359_("ExteriorDimension", exteriorDimension.toString());
    tag.m_128347_("CenterX", exteriorCenter.f_82479_);
    tag.m_128347_("CenterY", exteriorCenter.f_82480_);
    tag.m_128347_("CenterZ", exteriorCenter.f_82481_);
    tag.m_128356_("CreatedTick", createdTick);
    tag.m_128356_("LastObservedTick", lastObservedTick);
    tag.m_128359_("State", state.name());
    tag.m_128347_("ConstructionTick", constructionTick);
    tag.m_128405_("EffectDuration", effectDuration);
    tag.m_128405_("BarrierAmplifier", barrierAmplifier);
    tag.m_128379_("Failed", failed);
    tag.m_128379_("Cover", cover);
    // Optional values are written only when set, so load can tell null from zero by key presence.
    if (shellEntityId != null) tag.m_128362_("ShellEntityId", shellEntityId);
    tag.m_128379_("Transferred", transferred);
    if (interiorAnchor != null) {
      tag.m_128347_("InteriorAnchorX", interiorAnchor.f_82479_);
      tag.m_128347_("InteriorAnchorY", interiorAnchor.f_82480_);
      tag.m_128347_("InteriorAnchorZ", interiorAnchor.f_82481_);
    }
    tag.m_128379_("Breached", breached);
    tag.m_128405_("SkandhaChunksBuilt", skandhaChunksBuilt);
    tag.m_128379_("SkandhaPalmsBuilt", skandhaPalmsBuilt);
    tag.m_128356_("SkandhaLastBuildTick", skandhaLastBuildTick);
    if (breachNormal != null) {
      tag.m_128347_("BreachNormalX", breachNormal.f_82479_);
      tag.m_128347_("BreachNormalY", breachNormal.f_82480_);
      tag.m_128347_("BreachNormalZ", breachNormal.f_82481_);
    }
    var entries = new ListTag();
    for (var entry : entryRecords.values()) {
      entries.add(entry.save());
    }
    tag.m_128365_("EntryRecords", entries);
    var list = new ListTag();
    for (var member : members) {
      var entry = new CompoundTag();
      entry.m_128362_("Id", member);
      list.add(entry);
    }
    tag.m_128365_("Members", list);
    return tag;
  }

  public static DomainInstance load(CompoundTag tag) {
    // The constructor sets identity and resets state to FORMING, and the lines below then
    // overwrite those defaults with saved values.
    var instance = new DomainInstance(
      tag.m_128342_("InstanceId"),
      tag.m_128342_("CasterId"),
      new ResourceLocation(tag.m_128461_("Definition")),
      new ResourceLocation(tag.m_128461_("ExteriorDimension")),
      new Vec3(tag.m_128459_("CenterX"), tag.m_128459_("CenterY"), tag.m_128459_("CenterZ")),
      tag.m_128454_("CreatedTick")
    );
    instance.lastObservedTick = tag.m_128454_("LastObservedTick");
    try {
      instance.state = State.valueOf(tag.m_128461_("State"));
    } catch (IllegalArgumentException ignored) {
      instance.state = State.FORMING;
    }
    instance.constructionTick = tag.m_128459_("ConstructionTick");
    instance.effectDuration = tag.m_128451_("EffectDuration");
    instance.barrierAmplifier = tag.m_128451_("BarrierAmplifier");
    instance.failed = tag.m_128471_("Failed");
    instance.cover = tag.m_128471_("Cover");
    if (tag.m_128403_("ShellEntityId")) instance.shellEntityId = tag.m_128342_("ShellEntityId");
    instance.transferred = tag.m_128471_("Transferred");
    // Only the X key is tested, since save writes all three coordinates together.
    if (tag.m_128441_("InteriorAnchorX")) {
      instance.interiorAnchor = new Vec3(
        tag.m_128459_("InteriorAnchorX"),
        tag.m_128459_("InteriorAnchorY"),
        tag.m_128459_("InteriorAnchorZ")
      );
    }
    instance.breached = tag.m_128471_("Breached");
    instance.skandhaChunksBuilt = tag.m_128451_("SkandhaChunksBuilt");
    instance.skandhaPalmsBuilt = tag.m_128471_("SkandhaPalmsBuilt");
    instance.skandhaLastBuildTick = tag.m_128441_("SkandhaLastBuildTick")
      ? tag.m_128454_("SkandhaLastBuildTick")
      : Long.MIN_VALUE;
    if (tag.m_128441_("BreachNormalX")) {
      instance.breachNormal = new Vec3(
        tag.m_128459_("BreachNormalX"),
        tag.m_128459_("BreachNormalY"),
        tag.m_128459_("BreachNormalZ")
      ).m_82541_();
    }
    // 10 is the compound tag type id
    for (Tag raw : tag.m_128437_("EntryRecords", 10)) {
      // put overwrites duplicates, so a later list entry with the same entity id wins, unlike
      // addEntryRecord.
      var record = DomainEntryRecord.load((CompoundTag) raw);
      instance.entryRecords.put(record.entityId(), record);
    }
    for (Tag raw : tag.m_128437_("Members", 10)) {
      var entry = (CompoundTag) raw;
      // Entries without an Id UUID are skipped instead of failing the load.
      if (entry.m_128403_("Id")) instance.members.add(entry.m_128342_("Id"));
    }
    return instance;
  }
}
