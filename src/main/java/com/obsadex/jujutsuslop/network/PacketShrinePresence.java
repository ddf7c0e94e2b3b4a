/*
 * Replaces the client's set of Shrine areas for one dimension with at most MAX_AREAS centre and
 * radius pairs. The canonical constructor copies and validates the list, and the reading
 * constructor delegates to it. A decoded packet therefore passes the same checks as a built one
 * before LegacyShrineVisualHandler.receivePresence gets it on the client work queue.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.LegacyShrineVisualHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Complete dimension-scoped bounded set of Shrine presence areas.
 */
public record PacketShrinePresence(ResourceLocation dimension, List<Area> areas) {
	private static final int MAX_AREAS = 4;

	public PacketShrinePresence(ResourceLocation dimension, List<Area> areas) {
		// List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
		// reach the packet, and it rejects null elements.
		areas = List.copyOf(areas);
		// Five areas, or any single area failing valid, makes construction throw.
		if (areas.size() > MAX_AREAS || areas.stream().anyMatch(area -> !area.valid()))
			throw new IllegalArgumentException("Invalid Shrine areas");
		this.dimension = dimension;
		this.areas = areas;
	}

	public PacketShrinePresence(FriendlyByteBuf buffer) {
		this(buffer.m_130281_(), buffer.m_236838_(count -> {
			// The count is checked before the list is allocated, so an oversized count fails
			// before any area is read.
			if (count > MAX_AREAS) throw new IllegalArgumentException("Too many Shrine areas");
			return new ArrayList<Area>(count);
		}, buf -> new Area(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readDouble())));
	}

	public void encode(FriendlyByteBuf buffer) {
		buffer.m_130085_(dimension);
		buffer.m_236828_(areas, (buf, area) -> {
			buf.writeDouble(area.center().f_82479_); buf.writeDouble(area.center().f_82480_); buf.writeDouble(area.center().f_82481_);
			buf.writeDouble(area.radius());
		});
	}

	public void handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		context.enqueueWork(() -> LegacyShrineVisualHandler.receivePresence(dimension, areas));
		context.setPacketHandled(true);
	}

	public record Area(Vec3 center, double radius) {
		/**
		 * The radius must be finite and in (0, 8192], and the centre's m_82556_ value must be
		 * finite: radius 0 and 8192.5 fail, while 8192 passes.
		 */
		public boolean valid() { return Double.isFinite(center.m_82556_()) && Double.isFinite(radius) && radius > 0 && radius <= 8192; }
		/**
		 * Compares m_82557_ against the squared radius with strict less-than: radius 10 gives a
		 * threshold of 100, and a result of exactly 100 counts as outside.
		 */
		public boolean contains(Vec3 point) { return center.m_82557_(point) < radius * radius; }
	}
}
