// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) { this.values = Collections.unmodifiableList(values); }

    public List<ConfigValue<?>> getValues() { return values; }

    /**
     * Always true in this stub; Forge reports false until the config has been loaded.
     */
    public boolean isLoaded() { return true; }

    /**
     * Does nothing here; Forge writes the config to its file.
     */
    public void save() {}

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }

        /**
         * The translation key is dropped, and worldRestart below does nothing either; Forge
         * records both on the value being defined.
         */
        public Builder translation(String key) { return this; }

        public Builder worldRestart() { return this; }

        public Builder push(String name) { path.addAll(Arrays.asList(name.split("\\."))); return this; }

        public Builder push(List<String> names) { path.addAll(names); return this; }

        public Builder pop() { return pop(1); }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V v) { values.add(v); comment = null; return v; }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(path);
            p.addAll(Arrays.asList(name.split("\\.")));
            return p;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) { return add(new ConfigValue<>(path(name), defaultValue, comment)); }

        public <T> ConfigValue<T> define(String name, Supplier<T> defaultSupplier, Predicate<Object> validator) { return add(new ConfigValue<>(path(name), defaultSupplier.get(), comment)); }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) { return add(new ConfigValue<>(path(name), defaultValue, comment)); }

        public BooleanValue define(String name, boolean defaultValue) { return add(new BooleanValue(path(name), defaultValue, comment)); }

        /**
         * Bounds are ignored here, as are the validators in the define overloads; Forge uses them
         * to correct loaded values.
         */
        public IntValue defineInRange(String name, int defaultValue, int min, int max) { return add(new IntValue(path(name), defaultValue, comment)); }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) { return add(new LongValue(path(name), defaultValue, comment)); }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) { return add(new DoubleValue(path(name), defaultValue, comment)); }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) { return add(new EnumValue<>(path(name), defaultValue, comment)); }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(name), defaultValue, comment));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> name, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            List<String> p = new ArrayList<>(path);
            p.addAll(name);
            return add(new ConfigValue<>(p, defaultSupplier.get(), comment));
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(new ArrayList<>(values)); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private T value;
        private int saves;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.value = defaultValue;
        }

        public List<String> getPath() { return path; }

        public T getDefault() { return defaultValue; }

        public String getComment() { return comment; }

        @Override
        public T get() { return value; }

        public void set(T newValue) { value = newValue; }

        /**
         * Only counts calls in this stub; Forge saves the whole config.
         */
        public void save() { saves++; }

        public int getSaveCount() { return saves; }

        public void clearCache() {}
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue, String comment) { super(path, defaultValue, comment); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue, String comment) { super(path, defaultValue, comment); }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, Long defaultValue, String comment) { super(path, defaultValue, comment); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Double defaultValue, String comment) { super(path, defaultValue, comment); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue, String comment) { super(path, defaultValue, comment); }
    }
}
