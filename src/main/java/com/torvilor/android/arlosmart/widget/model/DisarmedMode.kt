/*
 * Another Mode subtype without members, told apart from the others only by its class.
 */
package com.torvilor.android.arlosmart.widget.model

class DisarmedMode : Mode()
