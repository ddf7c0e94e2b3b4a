package com.obsadex.jujutsuslop.client;

/** A menu that opens with the progression scan effect; input is held until the reveal ends. */
public interface ScanMenu {
    ProgressionOpeningEffect scanEffect();

    /**
     * Seconds since the menu opened, as fed to its scan effect.
     */
    double openingSeconds();
}
