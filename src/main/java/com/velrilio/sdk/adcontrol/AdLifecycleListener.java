package com.velrilio.sdk.adcontrol;

/**
 * The app's life-cycle observer attached to a controller; it is held weakly.
 */
public interface AdLifecycleListener {
}
