// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client;

public class MouseHandler {
    public double x, y;
    public boolean grabbed;
    public double m_91589_() { return x; }
    public double m_91594_() { return y; }
    /**
     * Only sets the flag; the cursor itself is untouched.
     */
    public void m_91601_() { grabbed = true; }
    public void m_91602_() { grabbed = false; }
    public boolean m_91600_() { return grabbed; }
}
