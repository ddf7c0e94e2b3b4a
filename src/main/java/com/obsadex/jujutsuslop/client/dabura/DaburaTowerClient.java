/*
 * Freezes the local player while their own light tower is rising. During the tower's first 100 age
 * units every movement input is cleared. At the end of each client tick the player is handed the
 * tower's caster position and given zero motion. Both handlers look the tower up on their own
 * through rising(), which scans the client level's entities.
 */
package com.obsadex.jujutsuslop.client.dabura;

import com.obsadex.jujutsuslop.dabura.DaburaLightTower;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class DaburaTowerClient {
    /**
     * Returns the first tower in the client level that m_213877_ does not exclude and whose caster
     * equals the given UUID. Returns null when there is no level or no match; caster must be
     * non-null because equals is called on it.
     */
    public static DaburaLightTower find(UUID caster) {
        var level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return null;
        }
        for (var entity : level.m_104735_()) {
            if (entity instanceof DaburaLightTower tower
                    && !tower.m_213877_()
                    && caster.equals(tower.caster)) {
                return tower;
            }
        }
        return null;
    }

    private static DaburaLightTower rising() {
        var player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return null;
        }
        var tower = find(player.m_20148_());
        // Once the tower's age reaches 100 it no longer counts, so both handlers stop and control
        // returns to the player.
        return tower != null && tower.age(0f) < 100f
                ? tower
                : null;
    }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        if (rising() == null) {
            return;
        }
        var values = event.getInput();
        values.f_108567_ = 0f;
        values.f_108566_ = 0f;
        values.f_108572_ = false;
        values.f_108573_ = false;
        values.f_108568_ = false;
        values.f_108569_ = false;
        values.f_108570_ = false;
        values.f_108571_ = false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        var tower = rising();
        if (tower == null) {
            return;
        }
        var player = Minecraft.m_91087_().f_91074_;
        player.m_146884_(tower.casterPosition(tower.age(0f)));
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0f;
    }
}
