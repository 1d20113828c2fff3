// Stands in for the Paper server API.
package org.bukkit.configuration.file;

import java.util.Map;

/**
 * Reads dotted paths from loaded YAML; a missing path, or one of another type, gives the default.
 */
public final class FileConfiguration {

    private final Object root;

    public FileConfiguration(Object root) {
        this.root = root;
    }

    public int getInt(String path, int def) {
        return get(path, Number.class, def).intValue();
    }

    public double getDouble(String path, double def) {
        return get(path, Number.class, def).doubleValue();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, Boolean.class, def);
    }

    public String getString(String path, String def) {
        return get(path, String.class, def);
    }

    private <T> T get(String path, Class<T> type, T def) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return type.isInstance(value) ? type.cast(value) : def;
    }
}
