// Replacement for the ad SDK's common library (com.czhj.sdk.common.models), which can't be had
// here: the load/show state of an ad controller.
package com.czhj.sdk.common.models;

public enum AdStatus {
    AdStatusNone,
    AdStatusLoading,
    AdStatusReady,
    AdStatusPlaying
}
