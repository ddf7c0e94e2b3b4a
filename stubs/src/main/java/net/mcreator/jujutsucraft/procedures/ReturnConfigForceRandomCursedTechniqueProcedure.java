// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;


public class ReturnConfigForceRandomCursedTechniqueProcedure {
    public static boolean execute() { return false; }
}
