/*
 * capture reads an entity's UUID, dimension, position, yaw and pitch at one moment. save and load
 * carry those seven values through an NBT compound under fixed keys, and load reads back exactly
 * the keys that save writes.
 */
package com.obsadex.jujutsuslop.domain;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** The exact exterior pose persistently stored when an entity enters a domain. */
public record DomainEntryRecord(
  UUID entityId,
  ResourceLocation dimension,
  double x,
  double y,
  double z,
  float yaw,
  float pitch
) {
  public static DomainEntryRecord capture(Entity entity) {
    return new DomainEntryRecord(
      entity.m_20148_(),
      entity.m_9236_().m_46472_().m_135782_(),
      entity.m_20185_(),
      entity.m_20186_(),
      entity.m_20189_(),
      entity.m_146908_(),
      entity.m_146909_()
    );
  }

  public CompoundTag save() {
    var tag = new CompoundTag();
    tag.m_128362_("EntityId", entityId);
    tag.m_128359_("Dimension", dimension.toString());
    tag.m_128347_("X", x);
    tag.m_128347_("Y", y);
    tag.m_128347_("Z", z);
    tag.m_128350_("Yaw", yaw);
    tag.m_128350_("Pitch", pitch);
    return tag;
  }

  /**
   * Keys here must match save's. A renamed numeric key would read back as zero rather than fail.
   */
  public static DomainEntryRecord load(CompoundTag tag) {
    return new DomainEntryRecord(
      tag.m_128342_("EntityId"),
      new ResourceLocation(tag.m_128461_("Dimension")),
      tag.m_128459_("X"),
      tag.m_128459_("Y"),
      tag.m_128459_("Z"),
      tag.m_128457_("Yaw"),
      tag.m_128457_("Pitch")
    );
  }
}
