/*
 * Stand-in for permissions-kt (com.sembozdemir.permissionskt), which no registry serves: a small
 * DSL over the framework's runtime permission requests.
 */
package com.sembozdemir.permissionskt

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * One request for a set of permissions and what to do with its answer.
 */
class PermissionsRequest internal constructor(internal val activity: Activity, private val permissions: Array<out String>) {
    private val requestCode = nextRequestCode++
    private var granted: () -> Unit = {}
    private var denied: (Array<out String>) -> Unit = {}
    private var rationale: (PermissionsRequest) -> Unit = { it.retry() }
    private var neverAskAgain: (Array<out String>) -> Unit = {}

    fun onGranted(block: () -> Unit) {
        granted = block
    }

    fun onDenied(block: (Array<out String>) -> Unit) {
        denied = block
    }

    fun onShowRationale(block: (PermissionsRequest) -> Unit) {
        rationale = block
    }

    fun onNeverAskAgain(block: (Array<out String>) -> Unit) {
        neverAskAgain = block
    }

    /**
     * Asks the system for the permissions; the answer comes back through handlePermissionsResult.
     */
    fun retry() {
        pendingRequests[requestCode] = this
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    internal fun start() {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        when {
            missing.isEmpty() -> granted()
            missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } -> rationale(this)
            else -> retry()
        }
    }

    internal fun onResult(permissions: Array<out String>, grantResults: IntArray) {
        val refused = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        when {
            permissions.isNotEmpty() && refused.isEmpty() -> granted()
            refused.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                neverAskAgain(refused.toTypedArray())
            else -> denied(refused.toTypedArray())
        }
    }
}

private var nextRequestCode = 1
private val pendingRequests = HashMap<Int, PermissionsRequest>()

fun Activity.askPermissions(vararg permissions: String, init: PermissionsRequest.() -> Unit) {
    PermissionsRequest(this, permissions).apply(init).start()
}

/**
 * To be called from the activity's onRequestPermissionsResult.
 */
fun handlePermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    pendingRequests.remove(requestCode)?.takeIf { it.activity === activity }?.onResult(permissions, grantResults)
}
