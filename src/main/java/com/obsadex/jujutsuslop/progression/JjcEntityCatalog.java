/*
 * Loads a bundled JSON list of entity entries once, at class initialization, into an immutable map
 * keyed by ids in the jujutsucraft namespace, and answers spawn-policy questions from it.
 * Structure checks accept a null id or any other namespace, but inside that namespace only listed
 * ids whose policy is STRUCTURE_ONLY or UTILITY_ONLY. Template checks apply the same rule to an
 * entity tag and, recursively, to its passengers. Any load failure is rethrown as
 * IllegalStateException, so the class fails to initialize.
 */
package com.obsadex.jujutsuslop.progression;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/** Spawn policy for JujutsuCraft entities, loaded from the bundled entity catalog. Entities of other namespaces are always allowed in structures. */
public final class JjcEntityCatalog {
    public enum Policy { STRUCTURE_ONLY, MISSION_ONLY, OWNER_ONLY, UTILITY_ONLY, ADMIN_ONLY }
    public record Entry(String bucket, Policy policy, boolean futureAmbientCandidate) {}

    private static final Map<ResourceLocation, Entry> ENTRIES = load();

    private JjcEntityCatalog() {}

    private static Map<ResourceLocation, Entry> load() {
        try (InputStream stream = JjcEntityCatalog.class.getResourceAsStream("/jujutsuslop/entity_catalog.json")) {
            // Thrown inside the try, so it reaches callers wrapped by the catch below.
            if (stream == null) throw new IllegalStateException("Missing JJC entity catalog");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            var entries = new LinkedHashMap<ResourceLocation, Entry>();
            for (JsonElement element : root.getAsJsonArray("entities")) {
                JsonObject json = element.getAsJsonObject();
                // Entries give only the path; the namespace is always jujutsucraft.
                ResourceLocation id = new ResourceLocation("jujutsucraft", json.get("id").getAsString());
                // Policy names must match a constant exactly, otherwise valueOf throws and loading
                // fails.
                Entry entry = new Entry(json.get("bucket").getAsString(), Policy.valueOf(json.get("policy").getAsString()),
                        json.get("future_ambient_candidate").getAsBoolean());
                // Only STRUCTURE_ONLY entries may be marked as ambient candidates.
                if (entry.futureAmbientCandidate() && entry.policy() != Policy.STRUCTURE_ONLY) {
                    throw new IllegalStateException("Invalid ambient candidate: " + id);
                }
                // put returns the earlier entry when an id repeats, which is how duplicates are
                // rejected.
                if (entries.put(id, entry) != null) throw new IllegalStateException("Duplicate JJC entity: " + id);
            }
            // The copy is unmodifiable and its iteration order is unspecified.
            return Map.copyOf(entries);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load JJC encounter policy", e);
        }
    }

    public static Map<ResourceLocation, Entry> entries() { return ENTRIES; }
    public static boolean allowsStructure(EntityType<?> type) {
        // A null registry key is allowed by the overload below.
        return allowsStructure(ForgeRegistries.ENTITY_TYPES.getKey(type));
    }

    public static boolean allowsStructure(ResourceLocation id) {
        // Null ids and ids from any other namespace are allowed.
        if (id == null || !id.m_135827_().equals("jujutsucraft")) return true;
        Entry entry = ENTRIES.get(id);
        // Unlisted jujutsucraft ids and the MISSION_ONLY, OWNER_ONLY and ADMIN_ONLY policies are
        // refused.
        return entry != null && (entry.policy() == Policy.STRUCTURE_ONLY || entry.policy() == Policy.UTILITY_ONLY);
    }

    public static boolean futureAmbientCandidate(ResourceLocation id) {
        Entry entry = ENTRIES.get(id);
        // Repeats the policy check that loading already enforces.
        return entry != null && entry.policy() == Policy.STRUCTURE_ONLY && entry.futureAmbientCandidate();
    }

    /** Validates every entity in a template, including nested vehicle passengers. */
    public static boolean allowsTemplateEntity(CompoundTag tag) {
        // Depth-first: the first refused entity or passenger fails the whole tag, and list type 10
        // reads the passengers as compounds.
        if (!allowsStructure(ResourceLocation.m_135820_(tag.m_128461_("id")))) return false;
        for (Tag passenger : tag.m_128437_("Passengers", 10)) if (!allowsTemplateEntity((CompoundTag) passenger)) return false;
        return true;
    }
}
