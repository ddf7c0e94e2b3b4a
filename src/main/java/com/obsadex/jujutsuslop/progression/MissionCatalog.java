/*
 * Loads the mission definitions from a bundled JSON resource once, at class initialisation, and
 * keeps them in an immutable list after checking each entry. Callers look missions up by position
 * with get or by id with find. Each Mission record derives its rank requirement, enemy count,
 * label, colour and instructions from its fields. A missing or malformed catalog fails class
 * initialisation, so no mission can be read at all.
 */
package com.obsadex.jujutsuslop.progression;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;

public final class MissionCatalog {
	/**
	 * Gson fills the record by field name from the JSON keys; habitat and guardians may be absent,
	 * and terrain and hasGuardians treat that null as HIGHLANDS and no guardians.
	 */
	public record Mission(String id, String title, int archive, String kind, boolean assassination,
		String briefing, String[] enemies, int waves, int experience, String[] tools,
		String habitat, String[] guardians) {
		/**
		 * Archive 0 needs rank 1 and archive 5 needs rank 6; archives 6 and 7 both cap at rank 7.
		 */
		public int requiredRank() { return Math.min(7, archive + 1); }
		/**
		 * Every wave repeats the whole enemy list, so 3 enemies over 4 waves gives 12; validation
		 * keeps this within 1 to 64.
		 */
		public int total() { return enemies.length * waves; }
		public boolean retrieval() { return kind.equals("RETRIEVAL"); }
		/**
		 * Assassination overrides kind, and any unlisted kind falls back to EXTERMINATION;
		 * typeColor below follows the same precedence.
		 */
		public String typeLabel() { return assassination ? "ASSASSINATION" : switch (kind) {
			case "INFESTATION" -> "INFESTATION";
			case "CONTAINMENT" -> "CONTAINMENT";
			case "RETRIEVAL" -> "RETRIEVAL";
			default -> "EXTERMINATION";
		}; }
		public int typeColor() { return assassination ? 0xFFD589AD : switch (kind) {
			case "INFESTATION" -> 0xFF91C5A8;
			case "CONTAINMENT" -> 0xFF80BED7;
			case "RETRIEVAL" -> 0xFFE3C583;
			default -> 0xFFC0A1DB;
		}; }
		public boolean fieldOperation() { return retrieval() || kind.equals("INFESTATION") || kind.equals("CONTAINMENT"); }
		public String terrain() { return habitat == null ? "HIGHLANDS" : habitat; }
		public boolean hasGuardians() { return guardians != null && guardians.length > 0; }
		public String deploymentSummary() { return retrieval() ? "1 distant relic / return under pursuit / 30 min" : fieldOperation() ? "3 sites / finite reserves / 30 min" : "Designated target / 30 min"; }
		/**
		 * Joins a kind-specific opening (retrieval, containment, other field operation or arena
		 * target), an optional guardian line translated from entity.jujutsucraft. plus each id,
		 * then rules shared by every kind.
		 */
		public String instructions() { return (retrieval() ? "Journey to the distant shrine and interact with its framed object or pedestal using your Use Item control to secure it. Return to extraction under five finite warned pursuit waves. Killing the guards or pursuers is not required. " : fieldOperation() ? kind.equals("CONTAINMENT") ? "Approach a breach to awaken its defenders. Crouch within 4 blocks of its seal for 5 seconds with no enemy within 10 blocks. You may draw defenders away instead of killing them. Each opened breach has at most two additional defenders. Sealing it banishes its surviving defenders without kill rewards. " : "Approach each source to awaken its defenders. Defeat or absorb them, then crouch within 4 blocks of the source for 5 seconds to purify it. " : "Approach the marked arena to engage the designated target. Defeat targets with any attacks, items or summons, or capture them with CSM. ") + (hasGuardians() ? "Elite guardian expected at every site: " + Arrays.stream(guardians).map(id -> Component.m_237115_("entity.jujutsucraft." + id).getString()).collect(Collectors.joining(", ")) + ". " : "") + "Follow the coordinate bearings and vertical wisps. Return to the extraction seal and crouch for 3 seconds to claim completion. The archive's Abandon / Return button recalls you immediately without completion rewards; earned combat Experience remains. Preferred terrain: " + terrain() + ". Flat or unusual worlds may use a safe terrain fallback. Pressure rises when sites awaken, defenders arrive, or a source remains open; sealing it returns pressure to Quiet. Pressure reports exposure and never creates unlimited enemies or buffs them. All sites are independent. You may leave an unfinished site and tackle another; awakened defenders remain active. Breaking the decorative landmark never replaces sealing its objective. A warned, finite flank may appear on infestation operations; no surprise named enemies. Death, logout and timeout fail the assignment. First-clear rewards are permanent, not refreshed by repeat deployments."; }
	}

	/**
	 * Indexed by archive, which validation keeps within 0 to 7, so each archive has a name.
	 */
	public static final String[] GRADES = {
		"Grade 4","Grade 3","Semi-Grade 2","Grade 2",
		"Semi-Grade 1","Grade 1","Special Grade","Calamity Grade"
	};

	private static final List<Mission> ALL = read();

	private static List<Mission> read() {
		try (InputStream stream = MissionCatalog.class.getResourceAsStream(
			"/jujutsuslop/missions.json")) {
			if (stream == null) throw new IllegalStateException("Missing mission catalog");
			var missions = new Gson().fromJson(new InputStreamReader(stream,
				StandardCharsets.UTF_8), Mission[].class);
			var ids = new HashSet<String>();
			for (var mission : missions) {
				// Rejects duplicate ids, archives outside GRADES, and enemy or wave counts outside
				// 1 to 8.
				if (!ids.add(mission.id()) || mission.archive() < 0
					|| mission.archive() > 7
					|| mission.enemies().length < 1 || mission.enemies().length > 8
					|| mission.waves() < 1 || mission.waves() > 8
					|| mission.experience() < 1)
					throw new IllegalStateException("Invalid mission " + mission.id());
			}
			return List.of(missions);
		} catch (IOException error) {
			// An I/O error fails class initialisation just as the unchecked validation errors do.
			throw new ExceptionInInitializerError(error);
		}
	}

	public static List<Mission> all() { return ALL; }
	/**
	 * Out-of-range indexes give null instead of throwing.
	 */
	public static Mission get(int index) { return index < 0 || index >= ALL.size() ? null : ALL.get(index); }
	/**
	 * Ids are unique after validation, so the first match is the only one; an unknown id gives
	 * null.
	 */
	public static Mission find(String id) { return ALL.stream().filter(mission -> mission.id().equals(id)).findFirst().orElse(null); }
	private MissionCatalog() {}
}
