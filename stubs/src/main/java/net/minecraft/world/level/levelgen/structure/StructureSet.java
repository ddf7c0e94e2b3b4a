// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(List<StructureSet.StructureSelectionEntry> f_210003_, StructurePlacement f_210004_) {
    public record StructureSelectionEntry(Holder<Structure> f_210026_, int f_210027_) {}
    public List<StructureSelectionEntry> structures() { return f_210003_; }
    public StructurePlacement placement() { return f_210004_; }
}
