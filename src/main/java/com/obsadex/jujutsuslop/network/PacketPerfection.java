/*
 * Describes a Perfection scene for the client: the dimension, a scene UUID, an entity id, an
 * origin, a yaw, start and current times, a revision, a geometry flag, and two arrays paired by
 * index. The compact constructor validates every instance, including each decoded one. Handle
 * passes the record to PerfectionScene.receive on the game thread.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.mahito.PerfectionScene;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record PacketPerfection(ResourceLocation dimension, UUID id, int entity, Vec3 origin, float yaw, long start, long now,
                               int revision, boolean geometry, long[] positions, int[] states) {
    public PacketPerfection{
        // Positions and states must pair one to one, with at most 65536 entries. A non-finite
        // origin or yaw is rejected, so a malformed packet fails here instead of reaching the
        // scene.
        if(positions.length!=states.length || positions.length>65536 || !Double.isFinite(origin.m_82556_()) || !Float.isFinite(yaw)) throw new IllegalArgumentException("Invalid Perfection scene");
    }
    /**
     * Both arrays are read with the same 65536 limit the constructor enforces.
     */
    public PacketPerfection(FriendlyByteBuf b){this(b.m_130281_(),b.m_130259_(),b.m_130242_(),new Vec3(b.readDouble(),b.readDouble(),b.readDouble()),b.readFloat(),b.readLong(),b.readLong(),b.m_130242_(),b.readBoolean(),b.m_130093_(null,65536),b.m_130116_(65536));}
    public void encode(FriendlyByteBuf b){b.m_130085_(dimension);b.m_130077_(id);b.m_130130_(entity);b.writeDouble(origin.f_82479_);b.writeDouble(origin.f_82480_);b.writeDouble(origin.f_82481_);b.writeFloat(yaw);b.writeLong(start);b.writeLong(now);b.m_130130_(revision);b.writeBoolean(geometry);b.m_130091_(positions);b.m_130089_(states);}
    public void handle(Supplier<NetworkEvent.Context> supplier){var ctx=supplier.get();ctx.enqueueWork(()->PerfectionScene.receive(this));ctx.setPacketHandled(true);}
    /**
     * Builds a scene with entity -1, a zero origin and empty arrays for the given dimension and
     * id. How it is treated is decided by PerfectionScene.receive.
     */
    public static PacketPerfection remove(ResourceLocation d,UUID id){return new PacketPerfection(d,id,-1,Vec3.f_82478_,0f,0,0,0,false,new long[0],new int[0]);}
}
