// Stand-in for the host (Minecraft): only what the mod calls; parts keep their pose, drawing does nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import java.util.List;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_, f_103375_, f_103376_, f_103377_, f_103378_;
    private final ModelPart cloak, ear;
    private final boolean slim;
    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderType::m_110473_);
        this.slim = slim;
        f_103374_ = root.m_171324_("left_sleeve"); f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants"); f_103377_ = root.m_171324_("right_pants"); f_103378_ = root.m_171324_("jacket");
        cloak = root.m_171324_("cloak"); ear = root.m_171324_("ear");
    }
    @Override protected Iterable<ModelPart> m_5608_() { return List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_, f_103376_, f_103377_, f_103374_, f_103375_, f_103378_); }
    @Override public void m_8009_(boolean visible) { super.m_8009_(visible); f_103374_.f_104207_ = f_103375_.f_104207_ = f_103376_.f_104207_ = f_103377_.f_104207_ = f_103378_.f_104207_ = visible; cloak.f_104207_ = ear.f_104207_ = visible; }
    @Override public void m_6973_(T entity, float swing, float amount, float age, float yaw, float pitch) {
        super.m_6973_(entity, swing, amount, age, yaw, pitch);
        f_103376_.m_104315_(f_102814_); f_103377_.m_104315_(f_102813_); f_103374_.m_104315_(f_102812_); f_103375_.m_104315_(f_102811_); f_103378_.m_104315_(f_102810_);
    }
    /**
     * Ignores slim, unlike Minecraft, which shifts a slim model's arm 0.5 sideways during the
     * transform so held items sit on the thinner arm.
     */
    @Override public void m_6002_(HumanoidArm arm, PoseStack pose) { m_102851_(arm).m_104299_(pose); }
    public void m_103401_(PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer c, int light, int overlay) { }
}
