/*
 * Builds a developer dialog where the user picks a server environment URL from a spinner or types
 * a custom one, sets two debug switches, and adjusts extra options supplied by builders. On
 * creation it reads saved values from the "Phoenix" shared preferences and uses the singleton's
 * current URL when none is saved, then preselects the matching spinner entry. Picking a preset
 * label rewrites and locks the URL field, while "Custom" unlocks it for typing. The OK button
 * writes the field and switches to preferences and the singleton, resets device support and
 * applies each option; the other button dumps logcat to a cache file and shares it.
 */
package com.torvilor.android.widget

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import com.torvilor.android.R
import com.torvilor.android.setup.DeviceSupport
import com.torvilor.android.utils.AppSingleton
import com.torvilor.android.utils.Constants
import com.torvilor.android.utils.VuezoneModel
import com.torvilor.android.utils.developer.base.DeveloperOptionBuilder
import com.torvilor.android.utils.developer.muteperiod.MutePeriodOptionBuilder

import java.io.File
import java.io.IOException

class EnvironmentDialog : DialogFragment() {
    private val TAG: String = EnvironmentDialog::class.java.simpleName

    /**
     * Each builder yields an option whose view is added below the switches and whose apply() runs
     * on OK, so adding a builder here adds it in both places.
     */
    private val optionBuilders: List<DeveloperOptionBuilder<*>> = listOf(
            MutePeriodOptionBuilder()
    )

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val scrollView = ScrollView(context)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        scrollView.addView(layout)
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val spin = Spinner(context)

        // The labels matched below ("Prod", "Dev", "Custom" and the rest) must equal entries of
        // the environment_urls array, or getPosition returns -1 and the listener falls through to
        // its else branch.
        val adapter = ArrayAdapter<String>(context!!, android.R.layout.simple_spinner_item, resources.getStringArray(R.array.environment_urls))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spin.adapter = adapter
        spin.layoutParams = params
        layout.addView(spin)

        val px = PixelUtil.dpToPx(context, 10)
        val editUrl = EditText(context)
        editUrl.hint = "Enviroment URL"
        editUrl.layoutParams = params
        editUrl.setPadding(px, px, px, px)
        editUrl.setLines(1)
        editUrl.setSingleLine()
        // The field starts locked so it only shows a preset URL; the spinner listener unlocks it
        // only for "Custom".
        editUrl.isEnabled = false
        layout.addView(editUrl)

        val switchDebugStrings = Switch(context)
        switchDebugStrings.text = "Debug Strings with Long Touch"
        switchDebugStrings.setLayoutParams(params)
        switchDebugStrings.setPadding(px, px * 2, px, px)
        layout.addView(switchDebugStrings)

        val switchConsoleDebug = Switch(context)
        switchConsoleDebug.text = "Enable Webview Console Debugging"
        switchConsoleDebug.setLayoutParams(params)
        switchConsoleDebug.setPadding(px, px * 2, px, px)
        layout.addView(switchConsoleDebug)

        // Options are built once here and captured by the OK listener, so apply() runs on the same
        // instances whose views are shown.
        val options = optionBuilders.map { it.build(context!!) }
        options.forEach {
            layout.addView(it.view)
        }

        val prefs = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
        // A saved URL wins; the singleton's URL is read only when the preference was never
        // written.
        var url: String? = prefs.getString(Constants.PREFERENCES_NAMES.url.name, null)

        switchDebugStrings.isChecked = prefs.getBoolean(Constants.PREFERENCES_NAMES.debugStrings.name, false)
        switchConsoleDebug.isChecked = prefs.getBoolean(Constants.PREFERENCES_NAMES.consoleDebug.name, false)

        if (url == null) {
            url = AppSingleton.getInstance().vuezoneUrl
        }

        url?.let {
            // Known server URLs map to their label's index; any other URL falls back to the last
            // array entry, so a typed address selects position adapter.count - 1.
            val spinnerPosition = when (it) {
                getString(R.string.server_prod) -> adapter.getPosition("Prod")
                getString(R.string.server_dev) -> adapter.getPosition("Dev")
                getString(R.string.server_firmwaredev) -> adapter.getPosition("Firmware Dev")
                getString(R.string.server_vznotify) -> adapter.getPosition("VzNotify")
                getString(R.string.server_qa) -> adapter.getPosition("QA")
                getString(R.string.server_qa2) -> adapter.getPosition("QA2")
                getString(R.string.server_qa3) -> adapter.getPosition("QA3")
                getString(R.string.server_beta) -> adapter.getPosition("Staging")
                getString(R.string.server_dev2) -> adapter.getPosition("Dev2")
                else -> adapter.count - 1
            }
            // Index 0 is already the spinner's default, and -1 from a missing label must not be
            // passed to setSelection, so only positive positions are applied.
            if (spinnerPosition > 0) {
                spin.setSelection(spinnerPosition)
            }
            // The resolved URL is shown even when it matches no preset, so a custom address
            // reappears when the dialog is reopened.
            editUrl.setText(url)
        }
        spin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>, arg1: View, arg2: Int, arg3: Long) {
                // The label is read from the row's view, which works because simple_spinner_item
                // inflates a TextView.
                val envSelected = (arg1 as TextView).text.toString()
                var url = ""
                var updateUrl = true

                // "Staging" and "Beta" both resolve to server_beta; "Custom" unlocks the field
                // without touching its text, and unknown labels leave the field as it was.
                when (envSelected) {
                    "Prod" -> url = getString(R.string.server_prod)
                    "Dev" -> url = getString(R.string.server_dev)
                    "Dev2" -> url = getString(R.string.server_dev2)
                    "Firmware Dev" -> url = getString(R.string.server_firmwaredev)
                    "VzNotify" -> url = getString(R.string.server_vznotify)
                    "QA" -> url = getString(R.string.server_qa)
                    "QA2" -> url = getString(R.string.server_qa2)
                    "QA3" -> url = getString(R.string.server_qa3)
                    "Staging" -> url = getString(R.string.server_beta)
                    "Beta" -> url = getString(R.string.server_beta)
                    "Custom" -> {
                        editUrl.isEnabled = true
                        updateUrl = false
                    }
                    else -> updateUrl = false
                }
                // Only preset labels overwrite the text and relock the field, so switching from
                // "Custom" back to a preset discards the typed URL.
                if (updateUrl) {
                    editUrl.setText(url)
                    editUrl.isEnabled = false
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {}
        }
        builder.setNegativeButton(getString(R.string.email_the_log), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                try {
                    // A millisecond timestamp keeps each export in its own file instead of
                    // overwriting the last one.
                    val fileName = "logcat_" + System.currentTimeMillis() + ".txt"
                    val outputFile = File(context?.externalCacheDir, fileName)

                    // "-d" dumps the current buffer and exits, and waitFor blocks until the file
                    // is complete before it is attached.
                    Runtime.getRuntime().exec("logcat -d -v threadtime -f " + outputFile.absolutePath).waitFor()
                    // getUriForFile needs this authority to match a FileProvider declared for the
                    // app whose paths cover the external cache directory.
                    val attachFileUri = FileProvider.getUriForFile(context!!, "com.torvilor.android.log_file_provider", outputFile)
                    val shareIntent = Intent(Intent.ACTION_SEND)

                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Logcat file From Android Device")
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Log file Attached")
                    shareIntent.putExtra(Intent.EXTRA_STREAM, attachFileUri)
                    startActivity(Intent.createChooser(shareIntent, "Send mail..."))
                } catch (e: IOException) {
                    // If logcat cannot be started, the error is logged and the dialog closes
                    // without sharing anything.
                    Log.e(TAG, "Error trying to send log file")
                }
            }

        })
        builder.setNeutralButton(getString(android.R.string.ok), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                // The singleton's URL changes immediately as well as being persisted; the text is
                // stored as typed, even when empty.
                AppSingleton.getInstance().vuezoneUrl = editUrl.text.toString()
                val prefs = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putString(Constants.PREFERENCES_NAMES.url.name, editUrl.text.toString())
                editor.putBoolean(Constants.PREFERENCES_NAMES.debugStrings.name, switchDebugStrings.isChecked)
                editor.putBoolean(Constants.PREFERENCES_NAMES.consoleDebug.name, switchConsoleDebug.isChecked)
                // commit writes synchronously, so the saved values are on disk before device
                // support is reset below.
                editor.commit()

                // The debug string flag and device support reset follow the save, and the builder
                // options are applied last.
                VuezoneModel.setDebugStrings(switchDebugStrings.isChecked)
                DeviceSupport.getInstance().reset()

                options.forEach { it.apply() }
            }
        })

        builder.setTitle("Select environment")
        builder.setView(scrollView)
        return builder.create()
    }
}
