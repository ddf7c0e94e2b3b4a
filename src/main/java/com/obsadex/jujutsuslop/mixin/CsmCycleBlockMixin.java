/*
 * Declares no mixin target or members; the private constructor blocks instantiation.
 */
package com.obsadex.jujutsuslop.mixin;

final class CsmCycleBlockMixin {
    private CsmCycleBlockMixin() {}
}
