/*
 * Stand-in for the Realm database (native librealm-jni, not loadable here): marks the field whose
 * value identifies a row, used by copyToRealmOrUpdate and insertOrUpdate to find the row to replace.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
