/*
 * Classifies bone names: body bones match by prefix, while the cursed head takes four exact names
 * plus any name starting with "hair".
 */
package com.obsadex.jujutsuslop.client.rika;

/** Bone-name filters for Rika's body (torso, arms, fingers) and cursed head. */
public final class RikaBodySelection {
  private RikaBodySelection() {}

  public static boolean includes(String bone) {
    return bone.startsWith("torso") || bone.startsWith("right_arm") || bone.startsWith("left_arm")
        || bone.startsWith("right_finger") || bone.startsWith("left_finger");
  }

  public static boolean includesCursedHead(String bone) {
    return bone.equals("head1") || bone.equals("head2_") || bone.equals("right_eye")
        || bone.equals("left_eye") || bone.startsWith("hair");
  }
}
