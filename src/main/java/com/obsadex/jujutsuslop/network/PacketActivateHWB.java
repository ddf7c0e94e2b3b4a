/*
 * Toggles Hollow Wicker Basket for the sender on the server thread. Activation needs the gamerule,
 * the unlocked_hwb flag, a passed jslop_hwb_cooldown_until tick and no brain_damage effect, while
 * deactivation needs only the gamerule. The hwb_active flag is written first, then the ANIMATION_1
 * and ANIMATION_2 attributes are set by reflection and, on activation only, 1 damage of the
 * start_animation type is dealt. Helper failures are only logged, and hwb_active keeps its new
 * value.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Sent C→S when the player toggles Hollow Wicker Basket on or off.
 *
 * On activate (active=true):
 *   - Sets hwb_active = true
 *   - Sets ANIMATION_1 = -16
 *   - Sets ANIMATION_2 = 1
 *   - Triggers the start_animation damage source
 *
 * On deactivate (active=false):
 *   - Sets hwb_active = false
 *   - Resets ANIMATION_1 = 0 and ANIMATION_2 = 0
 *
 * Server-side requires unlocked_hwb to be true, no active HWB cooldown and no
 * brain damage effect before activating.
 */
public class PacketActivateHWB {

    /**
     * True to turn HWB on, false to turn it off.
     */
    private final boolean active;

    public PacketActivateHWB(boolean active) {
        this.active = active;
    }

    /**
     * Reads back the single boolean that encode writes.
     */
    public PacketActivateHWB(FriendlyByteBuf buf) {
        this.active = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (!JslopGamerules.isEnabled(player, JslopGamerules.HOLLOW_WICKER_BASKET)) return;
            // Every check past the gamerule is gated on active, so turning HWB off is never
            // blocked by them.
            if (active && !player.getPersistentData().m_128471_("unlocked_hwb")) return;

            // Block activation while the HWB cooldown is running.
            if (active && player.m_9236_().m_46467_()
                    < player.getPersistentData().m_128454_("jslop_hwb_cooldown_until")) return;

            // Block activation while the player has brain damage.
            if (active) {
                // Compares each active effect's registry name to jujutsucraft:brain_damage; an
                // unregistered effect yields a null key and never matches.
                boolean hasBrainDamage = player.m_21220_().stream().anyMatch(e -> {
                    ResourceLocation loc = ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_());
                    return loc != null && loc.toString().equals("jujutsucraft:brain_damage");
                });
                if (hasBrainDamage) return;
            }

            // Written before the animation helpers, so a failing helper never undoes the toggle.
            player.getPersistentData().m_128379_("hwb_active", active);

            if (active) {
                setAnimation(player, -16.0, 1.0);
                triggerAnimation(player);
            } else {
                setAnimation(player, 0.0, 0.0);
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Base values are set per attribute, and a missing attribute or instance is skipped; a missing
     * class or field throws instead and skips both.
     */
    private static void setAnimation(ServerPlayer player, double anim1Val, double anim2Val) {
        try {
            Class<?> attrsClass = Class.forName(
                "net.mcreator.jujutsucraft.init.JujutsucraftModAttributes");

            Attribute anim1 = getAttr(attrsClass, "ANIMATION_1");
            Attribute anim2 = getAttr(attrsClass, "ANIMATION_2");

            if (anim1 != null) {
                AttributeInstance inst = player.m_21051_(anim1);
                if (inst != null) inst.m_22100_(anim1Val);
            }
            if (anim2 != null) {
                AttributeInstance inst = player.m_21051_(anim2);
                if (inst != null) inst.m_22100_(anim2Val);
            }
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("HWB: could not set animation attributes: {}", e.getMessage());
        }
    }

    /**
     * Deals 1 damage using the start_animation damage type to begin the HWB animation.
     */
    private static void triggerAnimation(ServerPlayer player) {
        try {
            // A missing damage-type registry or start_animation key returns silently with no
            // damage dealt.
            Registry<DamageType> registry =
                player.m_9236_().m_9598_()
                    .m_6632_(Registries.f_268580_)
                    .orElse(null);
            if (registry == null) return;

            ResourceKey<DamageType> key = ResourceKey.m_135785_(
                Registries.f_268580_,
                new ResourceLocation("jujutsucraft", "start_animation")
            );
            if (!registry.m_142003_(key)) return;

            Holder.Reference<DamageType> holder = registry.m_246971_(key);
            // Deals 1.0f of damage typed by the registry holder for start_animation.
            player.m_6469_(new DamageSource(holder), 1.0f);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("HWB: could not trigger animation: {}", e.getMessage());
        }
    }

    private static Attribute getAttr(Class<?> cls, String fieldName) throws Exception {
        Field f = cls.getDeclaredField(fieldName);
        f.setAccessible(true);
        Object supplier = f.get(null);
        // The static field holds an object with a public no-arg get; its result is cast to
        // Attribute, and a null field value throws a NullPointerException that setAnimation
        // catches.
        return (Attribute) supplier.getClass().getMethod("get").invoke(supplier);
    }
}
