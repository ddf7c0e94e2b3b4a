// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    private ServerPlayer player;
    public PlayerAdvancements(ServerPlayer player) { this.player = player; }
    public void m_135979_(ServerPlayer player) { this.player = player; }
    public AdvancementProgress m_135996_(Advancement a) { return progress.computeIfAbsent(a, k -> new AdvancementProgress(k.criteria())); }
    public AdvancementProgress getOrStartProgress(Advancement a) { return m_135996_(a); }
    public boolean m_135988_(Advancement a, String criterion) {
        AdvancementProgress p = m_135996_(a);
        boolean wasDone = p.m_8193_();
        boolean changed = p.m_8196_(criterion);
        // Only the Forge earn event is fired; the real method also grants rewards and may announce
        // in chat.
        if (changed && !wasDone && p.m_8193_() && player != null) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AdvancementEvent.AdvancementEarnEvent(player, a));
        return changed;
    }
    public boolean award(Advancement a, String criterion) { return m_135988_(a, criterion); }
    public boolean m_135998_(Advancement a, String criterion) { return m_135996_(a).m_8209_(criterion); }
}
