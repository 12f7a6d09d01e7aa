/*
 * Stand-in for the Realm database (native librealm-jni, not loadable here): names the store a
 * Realm opens. The store lives in memory for the life of the process, one per name.
 */
package io.realm;

public class RealmConfiguration {

    public static final String DEFAULT_REALM_NAME = "default.realm";

    final String name;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
    }

    /**
     * The schema version is accepted for the callers' sake; a store that lives in memory never
     * needs a migration.
     */
    public static class Builder {
        private String name = DEFAULT_REALM_NAME;

        public Builder() {
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
