/*
 * Shows a frameless dialog with a title, an image, a subtitle, a main button, an optional
 * secondary link and an optional close cross. createNewInstance stores title, subtitle and
 * drawable id in the arguments bundle, and onCreate reads them back. onCreateView wraps the view
 * from createLayout in a FrameLayout, and onConfigurationChanged rebuilds that view inside the
 * same frame. Callers set the buttons and dismissListener as plain properties. Subclasses change
 * what appears by overriding showCrossButton and secondaryAlertButton.
 */
package com.torvilor.android.widget.dialog

import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.torvilor.android.R
import com.torvilor.android.utils.alert.AlertButton
import com.torvilor.android.widget.ArloButton
import com.torvilor.android.widget.ArloTextView

abstract class ImageAlertDialogFragment : DialogFragment() {

    /***********************************************/
    /** Public Fields
     */
    /***********************************************/

    var dismissListener: DialogInterface.OnDismissListener? = null
    /**
     * Its text labels the main button, and its listener runs with which = 0 before the dialog
     * closes; it is read again each time createLayout runs.
     */
    var mainAlertButton: AlertButton? = null
    /**
     * Open so subclasses can supply a fixed button; when it is null, the secondary view is GONE.
     */
    open var secondaryAlertButton: AlertButton? = null

    /***********************************************/
    /** Private Fields
     */
    /***********************************************/

    private var title: String? = null
    private var subtitle: String? = null
    private var drawableId:Int? = null
    /**
     * Outer container kept so onConfigurationChanged can swap in a fresh layout; it is assigned in
     * onCreateView, so touching it earlier throws.
     */
    private lateinit var frameLayout: FrameLayout

    /***********************************************/
    /** Override Methods
     */
    /***********************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Arlogreen)
        title = arguments?.getString(TITLE)
        subtitle = arguments?.getString(SUBTITLE)
        // getInt yields 0 for a missing key, so drawableId is null only when the arguments bundle
        // itself is null.
        drawableId = arguments?.getInt(DRAWABLE_ID)

        if (title==null || drawableId==null  ){
            dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clears the window background so only the inflated layout shows under the frameless
        // style.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    // Called to have the fragment instantiate its user interface view.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Return layout inflated and customized.
        frameLayout = FrameLayout(activity!!)
        frameLayout.addView(createLayout(container))
        return frameLayout
    }

    private fun createLayout(container: ViewGroup?): View {
        val view = View.inflate(activity, R.layout.smart_dialog_layout,container)

        val titleTextView = view.findViewById<ArloTextView>(R.id.smartDialogTitle)
        titleTextView?.text = title

        val imageView = view.findViewById<ImageView>(R.id.smartDialogImage)
        imageView?.setImageResource(drawableId!!)

        val subtitleTextView = view.findViewById<ArloTextView> (R.id.smartDialogSubtitle)
        subtitleTextView?.text = subtitle
        // Size is applied in pixels from the dimension resource and replaces whatever text size
        // the layout sets.
        subtitleTextView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextView.resources.getDimensionPixelSize(R.dimen.text_size_medium).toFloat())

        val crossButton = view.findViewById<ImageView>(R.id.smartDialogCrossButton)
        // Visibility comes from the overridable hook: GONE here, VISIBLE in subclasses that return
        // it.
        crossButton?.visibility = showCrossButton()
        crossButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view:View){
                dismiss()
            }
        })

        val mainButton = view.findViewById<ArloButton>(R.id.smartDialogMainButton)
        mainButton?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view:View){
                // The listener runs first, then dismiss, which in turn reaches onDismiss and
                // dismissListener.
                mainAlertButton?.buttonClickListener?.onClick(dialog, 0)
                dismiss()
            }
        })
        mainButton?.text = mainAlertButton?.buttonText

        val secondaryButton =  view.findViewById<ArloTextView> (R.id.smartDialogSecondaryButton)
        secondaryButton?.visibility = if (secondaryAlertButton==null) View.GONE else View.VISIBLE
        secondaryButton?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view:View){
                // Unlike the main button, this does not dismiss, so the dialog stays open after
                // the listener runs.
                secondaryAlertButton?.buttonClickListener?.onClick(dialog, 0)
            }
        })
        secondaryButton?.text = secondaryAlertButton?.buttonText

        return view;
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Forwarded after the base handling, so the listener hears about closes from the main
        // button, the cross or the system alike.
        dismissListener?.onDismiss(dialog)
    }

    override fun onConfigurationChanged(newConfig: Configuration?){
        super.onConfigurationChanged(newConfig)
        frameLayout.removeAllViews()
        // Inflated with a null container so the new view is returned rather than attached; title,
        // subtitle and buttons are re-read from the current fields.
        frameLayout.addView(createLayout(null))
    }

    /***********************************************/
    /** Public Methods
     */
    /***********************************************/

    open fun showCrossButton():Int{
        return View.GONE
    }

    /***********************************************/
    /** Companion
     */
    /***********************************************/

    companion object {

        @JvmStatic
        inline fun <reified T : DialogFragment> createNewInstance(title:String, subtitle: String, drawableId: Int): T {
           // T needs a public no-argument constructor; the arguments are attached here so onCreate
           // finds them when the fragment starts.
           val fragment = T::class.java.newInstance()
            fragment?.arguments = Bundle(3)
            fragment?.arguments?.putString(TITLE, title)
            fragment?.arguments?.putString(SUBTITLE, subtitle)
            fragment?.arguments?.putInt(DRAWABLE_ID, drawableId)

            return fragment
        }

        /**
         * Bundle keys written by createNewInstance and read back in onCreate.
         */
        const val SUBTITLE = "com.torvilor.android.DESCRIPTION"
        const val TITLE = "com.torvilor.android.TITLE"
        const val DRAWABLE_ID = "com.torvilor.android.BACKGROUND_IMAGE"
    }

}
