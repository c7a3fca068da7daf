// Stand-in for the Assent library (not served): the outcome of one permission request.
package com.afollestad.assent

/** The asked permissions split into those held and those refused, in the order they were asked. */
class AssentResult(
    val granted: List<Permission>,
    val denied: List<Permission>
) {
    override fun toString() = "AssentResult(granted=$granted, denied=$denied)"
}
