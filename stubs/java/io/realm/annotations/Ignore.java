/*
 * Stand-in for the Realm database (native librealm-jni, not loadable here): marks a field that is
 * not stored, so copies taken from the store leave it at its default.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
