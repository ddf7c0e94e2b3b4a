package com.obsadex.jujutsuslop.dabura;

import com.obsadex.jujutsuslop.client.DismantleGestureAnimation;
import com.obsadex.jujutsuslop.client.dabura.DaburaFlightAnimation;
import com.obsadex.jujutsuslop.client.defense.DodgeMotion;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DaburaPhotonPoseTest {

    // Issue 10: the shipped motion files (dabura, defense, shrine) load through the mod's readers.
    @Test
    void motionFilesLoad() throws Exception {
        Vec3 palm = DaburaPhotonPose.releasePalm(Vec3.f_82478_, 0);
        assertTrue(Double.isFinite(palm.f_82479_ + palm.f_82480_ + palm.f_82481_));
        ResourceManager assets = new ResourceManager("assets");
        DaburaFlightAnimation.reload(assets);
        DodgeMotion.reload(assets);
        assertTrue(DodgeMotion.ready());
        DismantleGestureAnimation.reload(assets);
    }
}
