/*
 * A Mode subtype without members, distinct from its siblings only by its runtime class.
 */
package com.torvilor.android.arlosmart.widget.model

class ScheduleMode : Mode()
