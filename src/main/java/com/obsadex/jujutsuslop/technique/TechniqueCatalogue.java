/*
 * Keeps an immutable, ordered table of selectable techniques, each with display text plus the menu
 * page, button id and technique number that drive selection. TechniqueSelection.choose looks an
 * entry up by list position through get. It sends the entry's button to the first menu's handler
 * when page is 0 and to the second otherwise, and it checks technique against 0 when random
 * selection is forced. The nested matches method filters entries by a search string over three of
 * their text fields.
 */
package com.obsadex.jujutsuslop.technique;

import java.util.List;
import java.util.Locale;

public final class TechniqueCatalogue {
    /**
     * Three categories, each assigned to rows through the S, C and P aliases below.
     */
    public enum Group {SORCERY, SPIRITS, PATHS}
    /**
     * One selectable row. In ALL, page is 0 or 1; choose routes page 0 to
     * SelectTechniqueButtonMessage and anything else to SelectTechnique2ButtonMessage, with button
     * as the button id. Technique is compared only against 0 by the forced-random rule, and only
     * the Random Awakening row has technique 0. Name, alias and theme feed search, while
     * description and note are not searched.
     */
    public record Entry(int page, int button, int technique, String name, String alias, Group group,
            int seal, String theme, String description, String note) {
        /**
         * True when the query, lowercased and stripped of outer whitespace, occurs anywhere in
         * name, alias and theme joined by single spaces. Because the fields are joined, a query
         * can cross a boundary: for Limitless the haystack is "limitless satoru gojo infinity /
         * spatial control", so "limitless satoru" matches. Description and note are ignored, so
         * "garuda", which appears only in Star Rage's description, matches no row. A blank or
         * whitespace-only query strips to the empty string and matches every entry, and a null
         * query throws.
         */
        public boolean matches(String query) {
            // Locale.ROOT keeps case folding independent of the default locale, so letters such as
            // i fold the same way on every system.
            String haystack = (name + " " + alias + " " + theme).toLowerCase(Locale.ROOT);
            // Only the query is stripped and its inner spaces stay, so "satoru  gojo" with two
            // spaces fails where "satoru gojo" matches.
            return haystack.contains(query.toLowerCase(Locale.ROOT).strip());
        }
    }

    /**
     * Builds a page-0 row. The argument order is button, then technique, which differs from
     * Entry's own order, so e(1,2,...) yields button 1 and technique 2. In ALL, every e(...) row's
     * button equals its list position, 0 through 45.
     */
    private static Entry e(int b,int r,String n,String a,Group g,int s,String t,String d,String note) {
        return new Entry(0,b,r,n,a,g,s,t,d,note);
    }
    /**
     * Short aliases keep the table rows compact; C stands for SPIRITS.
     */
    private static final Group S=Group.SORCERY, C=Group.SPIRITS, P=Group.PATHS;
    /**
     * Order is the selection index: get and choose resolve an index by position, so inserting or
     * moving a row changes what every later index selects. The 46 e(...) rows fill positions 0 to
     * 45 on page 0. The three direct Entry rows take positions 46 to 48 on page 1, with buttons 0,
     * 1 and 3 and techniques 25, 43 and 47. Heavenly Restriction and Non-Sorcerer carry techniques
     * -1 and -99; being nonzero, they are refused like every other non-random row when random
     * selection is forced. List.of makes the list unmodifiable and rejects null elements.
     */
    public static final List<Entry> ALL = List.of(
    e(0,0,"Random Awakening","Random",P,0,"UNWRITTEN POSSIBILITY","Let the awakening process choose your path. The result remains unknown until you commit.","Random selection follows the world's existing technique rules."),
    e(1,2,"Limitless","Satoru Gojo",S,1,"INFINITY / SPATIAL CONTROL","Bring infinity into the space around you. Attraction, repulsion, and precise spatial control define this technique.","An inherited spatial technique of the Gojo clan."),
    e(2,6,"Ten Shadows Technique","Megumi Fushiguro",S,2,"SHADOW / SHIKIGAMI","Use shadows as a medium for a growing collection of shikigami. Summoning and ritual conquest shape your arsenal.","Shikigami and their unlocks follow the existing Ten Shadows systems."),
    e(3,-1,"Heavenly Restriction","Maki Zenin Toji Fushiguro",P,10,"BODY / CURSED TOOLS","Exchange the sorcerer's conventional path for extraordinary physical capability and mastery of cursed tools.","A physical restriction, not an innate cursed technique."),
    e(4,1,"Shrine","Ryomen Sukuna",S,3,"DIVISION / INCINERATION","Carve through your opposition with Dismantle and Cleave. The cutting arsenal leads toward the furnace and a devastating domain.","Advanced abilities retain their existing unlock requirements."),
    e(5,3,"Cursed Speech","Toge Inumaki",S,4,"VOICE / COMMAND","Give spoken commands the force of a curse. Your voice becomes a weapon that compels its targets.","The technique's costs and recoil remain in effect."),
    e(6,5,"Copy","Yuta Okkotsu Rika",S,5,"MIMICRY / MANIFESTATION","Build a repertoire beyond a single inherited art. Copied techniques and Rika provide an expanding range of options.","Uses the existing Copy and Rika systems."),
    e(7,4,"Disaster Flames","Jogo",C,6,"VOLCANIC / ERUPTION","Unleash volcanic fire, explosive pressure, and overwhelming heat across the battlefield.","Descriptive name for a technique without a confirmed formal title."),
    e(8,7,"Mythical Beast Amber","Hajime Kashimo",S,7,"ELECTRICITY / TRANSFORMATION","Fight with electrified cursed energy and pursue a transformation that turns the body into an electrical weapon.","Electrical cursed energy is a trait; Mythical Beast Amber is the innate technique."),
    e(9,8,"Disaster Tides","Dagon",C,6,"WATER / AQUATIC SWARMS","Control water and unleash an aquatic host. Flooded terrain and relentless summons define this curse's arsenal.","Descriptive name; the formal innate technique is unnamed."),
    e(10,9,"Star Rage","Yuki Tsukumo",S,8,"MASS / IMPACT","Imbue yourself and Garuda with virtual mass, turning close combat into crushing force.","Its Japanese name is also read as Bom Ba Ye."),
    e(11,10,"Blood Manipulation","Choso Noritoshi Kamo",S,7,"BLOOD / CONVERGENCE","Shape blood into ranged attacks, binding forms, and reinforcement. Convergence condenses it for concentrated release.","This path includes Piercing Blood and Supernova."),
    e(12,11,"Black Bird Manipulation","Mei Mei",S,2,"CROWS / SACRIFICE","Command crows as your agents and weapons. Their movement extends your presence beyond your own body.","Bird Strike belongs to this technique's arsenal."),
    e(13,12,"Cursed Energy Discharge","Ryu Ishigori",S,8,"OUTPUT / ARTILLERY","Release concentrated cursed energy as overwhelming artillery. Granite Blast is its signature expression.","Granite Blast is an attack, not the name of the whole technique."),
    e(14,13,"Ratio Technique","Kento Nanami",S,9,"PROPORTION / WEAK POINTS","Impose a seven-to-three division and exploit the resulting weak point with a precise strike.","Precision and deliberate targeting define this technique."),
    e(15,14,"Disaster Plants","Hanami",C,6,"ROOTS / GROWTH","Turn roots, branches, and cursed growth into a battlefield of restraints and attacks.","Descriptive name for an unnamed innate technique."),
    e(16,15,"Idle Transfiguration","Mahito",C,5,"SOUL / RECONSTRUCTION","Alter the shape of the soul and the body that follows it. Transformation becomes both defense and offense.","Uses the soul-manipulation ability set."),
    e(17,16,"Adaptation","Mahoraga",P,2,"WHEEL / PHENOMENA","Take the adaptation-based path represented by the eight-handled wheel and its response to hostile phenomena.","A shikigami ability offered as a playable path, not a human innate technique."),
    e(18,-99,"Non-Sorcerer","Non Sorcerer",P,10,"MUNDANE / UNAWAKENED","Choose the non-sorcerer path without an innate cursed technique.","This is a deliberate non-sorcerer selection, not a random awakening."),
    e(19,17,"Comedian","Fumihiko Takaba",S,0,"IMAGINATION / ABSURDITY","An unconventional technique whose premise turns a sense of humor into impossible events.","An unconventional path with an equally unconventional arsenal."),
    e(20,18,"Cursed Spirit Manipulation","Suguru Geto Kenjaku",S,5,"ABSORPTION / COMMAND","Absorb cursed spirits and command the collection you build. Every acquired spirit can broaden your arsenal.","Uses the addon's existing spirit collection and deployment systems."),
    e(21,19,"Projection Sorcery","Naoya Naobito Zenin",S,9,"FRAMES / VELOCITY","Divide movement into twenty-four frames. Plan your trajectory and force opponents to obey the same rules.","Uses the existing Projection Sorcery movement and upgrade systems."),
    e(22,20,"Boogie Woogie","Aoi Todo",S,1,"EXCHANGE / POSITION","Exchange positions with targets through your technique's activation, rewriting the geometry of a fight.","Targets and activation conditions follow the implementation."),
    e(23,21,"Vessel","Yuji Itadori Itadori Yuji's Technique Sukuna",P,7,"VESSEL / KING OF CURSES","The vessel of the King of Curses. Close combat and Divergent Fist, with the blood and Shrine progression awakened by what lives inside you.","A descriptive path name. Divergent Fist is not an innate technique."),
    e(24,22,"Zenin Jinichi's Technique","Jinichi Zenin",S,8,"BARRAGE / IMPACT","Manifest a crushing barrage of enormous fists to overwhelm an area with repeated impacts.","Descriptive name; the technique has no confirmed formal title."),
    e(25,23,"Cockroach Manipulation","Kurourushi Kurouroushi",C,2,"SWARM / PREDATION","Direct a ravenous insect swarm and fight with the cockroach curse's arsenal.","Descriptive name for the unnamed swarm technique."),
    e(26,24,"Ice Formation","Uraume",S,6,"FROST / CONFINEMENT","Form ice through cursed energy to immobilize targets and reshape the field with freezing attacks.","The freezing and ice techniques remain intact."),
    e(27,26,"Blazing Courage","Ogi Zenin",S,6,"BLADE / FLAME","Extend a sword's threat with cursed flame and bring burning pressure into close combat.","A distinct technique from Disaster Flames."),
    e(28,27,"Deadly Sentencing","Hiromi Higuruma Judgeman",S,11,"TRIAL / JUDGMENT","Bring an opponent before Judgeman and turn the verdict into a weapon through the courtroom ability set.","Named for the domain. The underlying trial-based innate technique is unnamed."),
    e(29,28,"Technique Extinguishment","Angel Hana Kurusu",S,11,"LIGHT / NULLIFICATION","Extinguish jujutsu with purifying light. Jacob's Ladder is the technique's signature release.","Jacob's Ladder is an application of Technique Extinguishment."),
    e(30,29,"Private Pure Love Train","Kinji Hakari",S,0,"PACHINKO / JACKPOT","A probability-driven arsenal centered on Idle Death Gamble and the reward of a successful jackpot.","Descriptive label from the pachinko theme; Idle Death Gamble names the domain."),
    e(31,30,"Prayer Song","Miguel Hakuna Laana",S,4,"RHYTHM / PHYSICALITY","Move to an internal rhythm that strengthens your physical performance and drives curses away.","Also known by the reading Hakuna Laana."),
    e(32,31,"New Shadow Style","Atsuya Kusakabe",P,10,"SWORD / SIMPLE DOMAIN","Pursue disciplined swordsmanship and Simple Domain through a learned school of jujutsu.","A learned combat style, not an innate technique. Native starting unlocks are preserved."),
    e(33,32,"Zenin Chojuro's Technique","Chojuro Zenin",S,8,"EARTH / GRASP","Raise the ground into enormous grasping arms and use solid terrain as a weapon.","Descriptive name; the innate technique is unnamed."),
    e(34,33,"Yaga Masamichi's Technique","Masamichi Yaga",S,5,"VESSELS / ANIMATION","Create and command cursed corpses, giving constructed vessels movement and purpose through cursed energy.","Descriptive name for the cursed-corpse craft represented by this slot."),
    e(35,34,"Straw Doll Technique","Nobara Kugisaki",S,3,"EFFIGY / RESONANCE","Use nails, a hammer, and an effigy to carry cursed energy into a target through a sympathetic connection.","Resonance and Hairpin are applications of this technique."),
    e(36,35,"Yoshino Junpei's Technique","Junpei Yoshino Moon Dregs",S,2,"POISON / FAMILIAR","Deploy Moon Dregs, a jellyfish-like shikigami that carries the technique's poison through its tendrils.","Descriptive name. Moon Dregs names the shikigami, not the innate technique."),
    e(37,36,"Tool Manipulation","Momo Nishimiya",S,4,"TOOLS / FLIGHT","Control a tool through cursed energy, turning it into a mobile platform and an extension of your reach.","Uses the broom and wind-based arsenal."),
    e(38,37,"Shikigami Orbit","Dhruv Lakdawalla",S,2,"TRAJECTORY / BOUNDARIES","Summon independent familiars whose routes establish dangerous boundaries across the battlefield.","Descriptive name for Dhruv's unnamed shikigami technique."),
    e(39,39,"Construction","Yorozu Mai Zenin",S,8,"MATTER / FABRICATION","Convert cursed energy into physical matter. Shape liquid metal and build an armored insect form.","The same innate technique is shared by Yorozu and Mai Zenin."),
    e(40,38,"Sky Manipulation","Takako Uro",S,1,"SKY / DISTORTION","Treat the sky as a surface to grasp and distort, bending the space through which attacks approach.","Descriptive technique name; Thin Ice Breaker is an application."),
    e(41,40,"Auspicious Beasts Summon","Takuma Ino",S,2,"MEDIUM / FOUR BEASTS","Act as a medium for four auspicious beasts, invoking their powers through a covered face.","Kaichi, Reiki, Kirin, and Ryu form the technique's four invocations."),
    e(42,41,"Antigravity System","Kaori Itadori Kenjaku",S,1,"GRAVITY / REVERSAL","Manipulate gravitational effects through an innate antigravity technique and its forceful reversal.","The crushing gravity application is a reversal of Antigravity System."),
    e(43,44,"Contractual Re-Creation","Reggie Star",S,11,"RECEIPTS / REPRODUCTION","Reproduce the goods or services recorded in receipts, turning stored transactions into a varied arsenal.","Receipts are the medium for this technique."),
    e(44,45,"Hazenoki Iori's Technique","Iori Hazenoki",S,6,"SACRIFICE / DETONATION","Use severed body parts as explosive projectiles in the self-destructive combat style.","Descriptive name for an unnamed innate technique."),
    e(45,46,"Paralyzing Gaze","Ranta Zenin",S,4,"SIGHT / RESTRAINT","Restrain a target through your gaze, manifesting an immobilizing force that strains its wielder.","Descriptive name for an unnamed innate technique."),
    new Entry(1,0,25,"Smallpox Curse","Smallpox Deity",C,11,"DISEASE / BURIAL","Use the disease curse's graveyard, burial, and affliction-based arsenal.","Descriptive name for the unnamed disease technique."),
    new Entry(1,1,43,"Cursed Technique Snatch","Rozetsu",C,5,"REPLICATION / ARTIFICIAL SPIRITS","Fight through created spirits carrying recreated techniques and the stolen-technique arsenal.","A technique from Phantom Parade, expressed through recreated techniques and spirits."),
    new Entry(1,3,47,"Crystal Curse","Crystal Curse",C,8,"CRYSTAL / FRACTURE","Grow and weaponize crystalline formations with the crystal curse's attacks.","Descriptive name based on this playable curse's implemented abilities.")
    );

    /**
     * Bounds-checked lookup that returns null instead of throwing. With 49 rows, get(48) is the
     * Crystal Curse row, while get(49) and get(-1) both give null, which choose treats as a
     * rejected selection.
     */
    public static Entry get(int index) { return index>=0&&index<ALL.size()?ALL.get(index):null; }
    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private TechniqueCatalogue() {}
}
