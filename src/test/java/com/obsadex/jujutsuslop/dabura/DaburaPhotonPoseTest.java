package com.obsadex.jujutsuslop.dabura;

import com.obsadex.jujutsuslop.client.DismantleGestureAnimation;
import com.obsadex.jujutsuslop.client.dabura.DaburaFlightAnimation;
import com.obsadex.jujutsuslop.client.defense.DodgeMotion;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DaburaPhotonPoseTest {

    // The shipped motion files (dabura, defense, shrine) load through the mod's readers, and the
    // release palm read from the forward clip turns with the body: half a turn mirrors it about the body's axis.
    @Test
    void motionFilesLoad() throws Exception {
        // 180 is half a turn: x and z change sign while y stays.
        Vec3 palm = DaburaPhotonPose.releasePalm(Vec3.f_82478_, 0), turned = DaburaPhotonPose.releasePalm(Vec3.f_82478_, 180);
        assertEquals(-palm.f_82479_, turned.f_82479_, 1e-5);
        assertEquals(palm.f_82480_, turned.f_82480_, 1e-5);
        assertEquals(-palm.f_82481_, turned.f_82481_, 1e-5);
        // The palm must be above the origin and less than 3 blocks from it.
        assertTrue(palm.f_82480_ > 0 && palm.m_82553_() < 3, palm.toString());
        ResourceManager assets = new ResourceManager("assets");
        DaburaFlightAnimation.reload(assets);
        DodgeMotion.reload(assets);
        assertTrue(DodgeMotion.ready());
        DismantleGestureAnimation.reload(assets);
    }
}
