// Stand-in for the host (Minecraft): only what the mod calls; parts keep their pose, drawing does nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import java.util.List;
import java.util.function.Function;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel, HeadedModel {
    public final ModelPart f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_;
    public ArmPose f_102815_ = ArmPose.EMPTY, f_102816_ = ArmPose.EMPTY;
    public boolean f_102817_;
    public float f_102818_;

    public HumanoidModel(ModelPart root) { this(root, RenderType::m_110458_); }
    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        f_102808_ = root.m_171324_("head"); f_102809_ = root.m_171324_("hat"); f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm"); f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg"); f_102814_ = root.m_171324_("left_leg");
    }
    protected Iterable<ModelPart> m_5607_() { return List.of(f_102808_); }
    protected Iterable<ModelPart> m_5608_() { return List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_); }
    /**
     * Only turns the head from yaw and pitch in degrees (yaw 90 gives about 1.571 radians) and
     * copies that to the hat; Minecraft also swings arms and legs and applies crouching, riding,
     * arm poses and the attack swing, none of which happens here.
     */
    @Override public void m_6973_(T entity, float swing, float amount, float age, float yaw, float pitch) { f_102808_.f_104204_ = yaw * ((float) Math.PI / 180F); f_102808_.f_104203_ = pitch * ((float) Math.PI / 180F); f_102809_.m_104315_(f_102808_); }
    @Override public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) { }
    public void m_8009_(boolean visible) { for (ModelPart p : m_5608_()) p.f_104207_ = visible; f_102808_.f_104207_ = visible; }
    public void m_102872_(HumanoidModel<T> other) { super.m_102624_(other); other.f_102815_ = f_102815_; other.f_102816_ = f_102816_; other.f_102817_ = f_102817_;
        other.f_102808_.m_104315_(f_102808_); other.f_102809_.m_104315_(f_102809_); other.f_102810_.m_104315_(f_102810_); other.f_102811_.m_104315_(f_102811_);
        other.f_102812_.m_104315_(f_102812_); other.f_102813_.m_104315_(f_102813_); other.f_102814_.m_104315_(f_102814_); }
    protected ModelPart m_102851_(HumanoidArm arm) { return arm == HumanoidArm.LEFT ? f_102812_ : f_102811_; }
    @Override public void m_6002_(HumanoidArm arm, PoseStack pose) { m_102851_(arm).m_104299_(pose); }
    @Override public ModelPart m_5585_() { return f_102808_; }

    public enum ArmPose {
        EMPTY(false), ITEM(false), BLOCK(false), BOW_AND_ARROW(true), THROW_SPEAR(false), CROSSBOW_CHARGE(true), CROSSBOW_HOLD(true), SPYGLASS(false), TOOT_HORN(false), BRUSH(false);
        private final boolean twoHanded;
        ArmPose(boolean twoHanded) { this.twoHanded = twoHanded; }
        public boolean m_102897_() { return twoHanded; }
    }
}
