/*
 * A Mode subtype with no members of its own, so its class alone sets it apart.
 */
package com.torvilor.android.arlosmart.widget.model

class ArmedMode : Mode()
