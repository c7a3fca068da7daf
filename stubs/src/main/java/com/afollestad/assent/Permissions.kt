// Stand-in for the Assent library (not served): only askForPermissions, which this app calls.
// Missing permissions are asked for through a headless fragment holding an activity-result launcher.
package com.afollestad.assent

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.assent.rationale.RationaleHandler
import java.util.concurrent.atomic.AtomicInteger

/**
 * Calls [callback] at once when every permission is already held. Otherwise shows the rationale
 * for the missing ones (when a handler is given), asks the user for them, and calls back with the
 * outcome. The activity must be a FragmentActivity (AppCompatActivity is one). [requestCode] is
 * kept for the caller's signature only: the result launcher picks its own code.
 */
@Suppress("UNUSED_PARAMETER")
fun Activity.askForPermissions(
    vararg permissions: Permission,
    requestCode: Int = 20,
    rationaleHandler: RationaleHandler? = null,
    callback: (AssentResult) -> Unit
) {
    val asked = permissions.distinct()
    val missing = asked.filter {
        ContextCompat.checkSelfPermission(this, it.value) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) {
        callback(AssentResult(granted = asked, denied = emptyList()))
        return
    }
    val host = this as? FragmentActivity
        ?: throw IllegalArgumentException("askForPermissions needs a FragmentActivity, got ${javaClass.name}")

    rationaleHandler?.showRationale(missing)

    val fragment = PermissionFragment()
    fragment.request = missing.map { it.value }.toTypedArray()
    fragment.onResult = { answers ->
        // A permission the user was not asked about (the request was cancelled) counts as refused.
        val nowDenied = missing.filter { answers[it.value] != true }
        callback(AssentResult(granted = asked - nowDenied.toSet(), denied = nowDenied))
    }
    host.supportFragmentManager.beginTransaction()
        .add(fragment, "assent_permissions_${requestSerial.incrementAndGet()}")
        .commitAllowingStateLoss()
}

private val requestSerial = AtomicInteger()

/** Asks for [request] once it is created, hands the answers on and removes itself. */
class PermissionFragment : Fragment() {
    internal var request: Array<String> = emptyArray()
    internal var onResult: ((Map<String, Boolean>) -> Unit)? = null

    private val launcher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { answers ->
            val deliver = onResult
            onResult = null
            removeSelf()
            deliver?.invoke(answers)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (onResult == null) {
            // Recreated by the system after the caller was gone: nobody waits for an answer.
            removeSelf()
        } else {
            launcher.launch(request)
        }
    }

    private fun removeSelf() {
        if (isAdded) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }
}
