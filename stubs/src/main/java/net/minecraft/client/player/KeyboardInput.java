// Stand-in for the host (Minecraft): reads the movement keys held down through Options.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends Input {
    private final Options options;
    public KeyboardInput(Options options) { this.options = options; }
    @Override public void m_214106_(boolean slow, float factor) {
        up = f_108568_ = options.f_92085_.m_90857_();
        down = f_108569_ = options.f_92087_.m_90857_();
        left = f_108570_ = options.f_92086_.m_90857_();
        right = f_108571_ = options.f_92088_.m_90857_();
        forwardImpulse = f_108567_ = f_108568_ == f_108569_ ? 0.0F : f_108568_ ? 1.0F : -1.0F;
        leftImpulse = f_108566_ = f_108570_ == f_108571_ ? 0.0F : f_108570_ ? 1.0F : -1.0F;
        jumping = f_108572_ = options.f_92089_.m_90857_();
        shiftKeyDown = f_108573_ = options.f_92090_.m_90857_();
        if (slow) { f_108566_ *= factor; f_108567_ *= factor; leftImpulse = f_108566_; forwardImpulse = f_108567_; }
    }
}
