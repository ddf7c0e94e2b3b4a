package com.obsadex.jujutsuslop.progression;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MissionCatalogTest {

    // The shipped missions load through MissionCatalog and can be found by id.
    @Test
    void missionsLoad() {
        // The shipped catalogue must not be empty, or the lookups below would have nothing to
        // check.
        assertFalse(MissionCatalog.all().isEmpty());
        MissionCatalog.Mission first = MissionCatalog.get(0);
        assertSame(first, MissionCatalog.find(first.id()));
        // An index one past the end yields null rather than throwing.
        assertNull(MissionCatalog.get(MissionCatalog.all().size()));
    }

    // The shipped cursed-tool exhibits and JJC entity catalog load.
    @Test
    void exhibitsAndCatalogLoad() {
        assertFalse(CursedToolExhibits.all().isEmpty());
        assertFalse(JjcEntityCatalog.entries().isEmpty());
        // Every catalogue key is compared with the "jujutsucraft" string, so a key from any other
        // mod fails the test.
        assertTrue(JjcEntityCatalog.entries().keySet().stream().allMatch(id -> id.m_135827_().equals("jujutsucraft")));
    }

    // The shipped terrain profiles load and are looked up by their JJC structure id.
    @Test
    void terrainProfilesLoad() {
        assertFalse(StructureTerrain.profiles().isEmpty());
        StructureTerrain.Profile p = StructureTerrain.profiles().iterator().next();
        assertSame(p, StructureTerrain.profile(new ResourceLocation("jujutsucraft", p.id())));
        // The same path under another namespace finds nothing, because lookup goes by the full id.
        assertNull(StructureTerrain.profile(new ResourceLocation("minecraft", p.id())));
    }
}
