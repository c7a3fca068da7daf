// Stand-in for the Anko library (not served): only the dialog members this app calls
// (alert with yes/no buttons, and a list selector), built on android.app.AlertDialog.
@file:Suppress("DEPRECATION")

package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.fragment.app.Fragment

/** A dialog being put together; [show] builds and shows it. */
interface AlertBuilder<D : DialogInterface> {
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: D) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: D) -> Unit)
    fun show(): D
}

/** Adds the platform's "yes" button. */
fun <D : DialogInterface> AlertBuilder<D>.yesButton(handler: (dialog: D) -> Unit) =
    positiveButton(android.R.string.yes, handler)

/** Adds the platform's "no" button. */
fun <D : DialogInterface> AlertBuilder<D>.noButton(handler: (dialog: D) -> Unit) =
    negativeButton(android.R.string.no, handler)

private class PlatformAlertBuilder(context: Context) : AlertBuilder<DialogInterface> {
    val builder = AlertDialog.Builder(context)

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): DialogInterface = builder.show()
}

/** A message dialog with an optional title; [init] adds the buttons. Call show() on the result. */
fun Context.alert(
    message: Int,
    title: Int? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    val alert = PlatformAlertBuilder(this)
    alert.builder.setMessage(message)
    if (title != null) alert.builder.setTitle(title)
    init?.invoke(alert)
    return alert
}

/** Shows a list dialog over the fragment's activity; [onClick] gets the dialog and the chosen index. */
fun Fragment.selector(
    title: CharSequence?,
    items: List<CharSequence>,
    onClick: (DialogInterface, Int) -> Unit
) {
    AlertDialog.Builder(requireActivity())
        .setTitle(title)
        .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
        .show()
}
