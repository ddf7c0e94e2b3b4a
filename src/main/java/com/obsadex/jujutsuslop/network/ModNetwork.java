/*
 * Sets up the mod's single Forge SimpleChannel and binds each message class to it with a numeric
 * id, an encoder, a decoder and a handler. The ids come from one static counter that register()
 * reads and bumps once per registerMessage call. A message's id is therefore its position in the
 * call order: the first gets 0 and the last listed here gets 115. After that, the same counter is
 * handed to PartyNet as a supplier, so party messages continue the same sequence on the same
 * channel. Client and server must run register() over the same classes in the same order, because
 * the channel matches an incoming message to its class by this id.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.party.PartyNet;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds only static state. CHANNEL therefore exists as soon as the class is loaded, before
 * register() has bound any message to it.
 */
public class ModNetwork {
    /**
     * The version supplier and both acceptance checks below read this one string. Changing it
     * makes this build refuse a peer whose build still carries the old value.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Built in the static initializer under the name jujutsuslop:main. The two predicates check
     * the version reported by the remote side, one when this runs as client and one as server.
     * Both use plain equals, so only an exact match of the string passes; there is no range of
     * accepted versions and no fallback.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("jujutsuslop", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Next free message id. It is static and never reset, so a second call to register() would
     * keep numbering after the last id already used instead of starting again at 0.
     */
    private static int id = 0;

    /**
     * Must run before any message on CHANNEL is sent or received, because a class that was never
     * registered here has no id to be written under. Every call below passes the current id and
     * then increments it, so the order of these calls is part of the wire format shared by both
     * sides.
     */
    public static void register() {
        // Takes id 0, because id++ yields the value before adding one and leaves the field at 1.
        // Each registration pairs encode, which writes the message into the buffer, with a decoder
        // that builds a fresh message from a buffer, and handle, which runs when a message with
        // this id arrives.
        CHANNEL.registerMessage(id++, PacketSpendRefinementPoint.class,
                PacketSpendRefinementPoint::encode,
                PacketSpendRefinementPoint::new,
                PacketSpendRefinementPoint::handle);

        // Takes id 1. Numbers come only from the position of each call, not from the class or its
        // name, so counting calls from the top is the way to find any message's id.
        CHANNEL.registerMessage(id++, PacketSyncRefinementData.class,
                PacketSyncRefinementData::encode,
                PacketSyncRefinementData::new,
                PacketSyncRefinementData::handle);

        CHANNEL.registerMessage(id++, PacketSyncAdvTechData.class,
                PacketSyncAdvTechData::encode,
                PacketSyncAdvTechData::new,
                PacketSyncAdvTechData::handle);

        // Takes id 3, the fourth call in the sequence.
        CHANNEL.registerMessage(id++, PacketActivateHWB.class,
                PacketActivateHWB::encode,
                PacketActivateHWB::new,
                PacketActivateHWB::handle);

        CHANNEL.registerMessage(id++, PacketRequestUnlockHWB.class,
                PacketRequestUnlockHWB::encode,
                PacketRequestUnlockHWB::new,
                PacketRequestUnlockHWB::handle);

        // Takes id 5. Swapping this call with a neighbour would swap their ids, and a peer built
        // with the old order would then decode one message's bytes as the other.
        CHANNEL.registerMessage(id++, PacketOpenPactDialogue.class,
                PacketOpenPactDialogue::encode,
                PacketOpenPactDialogue::new,
                PacketOpenPactDialogue::handle);

        CHANNEL.registerMessage(id++, PacketPactResponse.class,
                PacketPactResponse::encode,
                PacketPactResponse::new,
                PacketPactResponse::handle);

        CHANNEL.registerMessage(id++, PacketPurchaseBindingVow.class,
                PacketPurchaseBindingVow::encode,
                PacketPurchaseBindingVow::new,
                PacketPurchaseBindingVow::handle);

        // Takes id 8.
        CHANNEL.registerMessage(id++, PacketToggleOpenDomain.class,
                PacketToggleOpenDomain::encode,
                PacketToggleOpenDomain::new,
                PacketToggleOpenDomain::handle);

        CHANNEL.registerMessage(id++, PacketSyncOpenDomainData.class,
                PacketSyncOpenDomainData::encode,
                PacketSyncOpenDomainData::new,
                PacketSyncOpenDomainData::handle);

        CHANNEL.registerMessage(id++, PacketRequestUnlockOpenDomain.class,
                PacketRequestUnlockOpenDomain::encode,
                PacketRequestUnlockOpenDomain::new,
                PacketRequestUnlockOpenDomain::handle);

        // Takes id 11.
        CHANNEL.registerMessage(id++, PacketTransformToCursedObject.class,
                PacketTransformToCursedObject::encode,
                PacketTransformToCursedObject::new,
                PacketTransformToCursedObject::handle);

        CHANNEL.registerMessage(id++, PacketToggleAbsorbedTechnique.class,
                PacketToggleAbsorbedTechnique::encode,
                PacketToggleAbsorbedTechnique::new,
                PacketToggleAbsorbedTechnique::handle);

        CHANNEL.registerMessage(id++, PacketUnlockCursedObjectTransformation.class,
                PacketUnlockCursedObjectTransformation::encode,
                PacketUnlockCursedObjectTransformation::new,
                PacketUnlockCursedObjectTransformation::handle);

        // Takes id 14.
        CHANNEL.registerMessage(id++, PacketRecoverBindingVow.class,
                PacketRecoverBindingVow::encode,
                PacketRecoverBindingVow::new,
                PacketRecoverBindingVow::handle);

        CHANNEL.registerMessage(id++, PacketGiveCursedTechniqueStarter.class,
                PacketGiveCursedTechniqueStarter::encode,
                PacketGiveCursedTechniqueStarter::new,
                PacketGiveCursedTechniqueStarter::handle);

        // Takes id 16, closing the first run of seventeen registrations. The keybind group that
        // follows starts at 17.
        CHANNEL.registerMessage(id++, PacketActivateAbilitySlot.class,
                PacketActivateAbilitySlot::encode,
                PacketActivateAbilitySlot::new,
                PacketActivateAbilitySlot::handle);

        // ── Keybind System ─────────────────────────────────────
        CHANNEL.registerMessage(id++, PacketSyncAbilities.class,
                PacketSyncAbilities::encode, PacketSyncAbilities::decode, PacketSyncAbilities::handle);
        // Takes id 18. This group passes a static decode method, where the group above passes a
        // constructor. The channel only needs some function from a buffer to a new message, so
        // either form fits and the choice has no effect on ids.
        CHANNEL.registerMessage(id++, PacketRequestAbilityScan.class,
                PacketRequestAbilityScan::encode, PacketRequestAbilityScan::decode, PacketRequestAbilityScan::handle);
        CHANNEL.registerMessage(id++, PacketSaveKeybinds.class,
                PacketSaveKeybinds::encode, PacketSaveKeybinds::decode, PacketSaveKeybinds::handle);
        // Takes id 20, the last of the four keybind messages, 17 through 20.
        CHANNEL.registerMessage(id++, PacketSyncKeybinds.class,
                PacketSyncKeybinds::encode, PacketSyncKeybinds::decode, PacketSyncKeybinds::handle);

        // ── Reverse Cursed Technique ──────────────────────────
        CHANNEL.registerMessage(id++, PacketSyncRctData.class,
                PacketSyncRctData::encode, PacketSyncRctData::decode, PacketSyncRctData::handle);
        // Takes id 22. The reverse cursed technique group spans ids 21 through 24.
        CHANNEL.registerMessage(id++, PacketPurchaseRctPerk.class,
                PacketPurchaseRctPerk::encode, PacketPurchaseRctPerk::decode, PacketPurchaseRctPerk::handle);
        CHANNEL.registerMessage(id++, PacketToggleAutoRct.class,
                PacketToggleAutoRct::encode, PacketToggleAutoRct::decode, PacketToggleAutoRct::handle);
        // Takes id 24, ending that group.
        CHANNEL.registerMessage(id++, PacketUseBurnoutRecovery.class,
                PacketUseBurnoutRecovery::encode, PacketUseBurnoutRecovery::decode, PacketUseBurnoutRecovery::handle);

        // ── Black Flash ────────────────────────────────────────
        CHANNEL.registerMessage(id++, PacketSyncBlackFlashData.class,
                PacketSyncBlackFlashData::encode, PacketSyncBlackFlashData::decode, PacketSyncBlackFlashData::handle);
        // Takes id 26. The Black Flash group spans ids 25 through 28.
        CHANNEL.registerMessage(id++, PacketPurchaseBlackFlashPerk.class,
                PacketPurchaseBlackFlashPerk::encode, PacketPurchaseBlackFlashPerk::decode, PacketPurchaseBlackFlashPerk::handle);
        CHANNEL.registerMessage(id++, PacketActivateAtWillBlackFlash.class,
                PacketActivateAtWillBlackFlash::encode, PacketActivateAtWillBlackFlash::decode, PacketActivateAtWillBlackFlash::handle);
        // Takes id 28. The single gamerule message below then takes 29.
        CHANNEL.registerMessage(id++, PacketSyncPerfectBodyVisible.class,
                PacketSyncPerfectBodyVisible::encode, PacketSyncPerfectBodyVisible::decode, PacketSyncPerfectBodyVisible::handle);

        // ── Gamerules ──────────────────────────────────────────
        CHANNEL.registerMessage(id++, PacketSyncGamerules.class,
                PacketSyncGamerules::encode, PacketSyncGamerules::decode, PacketSyncGamerules::handle);

        // ── Copy Cursed Technique ──────────────────────────────
        CHANNEL.registerMessage(id++, PacketRegisterYutaTechnique.class,
                PacketRegisterYutaTechnique::encode, PacketRegisterYutaTechnique::new, PacketRegisterYutaTechnique::handle);
        // Takes id 31. The copy technique group starts at 30 and mixes constructors and decode
        // methods as decoders, which changes nothing about numbering.
        CHANNEL.registerMessage(id++, PacketSyncYutaTechniques.class,
                PacketSyncYutaTechniques::encode, PacketSyncYutaTechniques::decode, PacketSyncYutaTechniques::handle);
        CHANNEL.registerMessage(id++, PacketYutaDomainSelect.class,
                PacketYutaDomainSelect::encode, PacketYutaDomainSelect::new, PacketYutaDomainSelect::handle);
        // Takes id 33.
        CHANNEL.registerMessage(id++, PacketRemoveYutaTechnique.class,
                PacketRemoveYutaTechnique::encode, PacketRemoveYutaTechnique::new, PacketRemoveYutaTechnique::handle);
        CHANNEL.registerMessage(id++, PacketToggleFourArms.class,
                PacketToggleFourArms::encode, PacketToggleFourArms::new, PacketToggleFourArms::handle);
        CHANNEL.registerMessage(id++, PacketToggleCopyOnHit.class,
                PacketToggleCopyOnHit::encode, PacketToggleCopyOnHit::new, PacketToggleCopyOnHit::handle);
        CHANNEL.registerMessage(id++, PacketSyncCopyToggle.class,
                PacketSyncCopyToggle::encode, PacketSyncCopyToggle::decode, PacketSyncCopyToggle::handle);
        // Takes id 37, the eighth and last of the copy technique group. The CSM group begins at
        // 38.
        CHANNEL.registerMessage(id++, PacketRenameYutaTechnique.class,
                PacketRenameYutaTechnique::encode, PacketRenameYutaTechnique::new, PacketRenameYutaTechnique::handle);

        // ── CSM Abilities ──────────────────────────────────────
        CHANNEL.registerMessage(id++, PacketSyncCsmRoster.class,
                PacketSyncCsmRoster::encode, PacketSyncCsmRoster::decode, PacketSyncCsmRoster::handle);
        // Takes id 39.
        CHANNEL.registerMessage(id++, PacketCsmMarkUnique.class,
                PacketCsmMarkUnique::encode, PacketCsmMarkUnique::new, PacketCsmMarkUnique::handle);
        CHANNEL.registerMessage(id++, PacketCsmRenameSpirit.class,
                PacketCsmRenameSpirit::encode, PacketCsmRenameSpirit::new, PacketCsmRenameSpirit::handle);
        CHANNEL.registerMessage(id++, PacketCsmRenameAbility.class,
                PacketCsmRenameAbility::encode, PacketCsmRenameAbility::new, PacketCsmRenameAbility::handle);
        CHANNEL.registerMessage(id++, PacketCsmToggleSpared.class,
                PacketCsmToggleSpared::encode, PacketCsmToggleSpared::new, PacketCsmToggleSpared::handle);
        CHANNEL.registerMessage(id++, PacketCsmFeedFinger.class,
                PacketCsmFeedFinger::encode, PacketCsmFeedFinger::new, PacketCsmFeedFinger::handle);
        // Takes id 44.
        CHANNEL.registerMessage(id++, PacketCsmSelectSpirit.class,
                PacketCsmSelectSpirit::encode, PacketCsmSelectSpirit::new, PacketCsmSelectSpirit::handle);
        CHANNEL.registerMessage(id++, PacketCsmCycleAbility.class,
                PacketCsmCycleAbility::encode, PacketCsmCycleAbility::new, PacketCsmCycleAbility::handle);
        CHANNEL.registerMessage(id++, PacketCsmActivateAbility.class,
                PacketCsmActivateAbility::encode, PacketCsmActivateAbility::new, PacketCsmActivateAbility::handle);
        CHANNEL.registerMessage(id++, PacketCsmSetRosterIdx.class,
                PacketCsmSetRosterIdx::encode, PacketCsmSetRosterIdx::new, PacketCsmSetRosterIdx::handle);
        CHANNEL.registerMessage(id++, PacketCsmSetAbilityIdx.class,
                PacketCsmSetAbilityIdx::encode, PacketCsmSetAbilityIdx::new, PacketCsmSetAbilityIdx::handle);
        // Takes id 49.
        CHANNEL.registerMessage(id++, PacketSyncCsmCooldown.class,
                PacketSyncCsmCooldown::encode, PacketSyncCsmCooldown::new, PacketSyncCsmCooldown::handle);
        CHANNEL.registerMessage(id++, PacketCycleDirection.class,
                PacketCycleDirection::encode, PacketCycleDirection::new, PacketCycleDirection::handle);
        CHANNEL.registerMessage(id++, PacketCsmDiscardSpirit.class,
                PacketCsmDiscardSpirit::encode, PacketCsmDiscardSpirit::new, PacketCsmDiscardSpirit::handle);
        CHANNEL.registerMessage(id++, PacketCsmToggleDefensive.class,
                PacketCsmToggleDefensive::encode, PacketCsmToggleDefensive::new, PacketCsmToggleDefensive::handle);
        CHANNEL.registerMessage(id++, PacketCsmUnlockDefensiveTech.class,
                PacketCsmUnlockDefensiveTech::encode, PacketCsmUnlockDefensiveTech::new, PacketCsmUnlockDefensiveTech::handle);
        // Takes id 54.
        CHANNEL.registerMessage(id++, PacketCsmToggleDefensiveTech.class,
                PacketCsmToggleDefensiveTech::encode, PacketCsmToggleDefensiveTech::new, PacketCsmToggleDefensiveTech::handle);
        CHANNEL.registerMessage(id++, PacketCsmSetUzumakiIdx.class,
                PacketCsmSetUzumakiIdx::encode, PacketCsmSetUzumakiIdx::new, PacketCsmSetUzumakiIdx::handle);
        CHANNEL.registerMessage(id++, PacketCsmRenameExtract.class,
                PacketCsmRenameExtract::encode, PacketCsmRenameExtract::new, PacketCsmRenameExtract::handle);
        CHANNEL.registerMessage(id++, PacketCsmDeleteExtract.class,
                PacketCsmDeleteExtract::encode, PacketCsmDeleteExtract::new, PacketCsmDeleteExtract::handle);
        CHANNEL.registerMessage(id++, PacketCsmRemoveAbility.class,
                PacketCsmRemoveAbility::encode, PacketCsmRemoveAbility::new, PacketCsmRemoveAbility::handle);
        // Takes id 59. It sits in the CSM block, so it is numbered in that run regardless of what
        // its name says.
        CHANNEL.registerMessage(id++, PacketSyncBarrierCooldown.class,
                PacketSyncBarrierCooldown::encode, PacketSyncBarrierCooldown::new, PacketSyncBarrierCooldown::handle);
        CHANNEL.registerMessage(id++, PacketCsmToggleGuardHud.class,
                PacketCsmToggleGuardHud::encode, PacketCsmToggleGuardHud::new, PacketCsmToggleGuardHud::handle);
        // Takes id 61 and, like the earlier groups, uses a decode method rather than a
        // constructor.
        CHANNEL.registerMessage(id++, PacketQocPurchase.class,
                PacketQocPurchase::encode, PacketQocPurchase::decode, PacketQocPurchase::handle);
        CHANNEL.registerMessage(id++, PacketSmsElectricCircle.class,
                PacketSmsElectricCircle::encode, PacketSmsElectricCircle::new, PacketSmsElectricCircle::handle);
        // Takes id 63, the twenty-sixth and last call of the CSM block, 38 through 63. The three
        // calls that follow take 64, 65 and 66.
        CHANNEL.registerMessage(id++, PacketHitenCyclone.class,
                PacketHitenCyclone::encode, PacketHitenCyclone::new, PacketHitenCyclone::handle);
        
        // Any new packet added above these three would shift their ids by one each.
        CHANNEL.registerMessage(id++, PacketStickImpact.class, 
                PacketStickImpact::encode, PacketStickImpact::new, PacketStickImpact::handle);
        // Takes id 65.
        CHANNEL.registerMessage(id++, PacketStickStart.class, 
                PacketStickStart::encode, PacketStickStart::new, PacketStickStart::handle);
        // Takes id 66. The block after it starts at 67.
        CHANNEL.registerMessage(id++, PacketStickLanded.class, 
                PacketStickLanded::encode, PacketStickLanded::new, PacketStickLanded::handle);

        // Appended after the packets above so their ids stay where they were.
        CHANNEL.registerMessage(id++, PacketChooseTechnique.class,
                PacketChooseTechnique::encode, PacketChooseTechnique::new, PacketChooseTechnique::handle);
        // Takes id 68.
        CHANNEL.registerMessage(id++, PacketCsmIntroSeen.class,
                PacketCsmIntroSeen::encode, PacketCsmIntroSeen::new, PacketCsmIntroSeen::handle);
        CHANNEL.registerMessage(id++, PacketSaveWheelConfig.class,
                PacketSaveWheelConfig::encode, PacketSaveWheelConfig::new, PacketSaveWheelConfig::handle);
        CHANNEL.registerMessage(id++, PacketGuardInput.class,
                PacketGuardInput::encode, PacketGuardInput::new, PacketGuardInput::handle);
        // Takes id 71.
        CHANNEL.registerMessage(id++, PacketGuardState.class,
                PacketGuardState::encode, PacketGuardState::new, PacketGuardState::handle);
        CHANNEL.registerMessage(id++, PacketDodgeState.class,
                PacketDodgeState::encode, PacketDodgeState::new, PacketDodgeState::handle);
        CHANNEL.registerMessage(id++, PacketProjectionSetting.class,
                PacketProjectionSetting::encode, PacketProjectionSetting::new, PacketProjectionSetting::handle);
        CHANNEL.registerMessage(id++, PacketSyncProjectionSetting.class,
                PacketSyncProjectionSetting::encode, PacketSyncProjectionSetting::new, PacketSyncProjectionSetting::handle);
        CHANNEL.registerMessage(id++, PacketProjectionCamera.class,
                PacketProjectionCamera::encode, PacketProjectionCamera::new, PacketProjectionCamera::handle);
        // Takes id 76.
        CHANNEL.registerMessage(id++, PacketAirFreeze.class,
                PacketAirFreeze::encode, PacketAirFreeze::new, PacketAirFreeze::handle);
        CHANNEL.registerMessage(id++, PacketCleave.class,
                PacketCleave::encode, PacketCleave::new, PacketCleave::handle);
        CHANNEL.registerMessage(id++, PacketGraniteBlastBeam.class,
                PacketGraniteBlastBeam::encode, PacketGraniteBlastBeam::new, PacketGraniteBlastBeam::handle);
        CHANNEL.registerMessage(id++, PacketStartCsmExtractClient.class,
                PacketStartCsmExtractClient::encode, PacketStartCsmExtractClient::new, PacketStartCsmExtractClient::handle);
        CHANNEL.registerMessage(id++, PacketDrawWorldCut.class,
                PacketDrawWorldCut::encode, PacketDrawWorldCut::new, PacketDrawWorldCut::handle);
        // Takes id 81.
        CHANNEL.registerMessage(id++, PacketWcsLaunchMode.class,
                PacketWcsLaunchMode::encode, PacketWcsLaunchMode::new, PacketWcsLaunchMode::handle);
        CHANNEL.registerMessage(id++, PacketDodgeRequest.class,
                PacketDodgeRequest::encode, PacketDodgeRequest::new, PacketDodgeRequest::handle);
        CHANNEL.registerMessage(id++, PacketDodgeInvestment.class,
                PacketDodgeInvestment::encode, PacketDodgeInvestment::new, PacketDodgeInvestment::handle);
        CHANNEL.registerMessage(id++, PacketGuardInvestment.class,
                PacketGuardInvestment::encode, PacketGuardInvestment::new, PacketGuardInvestment::handle);
        CHANNEL.registerMessage(id++, PacketProgressionAction.class,
                PacketProgressionAction::encode, PacketProgressionAction::new, PacketProgressionAction::handle);
        // Takes id 86.
        CHANNEL.registerMessage(id++, PacketProgressionSnapshot.class,
                PacketProgressionSnapshot::encode, PacketProgressionSnapshot::new, PacketProgressionSnapshot::handle);
        CHANNEL.registerMessage(id++, PacketPointExchange.class,
                PacketPointExchange::encode, PacketPointExchange::new, PacketPointExchange::handle);
        CHANNEL.registerMessage(id++, PacketPointLedger.class,
                PacketPointLedger::encode, PacketPointLedger::new, PacketPointLedger::handle);
        CHANNEL.registerMessage(id++, PacketProjectionUpgrade.class,
                PacketProjectionUpgrade::encode, PacketProjectionUpgrade::new, PacketProjectionUpgrade::handle);
        CHANNEL.registerMessage(id++, PacketSyncProjectionUpgrades.class,
                PacketSyncProjectionUpgrades::encode, PacketSyncProjectionUpgrades::new, PacketSyncProjectionUpgrades::handle);
        // Takes id 91.
        CHANNEL.registerMessage(id++, PacketSuiteInput.class,
                PacketSuiteInput::encode, PacketSuiteInput::new, PacketSuiteInput::handle);
        CHANNEL.registerMessage(id++, PacketSuiteState.class,
                PacketSuiteState::encode, PacketSuiteState::new, PacketSuiteState::handle);
        CHANNEL.registerMessage(id++, PacketSuiteFx.class,
                PacketSuiteFx::encode, PacketSuiteFx::new, PacketSuiteFx::handle);
        CHANNEL.registerMessage(id++, PacketSuiteTerrain.class,
                PacketSuiteTerrain::encode, PacketSuiteTerrain::new, PacketSuiteTerrain::handle);
        CHANNEL.registerMessage(id++, PacketSelectWheelAbility.class,
                PacketSelectWheelAbility::encode, PacketSelectWheelAbility::new, PacketSelectWheelAbility::handle);
        // Takes id 96. It is one of the few registrations in this block whose decoder is a decode
        // method instead of a constructor.
        CHANNEL.registerMessage(id++, PacketSyncWheelConfig.class,
                PacketSyncWheelConfig::encode, PacketSyncWheelConfig::decode, PacketSyncWheelConfig::handle);
        CHANNEL.registerMessage(id++, PacketCsmMoveExtract.class,
                PacketCsmMoveExtract::encode, PacketCsmMoveExtract::new, PacketCsmMoveExtract::handle);
        CHANNEL.registerMessage(id++, PacketCsmLabelUpdate.class,
                PacketCsmLabelUpdate::encode, PacketCsmLabelUpdate::new, PacketCsmLabelUpdate::handle);
        CHANNEL.registerMessage(id++, PacketDomainClash.class,
                PacketDomainClash::encode, PacketDomainClash::new, PacketDomainClash::handle);
        CHANNEL.registerMessage(id++, PacketRikaContract.class,
                PacketRikaContract::encode, PacketRikaContract::new, PacketRikaContract::handle);
        // Takes id 101.
        CHANNEL.registerMessage(id++, PacketRikaStrike.class,
                PacketRikaStrike::encode, PacketRikaStrike::new, PacketRikaStrike::handle);
        CHANNEL.registerMessage(id++, PacketRikaStrikeCooldown.class,
                PacketRikaStrikeCooldown::encode, PacketRikaStrikeCooldown::new, PacketRikaStrikeCooldown::handle);
        CHANNEL.registerMessage(id++, PacketRikaCrater.class,
                PacketRikaCrater::encode, PacketRikaCrater::new, PacketRikaCrater::handle);
        CHANNEL.registerMessage(id++, PacketRikaVeil.class,
                PacketRikaVeil::encode, PacketRikaVeil::new, PacketRikaVeil::handle);
        CHANNEL.registerMessage(id++, PacketPureLove.class,
                PacketPureLove::encode, PacketPureLove::new, PacketPureLove::handle);
        // Takes id 106.
        CHANNEL.registerMessage(id++, PacketShrinePresence.class,
                PacketShrinePresence::encode, PacketShrinePresence::new, PacketShrinePresence::handle);
        CHANNEL.registerMessage(id++, PacketShrineArrival.class,
                PacketShrineArrival::encode, PacketShrineArrival::new, PacketShrineArrival::handle);
        CHANNEL.registerMessage(id++, PacketShrineDust.class,
                PacketShrineDust::encode, PacketShrineDust::new, PacketShrineDust::handle);
        CHANNEL.registerMessage(id++, PacketShrineRupture.class,
                PacketShrineRupture::encode, PacketShrineRupture::new, PacketShrineRupture::handle);
        CHANNEL.registerMessage(id++, PacketDismantle.class,
                PacketDismantle::encode, PacketDismantle::new, PacketDismantle::handle);
        // Takes id 111.
        CHANNEL.registerMessage(id++, PacketFrameBind.class,
                PacketFrameBind::encode, PacketFrameBind::new, PacketFrameBind::handle);
        CHANNEL.registerMessage(id++, PacketGarudaMotion.class,
                PacketGarudaMotion::encode, PacketGarudaMotion::new, PacketGarudaMotion::handle);
        CHANNEL.registerMessage(id++, PacketPerfection.class,
                PacketPerfection::encode, PacketPerfection::new, PacketPerfection::handle);
        CHANNEL.registerMessage(id++, PacketWorldCut.class,
                PacketWorldCut::encode, PacketWorldCut::new, PacketWorldCut::handle);
        // Takes id 115, the last id handed out directly here, which leaves the field at 116. The
        // supplier passed to PartyNet below reads and bumps the static field itself each time it
        // is called, not a copy taken when the lambda is created. Its first call after this line
        // therefore returns 116, and each later call returns the next number after that.
        CHANNEL.registerMessage(id++, PacketYutaRegisterResult.class,
                PacketYutaRegisterResult::encode, PacketYutaRegisterResult::new, PacketYutaRegisterResult::handle);

        // Party messages share this channel and take the next three ids.
        PartyNet.register(CHANNEL, () -> id++);
    }
}
