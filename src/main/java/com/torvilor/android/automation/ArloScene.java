package com.torvilor.android.automation;

/**
 * A scene of an automation location; ArloLocation keeps them by id.
 */
public class ArloScene {
}
