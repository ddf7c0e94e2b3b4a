// Stand-in for the host (Minecraft): the plains, the one biome of every level; its monsters are the stand-in's skeleton and the spawners that Forge's add_spawns biome modifiers give it.
package net.minecraft.world.level.biome;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.ForgeRegistries;

public class Biome {
    private final MobSpawnSettings mobSettings = new MobSpawnSettings();

    /** As Forge's AddSpawnsBiomeModifier does for each data/<namespace>/forge/biome_modifier/*.json naming the overworld or the plains: each spawner joins its entity type's own category. */
    public Biome() {
        mobSettings.m_151798_(MobCategory.MONSTER).add(new MobSpawnSettings.SpawnerData(EntityType.f_20524_, 100, 4, 4));
        for (Resource file : new ResourceManager().m_214159_("forge/biome_modifier", id -> id.m_135815_().endsWith(".json")).values()) {
            try (Reader in = file.m_215508_()) {
                JsonObject modifier = JsonParser.parseReader(in).getAsJsonObject();
                // Only these two exact biome names count; other tags and modifier types are
                // skipped.
                if (!modifier.get("type").getAsString().equals("forge:add_spawns")
                        || list(modifier.get("biomes")).stream().noneMatch(b -> b.getAsString().equals("#minecraft:is_overworld") || b.getAsString().equals("minecraft:plains"))) continue;
                for (JsonElement e : list(modifier.get("spawners"))) {
                    JsonObject spawner = e.getAsJsonObject();
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(spawner.get("type").getAsString()));
                    mobSettings.m_151798_(type.m_20674_()).add(new MobSpawnSettings.SpawnerData(type, spawner.get("weight").getAsInt(), spawner.get("minCount").getAsInt(), spawner.get("maxCount").getAsInt()));
                }
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }
    }

    private static List<JsonElement> list(JsonElement e) { return e.isJsonArray() ? e.getAsJsonArray().asList() : List.of(e); }

    public MobSpawnSettings m_47518_() { return mobSettings; }
}
