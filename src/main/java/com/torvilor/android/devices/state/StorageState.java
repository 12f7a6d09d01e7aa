/*
 * Describes a device's storage medium, SD or USB, and its status as one of five subclasses. Each
 * subclass fixes whether the storage is usable: Enabled, Recording and LowStorage report
 * available, while Disabled and Abnormal do not. LowStorage also carries how low the space is.
 */
package com.torvilor.android.devices.state;

public abstract class StorageState {

    private Type type;

    public StorageState(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * Each subclass returns a constant, so availability depends only on which subclass was built.
     */
    public abstract boolean isAvailable();

    public enum Type {
        SD,
        USB
    }

    public static class Disabled extends StorageState {
        public Disabled(Type type) {
            super(type);
        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    }

    public static class Enabled extends StorageState {
        public Enabled(Type type) {
            super(type);
        }

        @Override
        public boolean isAvailable() {
            return true;
        }
    }

    public static class Recording extends StorageState {
        public Recording(Type type) {
            super(type);
        }

        @Override
        public boolean isAvailable() {
            return true;
        }
    }

    public static class Abnormal extends StorageState {
        public Abnormal(Type type) {
            super(type);
        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    }

    public static class LowStorage extends StorageState {

        public enum Level {
            LOW,
            VERY_LOW
        }

        private Level level;

        public LowStorage(Type type, Level level) {
            super(type);
            this.level = level;
        }

        public Level getLevel() {
            return level;
        }

        /**
         * Low storage still counts as usable, so callers that need the warning must read getLevel.
         */
        @Override
        public boolean isAvailable() {
            return true;
        }
    }
}
