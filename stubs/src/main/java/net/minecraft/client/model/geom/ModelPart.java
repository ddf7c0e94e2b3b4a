// Stand-in for the host (Minecraft): only what the mod calls; parts keep their pose, drawing does nothing.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Poses and the part tree are kept as in Minecraft, but the three methods that take a
 * VertexConsumer draw nothing here, where Minecraft draws the visible cubes; getChild, and the
 * method it calls, create and keep an empty part for an unknown name, where Minecraft throws; each
 * Cube holds only its bounds.
 */
public final class ModelPart {
    public float f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_, f_233553_ = 1.0F, f_233554_ = 1.0F, f_233555_ = 1.0F;
    public boolean f_104207_ = true, f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) { this.cubes = cubes; this.children = new LinkedHashMap<>(children); }

    public PartPose m_171308_() { return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_); }
    public PartPose m_233566_() { return initialPose; }
    public void m_233560_(PartPose p) { initialPose = p; }
    public void m_233569_() { m_171322_(initialPose); }
    public void m_171322_(PartPose p) { f_104200_ = p.f_171405_; f_104201_ = p.f_171406_; f_104202_ = p.f_171407_; f_104203_ = p.f_171408_; f_104204_ = p.f_171409_; f_104205_ = p.f_171410_; f_233553_ = f_233554_ = f_233555_ = 1.0F; }
    public void m_104315_(ModelPart o) { f_233553_ = o.f_233553_; f_233554_ = o.f_233554_; f_233555_ = o.f_233555_; f_104203_ = o.f_104203_; f_104204_ = o.f_104204_; f_104205_ = o.f_104205_; f_104200_ = o.f_104200_; f_104201_ = o.f_104201_; f_104202_ = o.f_104202_; }
    public boolean m_233562_(String name) { return children.containsKey(name); }
    public ModelPart m_171324_(String name) { return children.computeIfAbsent(name, k -> new ModelPart(List.of(), Map.of())); }
    public ModelPart getChild(String name) { return m_171324_(name); }
    public void m_104227_(float x, float y, float z) { f_104200_ = x; f_104201_ = y; f_104202_ = z; }
    public void m_171327_(float x, float y, float z) { f_104203_ = x; f_104204_ = y; f_104205_ = z; }
    public void m_104301_(PoseStack pose, VertexConsumer c, int light, int overlay) { }
    public void m_104306_(PoseStack pose, VertexConsumer c, int light, int overlay, float r, float g, float b, float a) { }
    public void render(PoseStack pose, VertexConsumer c, int light, int overlay) { }
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0) pose.m_252781_(new org.joml.Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        if (f_233553_ != 1 || f_233554_ != 1 || f_233555_ != 1) pose.m_85841_(f_233553_, f_233554_, f_233555_);
    }
    public void m_171309_(PoseStack pose, Visitor v) { visit(pose, v, ""); }
    private void visit(PoseStack pose, Visitor v, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        pose.m_85836_(); m_104299_(pose);
        for (int i = 0; i < cubes.size(); i++) v.m_171341_(pose.m_85850_(), path, i, cubes.get(i));
        children.forEach((n, c) -> c.visit(pose, v, path + "/" + n));
        pose.m_85849_();
    }
    public Stream<ModelPart> m_171331_() { List<ModelPart> all = new ArrayList<>(); all.add(this); children.values().forEach(c -> c.m_171331_().forEach(all::add)); return all.stream(); }
    public boolean m_171326_() { return cubes.isEmpty(); }

    @FunctionalInterface public interface Visitor { void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube); }
    public static class Cube {
        public final float f_104335_, f_104336_, f_104337_, f_104338_, f_104339_, f_104340_;
        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) { f_104335_ = minX; f_104336_ = minY; f_104337_ = minZ; f_104338_ = maxX; f_104339_ = maxY; f_104340_ = maxZ; }
    }
}
