// Stand-in for Fabric's InitializationCallback: told whether Fabric started.
package io.fabric.sdk.android;

public interface InitializationCallback<T> {

    void success(T fabric);

    void failure(Exception e);
}
