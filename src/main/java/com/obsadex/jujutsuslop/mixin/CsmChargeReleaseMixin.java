/*
 * Hooks the native per-tick technique procedure at both ends. The HEAD hook rewrites PRESS_Z, and
 * sometimes skill and CSM_EXTRACT_ACTIVE, before the native code reads them. The TAIL hook passes
 * the entity to CsmCastCooldowns.afterDispatch. Three cases are tested in order, and each returns
 * once it applies: skill 4715 during an extraction or unfinished cast, a deployed or owned
 * non-player cursed spirit, and a player in an extraction.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.csm.CsmCastCooldowns;
import com.obsadex.jujutsuslop.csm.CsmExtractionRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets="net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure",remap=false)
public class CsmChargeReleaseMixin {
    /**
     * If the HEAD hook cancels, the native body and this TAIL hook are both skipped for that tick.
     */
    @Inject(method="execute",at=@At("TAIL"),remap=false)
    private static void finishCommandedCast(LevelAccessor world,double x,double y,double z,Entity entity,CallbackInfo ci) { CsmCastCooldowns.afterDispatch(entity); }
    @Inject(method="execute",at=@At("HEAD"),cancellable=true,remap=false)
    private static void clearPressZForChargeEntities(LevelAccessor world,double x,double y,double z,Entity entity,CallbackInfo ci) {
        if(entity==null) return;
        // Skill 4715 during an extraction or an unfinished cast: hold PRESS_Z
        // only until cnt1 reaches 20.
        if(entity.getPersistentData().m_128459_("skill")==4715.0
                && ((entity.getPersistentData().m_128471_("CSM_EXTRACT_ACTIVE")
                           || entity.getPersistentData().m_128441_("jslop_csm_cast")
                           && !entity.getPersistentData().m_128469_("jslop_csm_cast").m_128471_("finished")))){
            entity.getPersistentData().m_128379_("PRESS_Z", entity.getPersistentData().m_128459_("cnt1")<20);
            return;
        }
        // Deployed or owned cursed spirits keep PRESS_Z only for skills ending
        // in 20 or 21, unless a control command is driving them.
        if(!(entity instanceof Player)&&entity.getPersistentData().m_128471_("CursedSpirit")
           &&(entity.getPersistentData().m_128471_("CSM_DEPLOYED")
              ||entity.getPersistentData().m_128403_("jslop_csm_owner")
              ||!entity.getPersistentData().m_128461_("OWNER_UUID").isEmpty())){
            if(entity.getPersistentData().m_128471_("JSLOP_CONTROL_COMMAND"))return;
            double s=Math.round(entity.getPersistentData().m_128459_("skill"));
            if(s<=0)return;
            // Rounding absorbs drift in the stored id. For example, 1520.0 gives 20 modulo 100 and
            // keeps PRESS_Z, while 1530.0 gives 30 and clears it.
            if(s%100.0==20.0||s%100.0==21.0)return;
            entity.getPersistentData().m_128379_("PRESS_Z",false);
            return;
        }
        // Entities not caught above, other than players in an extraction, reach the native code
        // unchanged.
        if(!(entity instanceof Player)||!entity.getPersistentData().m_128471_("CSM_EXTRACT_ACTIVE"))return;
        // Player extraction: end it without a skill, and drop skills the
        // extraction rules do not allow together with the technique effect.
        double s=Math.round(entity.getPersistentData().m_128459_("skill"));
        // Zero or below means no skill, so the extraction ends and the native tick still runs.
        if(s<=0){entity.getPersistentData().m_128379_("CSM_EXTRACT_ACTIVE",false);return;}
        // A disallowed skill is zeroed, the extraction ends, the technique effect is removed and
        // the native tick is cancelled before it can act on that skill.
        if(!CsmExtractionRules.allowed((int)s)){entity.getPersistentData().m_128347_("skill",0.0);entity.getPersistentData().m_128379_("PRESS_Z",false);entity.getPersistentData().m_128379_("CSM_EXTRACT_ACTIVE",false);((Player)entity).m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());ci.cancel();return;}
        entity.getPersistentData().m_128379_("PRESS_Z",false);
    }
}
