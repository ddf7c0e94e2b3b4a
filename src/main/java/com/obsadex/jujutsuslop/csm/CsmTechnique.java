/*
 * Checks for the technique whose id is TECHNIQUE_ID and assigns it to a player. hasTechnique looks
 * only at the primary and secondary capability fields. ownsTechnique checks any id and first
 * consults the persistent-data keys for a secondary or absorbed original technique. select runs in
 * a fixed order: it completes the skill advancement, sets and syncs the primary technique, and
 * runs the jujutsucraft selection and armour procedures. It then resets the cycle index before
 * refreshing the native technique and sending the roster.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.network.CsmSync;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SelectedArmorEquipProcedure;
import net.mcreator.jujutsucraft.procedures.SelectedProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public final class CsmTechnique {

    private CsmTechnique() {}

    /**
     * The value is a double because it is compared with == against double capability fields.
     */
    public static final double TECHNIQUE_ID = 51;

    public static boolean hasTechnique(Entity entity) {
        // An entity without the capability counts as not having the technique.
        return entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> 
                    vars.PlayerCurseTechnique == TECHNIQUE_ID
                    || vars.PlayerCurseTechnique2 == TECHNIQUE_ID)
                .orElse(false);
    }

    public static boolean ownsTechnique(Entity entity, double techId) {
        var d = entity.getPersistentData();
        // The contains check is needed because a missing key reads as 0, which would otherwise
        // match a techId of 0.
        if (d.m_128441_("jujutsuslop_secondary_ct") && d.m_128459_("jujutsuslop_secondary_ct") == techId) return true;
        // The original technique counts only while the absorbed flag is true.
        if (d.m_128471_("jujutsuslop_absorbed_active") && d.m_128459_("jujutsuslop_original_ct") == techId) return true;
        
        return entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).map(v ->
                v.PlayerCurseTechnique == techId || v.PlayerCurseTechnique2 == techId).orElse(false);
    }

    public static void select(LevelAccessor world, double x, double y, double z, ServerPlayer player) {
        var advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraft", "skill_geto"));
        // If the advancement is not registered, this step is skipped and selection continues.
        if (advancement != null) {
            var progress = player.m_8960_().m_135996_(advancement);
            // Awarding every remaining criterion completes the advancement. An already completed
            // one is left alone.
            if (!progress.m_8193_()) {
                for (String criterion : progress.m_8219_())
                    player.m_8960_().m_135988_(advancement, criterion);
            }
        }
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            // Only the primary technique is overwritten and the secondary is kept. The sync pushes
            // the change to the client.
            vars.PlayerCurseTechnique = TECHNIQUE_ID;
            vars.syncPlayerVariables(player);
        });
        SelectedProcedure.execute(world, x, y, z, player);
        SelectedArmorEquipProcedure.execute(player,
                new ItemStack(JujutsucraftModItems.CLOTHES_GETO_CHESTPLATE.get()),
                new ItemStack(JujutsucraftModItems.CLOTHES_GETO_BOOTS.get()),
                new ItemStack(JujutsucraftModItems.CLOTHES_GETO_HELMET.get()),
                new ItemStack(JujutsucraftModItems.CLOTHES_GETO_LEGGINGS.get()),
                ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_);

        // The index is reset before refresh and sendRoster so both start from the first roster
        // entry.
        player.getPersistentData().m_128405_("jslop_csm_cycle_index", 0);
        CsmNativeTechnique.refresh(player);
        CsmSync.sendRoster(player);
    }
}
