/*
 * Checks that the mixin config and the mixin package agree, using class bytes read from the
 * classpath rather than loaded classes. Each name in the config's mixins, client and server arrays
 * must carry @Mixin and appear only once. A scan of the package directories must then find exactly
 * that set of annotated top-level classes.
 */
package com.obsadex.jujutsuslop.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class MixinConfigTest {

    /**
     * Parses the class file with ASM, skipping method bodies, and reports whether its class-level
     * annotations include Mixin. The one-element array lets the anonymous visitor set the result.
     */
    static boolean carriesMixin(String className) throws Exception {
        try (InputStream in = MixinConfigTest.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
            assertNotNull(in, "no class " + className);
            boolean[] found = {false};
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    if (desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) found[0] = true;
                    // Returning null skips the annotation's values, since only its presence
                    // matters.
                    return null;
                }
            }, ClassReader.SKIP_CODE);
            return found[0];
        }
    }

    // Every class the mixin config names exists and carries @Mixin, and every @Mixin class of the package is named exactly once.
    @Test
    void configNamesEveryMixinOnce() throws Exception {
        JsonObject config;
        try (InputStream in = MixinConfigTest.class.getResourceAsStream("/jujutsuslop.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        assertEquals("com.obsadex.jujutsuslop.mixin", pkg);
        List<String> named = new ArrayList<>();
        // Sides the config does not declare are skipped, so a config with only a mixins array
        // still passes.
        for (String side : List.of("mixins", "client", "server"))
            if (config.has(side)) for (JsonElement e : config.getAsJsonArray(side)) named.add(e.getAsString());
        for (String name : named) assertTrue(carriesMixin(pkg + "." + name), name + " is not a mixin");
        // A name listed twice, even under different sides, makes the set smaller than the list.
        assertEquals(new HashSet<>(named).size(), named.size(), "a mixin is named twice");

        Set<String> annotated = new TreeSet<>();
        // getResources can return one directory per classpath root that holds the package, so all
        // of them are scanned.
        for (URL dir : Collections.list(MixinConfigTest.class.getClassLoader().getResources(pkg.replace('.', '/')))) {
            try (Stream<Path> files = Files.list(Paths.get(dir.toURI()))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String file = f.getFileName().toString();
                    // Names containing $ are nested or anonymous classes and are left out; the
                    // substring below drops the 6 characters of .class.
                    if (!file.endsWith(".class") || file.contains("$")) continue;
                    String simple = file.substring(0, file.length() - 6);
                    if (carriesMixin(pkg + "." + simple)) annotated.add(simple);
                }
            }
        }
        // An empty scan could only pass the final comparison against an empty config, so at least
        // one annotated class must be found.
        assertFalse(annotated.isEmpty());
        assertEquals(annotated, new TreeSet<>(named));
    }
}
