// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style m_7383_();
    String m_214077_();
    List<Component> m_7360_();
    @Override String getString();
    default Style getStyle() { return m_7383_(); }
    default List<Component> getSiblings() { return m_7360_(); }
    default MutableComponent m_6881_() { MutableComponent c = m_6879_(); for (Component s : m_7360_()) c.m_7220_(s.m_6881_()); return c; }
    default MutableComponent copy() { return m_6881_(); }
    MutableComponent m_6879_();
    default MutableComponent plainCopy() { return m_6879_(); }
    default FormattedCharSequence m_7532_() { return FormattedCharSequence.m_13714_(getString(), m_7383_()); }
    default FormattedCharSequence getVisualOrderText() { return m_7532_(); }
    default String m_130668_(int max) { String s = getString(); return s.length() > max ? s.substring(0, max) : s; }
    static MutableComponent m_237113_(String text) { return MutableComponent.literal(text); }
    static MutableComponent literal(String text) { return m_237113_(text); }
    static MutableComponent m_237115_(String key) { return MutableComponent.translatable(key); }
    static MutableComponent translatable(String key) { return m_237115_(key); }
    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.translatable(key, args); }
    static MutableComponent translatable(String key, Object... args) { return m_237110_(key, args); }
    static MutableComponent m_237119_() { return MutableComponent.literal(""); }
    static MutableComponent empty() { return m_237119_(); }
    static Component m_130674_(String text) { return text == null ? m_237119_() : m_237113_(text); }
    static Component nullToEmpty(String text) { return m_130674_(text); }

    class Serializer {
        public static String m_130703_(Component c) { return toJsonTree(c).toString(); }
        public static String toJson(Component c) { return m_130703_(c); }
        /**
         * Any malformed input gives null here, where the public serializer throws a parse
         * exception.
         */
        public static MutableComponent m_130701_(String json) { try { return json == null || json.isEmpty() ? null : fromJsonTree(JsonParser.parseString(json)); } catch (RuntimeException e) { return null; } }
        public static MutableComponent fromJson(String json) { return m_130701_(json); }
        static JsonElement toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            if (c instanceof MutableComponent m && m.key() != null) {
                o.addProperty("translate", m.key());
                JsonArray with = new JsonArray();
                for (Object a : m.args()) { if (a instanceof Component ac) with.add(toJsonTree(ac)); else with.add(String.valueOf(a)); }
                if (!with.isEmpty()) o.add("with", with);
            } else o.addProperty("text", c.m_214077_());
            if (c.m_7383_().m_131135_() != null) o.addProperty("color", c.m_7383_().m_131135_().m_131274_());
            if (c.m_7383_().m_131154_()) o.addProperty("bold", true);
            if (c.m_7383_().m_131161_()) o.addProperty("italic", true);
            if (!c.m_7360_().isEmpty()) { JsonArray extra = new JsonArray(); for (Component s : c.m_7360_()) extra.add(toJsonTree(s)); o.add("extra", extra); }
            return o;
        }
        static MutableComponent fromJsonTree(JsonElement e) {
            if (e.isJsonPrimitive()) return MutableComponent.literal(e.getAsString());
            if (e.isJsonArray()) { MutableComponent c = null; for (JsonElement x : e.getAsJsonArray()) { MutableComponent p = fromJsonTree(x); if (c == null) c = p; else c.m_7220_(p); } return c == null ? MutableComponent.literal("") : c; }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) { JsonElement a = with.get(i); args[i] = a.isJsonPrimitive() ? a.getAsString() : fromJsonTree(a); }
                c = MutableComponent.translatable(o.get("translate").getAsString(), args);
            } else c = MutableComponent.literal(o.has("text") ? o.get("text").getAsString() : "");
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.m_131148_(TextColor.m_131268_(o.get("color").getAsString()));
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
            c.m_6270_(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.m_7220_(fromJsonTree(x));
            return c;
        }
    }
}
