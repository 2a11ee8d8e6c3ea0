/*
 * Host activity that registers itself as TransactionCoordinator.activity, overlays a centered
 * progress spinner until stopLoading hides it, and offers private preferences named after the
 * package.
 */
package com.norvario.core.base

import android.os.Bundle
import android.view.*
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.*
import androidx.fragment.app.FragmentActivity
import com.norvario.core.base.coordinators.TransactionCoordinator

open class CoordinatorActivity : FragmentActivity() {

    val preferences by lazy { getSharedPreferences(packageName, MODE_PRIVATE)!! }
    private val loading by lazy { ProgressBar(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before a subclass builds fragments, since ManifestActionRunner reads this
        // field.
        TransactionCoordinator.activity = this
        addContentView(loading, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * runOnUiThread lets background callers show toasts.
     */
    fun displayToast(message: String) = runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }

    fun stopLoading() { loading.visibility = View.GONE }
}
