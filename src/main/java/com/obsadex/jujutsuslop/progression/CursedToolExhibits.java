/*
 * Loads the cursed-tool exhibit list once from a bundled JSON resource when the class initializes,
 * and serves it as an immutable list. Each exhibit can derive an opaque display color and list the
 * catalogued missions that name it as a tool.
 */
package com.obsadex.jujutsuslop.progression;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class CursedToolExhibits {
	public record Exhibit(String id, String name, int wing, String owner, String canonGrade, String jjcGrade,
			String judgement, String lore, String direction, String color, int motif, String[] sources) {
		public int accent() {
			// Parses a hex color string and forces full alpha, so "3A7BD5" becomes 0xFF3A7BD5.
			return 0xFF000000 | Integer.parseInt(color, 16);
		}

		public List<MissionCatalog.Mission> missions() {
			// Matches this exhibit's id against each mission's tool ids, so missions are found by
			// scanning the whole catalog.
			return MissionCatalog.all().stream().filter(m -> java.util.Arrays.asList(m.tools()).contains(id)).toList();
		}
	}

	private static final List<Exhibit> ALL = read();

	private static List<Exhibit> read() {
		try (InputStream stream = CursedToolExhibits.class.getResourceAsStream("/jujutsuslop/cursed_tool_exhibits.json")) {
			if (stream == null) throw new IllegalStateException("Missing cursed-tool exhibition");
			Exhibit[] entries = new Gson().fromJson(
					new InputStreamReader(stream, StandardCharsets.UTF_8), Exhibit[].class);
			var ids = new java.util.HashSet<String>();
			// Rejects duplicate ids, wings outside 0 to 2, and blank lore or direction. Because
			// this runs during static initialization, any failure makes the class unusable.
			for (Exhibit e : entries) if (!ids.add(e.id()) || e.wing() < 0 || e.wing() > 2
					|| e.lore().isBlank() || e.direction().isBlank()) throw new IllegalStateException("Invalid exhibit " + e.id());
			return List.of(entries);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static List<Exhibit> all() {
		return ALL;
	}

	private CursedToolExhibits() {
	}
}
