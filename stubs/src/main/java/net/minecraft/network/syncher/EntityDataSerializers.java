// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}
    public static final EntityDataSerializer<Byte> f_135027_ = EntityDataSerializer.simple(), BYTE = f_135027_;
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.simple(), INT = f_135028_;
    public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.simple(), FLOAT = f_135029_;
    public static final EntityDataSerializer<String> f_135030_ = EntityDataSerializer.simple(), STRING = f_135030_;
    public static final EntityDataSerializer<Component> f_135031_ = EntityDataSerializer.simple(), COMPONENT = f_135031_;
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.simple(), BOOLEAN = f_135035_;
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = EntityDataSerializer.simple(), OPTIONAL_UUID = f_135041_;
    /**
     * Hands back the same tag on copy, where the real tag serializer copies it.
     */
    public static final EntityDataSerializer<CompoundTag> f_135042_ = EntityDataSerializer.simple(), COMPOUND_TAG = f_135042_;
}
