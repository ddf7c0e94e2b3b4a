package com.obsadex.jujutsuslop.csm;

/** Uzumaki extraction eligibility for a skill id. */
public final class CsmExtractionRules {
    public static boolean allowed(int skill) {
        // Skill ids are positive, and ids whose last two digits are 20 or 21 are not extractable:
        // for example 120 and 321 are rejected, while 122 is allowed.
        return skill > 0 && skill % 100 != 20 && skill % 100 != 21;
    }

    private CsmExtractionRules() {}
}
