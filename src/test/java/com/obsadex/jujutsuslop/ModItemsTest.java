/*
 * Checks the mod's items through the launcher: each one can be given, the Dagon stick starts its
 * client effect and cooldowns, and the Binding Vow, the cursed finger and the Ryomen Sukuna spawn
 * egg refuse or act on the targets each test sets up. hold puts a stack in the player's first slot
 * with that slot selected. summon replaces any existing mob of an id with a fresh one at 3 64 3 at
 * a chosen health. Tests end by holding f_41583_, so the next test starts from its own stack.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.client.DagonWaterSphereHandler;
import com.obsadex.jujutsuslop.item.CursedFingerItem;
import launcher.Launcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class ModItemsTest {
    static final Launcher game = Launcher.boot();

    static void hold(ItemStack stack) {
        game.player.m_150109_().f_35977_ = 0;
        game.player.m_150109_().f_35974_.set(0, stack);
    }

    static Mob summon(String id, float health) {
        // Earlier mobs of this id are discarded first, so the lookup below and the launcher's "use
        // on" both meet only the new mob.
        for (Entity e : game.player.m_284548_().getAllEntities())
            if (e != game.player && id.equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())))) e.m_142687_(Entity.RemovalReason.DISCARDED);
        game.run("/summon " + id + " 3 64 3");
        Mob found = null;
        // Keeps the last living match, and after the discard only the new summon qualifies.
        for (Entity e : game.player.m_284548_().getAllEntities())
            if (e instanceof Mob m && m.m_6084_() && id.equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())))) found = m;
        found.m_21153_(health);
        return found;
    }

    // J27: every item of the mod is registered and can be given by name.
    @Test
    void everyItemCanBeGiven() {
        // Every id must answer with result 1, and the id is the failure message.
        for (String id : new String[] { "binding_vow", "cursed_finger", "dagon_stick", "garuda", "cursed_remnants",
                "cursed_remnant_ruinous_eye", "cursed_remnant_malice_horn", "ryomen_sukuna_spawn_egg" })
            assertTrue(game.run("/give Dev jujutsuslop:" + id).contains("result 1"), id);
        // The spawn egg's type is asked for with no tag and must be Ryomen Sukuna.
        assertEquals(ModEntities.RYOMEN_SUKUNA.get(), ((net.minecraftforge.common.ForgeSpawnEggItem) ModItems.RYOMEN_SUKUNA_SPAWN_EGG.get()).getType(null));
    }

    // J27: a given Dagon stick's right-click starts both halves: the client's water sphere and cooldown, and the server's cooldown;
    // the Binding Vow refuses air, other mobs and a healthy Mahito.
    @Test
    void dagonStickCooldownAndBindingVowRefusals() throws ReflectiveOperationException {
        Item stick = ModItems.DAGON_STICK.get();
        hold(ItemStack.f_41583_);
        game.run("/give Dev jujutsuslop:dagon_stick");
        // There is no cooldown before the use, so the cooldown seen afterwards comes from this
        // use.
        assertFalse(game.player.m_36335_().m_41519_(stick));
        String use = game.run("use");
        assertTrue(use.contains("use CONSUME (client SUCCESS)"), use);
        // phase is a private static field, so it is read by reflection with a null receiver, and
        // FADE_IN shows that the sphere has started.
        var sphere = DagonWaterSphereHandler.class.getDeclaredField("phase");
        sphere.setAccessible(true);
        assertEquals("FADE_IN", String.valueOf(sphere.get(null)));
        // Both the client player and the server player must carry the cooldown.
        assertTrue(game.mc.player.m_36335_().m_41519_(stick));
        assertTrue(game.player.m_36335_().m_41519_(stick));
        // Stops the sphere started above so it does not run into the checks that follow.
        DagonWaterSphereHandler.stop();

        game.player.getPersistentData().m_128473_("perfect_body");
        hold(new ItemStack(ModItems.BINDING_VOW.get()));
        assertTrue(game.run("use").contains("message: No target for the binding vow."));
        summon("jujutsucraft:fushiguro_megumi", 10f);
        assertTrue(game.run("use on jujutsucraft:fushiguro_megumi").contains("not a valid target"));
        Mob mahito = summon("jujutsucraft:mahito", 10f);
        // Maximum health is raised to 200 so health 50 is possible; at 50 the vow answers "too
        // healthy", and at 49 with perfect_body set it answers "already bound" instead.
        mahito.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(200);
        mahito.m_21153_(50f);
        String h = game.run("use on jujutsucraft:mahito");
        assertTrue(h.contains("too healthy"), h);
        // The mob-state check stays false after each refusal.
        assertFalse(mahito.m_21525_());
        game.player.getPersistentData().m_128379_("perfect_body", true);
        mahito.m_21153_(49f);
        assertTrue(game.run("use on jujutsucraft:mahito").contains("already bound"));
        assertFalse(mahito.m_21525_());
        game.player.getPersistentData().m_128473_("perfect_body");
        hold(ItemStack.f_41583_);
    }

    // J27: a cursed finger only works for its owner, on a mapped sorcerer below 50 health.
    @Test
    void cursedFingerRefusals() {
        ItemStack other = CursedFingerItem.createFor(game.player);
        // The owner UUID is overwritten with a random one, so this finger belongs to nobody
        // present.
        other.m_41783_().m_128362_(CursedFingerItem.TAG_OWNER_UUID, UUID.randomUUID());
        hold(other);
        Mob megumi = summon("jujutsucraft:fushiguro_megumi", 10f);
        String r = game.run("use on jujutsucraft:fushiguro_megumi"); assertTrue(r.contains("This finger does not resonate"), r);
        hold(CursedFingerItem.createFor(game.player));
        megumi.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(200);
        // At 50 health Megumi is still too strong, so the finger refuses and Megumi stays alive.
        megumi.m_21153_(50f);
        assertTrue(game.run("use on jujutsucraft:fushiguro_megumi").contains("Their will to survive is too strong."));
        assertTrue(megumi.m_6084_());
        summon("jujutsucraft:mahito", 10f);
        // Mahito gives PASS, and the count staying at 1 shows the finger was not used up.
        assertTrue(game.run("use on jujutsucraft:mahito").contains("use PASS"));
        assertEquals(1, game.player.m_21205_().m_41613_());
        hold(ItemStack.f_41583_);
    }

    // J27: the Ryomen Sukuna spawn egg used on a block places a Ryomen Sukuna on top of it and is used up.
    @Test
    void spawnEggPlacesRyomenSukunaOnBlock() {
        for (Entity e : game.player.m_284548_().getAllEntities())
            if (e.m_6095_() == ModEntities.RYOMEN_SUKUNA.get()) e.m_142687_(Entity.RemovalReason.DISCARDED);
        game.player.m_150110_().f_35937_ = false;
        // A stack of 2 lets the count check tell one egg used from none.
        hold(new ItemStack(ModItems.RYOMEN_SUKUNA_SPAWN_EGG.get(), 2));
        assertTrue(game.run("use on block 5 63 5").contains("use CONSUME"));
        Entity sukuna = null;
        for (Entity e : game.player.m_284548_().getAllEntities())
            if (e.m_6095_() == ModEntities.RYOMEN_SUKUNA.get() && !e.m_213877_()) sukuna = e;
        assertInstanceOf(com.obsadex.jujutsuslop.sukuna.RyomenSukunaEntity.class, sukuna);
        // Used on the block at y 63, the egg places the entity one block up, at 5 64 5.
        assertEquals(new net.minecraft.core.BlockPos(5, 64, 5), sukuna.m_20183_());
        assertEquals(1, game.player.m_21205_().m_41613_());
        sukuna.m_142687_(Entity.RemovalReason.DISCARDED);
        hold(ItemStack.f_41583_);
    }
}
