package com.obsadex.jujutsuslop.item;

import com.obsadex.jujutsuslop.NpcTechniqueMap;
import com.obsadex.jujutsuslop.network.PacketToggleAbsorbedTechnique;
import com.obsadex.jujutsuslop.progression.RankProgression;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Cursed Finger.
 * Used on a sorcerer with low health to take their body and cursed technique.
 * The target is removed and its technique is stored as the player's
 * secondary technique.
 */
public class CursedFingerItem extends Item {
    public static final String TAG_OWNER = "finger_owner";
    public static final String TAG_OWNER_UUID = "finger_owner_uuid";
    /**
     * The check below uses >=, so exactly 50.0 health is refused and 49.9 is accepted.
     */
    private static final float HEALTH_THRESHOLD = 50f; // less than 50 HP

    public CursedFingerItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        var tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_OWNER)) {
            return Component.m_237113_(tag.m_128461_(TAG_OWNER) + "'s Finger");
        }
        return Component.m_237113_("Sorcerer's Finger");
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("§7A cursed object that holds your Cursed Energy."));
        tooltip.add(Component.m_237113_("§7Use on a sorcerer with less than 50 health to take their body and Cursed Technique."));
    }

    @Override
    public InteractionResult m_6880_(ItemStack itemStack, Player player,
                                     LivingEntity entity, InteractionHand hand) {
        if (player.m_9236_().m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        if (!entity.m_6084_()) {
            return InteractionResult.FAIL;
        }

        // Contract observers can never be claimed, whatever their health.
        if (entity.getPersistentData().m_128471_("jslop_contract_observer")) {
            return InteractionResult.FAIL;
        }

        // Validate owner UUID match (if tagged)
        var tag = itemStack.m_41783_();
        // An untagged finger works for anyone; a tagged one works only for the player whose UUID
        // it holds.
        if (tag != null && tag.m_128441_(TAG_OWNER_UUID)) {
            UUID ownerId = tag.m_128342_(TAG_OWNER_UUID);
            if (!player.m_20148_().equals(ownerId)) {
                player.m_213846_(Component.m_237113_("§cThis finger does not resonate with your cursed energy."));
                return InteractionResult.FAIL;
            }
        }

        // Check if entity is a claimable sorcerer by its class
        double ct = NpcTechniqueMap.get(entity.getClass());
        // A negative value marks a class with no mapped technique; PASS leaves the click free for
        // normal handling instead of failing it.
        if (ct < 0) return InteractionResult.PASS;

        // Target must be below 50 health
        if (entity.m_21223_() >= HEALTH_THRESHOLD) {
            player.m_213846_(Component.m_237113_("§cTheir will to survive is too strong."));
            return InteractionResult.FAIL;
        }

        var playerData = player.getPersistentData();
        boolean hasOffhand = playerData.m_128471_("jujutsuslop_absorbed_active");

        // The technique takes effect right away only while the absorbed slot is active; otherwise
        // it is just stored and applied when the player toggles it.
        if (hasOffhand) {
            // Absorbed technique is active: apply the new one right away
            PacketToggleAbsorbedTechnique.setPlayerCurseTechnique(serverPlayer, ct);
        }

        // Always store it as the secondary technique
        playerData.m_128347_("jujutsuslop_secondary_ct", ct);
        // Progression is recorded before the entity is removed, while the target still exists.
        RankProgression.captured(serverPlayer, entity);

        // Take the body
        entity.m_142687_(Entity.RemovalReason.KILLED);

        // Consume the finger (single use) — unless player is in creative mode
        if (!player.m_150110_().f_35937_) {
            itemStack.m_41774_(1);
        }

        player.m_213846_(
            Component.m_237113_("§dA foreign technique takes root within you.")
        );

        return InteractionResult.SUCCESS;
    }

    /**
     * Create a tagged finger for a specific player.
     */
    public static ItemStack createFor(Player player) {
        // The item is looked up by registry name rather than a static reference; the stack is
        // valid only once cursed_finger is registered.
        ItemStack stack = new ItemStack(
            ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsuslop", "cursed_finger"))
        );
        CompoundTag tag = stack.m_41784_();
        // The display name is stored for the item's title, but ownership is checked by UUID, so a
        // renamed player keeps access.
        tag.m_128359_(TAG_OWNER, player.m_36316_().getName());
        tag.m_128362_(TAG_OWNER_UUID, player.m_20148_());
        return stack;
    }
}
