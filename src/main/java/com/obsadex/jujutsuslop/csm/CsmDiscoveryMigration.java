/*
 * Repairs saved spirit ability lists so they match what CsmSkillDiscovery now reports for the
 * entity type. A bundled JSON baseline holds the ids and names discovered before, per type, and is
 * used to tell old defaults from player-chosen labels. repair does the list work. record, runtime
 * and vaults apply it to a stored spirit record, a live entity's data and the two vault lists.
 * runtime and vaults set the version key to 2 so later calls skip them.
 */
package com.obsadex.jujutsuslop.csm;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

/** Repairs saved spirit, summon, and technique rows against current source rules. */
public final class CsmDiscoveryMigration {
    public static final String VERSION = "csm_discovery_version";
    /**
     * Loaded once at class initialisation; a missing or unreadable resource throws there, so the
     * class cannot be used without it.
     */
    private static final JsonObject LEGACY = loadLegacy();
    /**
     * Parallel lists: names.get(i) labels skills.get(i).
     */
    public record Abilities(List<Integer> skills, List<String> names) {}

    private CsmDiscoveryMigration() {}

    private static JsonObject loadLegacy() {
        try (InputStream in = CsmDiscoveryMigration.class.getResourceAsStream("/data/jujutsuslop/csm/legacy_discovery_v1.json")) {
            if (in == null) throw new IllegalStateException("Missing CSM migration baseline");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception error) {
            throw new IllegalStateException("Cannot read CSM migration baseline", error);
        }
    }

    public static Abilities repair(String type, List<Integer> ids, List<String> labels, boolean extraction) {
        ResourceLocation id = ResourceLocation.m_135820_(type);
        // Unparsable types and types outside the jujutsucraft namespace are returned as given,
        // with the same list objects.
        if (id == null || !"jujutsucraft".equals(id.m_135827_())) return new Abilities(ids, labels);
        List<CsmSkillDiscovery.SkillEntry> desired = CsmSkillDiscovery.discoverSkills(id);
        Map<Integer, String> valid = new LinkedHashMap<>();
        for (CsmSkillDiscovery.SkillEntry entry : desired) {
            // With extraction set, skills the extraction rules forbid leave the valid set and so
            // vanish from the output.
            if (extraction && !CsmExtractionRules.allowed(entry.skillId())) continue;
            valid.put(entry.skillId(), entry.name());
        }
        // Baseline keys are skill ids as strings and values the old names. A type absent from the
        // baseline gives an empty object, so every valid skill counts as new.
        JsonObject old = LEGACY.has(type) ? LEGACY.getAsJsonObject(type) : new JsonObject();
        List<Integer> previousIds = old.keySet().stream().map(Integer::parseInt).sorted().toList();
        // Saved ids that match exactly the first eight legacy ids are treated as a cut-off list.
        boolean truncated = ids.size() == 8 && previousIds.size() > 8 && ids.equals(previousIds.subList(0, 8));
        List<Integer> result = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            int skill = ids.get(i);
            // For grade 01 spirits a saved skill 2 becomes 154, while the label check below still
            // looks up the saved id 2.
            if (type.equals("jujutsucraft:cursed_spirit_grade_01") && skill == 2) skill = 154;
            // Saved order is kept, while invalid skills and repeats are dropped, including a
            // second id that maps to the same skill.
            if (valid.containsKey(skill) && !result.contains(skill)) {
                String name = i < labels.size() ? labels.get(i) : "";
                String previous = old.has(String.valueOf(ids.get(i))) ? old.get(String.valueOf(ids.get(i))).getAsString() : "";
                // A label that is blank, equal to the baseline name, 'Skill <id>' or 'Ability <n>'
                // is replaced by the current discovered name. For example, 'Ability 3' saved for
                // skill 5 becomes the discovered name of 5, while a custom label is kept.
                if (name.isBlank() || name.equals(previous) || name.equals("Skill " + ids.get(i)) || name.matches("Ability \\d+")) {
                    name = valid.get(skill);
                }
                result.add(skill);
                names.add(name);
            }
        }
        for (Map.Entry<Integer, String> entry : valid.entrySet()) {
            // Valid skills are appended in discovery order if the baseline lacked them, or if the
            // list was cut off and they sat at baseline index 8 or later. With baseline ids 1 to
            // 10 and saved ids 1 to 8, ids 9 and 10 return if still valid.
            if (!old.has(String.valueOf(entry.getKey())) || truncated && previousIds.indexOf(entry.getKey()) >= 8) {
                if (!result.contains(entry.getKey())) {
                    result.add(entry.getKey());
                    names.add(entry.getValue());
                }
            }
        }
        return new Abilities(result, names);
    }

    public static void record(CompoundTag record) {
        // Only unique records below version 2 are repaired; the lists as read before repair are
        // kept as a backup.
        if (!record.m_128471_("unique") || record.m_128451_(VERSION) >= 2) return;
        CompoundTag before = new CompoundTag();
        // List element type 3 reads int tags and type 8 string tags.
        before.m_128365_("discovered_skills", record.m_128437_("discovered_skills", 3).m_6426_());
        before.m_128365_("ability_names", record.m_128437_("ability_names", 8).m_6426_());
        Abilities repaired = repair(record.m_128461_("entity_type"), ints(record.m_128437_("discovered_skills", 3)),
                strings(record.m_128437_("ability_names", 8)), false);
        CsmSpiritStorage.putAbilities(record, repaired.names, repaired.skills);
        record.m_128365_("csm_discovery_backup_v1", before);
    }

    public static void runtime(Entity spirit) {
        CompoundTag d = spirit.getPersistentData();
        if (d.m_128451_(VERSION) >= 2) return;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(spirit.m_6095_());
        if (type == null) return;
        List<Integer> ids = ints(d.m_128437_("CSM_DISCOVERED_SKILLS", 3));
        List<String> labels = strings(d.m_128437_("CSM_ABILITY_NAMES", 8));
        // An entity with no saved ids gets the full discovered list with names, without baseline
        // filtering; discovery runs once for each list.
        Abilities repaired = ids.isEmpty()
                ? new Abilities(CsmSkillDiscovery.discoverSkills(type).stream().map(CsmSkillDiscovery.SkillEntry::skillId).toList(),
                CsmSkillDiscovery.discoverSkills(type).stream().map(CsmSkillDiscovery.SkillEntry::name).toList())
                : repair(type.toString(), ids, labels, false);
        // putAbilities fills a scratch compound whose lists are then copied under the entity's own
        // keys.
        CompoundTag temp = new CompoundTag();
        CsmSpiritStorage.putAbilities(temp, repaired.names, repaired.skills);
        d.m_128365_("CSM_DISCOVERED_SKILLS", temp.m_128423_("discovered_skills").m_6426_());
        d.m_128365_("CSM_ABILITY_NAMES", temp.m_128423_("ability_names").m_6426_());
        d.m_128405_(VERSION, 2);
    }

    public static void vaults(CompoundTag root) {
        if (root.m_128451_(VERSION) >= 2) return;
        CompoundTag backup = new CompoundTag();
        for (String key : List.of("uzumaki_extracts", "rika_techniques")) {
            ListTag old = root.m_128437_(key, 10);
            backup.m_128365_(key, old.m_6426_());
            Map<String, List<CompoundTag>> groups = new LinkedHashMap<>();
            for (int i = 0; i < old.size(); i++) {
                CompoundTag entry = old.m_128728_(i);
                // Uzumaki extracts are grouped by type and group number, Rika techniques by type
                // alone, in first-seen order. Each group is then repaired as one list.
                String group = entry.m_128461_("et") + "/" + (key.equals("uzumaki_extracts") ? entry.m_128451_("group") : 0);
                groups.computeIfAbsent(group, k -> new ArrayList<>()).add(entry);
            }
            ListTag fixed = new ListTag();
            for (List<CompoundTag> group : groups.values()) {
                CompoundTag first = group.get(0);
                // Extraction mode is used for both vaults, so forbidden skills leave Rika
                // techniques too.
                Abilities repaired = repair(first.m_128461_("et"), group.stream().map(e -> e.m_128451_("sk")).toList(),
                        group.stream().map(e -> e.m_128461_("lb")).toList(), true);
                for (int i = 0; i < repaired.skills().size(); i++) {
                    int skill = repaired.skills().get(i);
                    // Each output row copies the first saved row with that skill, or the group's
                    // first row for an added skill, then overwrites id and label.
                    CompoundTag entry = group.stream().filter(e -> e.m_128451_("sk") == skill).findFirst().orElse(first).m_6426_();
                    entry.m_128405_("sk", skill);
                    entry.m_128359_("lb", repaired.names().get(i));
                    fixed.add(entry);
                }
            }
            // The list and a reset Uzumaki selection are written only when repair changed
            // something; the backup and version are written every time.
            if (!old.equals(fixed)) {
                root.m_128365_(key, fixed);
                root.m_128405_("sel_uzumaki", 0);
            }
        }
        root.m_128365_("csm_discovery_backup_v1", backup);
        root.m_128405_(VERSION, 2);
    }

    private static List<Integer> ints(ListTag tags) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) result.add(tags.m_128763_(i));
        return result;
    }

    private static List<String> strings(ListTag tags) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) result.add(tags.m_128778_(i));
        return result;
    }
}
