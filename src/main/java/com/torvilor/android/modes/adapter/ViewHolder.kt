/*
 * Caches a row's child views so the adapter looks them up once; each field must be assigned before
 * it is read.
 */
package com.torvilor.android.modes.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

class ViewHolder {
    lateinit var textName: TextView
    lateinit var textStatus: TextView
    lateinit var textActive: TextView
    lateinit var imageIcon: ImageView
    lateinit var imageController: ImageView
    lateinit var infoContainer: View
}
