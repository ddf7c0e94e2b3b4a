/*
 * Carries a ground-rupture effect (dimension id, epicenter, origin block, up to 256 packed cells
 * and a seed) to ShrineGroundWave.receive on the receiving side. Both code-built and
 * buffer-decoded packets pass through the canonical constructor, so every instance gets the same
 * copy and checks. encode writes the fields in exactly the order the buffer constructor reads them
 * back.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.ShrineGroundWave;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record PacketShrineRupture(ResourceLocation dimension, Vec3 epicenter, BlockPos origin,
                                  List<Cell> cells, long seed) {
    /**
     * Bounds both the list length and each cell index; 256 indexes is exactly what the 3+3+2-bit
     * layout of Cell covers, and it also fits the unsigned byte the index travels as.
     */
    public static final int MAX_CELLS = 256;

    /**
     * Packs a local grid position into index: bits 0-2 are x, bits 3-5 are z and bits 6-7 are y.
     * For example, index 75 decodes to x=3, z=1, y=1.
     */
    public record Cell(int index, int state) {
        public int x() { return index & 7; }
        public int z() { return (index >> 3) & 7; }
        public int y() { return (index >> 6) & 3; }
    }

    public PacketShrineRupture(ResourceLocation dimension, Vec3 epicenter, BlockPos origin,
                               List<Cell> cells, long seed) {
        // Copying first means the list that is validated is the same immutable list that gets
        // stored.
        cells = List.copyOf(cells);
        // Rejects a non-finite epicenter value, more than 256 cells, an index outside 0..255 or a
        // negative state; throwing here also aborts decoding of a received packet.
        if (cells.size() > MAX_CELLS || !Double.isFinite(epicenter.m_82556_())
                || cells.stream().anyMatch(c -> c.index() < 0 || c.index() >= MAX_CELLS || c.state() < 0)) {
            throw new IllegalArgumentException("Invalid Shrine rupture");
        }
        this.dimension = dimension;
        this.epicenter = epicenter;
        this.origin = origin;
        this.cells = cells;
        this.seed = seed;
    }

    public PacketShrineRupture(FriendlyByteBuf buf) {
        this(buf.m_130281_(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.m_130135_(),
                readCells(buf), buf.readLong());
    }

    private static List<Cell> readCells(FriendlyByteBuf buf) {
        // Checks the count before sizing the list, so a negative or huge count fails instead of
        // allocating.
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_CELLS) {
            throw new IllegalArgumentException("Oversized Shrine rupture");
        }
        ArrayList<Cell> cells = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Reading the index as an unsigned byte gives 0..255, matching the writeByte in
            // encode.
            cells.add(new Cell(buf.readUnsignedByte(), buf.m_130242_()));
        }
        return cells;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(dimension);
        buf.writeDouble(epicenter.f_82479_);
        buf.writeDouble(epicenter.f_82480_);
        buf.writeDouble(epicenter.f_82481_);
        buf.m_130064_(origin);
        buf.m_130130_(cells.size());
        for (Cell cell : cells) {
            buf.writeByte(cell.index());
            buf.m_130130_(cell.state());
        }
        buf.writeLong(seed);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // Queues the receive call onto the main thread and marks the packet handled right away.
        ctx.enqueueWork(() -> ShrineGroundWave.receive(this));
        ctx.setPacketHandled(true);
    }
}
