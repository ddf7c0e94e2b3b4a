// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld, speed, position;
    public void m_267771_(float v) { speed = v; }
    public void m_267566_(float amount, float scale) { speedOld = speed; speed += (Math.min(amount * 4.0F, 1.0F) - speed) * scale; position += speed; }
    public float m_267731_() { return speed; }
    public float m_267711_(float partial) { return speedOld + (speed - speedOld) * partial; }
    public float m_267756_() { return position; }
    public float m_267590_(float partial) { return position - speed * (1.0F - partial); }
    public boolean m_267780_() { return speed > 1.0E-5F; }
}
