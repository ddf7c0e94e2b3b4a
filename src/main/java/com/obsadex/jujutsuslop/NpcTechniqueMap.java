/*
 * Holds a fixed table that maps fully qualified entity class names to double values; the static
 * initializer fills it once, and two lookups read it. get returns the value or -1.0, while
 * contains tells callers whether a class is listed at all. Both match on Class.getName(), so only
 * exact class names hit.
 */
package com.obsadex.jujutsuslop;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps jujutsucraft NPC entity class names to their technique value.
 */
public class NpcTechniqueMap {

    /**
     * Keys are class names as strings, so the table never needs the listed classes to be loaded;
     * only the static block below writes to the map.
     */
    private static final Map<String, Double> MAP = new HashMap<>();

    static {
        // Every key shares this package prefix, so a listed class that lives in another package
        // would not match.
        String PKG = "net.mcreator.jujutsucraft.entity.";
        // Variant classes of one character share a value, so values are not unique and cannot be
        // mapped back to a single class.
        MAP.put(PKG + "GojoSatoruEntity",              2.0);
        MAP.put(PKG + "GojoSatoruSchoolDaysEntity",    2.0);
        MAP.put(PKG + "FushiguroMegumiEntity",         6.0);
        MAP.put(PKG + "FushiguroMegumiShibuyaEntity",  6.0);
        MAP.put(PKG + "InumakiTogeEntity",             3.0);
        MAP.put(PKG + "OkkotsuYutaEntity",             5.0);
        MAP.put(PKG + "OkkotsuYutaCullingGameEntity",  5.0);
        MAP.put(PKG + "HakariKinjiEntity",            29.0);
        MAP.put(PKG + "TodoAoiEntity",                20.0);
        MAP.put(PKG + "NanamiKentoEntity",            13.0);
        MAP.put(PKG + "MeiMeiEntity",                 11.0);
        MAP.put(PKG + "TsukumoYukiEntity",             9.0);
        MAP.put(PKG + "KamoNoritoshiEntity",          10.0);
        MAP.put(PKG + "InoTakumaEntity",              40.0);
        MAP.put(PKG + "YagaMasamichiEntity",          33.0);
        // This entry and the next share 31.0, so equal values do not imply related classes; a
        // repeated key would instead replace the earlier put.
        MAP.put(PKG + "KusakabeAtsuyaEntity",         31.0);
        MAP.put(PKG + "MiwaKasumiEntity",             31.0);
        MAP.put(PKG + "NishimiyaMomoEntity",          36.0);
        MAP.put(PKG + "GetoSuguruEntity",             51.0);
        MAP.put(PKG + "GetoSuguruCurseUserEntity",    51.0);
        MAP.put(PKG + "KenjakuEntity",                51.0);
        MAP.put(PKG + "YoshinoJunpeiEntity",          35.0);
        // Zenin
        MAP.put(PKG + "ZeninNaoyaEntity",             19.0);
        MAP.put(PKG + "ZeninNaobitoEntity",           19.0);
        MAP.put(PKG + "ZeninJinichiEntity",           22.0);
        MAP.put(PKG + "ZeninOgiEntity",               26.0);
        MAP.put(PKG + "ZeninRantaEntity",             46.0);
        MAP.put(PKG + "ZeninChojuroEntity",           32.0);
        MAP.put(PKG + "TakabaFumihikoEntity",         17.0);
        MAP.put(PKG + "HigurumaHiromiEntity",         27.0);
        MAP.put(PKG + "IshigoriRyuEntity",            12.0);
        MAP.put(PKG + "KashimoHajimeEntity",           7.0);
        MAP.put(PKG + "HazenokiEntity",               45.0);
        MAP.put(PKG + "ReggieStarEntity",             44.0);
        MAP.put(PKG + "UraumeEntity",                 24.0);
        MAP.put(PKG + "NobaraKugisakiEntity",         34.0);
        MAP.put(PKG + "ItadoriYujiEntity",            21.0);
        MAP.put(PKG + "ItadoriYujiShibuyaEntity",     21.0);
        MAP.put(PKG + "ItadoriYujiShinjukuEntity",    21.0);
        MAP.put(PKG + "MiguelEntity",                 30.0);
        MAP.put(PKG + "MiguelDancerEntity",           30.0);
        MAP.put(PKG + "RozetsuEntity",                43.0);
        MAP.put(PKG + "DhruvLakdawallaEntity",        37.0);
        MAP.put(PKG + "UroTakakoEntity",              38.0);
        MAP.put(PKG + "YorozuEntity",                 39.0);
        MAP.put(PKG + "KurusuHanaEntity",             28.0);
    }

    /** @return technique value for entity class, or -1 if not mapped. */
    public static double get(Class<?> entityClass) {
        // Uses the runtime class's own name, so a subclass of a listed class gets -1.0; every
        // listed value is positive, so -1.0 never collides with a real entry.
        return MAP.getOrDefault(entityClass.getName(), -1.0);
    }

    /**
     * Uses the same exact-name match as get, for callers that only need a boolean.
     */
    public static boolean contains(Class<?> entityClass) {
        return MAP.containsKey(entityClass.getName());
    }
}
