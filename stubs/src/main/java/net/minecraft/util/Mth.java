// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}
    public static final float PI = (float) Math.PI, f_144830_ = PI, DEG_TO_RAD = PI / 180F, f_144835_ = DEG_TO_RAD, RAD_TO_DEG = 180F / PI, f_144837_ = RAD_TO_DEG, TWO_PI = PI * 2F, HALF_PI = PI / 2F;
    /**
     * Uses exact Math.sin and Math.cos here, whereas Minecraft reads sine and cosine from a
     * precomputed lookup table, so results can differ slightly from the game's.
     */
    public static float m_14031_(float v) { return (float) Math.sin(v); }
    public static float m_14089_(float v) { return (float) Math.cos(v); }
    public static float sin(float v) { return m_14031_(v); }
    public static float cos(float v) { return m_14089_(v); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    public static float sqrt(float v) { return m_14116_(v); }
    public static int m_14143_(float v) { return (int) Math.floor(v); }
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int floor(float v) { return m_14143_(v); }
    public static int floor(double v) { return m_14107_(v); }
    public static long m_14134_(double v) { return (long) Math.floor(v); }
    public static int m_14167_(float v) { return (int) Math.ceil(v); }
    public static int m_14165_(double v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return m_14165_(v); }
    public static int m_14045_(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static long m_14053_(long v, long lo, long hi) { return Math.min(Math.max(v, lo), hi); }
    public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static int clamp(int v, int lo, int hi) { return m_14045_(v, lo, hi); }
    public static long clamp(long v, long lo, long hi) { return m_14053_(v, lo, hi); }
    public static float clamp(float v, float lo, float hi) { return m_14036_(v, lo, hi); }
    public static double clamp(double v, double lo, double hi) { return m_14008_(v, lo, hi); }
    public static double m_14085_(double lo, double hi, double t) { return t < 0 ? lo : t > 1 ? hi : m_14139_(t, lo, hi); }
    public static double m_14154_(double v) { return Math.abs(v); }
    public static float m_14154_(float v) { return Math.abs(v); }
    public static int m_14040_(int v) { return Math.abs(v); }
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static float lerp(float t, float a, float b) { return m_14179_(t, a, b); }
    public static double lerp(double t, double a, double b) { return m_14139_(t, a, b); }
    public static int m_269140_(float t, int a, int b) { return a + m_14143_(t * (b - a)); }
    public static float m_14177_(float v) { float r = v % 360F; if (r >= 180F) r -= 360F; if (r < -180F) r += 360F; return r; }
    public static double m_14175_(double v) { double r = v % 360D; if (r >= 180D) r -= 360D; if (r < -180D) r += 360D; return r; }
    public static int m_14098_(int v) { int r = v % 360; if (r >= 180) r -= 360; if (r < -180) r += 360; return r; }
    public static float wrapDegrees(float v) { return m_14177_(v); }
    public static double wrapDegrees(double v) { return m_14175_(v); }
    public static float m_14118_(float a, float b) { return m_14177_(b - a); }
    public static float degreesDifference(float a, float b) { return m_14118_(a, b); }
    public static float m_14145_(float a, float b) { return Math.abs(m_14118_(a, b)); }
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
    public static float rotLerp(float t, float a, float b) { return m_14189_(t, a, b); }
    public static float m_14148_(float from, float to, float max) { float d = m_14118_(from, to); float c = m_14036_(d, -max, max); return to - d + c; }
    public static float m_14121_(float from, float to, float step) { step = Math.abs(step); return from < to ? m_14036_(from + step, from, to) : m_14036_(from - step, to, from); }
    /**
     * Delegates to Math.atan2 in this stub, whereas Minecraft computes atan2 with its own
     * table-based approximation.
     */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    public static double atan2(double y, double x) { return m_14136_(y, x); }
    public static float m_14187_(float v) { return v - m_14143_(v); }
    public static double m_14185_(double v) { return v - m_14134_(v); }
    public static float frac(float v) { return m_14187_(v); }
    public static int m_14205_(int v, int m) { return Math.floorMod(v, m); }
    public static float m_14091_(float v, float m) { return (v % m + m) % m; }
    public static double m_14109_(double v, double m) { return (v % m + m) % m; }
    public static double m_14207_(double v) { return v * v; }
    public static float m_144952_(float v) { return v * v; }
    public static double m_184645_(double x, double y) { return Math.sqrt(x * x + y * y); }
    public static double m_184648_(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }
    public static double length(double x, double y, double z) { return m_184648_(x, y, z); }
    public static double m_144914_(double v, double inLo, double inHi, double outLo, double outHi) { return m_14139_((v - inLo) / (inHi - inLo), outLo, outHi); }
    public static float m_184631_(float v, float inLo, float inHi, float outLo, float outHi) { return m_14179_((v - inLo) / (inHi - inLo), outLo, outHi); }
    public static double m_144851_(double v, double inLo, double inHi, double outLo, double outHi) { return m_14085_(outLo, outHi, (v - inLo) / (inHi - inLo)); }
    public static float m_144920_(float v, float inLo, float inHi, float outLo, float outHi) { return (float) m_144851_(v, inLo, inHi, outLo, outHi); }
    public static boolean m_14033_(float a, float b) { return Math.abs(b - a) < 1.0E-5F; }
    public static boolean m_14082_(double a, double b) { return Math.abs(b - a) < 1.0E-5F; }
    public static int m_14159_(float h, float s, float v) { java.awt.Color c = java.awt.Color.getHSBColor(h, s, v); return c.getRGB() & 0xFFFFFF; }
    public static int m_14169_(int r, int g, int b) { return (r << 8 | g) << 8 | b; }
    public static float m_216283_(RandomSource r, float lo, float hi) { return lo >= hi ? lo : r.m_188501_() * (hi - lo) + lo; }
    public static double m_216263_(RandomSource r, double lo, double hi) { return lo >= hi ? lo : r.m_188500_() * (hi - lo) + lo; }
    /**
     * When lo is greater than hi this stub returns lo, whereas Minecraft passes a non-positive
     * bound to nextInt and throws.
     */
    public static int m_216271_(RandomSource r, int lo, int hi) { return lo >= hi ? lo : r.m_188503_(hi - lo + 1) + lo; }
    public static int nextInt(RandomSource r, int lo, int hi) { return m_216271_(r, lo, hi); }
    public static float nextFloat(RandomSource r, float lo, float hi) { return m_216283_(r, lo, hi); }
    public static double nextDouble(RandomSource r, double lo, double hi) { return m_216263_(r, lo, hi); }
    public static float m_14195_(float v) { return 1F / (float) Math.sqrt(v); }
    public static int m_14173_(int v) { int r = v - 1; r |= r >> 1; r |= r >> 2; r |= r >> 4; r |= r >> 8; r |= r >> 16; return r + 1; }
    public static double m_14197_(double v) { return v * v * v * (v * (v * 6 - 15) + 10); }
}
