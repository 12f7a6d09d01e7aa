/*
 * A Mode subtype with no members, set apart from its siblings only by its class.
 */
package com.torvilor.android.arlosmart.widget.model

class GeofencingMode : Mode()
