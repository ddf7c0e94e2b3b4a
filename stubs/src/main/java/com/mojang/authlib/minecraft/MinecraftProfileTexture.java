// Stand-in for the host (authlib): only what the mod calls.
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {
    public enum Type { SKIN, CAPE, ELYTRA }
    private final String url;
    private final Map<String, String> metadata;
    public MinecraftProfileTexture(String url, Map<String, String> metadata) { this.url = url; this.metadata = metadata; }
    public String getUrl() { return url; }
    public String getMetadata(String key) { return metadata == null ? null : metadata.get(key); }
}
