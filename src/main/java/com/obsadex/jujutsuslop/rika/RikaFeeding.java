/*
 * Handles giving a Cursed Remnant item to Rika. Interact events on a Rika target with a remnant in
 * hand are cancelled at highest priority, and on the server they are passed to feed. feed checks
 * many conditions, unlocks the remnant's recorded copy source for the player through
 * CopyProvenance, spends one item and stores a deadline DURATION ahead in Rika's persistent data
 * under UNTIL. beforeAi reads that key on each call: while the deadline is ahead it clears Rika's
 * target and navigation, zeroes her motion and returns false. Once the pause ends it removes the
 * key, resets the animation and returns true.
 */
package com.obsadex.jujutsuslop.rika;

import com.obsadex.jujutsuslop.CopyProvenance;
import com.obsadex.jujutsuslop.YutaTechniqueRegistry;
import com.obsadex.jujutsuslop.item.CursedRemnantArmItem;
import com.obsadex.jujutsuslop.item.CursedRemnantItem;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class RikaFeeding {
    /**
     * Persistent-data key on Rika that holds the deadline written by feed; beforeAi holds her
     * still only while this key is present.
     */
    public static final String UNTIL = "jslop_rika_feed_until";
    /**
     * Length of the feeding pause, added to the m_46467_ value of Rika's level when the deadline
     * is stored.
     */
    public static final int DURATION = 128;

    private RikaFeeding() {
    }

    /**
     * feed repeats this check, so callers that skip interact are covered as well.
     */
    public static boolean remnant(ItemStack stack) {
        return stack.m_41720_() instanceof CursedRemnantItem
                || stack.m_41720_() instanceof CursedRemnantArmItem;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        interact(event, event.getTarget());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
        interact(event, event.getTarget());
    }

    /**
     * Both interact event variants share this handling.
     */
    private static void interact(PlayerInteractEvent event, Entity target) {
        if (!PartialRikaAppearance.isRika(target) || !remnant(event.getItemStack())) {
            return;
        }
        // The event is cancelled and marked SUCCESS whenever Rika is offered a remnant, even if
        // feed later refuses, so the normal entity interaction does not run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Only a server-side player reaches feed; elsewhere only the cancel is applied.
        if (event.getEntity() instanceof ServerPlayer player) {
            feed(player, target, event.getItemStack());
        }
    }

    /**
     * Most rejections return false with no message; only a remnant with no source tag and a source
     * already unlocked tell the player why.
     */
    public static boolean feed(ServerPlayer player, Entity target, ItemStack stack) {
        if (!(target instanceof Rika2Entity rika) || !remnant(stack) || stack.m_41619_()
                || !YutaTechniqueRegistry.hasYutaCT(player) || !CopyProvenance.lifted(player)
                || !RikaLifecycle.owned(player, rika) || !rika.m_6084_() || player.m_5833_()
                || player.m_9236_() != rika.m_9236_() || player.m_20280_(rika) > 64.0
                || !player.m_142582_(rika) || rika.getPersistentData().m_128459_("despawn_flag") != 0.0) {
            return false;
        }
        // A remnant whose tag lacks jslop_copy_source has nothing to unlock, so it is refused and
        // not spent.
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128403_("jslop_copy_source")) {
            player.m_5661_(Component.m_237113_(
                    "This old remnant has no source. Obtain fresh Cursed Remnants."), true);
            return false;
        }
        // While a previous deadline is still ahead, another remnant is refused, so at most one is
        // eaten per DURATION window.
        if (rika.getPersistentData().m_128454_(UNTIL) > rika.m_9236_().m_46467_()) {
            return false;
        }
        // When CopyProvenance.allowed is already true for this stack, the item is kept rather than
        // spent on a source that gives nothing new.
        if (CopyProvenance.allowed(player, stack)) {
            player.m_5661_(Component.m_237113_(
                    "Rika has already consumed this enemy's remnants."), true);
            return false;
        }
        // On a timed contract, feeding is refused once deployed reaches 6000, the same limit at
        // which beforeAi ends a pause.
        if (RikaContract.timed(rika) && RikaContract.deployed(rika) >= 6000) {
            return false;
        }
        // The unlock happens only after every check has passed, and nothing after this point
        // returns false.
        CopyProvenance.unlock(player, tag.m_128342_("jslop_copy_source"));
        String name = tag.m_128461_("jslop_copy_source_name");
        stack.m_41774_(1);
        // beforeAi keeps Rika still until the level passes this stored value.
        rika.getPersistentData().m_128356_(UNTIL, rika.m_9236_().m_46467_() + DURATION);
        // Clearing skill, flag_attack, the target and the navigation stops any attack that is
        // under way when she is fed.
        rika.getPersistentData().m_128347_("skill", 0.0);
        rika.getPersistentData().m_128379_("flag_attack", false);
        rika.m_6710_(null);
        rika.m_21573_().m_26573_();
        rika.m_7618_(EntityAnchorArgument.Anchor.EYES, player.m_146892_());
        rika.f_20883_ = rika.m_146908_();
        // The partial and full forms each get their own feeding animation.
        rika.setAnimation(PartialRikaAppearance.active(rika)
                ? "jslop_partial_rika_feed" : "jslop_full_rika_feed");
        player.m_5661_(Component.m_237113_("Rika consumed " + name
                + "'s remnants. Their copies can now be registered freely."), true);
        return true;
    }

    /**
     * The return value tells the caller whether Rika's normal AI should run: true on the client,
     * when no deadline is stored, or once the pause has ended.
     */
    public static boolean beforeAi(Entity rika) {
        if (rika.m_9236_().m_5776_()) {
            return true;
        }
        CompoundTag data = rika.getPersistentData();
        if (!data.m_128441_(UNTIL)) {
            return true;
        }
        // The pause holds only while the deadline is ahead, despawn_flag is zero and a timed
        // contract is under 6000; if any of these fails, the pause ends early.
        if (data.m_128454_(UNTIL) > rika.m_9236_().m_46467_()
                && data.m_128459_("despawn_flag") == 0.0
                && (!RikaContract.timed(rika) || RikaContract.deployed(rika) < 6000)) {
            // On a timed contract, cnt_connect still goes up by one per call while the rest of the
            // AI is held.
            if (RikaContract.timed(rika)) {
                data.m_128347_("cnt_connect", data.m_128459_("cnt_connect") + 1.0);
            }
            if (rika instanceof Mob mob) {
                mob.m_6710_(null);
                mob.m_21573_().m_26573_();
            }
            rika.m_20256_(Vec3.f_82478_);
            return false;
        }
        // Removing the key sends later calls out at the presence check, so the animation is reset
        // to "empty" once per pause.
        data.m_128473_(UNTIL);
        if (rika instanceof Rika2Entity r) r.setAnimation("empty");
        return true;
    }
}
