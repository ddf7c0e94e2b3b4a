/*
 * Takes over the Uzumaki skill procedure for players whose technique fields hold 18 or 51, and
 * cancels the original for them on every path. Progress is kept in the caster's persistent data:
 * cnt9 picks the phase, cnt1 times the main sequence, and cnt3 makes the firing step run once. On
 * the firing call, consumeSpirits (or consumeReplacementSpirits) removes the caster's controlled
 * spirits, moves their abilities into extracts and returns a power sum. That sum raises the attack
 * of the spawned uzumaki entity after the energy cost, effects and sounds are applied, and the
 * technique list is then re-synced. The reflection helpers reach mod classes and ignore their own
 * failures.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.csm.CsmControlSession;
import com.obsadex.jujutsuslop.csm.CsmDeploymentRegistry;
import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTechnique;
import com.obsadex.jujutsuslop.network.CsmSync;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.SkillUzumakiProcedure", remap = false)
public class CsmUzumakiMixin {

    /**
     * Runs at the head of each execute call and advances one step of the cast per call, reading
     * and writing only the keys named below.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void onExecute(final LevelAccessor world, final double x, final double y, final double z, final Entity entity, final CallbackInfo ci) {
        // Non-server players and players without the CSM technique return without cancelling, so
        // the original procedure runs unchanged for them.
        if (!(entity instanceof ServerPlayer sp)) return;
        if (!isCsmPlayer(sp)) return;
        // A refused cast resets skill to 0 and cancels, which ends the cast before any counter
        // moves.
        if (!CsmNativeTechnique.canUseUzumaki(sp)) {
            sp.getPersistentData().m_128347_("skill", 0.0);
            ci.cancel();
            return;
        }

        // Phases: below 20 charges, 20 up to 25 runs the main sequence, and 30 up to 35 hands off;
        // each charging call adds one to cnt9.
        double cnt9 = entity.getPersistentData().m_128459_("cnt9");
        if (cnt9 < 20.0) {
            entity.getPersistentData().m_128347_("cnt9", cnt9 + 1.0);
            // Releasing Z before the charge completes jumps cnt9 to 30: for example, a release at
            // cnt9 7 becomes 30, so the next call takes the handoff branch and no spirits are
            // consumed.
            if (!entity.getPersistentData().m_128471_("PRESS_Z")) entity.getPersistentData().m_128347_("cnt9", 30.0);
            if (world instanceof ServerLevel _sl) _sl.m_8767_(ParticleTypes.f_123746_, x, y + 1.5, z, 2, 0.1, 0.1, 0.1, 0.0);
            ci.cancel(); return;
        }
        // Nothing in this branch advances cnt9, so each call here rewrites skill to 1816 and
        // cancels again.
        if (cnt9 >= 30.0 && cnt9 < 35.0) {
            entity.getPersistentData().m_128347_("skill", 1816.0);
            ci.cancel(); return;
        }
        // cnt9 reaches exactly 20 by the step from 19, and no branch changes it after that, so
        // every later call lands here and cnt1 serves as the clock.
        if (cnt9 >= 20.0 && cnt9 < 25.0) {
            entity.getPersistentData().m_128347_("cnt1", entity.getPersistentData().m_128459_("cnt1") + 1.0);
            double _cnt1 = entity.getPersistentData().m_128459_("cnt1");
            // The point lies -(3 + width) along yaw + 90°: yaw 0 gives cos 0 and sin 1, so x_pos =
            // x and z_pos = z − (3 + width). It is recomputed every call, so it follows the
            // caster.
            double _rad = Math.toRadians(entity.m_146908_() + 90.0F);
            double _offset = -3.0F - entity.m_20205_();
            entity.getPersistentData().m_128347_("x_pos", x + Math.cos(_rad) * _offset);
            entity.getPersistentData().m_128347_("y_pos", y + entity.m_20206_() * 0.75);
            entity.getPersistentData().m_128347_("z_pos", z + Math.sin(_rad) * _offset);
            Vec3 _look = entity.m_20154_();
            double _xPower = _look.f_82479_ * 3.0;
            double _yPower = _look.f_82480_ * 3.0;
            double _zPower = _look.f_82481_ * 3.0;
            entity.getPersistentData().m_128347_("x_power", _xPower);
            entity.getPersistentData().m_128347_("y_power", _yPower);
            entity.getPersistentData().m_128347_("z_power", _zPower);
            double _xPos = entity.getPersistentData().m_128459_("x_pos");
            double _yPos = entity.getPersistentData().m_128459_("y_pos");
            double _zPos = entity.getPersistentData().m_128459_("z_pos");
            // This is a 20-tick effect at amplifier 4 with its particles hidden, re-applied on
            // every call in this phase, so it lasts only while the sequence keeps running.
            if (entity instanceof LivingEntity _lv) _lv.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20, 4, false, false));

            if (_cnt1 < 20.0) {
                setAnimation(entity, -3.0);
                PlayAnimationProcedure.execute(world, entity);
                // Particle count and spread grow with cnt1: at cnt1 10 the ratio is about 0.513,
                // giving 25 of the first kind and 12 of the second with a spread of about 0.77.
                double _partRatio = _cnt1 / 19.5;
                if (world instanceof ServerLevel _sl) {
                    _sl.m_8767_(ParticleTypes.f_123784_, _xPos, _yPos + 2.0, _zPos,
                        (int)(50 * _partRatio), 1.5 * _partRatio, 1.5 * _partRatio, 1.5 * _partRatio, 0.0);
                    _sl.m_8767_(ParticleTypes.f_123746_, _xPos, _yPos + 2.0, _zPos,
                        (int)(25 * _partRatio), 1.5 * _partRatio, 1.5 * _partRatio, 1.5 * _partRatio, 0.0);
                }
            } else {
                entity.getPersistentData().m_128347_("cnt2", entity.getPersistentData().m_128459_("cnt2") + 1.0);
                // cnt3 latches to 1 on the first call with cnt1 at 20 or more, so consumption,
                // cost, sounds and spawn happen once per cast while cnt2 keeps counting.
                if (entity.getPersistentData().m_128459_("cnt3") == 0.0) {
                    entity.getPersistentData().m_128347_("cnt3", 1.0);

                    // ── 1. Snapshot and consume controlled entities ─────
                    double _witherPowerSum = consumeSpirits(sp);
                    // cnt6 carries the spirit power sum to the attack bonus applied further down.
                    entity.getPersistentData().m_128347_("cnt6", _witherPowerSum);

                    // ── 2. Cursed energy cost + cooldown + zone ──────────
                    // Drain 700 CE directly
                    drainCursedEnergy(sp, 700.0);
                    // Apply COOLDOWN_TIME (2× COOLDOWN_TICKS)
                    if (entity instanceof LivingEntity _elc)
                        applyJjcEffect(_elc, "COOLDOWN_TIME",
                            (int)(entity.getPersistentData().m_128459_("COOLDOWN_TICKS") * 2.0), 0);
                    // Apply ZONE effect (100 ticks)
                    if (entity instanceof LivingEntity _ez)
                        applyJjcEffect(_ez, "ZONE", 100, 0);

                    // ── 3. Sounds ─────────────────────────────────────────
                    if (world instanceof Level _lvl) {
                        _lvl.m_5594_(null, BlockPos.m_274561_(x, y, z),
                            ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft:slow_motion_end")),
                            SoundSource.NEUTRAL, 2.0F, 1.0F);
                        _lvl.m_5594_(null, BlockPos.m_274561_(x, y, z),
                            ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft:piano_horror")),
                            SoundSource.NEUTRAL, 1.0F, 0.25F);
                    }

                    // ── 4. Spawn and configure the UZUMAKI above the caster.
                    // Health scales with the caster's Wither level; attack
                    // gains the absorbed spirit power.
                    if (world instanceof ServerLevel _sl) {
                        // The caster's Wither amplifier counts toward health: amplifier 2 gives
                        // 400 + 80 = 480, and both no Wither and amplifier 0 give 400.
                        int _witherAmp = 0;
                        if (entity instanceof LivingEntity _lw && _lw.m_21023_(MobEffects.f_19615_))
                            _witherAmp = _lw.m_21124_(MobEffects.f_19615_).m_19564_();
                        double _calcHp = 400 + _witherAmp * 40;

                        EntityType<?> _uzumakiType = (EntityType<?>) ForgeRegistries.ENTITY_TYPES.getValue(
                            new ResourceLocation("jujutsucraft", "uzumaki"));
                        // If the type is missing or creation returns null, nothing spawns, but the
                        // spirits are already consumed and the cost, effects and sync still apply.
                        if (_uzumakiType != null) {
                            Entity _uzu = _uzumakiType.m_20615_(_sl);
                            if (_uzu != null) {
                                // Normalises the look vector on the horizontal plane: a look of
                                // (0.6, 0, 0.8) puts the entity 0.48 and 0.64 ahead. Looking
                                // almost straight up or down (horizontal below 0.0001) places it
                                // directly over the head.
                                double horizontal = Math.sqrt(_look.f_82479_ * _look.f_82479_ + _look.f_82481_ * _look.f_82481_);
                                double forwardX = horizontal < 0.0001 ? 0.0 : _look.f_82479_ / horizontal;
                                double forwardZ = horizontal < 0.0001 ? 0.0 : _look.f_82481_ / horizontal;
                                _uzu.m_6034_(
                                    entity.m_20185_() + forwardX * 0.8,
                                    entity.m_20186_() + entity.m_20206_() + 2.75,
                                    entity.m_20189_() + forwardZ * 0.8);
                                // Copies the caster's yaw and pitch into the entity's current,
                                // previous, head and body rotation fields, so it starts out facing
                                // the caster's direction.
                                _uzu.m_146922_(entity.m_146908_());
                                _uzu.m_146926_(entity.m_146909_());
                                _uzu.m_5616_(_uzu.m_146908_());
                                _uzu.m_5618_(_uzu.m_146908_());
                                _uzu.f_19859_ = _uzu.m_146908_();
                                _uzu.f_19860_ = _uzu.m_146909_();
                                if (_uzu instanceof LivingEntity _lbase) {
                                    _lbase.f_20886_ = _lbase.m_146908_();
                                    _lbase.f_20884_ = _lbase.m_146908_();
                                }

                                // The reflective call passes the caster as owner and the new
                                // entity as the projectile, and any failure is ignored.
                                setRangedAmmo(entity, _uzu);
                                _uzu.getPersistentData().m_128379_("JSLOP_HELD_UZUMAKI", true);

                                if (_uzu instanceof LivingEntity _lu) {
                                    // The attribute base is written only when the entity has that
                                    // attribute; current health is then set to the same value
                                    // either way.
                                    if (_lu.m_21204_().m_22171_(Attributes.f_22276_))
                                        _lu.m_21051_(Attributes.f_22276_).m_22100_(_calcHp);
                                    _lu.m_21153_((float) _calcHp);
                                    // The attack bonus is added to the existing base: a base of 10
                                    // with a spirit sum of 0.5 gives 10.5.
                                    if (_lu.m_21204_().m_22171_(Attributes.f_22281_)) {
                                        double baseAtk = _lu.m_21051_(Attributes.f_22281_).m_22115_();
                                        _lu.m_21051_(Attributes.f_22281_)
                                            .m_22100_(baseAtk + entity.getPersistentData().m_128459_("cnt6"));
                                    }
                                }
                                // The entity is added to the world only after all of its
                                // configuration, so it enters already tagged and scaled.
                                _sl.m_7967_(_uzu);
                            }
                        }
                    }

                    // ── 5. Refresh the technique list and sync ──
                    if (CsmTechnique.hasTechnique(sp)) {
                        CsmNativeTechnique.refresh(sp);
                    } else {
                        sp.getPersistentData().m_128379_("UpdateSkills", true);
                    }
                    CsmSync.send(sp);
                }
            }
        }
        // Holding Z pins cnt1 at 78, because each call's step to 79 is clamped back. After
        // release, cnt1 reaches 90 after 12 more calls and passes 100 after 23.
        if (entity.getPersistentData().m_128471_("PRESS_Z")) {
            entity.getPersistentData().m_128347_("cnt1",
                Math.min(entity.getPersistentData().m_128459_("cnt1"), 78.0));
            setAnimation(entity, -3.0);
            PlayAnimationProcedure.execute(world, entity);
        }
        // Because cnt1 moves in whole steps of one, equality with 90 holds on a single call, so
        // the swing and the -7 animation fire once.
        if (entity.getPersistentData().m_128459_("cnt1") == 90.0) {
            if (entity instanceof LivingEntity _swing) _swing.m_21011_(InteractionHand.MAIN_HAND, true);
            setAnimation(entity, -7.0);
            PlayAnimationProcedure.execute(world, entity);
        }
        // Setting skill to 0 is the normal end of the cast.
        if (entity.getPersistentData().m_128459_("cnt1") > 100.0)
            entity.getPersistentData().m_128347_("skill", 0.0);

        // Every CSM path ends in a cancel, so the original procedure never runs for these players.
        ci.cancel();
    }

    /**
     * Returns the summed spirit power and removes every matching spirit; holders of the
     * replacement technique are handed to consumeReplacementSpirits instead.
     */
    private static double consumeSpirits(ServerPlayer sp) {
        if (CsmTechnique.hasTechnique(sp)) return consumeReplacementSpirits(sp);
        // With no server or no spirit dimension, the method returns 0 and consumes nothing.
        if (sp.m_20194_() == null) return 0.0;
        ServerLevel csmDim = sp.m_20194_().m_129880_(ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")));
        if (csmDim == null) return 0.0;
        csmDim.m_7726_().m_62227_(0, 0, true);
        double playerFriendNum = sp.getPersistentData().m_128459_("friend_num");
        String playerName = sp.m_7755_().getString();
        // The box spans (−128, 0, −128) to (128, 256, 128) in the spirit dimension.
        AABB searchBox = new AABB(new Vec3(0, 128, 0), new Vec3(0, 128, 0)).m_82400_(128);
        // A spirit matches only when both its owner name and its friend_num_worker equal the
        // caster's, and players are excluded.
        List<Entity> owned = csmDim.m_6443_(Entity.class, searchBox,
            e -> !(e instanceof Player) && e.m_6084_()
                && playerName.equals(e.getPersistentData().m_128461_("owner_name_data"))
                && playerFriendNum == e.getPersistentData().m_128459_("friend_num_worker"));

        double witherPowerSum = 0.0;
        boolean anyConsumed = false;
        CompoundTag pd = sp.getPersistentData();

        for (Entity spirit : owned) {
            String uuid = spirit.m_20149_();
            CsmMeta.UniqueRecord rec = CsmMeta.getRecord(sp, uuid);
            // A spared unique spirit is skipped entirely: it is not counted and not discarded.
            if (rec != null && rec.spared) continue;

            // Each spirit adds (amplifier + 1) × 0.1, or 0.1 without Wither. For example, three
            // plain spirits plus one at amplifier 2 sum to 0.3 + 0.3 = 0.6.
            if (spirit instanceof LivingEntity _sl && _sl.m_21023_(MobEffects.f_19615_))
                witherPowerSum += (_sl.m_21124_(MobEffects.f_19615_).m_19564_() + 1) * 0.1;
            else
                witherPowerSum += 0.1;

            // Only spirits with a unique record give up abilities. These go to the Rika technique
            // list when Rika is deployed and the permanent-extraction flag is set, and to normal
            // extracts otherwise.
            if (rec != null) {
                ResourceLocation _rl = ForgeRegistries.ENTITY_TYPES.getKey(spirit.m_6095_());
                String entityType = _rl != null ? _rl.toString() : "";
                String spiritDisplayName = spirit.getPersistentData().m_128461_("CSM_DISPLAY_NAME");
                if (spiritDisplayName.isEmpty()) spiritDisplayName = spirit.m_5446_().getString();
                List<String> extractLabels = new ArrayList<>(rec.discoveredSkills.size());
                for (int idx = 0; idx < rec.discoveredSkills.size(); idx++)
                    extractLabels.add(rec.abilityLabel(idx));
                if (CsmMeta.isRikaDeployed(sp) && sp.getPersistentData().m_128471_("jslop_qoc_perm_extractions"))
                    CsmMeta.addRikaTechniques(sp, rec.discoveredSkills, entityType, extractLabels, spiritDisplayName);
                else
                    CsmMeta.addExtracts(sp, rec.discoveredSkills, entityType, extractLabels, spiritDisplayName);
                CsmMeta.removeRecord(sp, uuid);
                // The active unique is cleared only when it pointed at this spirit.
                if (uuid.equals(CsmMeta.getActiveUnique(sp))) CsmMeta.clearActiveUnique(sp);
            }

            // The spirit is matched to a JJC slot by Y value, using CSM_YDATA when present and
            // otherwise its current Y.
            double slotY = spirit.getPersistentData().m_128441_("CSM_YDATA")
                ? spirit.getPersistentData().m_128459_("CSM_YDATA") : spirit.m_20186_();
            // The scan stops at the first missing slot key, and it clears at most one slot per
            // spirit. Values within 0.1 match, for example a stored 64.05 and a Y of 64.0.
            for (int slotIdx = 1; slotIdx <= 100; slotIdx++) {
                String slotKey = "data_cursed_spirit_manipulation" + slotIdx;
                if (!pd.m_128441_(slotKey)) break;
                double sv = pd.m_128459_(slotKey);
                if (sv != 0.0 && Math.abs(sv - slotY) < 0.1) {
                    pd.m_128347_(slotKey, 0.0);
                    pd.m_128359_(slotKey + "_name", "");
                    pd.m_128347_(slotKey + "_num", 0.0);
                    anyConsumed = true;
                    break;
                }
            }
            String replacementId = spirit.getPersistentData().m_128461_("JSLOP_CSM_RECORD_ID");
            if (!replacementId.isEmpty()) {
                CsmControlSession.unavailable(sp, replacementId);
                CsmDeploymentRegistry.release(sp, replacementId);
            }
            spirit.m_146870_();
        }

        // Slots are compacted only when at least one was cleared.
        if (anyConsumed) CsmMeta.compactJjcSlots(sp);
        return witherPowerSum;
    }

    /**
     * Consumes deployed spirits first and then stored records, summing power the same way, and
     * always clears the active unique at the end.
     */
    private static double consumeReplacementSpirits(ServerPlayer sp) {
        double power = 0.0;
        // This is computed before the loop because the loop may discard a deployed Rika, after
        // which the check would no longer find it.
        boolean permanent = isReplacementRikaDeployed(sp)
            && sp.getPersistentData().m_128471_("jslop_qoc_perm_extractions");
        for (Entity spirit : CsmDeploymentRegistry.deployedEntities(sp)) {
            CompoundTag runtime = spirit.getPersistentData();
            if (runtime.m_128471_("CSM_SPARED")) continue;
            String id = runtime.m_128461_("JSLOP_CSM_RECORD_ID");
            if (id.isEmpty()) continue;
            power += contribution(spirit);
            ResourceLocation spiritType = ForgeRegistries.ENTITY_TYPES.getKey(spirit.m_6095_());
            // Rika entities skip extraction but are still counted, released and discarded.
            boolean isRika = spiritType != null && ("jujutsucraft:rika".equals(spiritType.toString())
                || "jujutsucraft:rika_2".equals(spiritType.toString()));
            if (runtime.m_128471_("CSM_UNIQUE") && !isRika) {
                List<Integer> skills = new ArrayList<>();
                // NBT list types 3 (int) and 8 (string); an absent or differently typed list reads
                // as empty.
                ListTag _skTag = runtime.m_128437_("CSM_DISCOVERED_SKILLS", 3);
                for (int idx = 0; idx < _skTag.size(); idx++) skills.add(_skTag.m_128763_(idx));
                List<String> labels = new ArrayList<>();
                ListTag _nbTag = runtime.m_128437_("CSM_ABILITY_NAMES", 8);
                for (int idx = 0; idx < _nbTag.size(); idx++) labels.add(_nbTag.m_128778_(idx));
                ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(spirit.m_6095_());
                String type = key == null ? "" : key.toString();
                String name = spirit.m_5446_().getString();
                if (permanent) CsmMeta.addRikaTechniques(sp, skills, type, labels, name);
                else CsmMeta.addExtracts(sp, skills, type, labels, name);
            }
            CsmControlSession.unavailable(sp, id);
            CsmDeploymentRegistry.release(sp, id);
            spirit.m_146870_();
        }
        // Stored records that are both unique and spared are kept, and so are reserved ones.
        for (CompoundTag record : CsmSpiritStorage.orderedRecords(sp)) {
            if (record.m_128471_("unique") && record.m_128471_("spared")) continue;
            if (CsmSpiritStorage.isReserved(sp, record.m_128461_("spirit_id"))) continue;
            // Wither is read from the saved effect list, with Id and Amplifier taken as unsigned
            // bytes and the first match winning: a saved amplifier of 3 gives 0.4.
            ListTag effects = record.m_128469_("entity_data").m_128437_("ActiveEffects", 10);
            double contribution = 0.1;
            int witherId = MobEffect.m_19459_(MobEffects.f_19615_);
            for (int idx = 0; idx < effects.size(); idx++) {
                CompoundTag effect = effects.m_128728_(idx);
                if (Byte.toUnsignedInt(effect.m_128445_("Id")) == witherId) {
                    contribution = (Byte.toUnsignedInt(effect.m_128445_("Amplifier")) + 1) * 0.1;
                    break;
                }
            }
            power += contribution;
            boolean isRikaRecord = "jujutsucraft:rika".equals(record.m_128461_("entity_type"))
                || "jujutsucraft:rika_2".equals(record.m_128461_("entity_type"));
            if (record.m_128471_("unique") && !isRikaRecord) {
                List<Integer> skills = CsmSpiritStorage.discoveredSkills(record);
                List<String> labels = CsmSpiritStorage.abilityNames(record);
                while (labels.size() < skills.size()) labels.add("Ability " + (labels.size() + 1));
                String type = record.m_128461_("entity_type");
                String name = record.m_128461_("display_name");
                if (permanent) CsmMeta.addRikaTechniques(sp, skills, type, labels, name);
                else CsmMeta.addExtracts(sp, skills, type, labels, name);
            }
            CsmSpiritStorage.remove(sp, record.m_128461_("spirit_id"));
        }
        CsmMeta.clearActiveUnique(sp);
        return power;
    }

    /**
     * Uses the same formula as consumeSpirits: (amplifier + 1) × 0.1 under Wither, otherwise 0.1.
     */
    private static double contribution(Entity spirit) {
        if (spirit instanceof LivingEntity living && living.m_21023_(MobEffects.f_19615_))
            return (living.m_21124_(MobEffects.f_19615_).m_19564_() + 1) * 0.1;
        return 0.1;
    }

    /**
     * True when any deployed entity has the type rika or rika_2.
     */
    private static boolean isReplacementRikaDeployed(ServerPlayer sp) {
        for (Entity entity : CsmDeploymentRegistry.deployedEntities(sp)) {
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            if (type != null && ("jujutsucraft:rika".equals(type.toString()) || "jujutsucraft:rika_2".equals(type.toString()))) return true;
        }
        return false;
    }

    /**
     * Subtracts the amount from PlayerCursePowerChange through reflection and then calls
     * syncPlayerVariables. Any exception is swallowed, so a failed lookup drains nothing, and a
     * failed sync leaves the change unsent.
     */
    private static void drainCursedEnergy(ServerPlayer sp, double amount) {
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            sp.getCapability(cap, null).ifPresent(vars -> {
                try {
                    Field f = vars.getClass().getDeclaredField("PlayerCursePowerChange");
                    f.setAccessible(true);
                    f.set(vars, (Double) f.get(vars) - amount);
                    vars.getClass().getMethod("syncPlayerVariables", Entity.class)
                        .invoke(vars, sp);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /**
     * Looks up the effect by field name on the mod's effects class and applies it with particles
     * hidden. An unknown name or any failure applies nothing and reports nothing.
     */
    private static void applyJjcEffect(LivingEntity entity, String effectName, int duration, int amplifier) {
        try {
            Class<?> modEffects = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects");
            Field f = modEffects.getField(effectName);
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            MobEffect effect = ((RegistryObject<MobEffect>) f.get(null)).get();
            entity.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false));
        } catch (Exception ignored) {}
    }

    private static void setRangedAmmo(Entity owner, Entity projectile) {
        try {
            Class<?> procClass = Class.forName("net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure");
            procClass.getMethod("execute", Entity.class, Entity.class).invoke(null, owner, projectile);
        } catch (Exception ignored) {}
    }

    /**
     * Writes the ANIMATION_1 base only when the entity has that attribute; this class passes -3
     * while charging or holding and -7 on release.
     */
    private static void setAnimation(Entity entity, double value) {
        if (entity instanceof LivingEntity _alv && _alv.m_21204_().m_22171_(JujutsucraftModAttributes.ANIMATION_1.get()))
            _alv.m_21051_(JujutsucraftModAttributes.ANIMATION_1.get()).m_22100_(value);
    }

    /**
     * Returns true when either technique field equals 18 or 51. A missing capability, missing
     * field or null value, which fails on unboxing, returns false and leaves the original
     * procedure to run.
     */
    private static boolean isCsmPlayer(ServerPlayer sp) {
        try {
            Class<?> vars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field cap = vars.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            cap.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> c = (Capability<Object>) cap.get(null);
            Object v = sp.getCapability(c, null).orElse(null);
            if (v == null) return false;
            Field ct = v.getClass().getDeclaredField("PlayerCurseTechnique");
            Field ct2 = v.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct.setAccessible(true); ct2.setAccessible(true);
            return (Double) ct.get(v) == 18.0 || (Double) ct2.get(v) == 18.0 ||
                   (Double) ct.get(v) == 51.0 || (Double) ct2.get(v) == 51.0;
        } catch (Exception e) {
            return false;
        }
    }
}
