/*
 * Wraps the execute method of thirteen jujutsucraft build procedures so each call runs between
 * StructureSpawnContext.enter and the scope's close. One handler serves every listed class, so
 * each must declare execute with the same level and x, y, z parameters. try-with-resources closes
 * the context even when a build throws.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.progression.StructureSpawnContext;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;

// Runs each legacy structure script inside a structure spawn context.
@Mixin(targets = {
		"net.mcreator.jujutsucraft.procedures.BuildApartmenthouse1Procedure",
		"net.mcreator.jujutsucraft.procedures.BuildEatingHouse1Procedure",
		"net.mcreator.jujutsucraft.procedures.BuildGate1Procedure",
		"net.mcreator.jujutsucraft.procedures.BuildGraveyard2Procedure",
		"net.mcreator.jujutsucraft.procedures.BuildGraveyardProcedure",
		"net.mcreator.jujutsucraft.procedures.BuildHospital1Procedure",
		"net.mcreator.jujutsucraft.procedures.BuildHouseZeninProcedure",
		"net.mcreator.jujutsucraft.procedures.BuildReformatoryProcedure",
		"net.mcreator.jujutsucraft.procedures.BuildSchoolProcedure",
		"net.mcreator.jujutsucraft.procedures.BuildShoppingStreetProcedure",
		"net.mcreator.jujutsucraft.procedures.BuildTempleWoodenProcedure",
		"net.mcreator.jujutsucraft.procedures.BuildTowerTempleProcedure",
		"net.mcreator.jujutsucraft.procedures.BuildVillageProcedure"}, remap = false)
public abstract class ProgressionStructureScriptsMixin
{
	@WrapMethod(method = "execute")
	private static void jslop$structureContext(LevelAccessor world, double x, double y, double z, Operation<Void> original)
	{
		// Opened before any of the build runs and closed only after it returns or throws.
		try (StructureSpawnContext scope = StructureSpawnContext.enter())
		{
			// Everything the build procedure does, including any spawning, happens while the scope
			// is open.
			original.call(world, x, y, z);
		}
	}
}
