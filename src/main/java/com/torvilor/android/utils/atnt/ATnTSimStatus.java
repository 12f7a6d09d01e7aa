package com.torvilor.android.utils.atnt;

/**
 * Values delivered through ATnTSimStatusRequestCallback.onATnTSimStatusReceived.
 */
public enum ATnTSimStatus {
    IN_USE, /**< SIM is in use. */
    AVAILABLE, /**< SIM is available. */
    UNAVAILABLE, /**< SIM is unavailable. */
    INVALID /**< Invalid SIM. */
}
