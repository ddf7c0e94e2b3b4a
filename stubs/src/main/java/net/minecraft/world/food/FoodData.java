// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F, exhaustionLevel;
    public int m_38702_() { return foodLevel; }
    public int getFoodLevel() { return foodLevel; }
    public void m_38705_(int v) { foodLevel = v; }
    public float m_38722_() { return saturationLevel; }
    public void m_38717_(float v) { saturationLevel = v; }
    /**
     * Exhaustion only builds up; no tick here turns it into lost food.
     */
    public void m_38703_(float v) { exhaustionLevel = Math.min(exhaustionLevel + v, 40.0F); }
    public void m_38707_(int food, float sat) { foodLevel = Math.min(food + foodLevel, 20); saturationLevel = Math.min(saturationLevel + food * sat * 2.0F, foodLevel); }
    public boolean m_38721_() { return foodLevel < 20; }
}
