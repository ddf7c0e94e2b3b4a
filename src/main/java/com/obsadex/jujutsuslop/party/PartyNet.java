/*
 * Carries party traffic over the mod's network channel as three packet records. Action packets go
 * to the server, while State and Event packets go to one client. On the server, an Action is
 * dispatched by its number to Parties, PartyCombat or PartyBoard, and the sender is then marked
 * dirty in PartySync so a fresh state is pushed. On the client, State and Event hand their tag to
 * the replaceable clientState and clientEvent consumers. Action numbers and event kinds are
 * separate ranges that overlap, so the same number means different things in each.
 */
package com.obsadex.jujutsuslop.party;

import net.minecraft.nbt.CompoundTag;

/**
 * Wire format: Action (serverward), State and Event (clientward).
 */
public final class PartyNet
{
	private PartyNet() {}

	// Actions the server understands.
	public static final int CREATE = 0, INVITE = 1, ACCEPT = 2, DECLINE = 3,
			LEAVE = 4, KICK = 5, PROMOTE = 6, PERMISSION = 7,
			TOGGLE_PVP = 8, DUEL = 9, DUEL_ACCEPT = 10, DUEL_DECLINE = 11,
			FORFEIT = 12, POST = 13, JOIN = 14, UNJOIN = 15, READY = 16, WITHDRAW = 17,
			DISBAND = 18;

	// -- toast events ------------------------------------------------------
	public static final int FORMED = 0, INVITED = 1, MEMBER_JOINED = 2, MEMBER_LEFT = 3,
			LEFT = 4, LEADER = 5, ONLINE = 6, PVP = 7, DUEL_REQUEST = 8,
			DUEL_START = 9, DUEL_END = 10, YIELD = 11, VICTOR = 12,
			POSTED = 13, LOBBY = 14, COUNTDOWN = 15, DEPLOY = 16;

	// -- client wire sinks -------------------------------------------------
	public static java.util.function.Consumer<CompoundTag> clientState = tag -> {};
	/**
	 * Both sinks start as no-ops, so packets that arrive before client code assigns them are
	 * dropped without error.
	 */
	public static java.util.function.BiConsumer<Integer, CompoundTag> clientEvent = (k, d) -> {};

	// Sends an event to one player; kinds are the FORMED-style constants.
	public static void event(net.minecraft.server.level.ServerPlayer p, int kind,
			java.util.function.Consumer<CompoundTag> fill)
	{
		CompoundTag tag = new CompoundTag();
		// The caller's fill writes the kind-specific fields into the fresh tag before it is
		// wrapped in an Event.
		fill.accept(tag);
		com.obsadex.jujutsuslop.network.ModNetwork.CHANNEL.send(
				net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
				new Event(kind, tag));
	}

	public static void send(net.minecraft.server.level.ServerPlayer p, CompoundTag state)
	{
		com.obsadex.jujutsuslop.network.ModNetwork.CHANNEL.send(
				net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
				new State(state));
	}

	public static void action(int action, java.util.UUID who, int a, int b)
	{
		com.obsadex.jujutsuslop.network.ModNetwork.CHANNEL.sendToServer(new Action(action, who, a, b));
	}

	// -- packets -----------------------------------------------------------

	// a = board index or permission; b = flag
	public record Action(int action, java.util.UUID who, int a, int b)
	{
		public Action(net.minecraft.network.FriendlyByteBuf buf)
		{
			// Reads in the same order encode writes: the action, a presence flag, the UUID only
			// when the flag is true, and then a and b.
			this(buf.m_130242_(), buf.readBoolean() ? buf.m_130259_() : null, buf.readInt(), buf.readInt());
		}

		public void encode(net.minecraft.network.FriendlyByteBuf buf)
		{
			// writing a null UUID would throw; a flag rides in front
			buf.m_130130_(action);
			buf.writeBoolean(who != null);
			if (who != null) buf.m_130077_(who);
			buf.writeInt(a);
			buf.writeInt(b);
		}

		public void handle(java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> supplier)
		{
			var ctx = supplier.get();
			ctx.enqueueWork(() -> {
				var p = ctx.getSender();
				// A null sender means the packet did not come from a player, and null party data
				// means the party system is not running, so the action is ignored.
				if (p == null || Parties.get() == null) return;
				// The target is looked up only among online players. INVITE and DUEL need that
				// player object, while ACCEPT, KICK and the others pass the raw UUID, so they
				// still work when the target is offline.
				var other = who == null ? null
						: p.f_8924_.m_6846_().m_11259_(who);

				switch (action) {
					case CREATE -> Parties.create(p);
					case INVITE -> { if (other != null) Parties.invite(p, other); }
					case ACCEPT -> { if (who != null) Parties.accept(p, who); }
					case DECLINE -> { if (who != null) Parties.decline(p, who); }
					case LEAVE -> Parties.leave(p, true);
					case KICK -> { if (who != null) Parties.kick(p, who); }
					case PROMOTE -> { if (who != null) Parties.promote(p, who); }
					// A nonzero b grants permission a and zero revokes it. READY reads b the same
					// way.
					case PERMISSION -> { if (who != null) Parties.setPermission(p, who, a, b != 0); }
					case TOGGLE_PVP -> PartyCombat.togglePvp(p);
					case DUEL -> { if (other != null) PartyCombat.request(p, other); }
					case DUEL_ACCEPT -> { if (who != null) PartyCombat.answer(p, who, true); }
					case DUEL_DECLINE -> { if (who != null) PartyCombat.answer(p, who, false); }
					case FORFEIT -> PartyCombat.forfeit(p);
					case POST -> PartyBoard.post(p, a);
					case JOIN -> PartyBoard.join(p, a);
					case UNJOIN -> PartyBoard.leave(p, a);
					case READY -> PartyBoard.ready(p, a, b != 0);
					case WITHDRAW -> PartyBoard.withdraw(p, a);
					case DISBAND -> Parties.disband(p);
					// An unknown action number does nothing here, but it still triggers the dirty
					// push below.
					default -> {}
				}
				// the sender gets a fresh state push
				com.obsadex.jujutsuslop.party.PartySync.dirty(p.m_20148_());
			});
			// The packet is marked handled at once, while the queued work runs later on the main
			// thread.
			ctx.setPacketHandled(true);
		}
	}

	// An event for one player. kinds are the numeric constants above; data
	// carries whatever that kind needs.
	public record Event(int kind, CompoundTag data)
	{
		public Event(net.minecraft.network.FriendlyByteBuf buf)
		{
			this(buf.m_130242_(), buf.m_130260_());
		}

		public void encode(net.minecraft.network.FriendlyByteBuf buf)
		{
			buf.m_130130_(kind);
			buf.m_130079_(data);
		}

		public void handle(java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> supplier)
		{
			var ctx = supplier.get();
			ctx.enqueueWork(() -> clientEvent.accept(kind,
					data == null ? new CompoundTag() : data));
			ctx.setPacketHandled(true);
		}
	}

	public record State(CompoundTag data)
	{
		public State(net.minecraft.network.FriendlyByteBuf buf)
		{
			this(buf.m_130260_());
		}

		public void encode(net.minecraft.network.FriendlyByteBuf buf)
		{
			buf.m_130079_(data);
		}

		public void handle(java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> supplier)
		{
			var ctx = supplier.get();
			// As with Event, a null tag becomes empty, and PartySync treats an empty state as a
			// cleared panel.
			ctx.enqueueWork(() -> clientState.accept(data == null ? new CompoundTag() : data));
			ctx.setPacketHandled(true);
		}
	}

	public static void register(net.minecraftforge.network.simple.SimpleChannel channel,
			java.util.function.IntSupplier id)
	{
		// Each registration draws the next id from the supplier, so the order Action, State, Event
		// must match on both sides.
		channel.registerMessage(id.getAsInt(), Action.class, Action::encode, Action::new, Action::handle,
				java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
		channel.registerMessage(id.getAsInt(), State.class, State::encode, State::new, State::handle,
				java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
		channel.registerMessage(id.getAsInt(), Event.class, Event::encode, Event::new, Event::handle,
				java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
	}
}
