/*
 * Maps a promotion's grade, route, faction and wave to the enemy id to spawn, and to the text
 * shown for that assignment: title, sponsor, condition, terrain and objective. GRADES and IDS run
 * over indices 0–7. The two target tables have seven rows for grades 1–7 and four columns for
 * routes 0–3. Faction 0 reads the curse table and any other faction the sorcerer table. Route 3 is
 * the formal assessment, with its own cases at grades 5, 6 and 7.
 */
package com.obsadex.jujutsuslop.progression;

public final class PromotionAssignments {
    /**
     * GRADES and IDS are parallel by index, so the same grade number selects a display name and
     * its id suffix; index 0 pairs the unranked name with an empty suffix.
     */
    public static final String[] GRADES = {"Unranked","Grade 4","Grade 3","Semi-Grade 2","Grade 2","Semi-Grade 1","Grade 1","Special Grade"};
    public static final String[] IDS = {"","4","3","2_semi","2","1_semi","1","special"};
    /**
     * Row r holds the opponents for grade r+1 and column c those for route c, so both tables must
     * keep exactly seven rows of four entries.
     */
    private static final String[][] CURSES = {
        {"cursed_spirit_grade_31","cursed_spirit_grade_32","cursed_spirit_grade_33","cursed_spirit_grade_34"},
        {"cursed_spirit_grade_35","cursed_spirit_grade_36","cursed_spirit_grade_37","cursed_spirit_grade_38"},
        {"cursed_spirit_grade_210","cursed_spirit_grade_216","cursed_spirit_grade_27","cursed_spirit_grade_21"},
        {"cursed_spirit_grade_21","cursed_spirit_grade_24","cursed_spirit_grade_25","cursed_spirit_grade_26"},
        {"cursed_spirit_grade_11","cursed_spirit_grade_110","cursed_spirit_grade_111","cursed_spirit_grade_16"},
        {"cursed_spirit_grade_14","cursed_spirit_grade_15","cursed_spirit_grade_18","cursed_spirit_grade_112"},
        {"cursed_spirit_grade_01","cursed_spirit_grade_08","cursed_spirit_grade_09","hanami"}};
    private static final String[][] SOCIETY = {
        {"jujutsu_sorcerer","jujutsu_sorcerer","jujutsu_sorcerer","jujutsu_sorcerer"},
        {"miwa_kasumi","nobara_kugisaki","nishimiya_momo","miwa_kasumi"},
        {"ino_takuma","panda_normal","fushiguro_megumi","ino_takuma"},
        {"fushiguro_megumi","panda_normal","ino_takuma","kamo_noritoshi"},
        {"inumaki_toge","kamo_noritoshi","mechamaru","nanami_kento"},
        {"nanami_kento","mei_mei","todo_aoi","kusakabe_atsuya"},
        {"zenin_naobito","hakari_kinji","todo_aoi","okkotsu_yuta"}};

    public static String target(int grade, int route, int faction) {
        // The grade is clamped to 1–7 and shifted to a row, and the route is clamped to 0–3, so
        // out-of-range input cannot overflow the arrays; grade 9 with route -1 reads row 6, column
        // 0.
        return (faction == 0 ? CURSES : SOCIETY)[Math.max(1,Math.min(7,grade))-1][Math.max(0,Math.min(3,route))];
    }
    public static String target(int grade, int route, int faction, int wave) {
        // At route 3, wave 0 gets a fixed opening opponent at grade 7 (both factions) and at grade
        // 5 (non-zero factions only); later waves fall through to the table's column 3.
        if (route == 3 && grade == 7 && wave == 0) return faction == 0 ? "cursed_spirit_grade_08" : "kusakabe_atsuya";
        if (route == 3 && grade == 5 && faction != 0 && wave == 0) return "mechamaru";
        // Routes 0–2 rotate the column by wave modulo 3, so route 2 wave 2 reads column (2+2)%3 =
        // 1, while route 3 always keeps column 3.
        return target(grade, route < 3 ? (route + wave) % 3 : route, faction);
    }
    /**
     * Route 0 has two waves, route 1 one and route 2 three; route 3 has two only at grades 5 and
     * 7, matching the special wave-0 opponents in target, otherwise one.
     */
    public static int waves(int grade, int route) { return route == 0 ? 2 : route == 2 ? 3 : route == 3 && (grade == 5 || grade == 7) ? 2 : 1; }
    public static String factionName(int faction) { return faction == 2 ? "Curse Ascendancy" : faction == 1 ? "Black Ledger" : "Jujutsu Headquarters"; }
    /**
     * The route indexes the array unclamped, so callers must pass 0–3.
     */
    public static String sponsor(int route, int faction) {
        return (faction == 0 ? new String[]{"Mei Mei","Aoi Todo","Atsuya Kusakabe","Kento Nanami"} :
            faction == 1 ? new String[]{"The Broker","Night Market","Black Ledger","Underworld Tribunal"} :
            new String[]{"Dread","Dominion","Ruin","Calamity Witnesses"})[route];
    }
    public static String title(int grade, int route, int faction) {
        if (route == 3) return grade == 7 ? "Exceptional Review" : grade == 6 ? "Independent Trial" :
            grade == 5 && faction == 0 ? "Accompanied Assessment" : "Promotion Assessment";
        // Only three route titles exist here; route 3 has already returned above, so this index is
        // reached with routes 0–2 only.
        return (faction == 0 ? new String[]{"Exorcism Sweep","Priority Exorcism","Endurance Patrol"} :
            faction == 1 ? new String[]{"Silence the Patrol","Named Assassination","Dismantle the Watch"} :
            new String[]{"Hunt the Exorcists","Break Their Champion","Claim the Hunting Ground"})[route];
    }
    public static String condition(int grade, int route, int faction) {
        return route == 3 && grade >= 6 ? "Defeat the assigned enemies. Items, summons and combat assistance are allowed."
            : route == 3 && grade == 5 && faction == 0
            ? "Nanami accompanies the two-wave assessment as a protected observer, separate from the endorsers."
            : "Defeat each assigned target using any attacks, items or summons, or capture it with CSM.";
    }
    /**
     * The route decides first; the grade only splits the remaining routes 0 and 3, with grade 5
     * and above getting ASHLAND.
     */
    public static String terrain(int grade, int route) { return route == 2 ? "MARSH" : route == 1 ? "HIGHLANDS" : grade >= 5 ? "ASHLAND" : "WOODLAND"; }
    public static String objective(int route) { return route == 0 ? "Clear the ritual / seal its source / extract" : route == 1 ? "Track the priority target / defeat it / extract" : route == 2 ? "Survive the waves / cleanse the shrine / extract" : "Pass the combat trial / extract"; }

    private PromotionAssignments() {}
}
