// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();
    /** The base mod's data pack advancements that the mod names, each earned by one criterion. */
    private static final List<String> BASE_MOD = List.of("sorcerer_grade_4", "sorcerer_grade_3", "sorcerer_grade_2_semi", "sorcerer_grade_2",
        "sorcerer_grade_1_semi", "sorcerer_grade_1", "sorcerer_grade_special", "mastery_domain_expansion", "mastery_simple_domain",
        "mastery_domain_amplification", "mastery_falling_blossom_emotion", "reverse_cursed_technique_1", "reverse_cursed_technique_2",
        "completely_physically_gifted", "observation_of_the_soul", "skill_curseis_lifted", "skill_geto", "anti_open_barrier_type_domain");
    /**
     * Nothing is read from data packs here; register is the only way to add more.
     */
    public ServerAdvancementManager() { for (String id : BASE_MOD) register(new Advancement(new ResourceLocation("jujutsucraft", id), List.of("done"))); }
    public void register(Advancement a) { advancements.put(a.m_138327_(), a); }
    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }
    public Advancement getAdvancement(ResourceLocation id) { return m_136041_(id); }
    public Collection<Advancement> m_136028_() { return advancements.values(); }
}
