// Stand-in for the host (Minecraft): only what the mod calls; parts keep their pose, drawing does nothing.
package net.minecraft.client.model;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import java.util.function.Function;

public abstract class EntityModel<T extends Entity> extends Model {
    public float f_102608_;
    public boolean f_102609_, f_102610_ = true;
    protected EntityModel() { this(RenderType::m_110458_); }
    protected EntityModel(Function<ResourceLocation, RenderType> renderType) { super(renderType); }
    public abstract void m_6973_(T entity, float swing, float amount, float age, float yaw, float pitch);
    public void m_6839_(T entity, float swing, float amount, float partialTick) { }
    public void m_102624_(EntityModel<T> other) { other.f_102608_ = f_102608_; other.f_102609_ = f_102609_; other.f_102610_ = f_102610_; }
}
