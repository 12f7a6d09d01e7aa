// Stand-in for the view properties that the kotlin-android-extensions Gradle plugin (not available
// to Maven, removed in Kotlin 1.8) made for layout setup_gateway_selection_item: each looks its view
// up by id under the View it is read on.
package kotlinx.android.synthetic.main.setup_gateway_selection_item.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.torvilor.android.R

val View.setup_base_selection_image: ImageView
    get() = findViewById<ImageView>(R.id.setup_base_selection_image)!!

val View.setup_base_selection_name: TextView
    get() = findViewById<TextView>(R.id.setup_base_selection_name)!!

val View.setup_base_selection_progress_bar: ProgressBar
    get() = findViewById<ProgressBar>(R.id.setup_base_selection_progress_bar)!!

val View.setup_base_selection_status_textview: TextView
    get() = findViewById<TextView>(R.id.setup_base_selection_status_textview)!!

val View.setup_base_selection_image_next: ImageView
    get() = findViewById<ImageView>(R.id.setup_base_selection_image_next)!!
