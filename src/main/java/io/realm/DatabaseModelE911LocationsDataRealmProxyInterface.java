/*
 * Accessor contract through which copy, update and JSON code read and write both model fields.
 */
package io.realm;

public abstract interface DatabaseModelE911LocationsDataRealmProxyInterface
{
  public abstract String realmGet$locationsJSON();

  public abstract String realmGet$userId();

  public abstract void realmSet$locationsJSON(String value);

  public abstract void realmSet$userId(String value);
}
