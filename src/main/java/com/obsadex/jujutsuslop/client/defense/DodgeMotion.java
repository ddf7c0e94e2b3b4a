/*
 * Loads and plays back per-direction dodge pose clips for seven player model parts. reload reads
 * one JSON clip per Direction and checks its format tag and timing against the constants here. It
 * stores 61 samples of six channels per part, with rotations converted to radians, and swaps the
 * map in only after all eight clips load. sample then reads a pose for any tick, while travel and
 * phase give a movement fraction and a stage name from the same launch, brake and settle ticks.
 */
package com.obsadex.jujutsuslop.client.defense;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

public final class DodgeMotion {
	/**
	 * This order sets the first index of every clip array and of the pose buffers filled by
	 * sample.
	 */
	public static final String[] PARTS = { "body", "head", "torso", "rightArm", "leftArm", "rightLeg", "leftLeg" };
	public static final float DURATION = 15.0F;
	public static final float LAUNCH = 1.0F;
	public static final float BRAKE = 7.0F;
	public static final float SETTLE = 10.0F;
	/**
	 * Empty until a reload succeeds, so sample returns early and ready is false before then.
	 */
	private static Map<Direction, float[][][]> clips = Map.of();

	private DodgeMotion() {}

	public static boolean ready() {
		return clips.size() == Direction.values().length;
	}

	public static void reload(ResourceManager resources) throws IOException {
		var loaded = new EnumMap<Direction, float[][][]>(Direction.class);
		for(Direction direction : Direction.values()) {
			ResourceLocation id = new ResourceLocation("jujutsuslop", "defense_motion/" + direction.key() + ".json");
			try(BufferedReader reader = resources.m_215597_(id)) {
				JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
				// Clip files must match these exact timing constants, so changing DURATION,
				// LAUNCH, BRAKE or SETTLE requires new versions of all eight clips.
				if(!"jujutsuslop.dodge.v1".equals(root.get("format").getAsString()) || root.get("duration_ticks").getAsFloat() != DURATION
						|| root.get("launch_tick").getAsFloat() != LAUNCH || root.get("brake_tick").getAsFloat() != BRAKE
						|| root.get("settle_tick").getAsFloat() != SETTLE) {
					throw new IOException("Dodge timing mismatch: " + id);
				}

				// Four samples per tick over the whole duration, both ends included
				float[][][] data = new float[PARTS.length][61][6];
				for(int bone = 0; bone < PARTS.length; ++bone) {
					JsonArray rows = root.getAsJsonObject("parts").getAsJsonArray(PARTS[bone]);
					if(rows.size() != 61) throw new IOException("Incomplete dodge track: " + id);
					for(int sample = 0; sample < 61; ++sample) {
						JsonArray row = rows.get(sample).getAsJsonArray();
						// Column 0 is the sample time, which must equal sample*0.25 (2.5 for
						// sample 10); the remaining six columns are the channels.
						if(row.size() != 7 || row.get(0).getAsFloat() != sample * 0.25F) {
							throw new IOException("Invalid dodge sample: " + id);
						}
						for(int c = 0; c < 6; ++c) {
							float value = row.get(c + 1).getAsFloat();
							// Channels 0 to 2 are rotations in degrees bounded by 180 and are
							// stored as radians; channels 3 to 5 are offsets bounded by 16 and
							// kept as read.
							if(!Float.isFinite(value) || Math.abs(value) > (c < 3 ? 180 : 16)) {
								throw new IOException("Invalid dodge channel: " + id);
							}
							data[bone][sample][c] = value * (c < 3 ? (float) (Math.PI / 180.0) : 1.0F);
						}
					}
				}
				loaded.put(direction, data);
			} catch(RuntimeException e) {
				throw new IOException("Could not parse dodge clip " + id, e);
			}
		}
		clips = Map.copyOf(loaded);
	}

	public static void sample(Direction direction, float tick, float[][] into) {
		var data = clips.get(direction);
		if(data == null) return;
		// Four frames per tick: tick 2.6 gives frame 10.4, so a is 10, b is 11 and t is about 0.4.
		// b is capped at 60 so the last frame never reads past the array.
		float frame = Mth.m_14036_(tick, 0.0F, DURATION) * 4.0F;
		int a = (int) frame;
		int b = Math.min(60, a + 1);
		float t = frame - a;
		for(int bone = 0; bone < PARTS.length; ++bone) {
			for(int c = 0; c < 6; ++c) {
				into[bone][c] = Mth.m_14179_(t, data[bone][a][c], data[bone][b][c]);
			}
		}
	}

	public static float travel(float tick) {
		// Progress from launch to brake, eased with 3t²−2t³; tick 4 gives (4−1)/6=0.5 and returns
		// 0.25*2=0.5.
		float t = Mth.m_14036_((tick - LAUNCH) / (BRAKE - LAUNCH), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	public static String phase(float tick) {
		// Push off ends at a fixed 2.5 ticks rather than at a named constant; tick 3 gives
		// "Glide".
		return tick < LAUNCH ? "Set" : tick < 2.5F ? "Push off" : tick < BRAKE ? "Glide" : tick < SETTLE ? "Brace" : "Recover";
	}

	public enum Direction {
		FORWARD("Forward", 0, -1), FORWARD_RIGHT("Forward right", -1, -1), RIGHT("Right", -1, 0),
		BACKWARD_RIGHT("Backward right", -1, 1), BACKWARD("Backward", 0, 1),
		BACKWARD_LEFT("Backward left", 1, 1), LEFT("Left", 1, 0), FORWARD_LEFT("Forward left", 1, -1);

		public final String label;
		public final float x;
		public final float z;

		Direction(String label, int x, int z) {
			this.label = label;
			// Scaled to unit length, so a diagonal such as FORWARD_RIGHT becomes about (−0.707,
			// −0.707), the same length as the straight directions.
			float length = (float) Math.sqrt(x * x + z * z);
			this.x = x / length;
			this.z = z / length;
		}

		public String key() {
			// The lower-case enum name forms the clip file name, e.g.
			// defense_motion/backward_left.json.
			return name().toLowerCase(Locale.ROOT);
		}
	}
}
