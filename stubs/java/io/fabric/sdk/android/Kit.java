// Stand-in for Fabric's Kit (io.fabric.sdk.android): a component Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
