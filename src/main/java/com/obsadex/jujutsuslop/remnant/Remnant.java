/*
 * Maps each entity type to one of eight remnant kinds, each carrying an item id, a title, two int
 * values and keywords. of scans the kinds in declaration order and returns the first whose keyword
 * appears in the type's registry path. Types with no match are spread by the hash of their full
 * id, so a given type always gets the same kind.
 */
package com.obsadex.jujutsuslop.remnant;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The remnant kinds. Routing is by a keyword on the dead's entity-type path; unrouted deaths fall
 * back to id-hash routing across all kinds, so each entity type keeps the same kind.
 */
public enum Remnant {
    RUINOUS_EYE("ruinous_eye", "Ruinous Eye", 0xFF2848, 0x3A0010, "eye", "gaze", "rika", "mahito", "kenjaku", "sukuna"),
    ASHEN_MARROW("ashen_marrow", "Ashen Marrow", 0x86FF3A, 0x0E2A04, "smallpox", "disease", "hanami", "tree", "slime", "witch", "rot"),
    GRIEF_CRYSTAL("grief_crystal", "Grief Crystal", 0xD25AFF, 0x22063C, "crystal", "doll", "rozetsu", "geode", "jacobs", "angel"),
    HOLLOW_PEARL("hollow_pearl", "Hollow Pearl", 0x28F0DC, 0x022A2C, "ender", "shulker", "void", "warp", "moon", "kurourushi"),
    BILE_HEART("bile_heart", "Bile Heart", 0xD8F040, 0x30082E, "spider", "insect", "cockroach", "bug", "silverfish", "tsuchigumo", "larva", "fly"),
    ABYSSAL_SHARD("abyssal_shard", "Abyssal Shard", 0x3C8CFF, 0x020A26, "dagon", "fish", "drowned", "guardian", "squid", "warden", "sculk", "bathynomus"),
    WEEPING_RESIDUE("weeping_residue", "Weeping Residue", 0xA0D2FF, 0x0C1430, "ghast", "phantom", "vex", "ghost", "teketeke", "hanako", "kuchisake"),
    MALICE_HORN("malice_horn", "Malice Horn", 0xFF7014, 0x2A0800, "jogo", "blaze", "magma", "fire", "volcano", "ember", "strider");

    public final String id;
    public final String title;
    public final int glow;
    public final int deep;
    private final String[] kin;

    Remnant(String id, String title, int glow, int deep, String... kin) {
        this.id = id;
        this.title = title;
        this.glow = glow;
        this.deep = deep;
        this.kin = kin;
    }

    /** The remnant a dead thing yields — keyword-routed, id-hash-balanced. */
    public static Remnant of(EntityType<?> type) {
        ResourceLocation key =
                ForgeRegistries.ENTITY_TYPES.getKey(type);
        String path = key == null ? "" : key.m_135815_();
        // Matching is by substring, and the first hit wins in declaration order: a path containing
        // "firefly" matches BILE_HEART's "fly" before MALICE_HORN's "fire".
        for (Remnant r : values()) for (String k : r.kin) if (path.contains(k)) return r;
        // The hash covers both namespace and path, and floorMod keeps a negative hash within 0..7;
        // an unregistered type lands on index 0. Adding or reordering constants changes the
        // fallback kind of every unrouted type.
        return values()[Math.floorMod(key == null ? 0 : key.toString().hashCode(), values().length)];
    }
}
