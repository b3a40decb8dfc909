/*
 * Keeps a process-wide record of which class has warnings switched off, and for which server. The
 * whole map sits in an AtomicReference. Every change copies the current map, edits the copy and
 * swaps it in with compareAndSet, retrying if another thread swapped first. Readers therefore
 * always see one complete snapshot. Entries are keyed by class name only, so each class can be
 * disabled for one server name at a time.
 */
package weaver.monitor.rule.common.warn;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

public class WarnDisableCache {

    private static final AtomicReference<ImmutableCache> cacheRef =
            new AtomicReference<>(new ImmutableCache(Collections.emptyMap()));

    /**
     * Example: after config("A", "srv1").disable(), isDisabled("A", "SRV1") is true,
     * isDisabled("A", "srv2") is false, and any unknown class gives false. Two null server names
     * count as equal.
     */
    public static boolean isDisabled(String className, String serverName) {
        ImmutableCache cache = cacheRef.get();
        Config config = cache.getConfig(className);
        return config != null && StringUtils.equalsIgnoreCase(config.getServerName(), serverName);
    }

    /**
     * The result is an unmodifiable copy of the snapshot, so later changes don't show in it.
     */
    public static Map<String, Config> getAllDisabledItems() {
        return cacheRef.get().getAllConfigs();
    }

    public static void clearAll() {
        cacheRef.set(new ImmutableCache(Collections.emptyMap()));
    }

    private static class ImmutableCache {
        private final Map<String, Config> configMap;

        ImmutableCache(Map<String, Config> configMap) {
            // Copies the given map, so no caller keeps a reference that could change a published
            // snapshot.
            this.configMap = new ConcurrentHashMap<>(configMap);
        }

        Config getConfig(String className) {
            return configMap.get(className);
        }

        Map<String, Config> getAllConfigs() {
            return Collections.unmodifiableMap(new ConcurrentHashMap<>(configMap)); // 返回不可修改的副本
        }

        /**
         * Builds a new cache and leaves this one untouched; compareAndSet depends on that, because
         * it compares snapshot identity.
         */
        ImmutableCache withConfig(String className, Config config) {
            Map<String, Config> newMap = new ConcurrentHashMap<>(configMap);
            newMap.put(className, config);
            return new ImmutableCache(newMap);
        }

        ImmutableCache withoutConfig(String className) {
            Map<String, Config> newMap = new ConcurrentHashMap<>(configMap);
            newMap.remove(className);
            return new ImmutableCache(newMap);
        }
    }

    @Data
    public static class Config {
        private final String className;
        private final String serverName;

        private Config(String className, String serverName) {
            this.className = className;
            this.serverName = serverName;
        }

        public static Config config(String className, String serverName) {
            return new Config(className, serverName);
        }

        public void disable() {
            updateCache(true);
        }

        public void enable() {
            updateCache(false);
        }

        /**
         * Reads a snapshot, derives a new one and tries the swap. If another thread replaced the
         * snapshot in between, the loop starts again from the newer one. Enabling removes the
         * class name whatever server it was disabled for.
         */
        private void updateCache(boolean disable) {
            ImmutableCache currentCache;
            ImmutableCache newCache;

            do {
                currentCache = cacheRef.get();
                if (disable) {
                    newCache = currentCache.withConfig(className, this);
                } else {
                    newCache = currentCache.withoutConfig(className);
                }
            } while (!cacheRef.compareAndSet(currentCache, newCache));
        }

        /**
         * Applies all configs in one swap. When two configs share a class name, the later one
         * wins. With no arguments the swap still happens, with an equal copy.
         */
        public static void batchDisable(Config... configs) {
            ImmutableCache currentCache;
            ImmutableCache newCache;

            do {
                currentCache = cacheRef.get();
                Map<String, Config> newMap = new ConcurrentHashMap<>(currentCache.configMap);
                for (Config config : configs) {
                    newMap.put(config.getClassName(), config);
                }
                newCache = new ImmutableCache(newMap);
            } while (!cacheRef.compareAndSet(currentCache, newCache));
        }

        /**
         * Removes all given class names in one swap; names that aren't present are ignored.
         */
        public static void batchEnable(String... classNames) {
            ImmutableCache currentCache;
            ImmutableCache newCache;

            do {
                currentCache = cacheRef.get();
                Map<String, Config> newMap = new ConcurrentHashMap<>(currentCache.configMap);
                for (String className : classNames) {
                    newMap.remove(className);
                }
                newCache = new ImmutableCache(newMap);
            } while (!cacheRef.compareAndSet(currentCache, newCache));
        }
    }
}
