// Stand-in for the Assent library (not served): only the permissions this app asks for.
package com.afollestad.assent

import android.Manifest

enum class Permission(val value: String) {
    ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE)
}
