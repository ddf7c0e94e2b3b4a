/*
 * Stores each player's purchased dodge and guard capacity plus one shared exchange value in their
 * persisted system tags, and turns them into effective capacity through DefenseBudgetRules. Reads
 * clamp purchases to the limit and drop an invalid exchange to 0. A refused transfer resends the
 * current state, while an accepted one bumps both revisions before syncing.
 */
package com.obsadex.jujutsuslop.defense;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Shared persisted exchange applied to both defense systems. */
public final class DefenseBudget {
    public static int purchased(Player p, boolean guard) { return Math.max(0, Math.min(DefenseBudgetRules.PURCHASE_LIMIT, (guard ? GuardSystem.data(p) : DodgeSystem.data(p)).m_128451_("capacity"))); }
    /**
     * Checked with zero used ranks, so allocated ranks never invalidate a stored exchange here;
     * only the purchase range, exchange range and allocation limits can.
     */
    public static int exchange(Player p) { int e = DodgeSystem.data(p).m_128451_("exchange"); return DefenseBudgetRules.valid(purchased(p,false), purchased(p,true), e, 0, 0) ? e : 0; }
    public static int capacity(Player p, boolean guard) { int e = exchange(p); return guard ? DefenseBudgetRules.guard(purchased(p,true), e) : DefenseBudgetRules.dodge(purchased(p,false), e); }
    /**
     * Requests more than one step from the current exchange are refused, and the new split must
     * still cover the ranks each system has already allocated.
     */
    public static void transfer(ServerPlayer p, int desired) { int current = exchange(p); if (Math.abs(desired-current) != 1 || !DefenseBudgetRules.valid(purchased(p,false), purchased(p,true), desired, DodgeRules.allocated(DodgeSystem.ranks(p)), GuardRules.allocated(GuardSystem.ranks(p)))) { sync(p); return; } DodgeSystem.data(p).m_128405_("exchange", desired); changed(p); }
    public static void changed(ServerPlayer p) { for (CompoundTag d : new CompoundTag[]{DodgeSystem.data(p), GuardSystem.data(p)}) d.m_128405_("revision", d.m_128451_("revision")+1); sync(p); }
    public static void sync(ServerPlayer p) { DodgeSystem.sync(p, DodgeSystem.state(p), -1, true); GuardSystem.sync(p); }
    public static void snapshot(Player p, CompoundTag n, boolean guard) { n.m_128405_("purchased", purchased(p,guard)); n.m_128405_("exchange", exchange(p)); n.m_128405_("dodgePurchased", purchased(p,false)); n.m_128405_("guardPurchased", purchased(p,true)); n.m_128405_("dodgeUsed", DodgeRules.allocated(DodgeSystem.ranks(p))); n.m_128405_("guardUsed", GuardRules.allocated(GuardSystem.ranks(p))); }
    private DefenseBudget(){}
}
