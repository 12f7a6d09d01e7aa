/*
 * An abstract base with no members, so a Mode value always has to be an instance of some subclass.
 */
package com.torvilor.android.arlosmart.widget.model

abstract class Mode
