// Stand-in for the host (DataFixerUpper): only what the mod calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();
    protected JsonOps() {}
    @Override public JsonElement empty() { return JsonNull.INSTANCE; }
}
