// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

// Mixin makes the target of the mod's duck interface implement it at load; the stand-in plays that part.
public class SinglePoolElement extends StructurePoolElement implements com.obsadex.jujutsuslop.progression.PoolTerrainTemplateAccess {
    protected final Either<ResourceLocation, StructureTemplate> f_210411_;
    public SinglePoolElement(Either<ResourceLocation, StructureTemplate> template) { this.f_210411_ = template; }
    private StructureTemplate template(StructureTemplateManager templates) { return f_210411_.map(templates::m_230359_, t -> t); }
    @Override public ResourceLocation jslop$templateId() { return f_210411_.left().orElse(null); }
    @Override public Vec3i m_213577_(StructureTemplateManager templates, Rotation rotation) { return template(templates).m_163808_(rotation); }
}
