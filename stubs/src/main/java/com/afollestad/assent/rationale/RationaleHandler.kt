// Stand-in for the Assent library (not served): the rationale handler this app builds.
// Material's Snackbar is not on the class path, so the rationale is shown as a Toast.
package com.afollestad.assent.rationale

import android.app.Activity
import android.view.View
import android.widget.Toast
import com.afollestad.assent.Permission

/** Holds one explanation per permission, shown before those permissions are asked for. */
class RationaleHandler internal constructor(
    private val activity: Activity,
    private val root: View
) {
    private val messages = LinkedHashMap<Permission, Int>()

    fun onPermission(permission: Permission, message: Int) {
        messages[permission] = message
    }

    /** Shows the explanations recorded for [permissions] (each distinct text once), if any. */
    internal fun showRationale(permissions: List<Permission>) {
        val texts = permissions.mapNotNull { messages[it] }.distinct().map { activity.getString(it) }
        if (texts.isEmpty()) return
        Toast.makeText(root.context, texts.joinToString("\n"), Toast.LENGTH_LONG).show()
    }
}

/** The [root] view is only the place the rationale is shown from; [init] records the messages. */
fun createSnackBarRationale(
    activity: Activity,
    root: View,
    init: RationaleHandler.() -> Unit
): RationaleHandler = RationaleHandler(activity, root).apply(init)
