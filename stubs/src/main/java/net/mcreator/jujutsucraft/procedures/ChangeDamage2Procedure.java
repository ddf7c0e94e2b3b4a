// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;


public class ChangeDamage2Procedure {
    public static double execute() { return 1; }
}
