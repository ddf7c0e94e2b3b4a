// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
    public class LevelStorageAccess {
        private final java.nio.file.Path root;
        public LevelStorageAccess(java.nio.file.Path root) { this.root = root; }
        public java.nio.file.Path root() { return root; }
        /**
         * Minecraft stores vanilla dimensions at root, DIM-1 or DIM1.
         */
        public java.nio.file.Path m_197394_(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> key) { return root.resolve("dimensions").resolve(key.m_135782_().m_135827_()).resolve(key.m_135782_().m_135815_()); }
    }
}
