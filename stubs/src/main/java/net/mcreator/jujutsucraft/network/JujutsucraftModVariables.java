// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.network;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Supplier;
import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class JujutsucraftModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {});

    @Mod.EventBusSubscriber
    public static class EventBusVariableHandlers {
        @SubscribeEvent
        public static void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
            if (event.getObject() instanceof Player) event.addCapability(new ResourceLocation(JujutsucraftMod.MODID, "player_variables"), new PlayerVariablesProvider());
        }

        @SubscribeEvent
        public static void clonePlayer(PlayerEvent.Clone event) {
            PlayerVariables original = event.getOriginal().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
            event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).ifPresent(clone -> clone.readNBT(original.writeNBT()));
        }

        @SubscribeEvent
        public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) { sync(event.getEntity()); }

        @SubscribeEvent
        public static void onPlayerRespawned(PlayerEvent.PlayerRespawnEvent event) { sync(event.getEntity()); }

        @SubscribeEvent
        public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) { sync(event.getEntity()); }

        private static void sync(Entity entity) {
            entity.getCapability(PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> v.syncPlayerVariables(entity));
        }

        @SubscribeEvent
        public static void registerCommands(RegisterCommandsEvent event) {
            event.getDispatcher().register(Commands.m_82127_("jjcvar").requires(s -> s.m_6761_(2))
                    .then(Commands.m_82129_("field", StringArgumentType.word()).executes(ctx -> jjcvar(ctx, null))
                            .then(Commands.m_82129_("value", StringArgumentType.greedyString()).executes(ctx -> jjcvar(ctx, StringArgumentType.getString(ctx, "value"))))));
        }

        private static int jjcvar(CommandContext<CommandSourceStack> ctx, String value) throws CommandSyntaxException {
            ServerPlayer player = ctx.getSource().m_81375_();
            String name = StringArgumentType.getString(ctx, "field");
            PlayerVariables vars = player.getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            Field field;
            try {
                field = PlayerVariables.class.getField(name);
                if (Modifier.isStatic(field.getModifiers())) throw new NoSuchFieldException(name);
            } catch (NoSuchFieldException e) {
                ctx.getSource().m_81352_(Component.m_237113_("Unknown player variable: " + name));
                return 0;
            }
            if (vars == null) {
                ctx.getSource().m_81352_(Component.m_237113_("No player variables"));
                return 0;
            }
            try {
                if (value != null) {
                    Class<?> t = field.getType();
                    field.set(vars, t == double.class ? (Object) Double.parseDouble(value) : t == boolean.class ? (Object) Boolean.parseBoolean(value) : value);
                    vars.syncPlayerVariables(player);
                }
                String shown = name + " = " + field.get(vars);
                ctx.getSource().m_288197_(() -> Component.m_237113_(shown), false);
                return 1;
            } catch (NumberFormatException | IllegalAccessException e) {
                ctx.getSource().m_81352_(Component.m_237113_("Bad value for " + name + ": " + value));
                return 0;
            }
        }
    }

    public static class MapVariables extends SavedData {
        public static final String DATA_NAME = "jujutsucraft_mapvars";
        private static final MapVariables SERVER = new MapVariables();
        private static final MapVariables CLIENT = new MapVariables();
        public double DomainExpansionRadius = 16.0;

        /**
         * Returns one of two static instances chosen by side, so nothing is saved to disk; the
         * base mod's get loads the server copy from the overworld's saved data.
         */
        public static MapVariables get(LevelAccessor world) {
            return world != null && world.m_5776_() ? CLIENT : SERVER;
        }

        public void read(CompoundTag nbt) { DomainExpansionRadius = nbt.m_128459_("DomainExpansionRadius"); }

        public CompoundTag m_7176_(CompoundTag nbt) {
            nbt.m_128347_("DomainExpansionRadius", DomainExpansionRadius);
            return nbt;
        }

        /**
         * Copies the values straight into the static client instance; the base mod marks its data
         * dirty and sends it to all players in a packet.
         */
        public void syncData(LevelAccessor world) {
            if (world != null && !world.m_5776_()) CLIENT.read(m_7176_(new CompoundTag()));
        }
    }

    public static class PlayerVariablesProvider implements ICapabilitySerializable<Tag> {
        private final PlayerVariables playerVariables = new PlayerVariables();
        private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> playerVariables);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return cap == PLAYER_VARIABLES_CAPABILITY ? instance.cast() : LazyOptional.empty();
        }

        @Override
        public Tag serializeNBT() { return playerVariables.writeNBT(); }

        @Override
        public void deserializeNBT(Tag nbt) { playerVariables.readNBT(nbt); }
    }

    public static class PlayerVariables {
        public double PlayerCurseTechnique = 0;
        public double PlayerCurseTechnique2 = 0;
        public boolean SecondTechnique = false;
        public double PlayerSelectCurseTechnique = 0;
        public String PlayerSelectCurseTechniqueName = "";
        public double PlayerSelectCurseTechniqueCost = 0;
        public double PlayerSelectCurseTechniqueCostOrgin = 0;
        public boolean noChangeTechnique = false;
        public boolean PassiveTechnique = false;
        public boolean PhysicalAttack = false;
        public double PlayerCursePower = 0;
        public double PlayerCursePowerMAX = 0;
        public double PlayerCursePowerFormer = 0;
        public double PlayerCursePowerChange = 0;
        public double PlayerFame = 0;
        public double PlayerLevel = 0;
        public double PlayerExperience = 0;
        public double PlayerTechniqueUsedNumber = 0;
        public String OVERLAY1 = "";
        public String OVERLAY2 = "";

        public void syncPlayerVariables(Entity entity) {
            if (entity instanceof ServerPlayer serverPlayer)
                JujutsucraftMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new PlayerVariablesSyncMessage(this));
        }

        public Tag writeNBT() {
            CompoundTag nbt = new CompoundTag();
            try {
                for (Field f : PlayerVariables.class.getFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    Object v = f.get(this);
                    if (v instanceof Double d) nbt.m_128347_(f.getName(), d);
                    else if (v instanceof Boolean b) nbt.m_128379_(f.getName(), b);
                    else nbt.m_128359_(f.getName(), String.valueOf(v));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return nbt;
        }

        /**
         * A tag that is not a compound is ignored here, and a field whose key is missing keeps its
         * current value; the base mod casts the tag directly and resets a missing field to zero,
         * false or an empty string.
         */
        public void readNBT(Tag tag) {
            if (!(tag instanceof CompoundTag nbt)) return;
            try {
                for (Field f : PlayerVariables.class.getFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || !nbt.m_128441_(f.getName())) continue;
                    if (f.getType() == double.class) f.setDouble(this, nbt.m_128459_(f.getName()));
                    else if (f.getType() == boolean.class) f.setBoolean(this, nbt.m_128471_(f.getName()));
                    else f.set(this, nbt.m_128461_(f.getName()));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class PlayerVariablesSyncMessage {
        private final PlayerVariables data;

        public PlayerVariablesSyncMessage(FriendlyByteBuf buffer) {
            this.data = new PlayerVariables();
            this.data.readNBT(buffer.m_130260_());
        }

        public PlayerVariablesSyncMessage(PlayerVariables data) { this.data = data; }

        public static void buffer(PlayerVariablesSyncMessage message, FriendlyByteBuf buffer) {
            buffer.m_130079_((CompoundTag) message.data.writeNBT());
        }

        public static void handler(PlayerVariablesSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                Player player = Minecraft.m_91087_().f_91074_;
                if (player != null) player.getCapability(PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> v.readNBT(message.data.writeNBT()));
            });
            context.setPacketHandled(true);
        }
    }
}
