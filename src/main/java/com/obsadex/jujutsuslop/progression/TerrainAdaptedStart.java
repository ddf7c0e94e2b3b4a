package com.obsadex.jujutsuslop.progression;

/** Marks whether a structure start has already had its terrain adapted. */
public interface TerrainAdaptedStart {
    /**
     * True once this start's terrain has been adapted, so it is not done twice.
     */
    boolean jslop$terrainAdapted();

    void jslop$terrainAdapted(boolean adapted);
}
