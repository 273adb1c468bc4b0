/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric SDK), which is not served: the type that
 * Fabric.with takes.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
