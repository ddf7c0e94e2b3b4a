// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.player;

public class Input {
    public float f_108566_, leftImpulse, f_108567_, forwardImpulse;
    public boolean f_108568_, up, f_108569_, down, f_108570_, left, f_108571_, right, f_108572_, jumping, f_108573_, shiftKeyDown;
    public void m_214106_(boolean slow, float factor) { }
}
