/*
 * Loads per-template terrain profiles from a bundled JSON resource and uses them to fit jigsaw
 * structure starts to generated terrain, then reshape that terrain around them. fit samples
 * generator heights under every profiled piece, rejects wet, rugged or out-of-height sites and
 * picks a median vertical shift, which align applies to every piece and jigsaw junction. exterior
 * filters a template's block list so that protected columns, non-air mound cores, blocks with NBT
 * and non-ground blocks are placed, and the rest is left to the world. landscape works one chunk
 * at a time: it builds foundations and fringes under protected columns and blends other nearby
 * columns toward the profile ground through influence, blendedHeight and sculpt. PROFILES is an
 * immutable map built once when the class initialises, and the ThreadLocal fields hold state for
 * each thread.
 */
package com.obsadex.jujutsuslop.progression;

import com.google.gson.Gson;
import com.obsadex.jujutsuslop.JslopGamerules;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Fits allowlisted Jujutsucraft structure starts onto the surrounding terrain, using per-template
 * terrain profiles loaded from the mod's resources.
 */
public final class StructureTerrain {

    public static final String SAVE_KEY = "jslopTerrainIntegrated";

    /**
     * Structure names accepted by allowed(), matched against the m_135815_ part of a registry id
     * whose m_135827_ part is "jujutsucraft".
     */
    public static final Set<String> ALLOWED = Set.of(
            "broken_house_1", "gate_1", "graveyard_1", "graveyard_2", "graveyard_3",
            "house_zenin", "kumiya_atelier", "school_1", "temple_tower",
            "village_heian", "wooden_temple");

    /** Active generation/placement state. */
    public static final ThreadLocal<ServerLevel> GENERATING = new ThreadLocal<>();
    /**
     * A ThreadLocal, like GENERATING, so a value set on one thread is not seen on others and reads
     * as null where it was never set.
     */
    public static final ThreadLocal<Boolean> PLACING = new ThreadLocal<>();
    public static final ThreadLocal<Profile> TEMPLATE = new ThreadLocal<>();

    /**
     * Template geometry read from JSON: ground holds width*depth heights, row-major by z, that are
     * added to the piece's base Y; protectedColumns holds one string per z whose x-th character is
     * '1' for a protected column.
     */
    public record Profile(String id, int datum, int width, int height, int depth,
                          String[] protectedColumns, int[] ground) {
        /**
         * Coordinates outside the footprint count as protected, which makes exterior keep any
         * block that lands outside the template bounds.
         */
        public boolean protectedAt(int x, int z) {
            return x < 0 || z < 0 || x >= width || z >= depth
                    || protectedColumns[z].charAt(x) == '1';
        }

        /**
         * No bounds check; callers pass coordinates already clamped into the piece box. Example:
         * with width 20, (x 3, z 2) reads index 43.
         */
        public int groundAt(int x, int z) {
            return ground[z * width + x];
        }

        /**
         * True only for the template ids graveyard1 and temple_wooden; mounds get full influence,
         * a fixed relief limit of 18 and a kept core.
         */
        public boolean mound() {
            return id.equals("graveyard1") || id.equals("temple_wooden");
        }
    }

    /**
     * Built once during class initialisation, so a bad or missing resource makes the class fail to
     * load.
     */
    private static final Map<String, Profile> PROFILES = load();

    private static Map<String, Profile> load() {
        try (InputStream stream = StructureTerrain.class.getResourceAsStream(
                "/jujutsuslop/structure_terrain_profiles.json")) {
            if (stream == null) throw new IllegalStateException("Missing structure terrain profiles");
            Profile[] entries = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
                    Profile[].class);
            Map<String, Profile> result = new HashMap<>();
            for (Profile profile : entries) {
                // Each profile must have exactly width*depth ground entries and one protected row
                // per z, or loading stops with the profile id as the message.
                if (profile.ground.length != profile.width * profile.depth
                        || profile.protectedColumns.length != profile.depth) {
                    throw new IllegalStateException(profile.id);
                }
                // A duplicate id overwrites the earlier entry.
                result.put(profile.id, profile);
            }
            // An immutable copy, so the values view returned by profiles() cannot be modified.
            return Map.copyOf(result);
        } catch (IOException e) {
            // Wrapped because load() runs as a static field initialiser, which cannot throw
            // checked exceptions.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static Collection<Profile> profiles() {
        return PROFILES.values();
    }

    /**
     * Null unless the id's m_135827_ is "jujutsucraft"; otherwise looks up PROFILES by m_135815_,
     * which also yields null for templates without a profile.
     */
    public static Profile profile(ResourceLocation id) {
        return id == null || !id.m_135827_().equals("jujutsucraft")
                ? null : PROFILES.get(id.m_135815_());
    }

    public static boolean allowed(Structure structure, RegistryAccess registries) {
        // Looks up the structure's id in the registry that registries.m_175515_ returns for
        // Registries.f_256944_; a null id means the structure is not allowed.
        ResourceLocation id = registries.m_175515_(Registries.f_256944_).m_7981_(structure);
        return id != null && id.m_135827_().equals("jujutsucraft")
                && ALLOWED.contains(id.m_135815_());
    }

    public static Profile profile(PoolElementStructurePiece piece) {
        // Only SinglePoolElement pieces carry a template id, which is read through the
        // PoolTerrainTemplateAccess cast.
        Profile profile = piece.m_209918_() instanceof SinglePoolElement single
                ? profile(((PoolTerrainTemplateAccess) single).jslop$templateId()) : null;
        if (profile == null) return null;
        // A quarter turn swaps the footprint axes, so width and depth are compared crosswise
        // below; no rotation or a half turn keeps them as they are.
        boolean turned = piece.m_6830_() == Rotation.CLOCKWISE_90
                || piece.m_6830_() == Rotation.COUNTERCLOCKWISE_90;
        BoundingBox box = piece.m_73547_();
        // The box must match the profile exactly, otherwise the piece is treated as unprofiled.
        // Example: a profile 20 wide and 30 deep, turned 90 degrees, needs m_71056_ 30, m_71058_
        // 20 and m_71057_ equal to height.
        if (box.m_71056_() != (turned ? profile.depth : profile.width)
                || box.m_71058_() != (turned ? profile.width : profile.depth)
                || box.m_71057_() != profile.height) return null;
        return profile;
    }

    public static boolean enabled(ServerLevel world) {
        // A null world counts as disabled.
        return world != null && JslopGamerules.isOverhauledProgressionEnabled(world);
    }

    public static boolean biomeAllowed(Holder<Biome> biome, Predicate<Holder<Biome>> authored) {
        // Authored biomes always pass; otherwise the biome needs the first tag and neither of the others.
        return authored.test(biome)
                || (biome.m_203656_(BiomeTags.f_215817_) && !biome.m_203656_(BiomeTags.f_207603_)
                && !biome.m_203656_(BiomeTags.f_207605_));
    }

    /** Outcome of fitting a start to the terrain: suitability, vertical shift and rejection reason. */
    public record SiteFit(boolean suitable, int shift, String reason) {}

    /** Offset of one ground sample from its piece's base, with the deviation tolerated for that piece. */
    private record ReliefSample(int offset, int limit) {}

    /**
     * Example: 40 by 20 gives span 40 and limit 14; 20 by 20 gives 12; a span of 80 or more, or
     * any mound, gives 18.
     */
    private static int reliefLimit(Profile profile) {
        int span = Math.max(profile.width, profile.depth);
        return profile.mound() ? 18 : span < 80 ? span >= 32 ? 14 : 12 : 18;
    }

    public static SiteFit fit(StructureStart start, ChunkGenerator generator,
                              RandomState random, LevelHeightAccessor heights) {
        // Ground heights cached by packed column key; the lambda unpacks x from the low 32 bits
        // and z from the high 32 bits.
        Map<Long, Integer> samples = new HashMap<>();
        List<ReliefSample> relief = new ArrayList<>();
        List<Integer> offsets = new ArrayList<>();
        // Counters over all samples of all profiled pieces: wet where the surface is above the
        // ground, deep where it is more than 4 above.
        int wet = 0;
        int deep = 0;
        int total = 0;
        for (var piece : start.m_73602_()) {
            if (!(piece instanceof PoolElementStructurePiece pool)) continue;
            Profile profile = profile(pool);
            // Pieces without a matching profile add no samples, but they are still checked against
            // build height below.
            if (profile == null) continue;
            BoundingBox box = piece.m_73547_();
            // Reference height for the ground: the piece's m_72646_ Y plus the profile datum.
            int base = pool.m_72646_().m_123342_() + profile.datum;
            int limit = reliefLimit(profile);
            // Samples every 16 blocks and clamps the last step onto the far bound, so a span of
            // 0..40 is sampled at 0, 16, 32 and 40 on each axis.
            for (int x = box.m_162395_(); ; x = Math.min(x + 16, box.m_162399_())) {
                for (int z = box.m_162398_(); ; z = Math.min(z + 16, box.m_162401_())) {
                    long key = ChunkPos.m_45589_(x, z);
                    int ground = samples.computeIfAbsent(key, k -> generator.m_214096_(
                            k.intValue(), (int) (k >> 32), Heightmap.Types.OCEAN_FLOOR_WG,
                            heights, random)) - 1;
                    // Unlike the ground, the surface is read fresh for each sample.
                    int surface = generator.m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                            heights, random) - 1;
                    total++;
                    if (surface - ground > 4) deep++;
                    if (surface > ground) wet++;
                    // A positive offset means the ground lies above the piece base.
                    int offset = ground - base;
                    offsets.add(offset);
                    relief.add(new ReliefSample(offset, limit));
                    if (z == box.m_162401_()) break;
                }
                if (x == box.m_162399_()) break;
            }
        }
        // Example: 30 samples allow 3 deep and 10 wet; a fourth deep sample rejects the site. With
        // few samples the allowance never drops below 1.
        if (deep > Math.max(1, total / 10))
            return new SiteFit(false, 0, "deep water");
        if (wet > Math.max(1, total / 3))
            return new SiteFit(false, 0, "wet footprint");
        // Reached when no piece had a profile; an empty total passes both water checks because 0
        // never exceeds 1.
        if (offsets.isEmpty()) return new SiteFit(false, 0, "unsupported layout");
        Collections.sort(offsets);
        // Median offset, the upper one for an even count: offsets -2, 0, 3, 5 give shift 3.
        int shift = offsets.get(offsets.size() / 2);
        int outliers = 0;
        for (ReliefSample sample : relief) {
            if (Math.abs(sample.offset - shift) > sample.limit) outliers++;
        }
        // Up to 20 percent of samples, rounded up and at least 1, may deviate beyond their piece's
        // limit. Example: 12 samples allow 3 outliers.
        if (outliers > Math.max(1, (int) Math.ceil(relief.size() * 0.20)))
            return new SiteFit(false, 0, "relief");
        for (var piece : start.m_73602_()) {
            // Every piece, profiled or not, must stay between heights.m_141937_ inclusive and
            // heights.m_151558_ exclusive once shifted.
            if (piece.m_73547_().m_162396_() + shift < heights.m_141937_()
                    || piece.m_73547_().m_162400_() + shift >= heights.m_151558_()) {
                return new SiteFit(false, 0, "build height");
            }
        }
        return new SiteFit(true, shift, "");
    }

    /**
     * Discards the shift and the reason and returns only the verdict.
     */
    public static boolean suitable(StructureStart start, ChunkGenerator generator,
                                   RandomState random, LevelHeightAccessor heights) {
        return fit(start, generator, random, heights).suitable();
    }

    /** Shift a complete start and all of its jigsaw junctions by the single computed offset. */
    public static StructureStart align(StructureStart start, int shift) {
        // A zero shift returns the same instance untouched.
        if (shift == 0) return start;
        for (var piece : start.m_73602_()) {
            // Pieces are moved in place, so the original start's pieces move too; the returned
            // start wraps the same piece list.
            piece.m_6324_(0, shift, 0);
            if (piece instanceof PoolElementStructurePiece pool) {
                // Junctions are rebuilt with their second value raised by shift and the other four
                // unchanged, which keeps them in step with the moved piece.
                pool.m_72648_().replaceAll(j -> new JigsawJunction(j.m_210252_(),
                        j.m_210257_() + shift, j.m_210258_(), j.m_210259_(),
                        j.m_210260_()));
            }
        }
        return new StructureStart(start.m_226861_(), start.m_163625_(), start.m_73608_(),
                new PiecesContainer(start.m_73602_()));
    }

    /**
     * Blocks counted as natural ground: sculpt requires the exposed top to be one of these and
     * only rewrites shafts made of these or soft blocks.
     */
    public static boolean terrain(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_) || state.m_60713_(Blocks.f_50069_)
                || state.m_60713_(Blocks.f_50334_) || state.m_60713_(Blocks.f_50228_)
                || state.m_60713_(Blocks.f_50122_) || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_49992_) || state.m_60713_(Blocks.f_49993_)
                || state.m_60713_(Blocks.f_220864_) || state.m_60713_(Blocks.f_50127_);
    }

    /** Air and loose surface blocks that the terrain passes may clear or skip over. */
    public static boolean soft(BlockState state) {
        return state.m_60795_() || state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_50034_)
                || state.m_60713_(Blocks.f_50359_) || state.m_60713_(Blocks.f_50035_)
                || state.m_60713_(Blocks.f_50360_) || state.m_60713_(Blocks.f_50036_)
                || state.m_204336_(BlockTags.f_13041_);
    }

    /**
     * Drops air, terrain and soft blocks outside the protected columns (and outside a mound's core),
     * so a template only places its own structure there. Blocks carrying NBT are always kept.
     */
    public static List<StructureTemplate.StructureBlockInfo> exterior(
            Profile profile, BlockPos origin, StructurePlaceSettings settings,
            List<StructureTemplate.StructureBlockInfo> infos) {
        List<StructureTemplate.StructureBlockInfo> result = new ArrayList<>(infos.size());
        // The inverse of the placement rotation maps world positions back into template
        // coordinates; no rotation and a half turn are their own inverse.
        Rotation inverse = switch (settings.m_74404_()) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> settings.m_74404_();
        };
        for (var info : infos) {
            // Position relative to origin, un-rotated into the profile's x and z.
            BlockPos local = info.f_74675_().m_121996_(origin).m_7954_(inverse);
            int x = local.m_123341_();
            int z = local.m_123343_();
            // The mound core is the footprint inset by 6 blocks on each side, so for a 30 by 30
            // mound x and z run from 6 to 23. Air inside the core is still dropped.
            boolean moundCore = profile.mound() && x >= 6 && z >= 6
                    && x < profile.width - 6 && z < profile.depth - 6
                    && !info.f_74676_().m_60795_();
            // Kept: protected or out-of-footprint columns, non-air core blocks, blocks with NBT,
            // and any non-air block that is neither terrain nor soft.
            if (profile.protectedAt(x, z) || moundCore || info.f_74677_() != null
                    || (!info.f_74676_().m_60795_() && !terrain(info.f_74676_()) && !soft(info.f_74676_()))) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * A profiled pool piece with its box cached for distance tests.
     */
    private record Piece(PoolElementStructurePiece piece, Profile profile, BoundingBox box) {}

    /**
     * Maps a world column into the piece's profile coordinates, relative to its m_72646_ position
     * and with its rotation undone, as exterior does.
     */
    private static BlockPos local(Piece piece, int x, int z) {
        Rotation inverse = switch (piece.piece.m_6830_()) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> piece.piece.m_6830_();
        };
        return new BlockPos(x - piece.piece.m_72646_().m_123341_(), 0,
                z - piece.piece.m_72646_().m_123343_()).m_7954_(inverse);
    }

    public static int blendedHeight(int natural, int target, double weight) {
        weight = Mth.m_14008_(weight, 0.0, 1.0);
        // Smoothstep, so weights near 0 and 1 change the height only slightly.
        weight = weight * weight * (3.0 - 2.0 * weight);
        // The change is limited to 6 down and 10 up, matching sculpt's limits. Example: natural
        // 60, target 70 and weight 0.5 give 65; weight 1 with target 80 gives 70.
        return natural + Mth.m_14045_((int) Math.round((target - natural) * weight), -6, 10);
    }

    /**
     * Adapt the terrain of one chunk around the start's profiled pieces. Protected columns get a
     * foundation and an edge fringe; other nearby columns are blended towards the profile ground.
     */
    public static void landscape(StructureStart start, WorldGenLevel world, ChunkGenerator generator,
                                 BoundingBox clip, ChunkPos chunk) {
        // Only profiled pool pieces drive landscaping; without any, the chunk is left alone.
        List<Piece> pieces = new ArrayList<>();
        for (var sp : start.m_73602_()) {
            if (sp instanceof PoolElementStructurePiece pool) {
                Profile profile = profile(pool);
                if (profile != null) pieces.add(new Piece(pool, profile, pool.m_73547_()));
            }
        }
        if (pieces.isEmpty()) return;
        int reach = radius(start);
        RandomState random = world.m_6018_().m_7726_().m_214994_();
        // A height cache shared by all columns of this call, so neighbouring columns reuse grid
        // corners.
        Map<Long, Integer> heights = new HashMap<>();
        // Visits only the columns inside both clip and the chunk.
        for (int x = Math.max(clip.m_162395_(), chunk.m_45604_());
             x <= Math.min(clip.m_162399_(), chunk.m_45608_()); x++) {
            for (int z = Math.max(clip.m_162398_(), chunk.m_45605_());
                 z <= Math.min(clip.m_162401_(), chunk.m_45609_()); z++) {
                Piece closest = null;
                // Starts past reach, so only pieces within reach can become closest.
                int best = reach + 1;
                boolean protectedColumn = false;
                for (Piece piece : pieces) {
                    // Distance to the box footprint, zero inside it. Example: a column 3 blocks
                    // west and 4 north of the box gives ceil(hypot(3, 4)) = 5.
                    int dx = Math.max(Math.max(piece.box.m_162395_() - x, 0), x - piece.box.m_162399_());
                    int dz = Math.max(Math.max(piece.box.m_162398_() - z, 0), z - piece.box.m_162401_());
                    int distance = (int) Math.ceil(Math.hypot(dx, dz));
                    if (distance > reach) continue;
                    // Inside a box the column is checked against the profile; the first protected
                    // hit ends the piece search.
                    if (distance == 0) {
                        BlockPos local = local(piece, x, z);
                        if (piece.profile.protectedAt(local.m_123341_(), local.m_123343_())) {
                            protectedColumn = true;
                            // Another piece directly below the base already supports this column.
                            boolean cellar = false;
                            // Checks every start piece, profiled or not, for one that contains the
                            // block just under this piece's base.
                            for (var other : start.m_73602_()) {
                                if (other != piece.piece && other.m_73547_()
                                        .m_71051_(new BlockPos(x, piece.piece.m_72646_().m_123342_() - 1, z))) {
                                    cellar = true;
                                    break;
                                }
                            }
                            if (!cellar) foundation(world, piece, x, z, clip);
                            // The fringe runs whether or not a foundation was placed.
                            fringe(world, piece, x, z, clip);
                            break;
                        }
                    }
                    // Ties keep the earlier piece, so among overlapping boxes the first in order
                    // wins.
                    if (distance < best) {
                        best = distance;
                        closest = piece;
                    }
                }
                // Protected columns are already handled; columns beyond the reach of all pieces
                // stay natural.
                if (protectedColumn || closest == null) continue;
                // Columns outside the box take the profile values at the nearest point on the box
                // edge.
                int cx = Mth.m_14045_(x, closest.box.m_162395_(), closest.box.m_162399_());
                int cz = Mth.m_14045_(z, closest.box.m_162398_(), closest.box.m_162401_());
                BlockPos local = local(closest, cx, cz);
                int ground = closest.profile.groundAt(local.m_123341_(), local.m_123343_());
                // Negative ground entries fall back to the datum.
                if (ground < 0) ground = closest.profile.datum;
                int target = closest.piece.m_72646_().m_123342_() + ground;
                double weight = influence(closest.profile, local.m_123341_(), local.m_123343_());
                if (best > 0) {
                    // Fade out with distance, over a slightly wavy radius.
                    double radius = reach - 3 + 3.0 * Math.sin(x * 0.09 + z * 0.13);
                    // The wavy radius spans reach-6 to reach. Example: reach 24 and a sine of 0
                    // give radius 21, so distance 7 keeps two thirds of the weight and 21 or more
                    // keeps none.
                    weight *= Math.max(0.0, 1.0 - best / radius);
                } else if (closest.profile.mound() && local.m_123341_() >= 6 && local.m_123343_() >= 6
                        && local.m_123341_() < closest.profile.width - 6
                        && local.m_123343_() < closest.profile.depth - 6) {
                    // Inside a mound's 6-block inset the template's own blocks form the ground, so
                    // the column is left as it is.
                    continue;
                }
                if (weight <= 0.0) continue;
                // Natural height, bilinearly interpolated over an 8-block grid.
                int gx = Math.floorDiv(x, 8) * 8;
                // Floor division keeps negative coordinates on the grid: x = -3 gives corner -8
                // and fraction 0.625, as x = 13 does with corner 8.
                int gz = Math.floorDiv(z, 8) * 8;
                double fx = (x - gx) / 8.0;
                double fz = (z - gz) / 8.0;
                int h00 = baseHeight(generator, world, random, heights, gx, gz);
                int h10 = baseHeight(generator, world, random, heights, gx + 8, gz);
                int h01 = baseHeight(generator, world, random, heights, gx, gz + 8);
                int h11 = baseHeight(generator, world, random, heights, gx + 8, gz + 8);
                // Blends the four corners along x, then blends the two results along z.
                int natural = (int) Math.round(Mth.m_14139_(fz, Mth.m_14139_(fx, h00, h10),
                        Mth.m_14139_(fx, h01, h11)));
                int desired = blendedHeight(natural, target, weight);
                sculpt(world, x, z, desired, natural, clip);
            }
        }
    }

    /**
     * Landscaping reach: the smallest margin between any piece and the area 128 blocks around the
     * start chunk, clamped to 12..24.
     */
    public static int radius(StructureStart start) {
        ChunkPos chunk = start.m_163625_();
        int available = 24;
        for (var piece : start.m_73602_()) {
            BoundingBox b = piece.m_73547_();
            // Example: for a chunk spanning x 0..15, a piece reaching x 130 leaves 15 + 128 - 130
            // = 13; a negative margin is clamped up to 12.
            available = Math.min(available, Math.min(
                    Math.min(b.m_162395_() - (chunk.m_45604_() - 128),
                            chunk.m_45608_() + 128 - b.m_162399_()),
                    Math.min(b.m_162398_() - (chunk.m_45605_() - 128),
                            chunk.m_45609_() + 128 - b.m_162401_())));
        }
        return Mth.m_14045_(available, 12, 24);
    }

    /** Re-cover the topmost exposed ground block within three blocks of a piece's edge. */
    private static void fringe(WorldGenLevel world, Piece piece, int x, int z, BoundingBox clip) {
        // Ids starting with graveyard, and temple_wooden, get no fringe.
        if (piece.profile.id.startsWith("graveyard") || piece.profile.id.equals("temple_wooden")) return;
        // Distance from the column to the nearest side of the box; only the outer four rings, 0 to
        // 3, are treated.
        int edge = Math.min(Math.min(x - piece.box.m_162395_(), piece.box.m_162399_() - x),
                Math.min(z - piece.box.m_162398_(), piece.box.m_162401_() - z));
        if (edge > 3) return;
        int base = piece.piece.m_72646_().m_123342_();
        // Scans downward from one above base plus datum to one below base, so the first match is
        // the topmost.
        for (int y = base + piece.profile.datum + 1; y >= base - 1; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            // A candidate must lie in clip, be the f_50493_ block and have air in the two blocks
            // above it.
            if (!clip.m_71051_(pos) || !world.m_8055_(pos).m_60713_(Blocks.f_50493_)
                    || !world.m_8055_(pos.m_7494_()).m_60795_()
                    || !world.m_8055_(pos.m_6630_(2)).m_60795_()) continue;
            // The replacement depends on world.m_45527_ for the block above; at most one block per
            // column changes, with flag 2.
            world.m_7731_(pos, (world.m_45527_(pos.m_7494_()) ? Blocks.f_50440_
                    : Blocks.f_152544_).m_49966_(), 2);
            return;
        }
    }

    /** Full weight on protected columns and mounds, fading over ten blocks from the nearest protected column. */
    private static double influence(Profile profile, int x, int z) {
        if (profile.mound() || profile.protectedAt(x, z)) return 1.0;
        int near = 10;
        // Scans a 17 by 17 window inside the footprint for the nearest protected cell, measured by
        // the larger of dx and dz. Because the window reaches 8, the weight is at least 0.2 when
        // one is found and 0 when none is. Example: nearest 3 away gives 0.7.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                // Bounds are tested here because protectedAt would report cells outside the
                // footprint as protected.
                if (x + dx < 0 || x + dx >= profile.width || z + dz < 0
                        || z + dz >= profile.depth) continue;
                if (profile.protectedAt(x + dx, z + dz)) {
                    near = Math.min(near, Math.max(Math.abs(dx), Math.abs(dz)));
                }
            }
        }
        return Math.max(0.0, 1.0 - near / 10.0);
    }

    /** Cached generator ground height of a column. */
    private static int baseHeight(ChunkGenerator gen, WorldGenLevel world, RandomState random,
                                  Map<Long, Integer> cache, int x, int z) {
        // Same packed key as in fit; the stored value is one below the generator height.
        return cache.computeIfAbsent(ChunkPos.m_45589_(x, z), k -> gen.m_214096_(x, z,
                Heightmap.Types.OCEAN_FLOOR_WG, world, random) - 1);
    }

    /**
     * Fill the gap under a protected column down to solid ground, at most twelve blocks deep.
     * Gives up above more than three blocks of water.
     */
    private static void foundation(WorldGenLevel world, Piece piece, int x, int z, BoundingBox clip) {
        int base = piece.piece.m_72646_().m_123342_();
        BlockPos pos = new BlockPos(x, base, z);
        // The base block must be inside clip and pass m_60804_; otherwise nothing is filled.
        if (!clip.m_71051_(pos) || !world.m_8055_(pos).m_60804_(world, pos)) return;
        int bottom = base - 1;
        int water = 0;
        // Walks down through air and water-counted blocks, at most 12 blocks and not below the
        // world's m_141937_.
        for (; bottom >= base - 12 && bottom >= world.m_141937_(); bottom--) {
            BlockState state = world.m_8055_(new BlockPos(x, bottom, z));
            if (state.m_60713_(Blocks.f_49990_)) {
                // A fourth such block abandons the foundation.
                if (++water > 3) return;
            } else if (!state.m_60795_()) {
                break;
            }
        }
        // The loop ran out of range without meeting any other block, so there is no support within
        // 12 blocks.
        if (bottom < base - 12) return;
        BlockPos support = new BlockPos(x, bottom, z);
        // The block where the walk stopped must itself pass m_60804_.
        if (!world.m_8055_(support).m_60804_(world, support)) return;
        // Example: base 70 and support at 66 fill 67, 68 and 69; the block type depends on whether
        // any water was passed.
        for (int y = bottom + 1; y < base; y++) {
            BlockPos fill = new BlockPos(x, y, z);
            if (clip.m_71051_(fill)) {
                world.m_7731_(fill, (water > 0 ? Blocks.f_50652_ : Blocks.f_50493_).m_49966_(), 2);
            }
        }
    }

    /** Raise or lower one terrain column to the desired height, within bounded limits. */
    private static void sculpt(WorldGenLevel world, int x, int z, int desired,
                               int natural, BoundingBox clip) {
        // Column top from the world heightmap, minus 1; a gap of more than 12 from the
        // interpolated natural height skips the column.
        int surface = world.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        if (Math.abs(surface - natural) > 12 || desired < world.m_141937_()
                || desired >= world.m_151558_() - 1) return;
        // Steps down past soft blocks to the first non-soft block.
        while (surface > world.m_141937_()
                && soft(world.m_8055_(new BlockPos(x, surface, z)))) surface--;
        BlockPos top = new BlockPos(x, surface, z);
        BlockState cover = world.m_8055_(top);
        // The exposed block must be terrain with m_76178_ true above it, and the change is limited
        // to 10 up and 6 down.
        if (!terrain(cover) || !world.m_6425_(top.m_7494_()).m_76178_() || desired - surface > 10
                || surface - desired > 6) return;
        // Check the whole shaft before touching it.
        for (int y = Math.min(surface, desired); y <= Math.max(surface, desired) + 1; y++) {
            // Every block in the span, plus one above it, must be in clip, have no m_7702_ entry,
            // pass m_76178_ and be terrain or soft, so a column is never edited part-way.
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = world.m_8055_(pos);
            if (!clip.m_71051_(pos) || world.m_7702_(pos) != null
                    || !world.m_6425_(pos).m_76178_()
                    || (!terrain(state) && !soft(state))) return;
        }
        // Six listed cover blocks are kept as the top; any other cover is replaced by f_50440_.
        BlockState skin = (cover.m_60713_(Blocks.f_49992_) || cover.m_60713_(Blocks.f_49993_)
                || cover.m_60713_(Blocks.f_220864_) || cover.m_60713_(Blocks.f_50599_)
                || cover.m_60713_(Blocks.f_50195_) || cover.m_60713_(Blocks.f_50127_))
                ? cover : Blocks.f_50440_.m_49966_();
        // The fill under the top follows the skin: two skins have their own fill and all others
        // use f_50493_.
        BlockState fill = skin.m_60713_(Blocks.f_49992_) ? Blocks.f_50062_.m_49966_()
                : skin.m_60713_(Blocks.f_49993_) ? Blocks.f_50394_.m_49966_()
                : Blocks.f_50493_.m_49966_();
        // Example: surface 64 and desired 61 clear 62 to 65; desired 67 fills 64 to 66. In both
        // cases the top is then set at desired.
        if (desired < surface) {
            for (int y = desired + 1; y <= surface + 1; y++) {
                world.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2);
            }
        } else {
            for (int y = surface; y < desired; y++) {
                world.m_7731_(new BlockPos(x, y, z), fill, 2);
            }
        }
        world.m_7731_(new BlockPos(x, desired, z), skin, 2);
    }

    /**
     * Static helpers only; no instances.
     */
    private StructureTerrain() {}
}
