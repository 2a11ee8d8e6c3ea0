/*
 * Gates a feature behind a PIN: the entered PIN is posted with the feature's pinID to a checking
 * service, and on a verified reply the protected feature's fragment is added as a child while the
 * PIN entry view is hidden. onViewInflated wires the UI and, when rememberPin is set, first tries
 * a PIN cached earlier for this feature. logIn sets the activity's pinFragmentOpeningSuccessfully
 * flag for the duration of a check, and the sign-in button skips logIn while it is true, so
 * repeated taps do not start parallel checks. A verified PIN is saved to preferences and cached
 * through TransactionCoordinator under "pinProtectedFeature" and the feature ID, the same pair
 * readCachedPin uses for its file name.
 */
package com.norvario.core.features.pin_protected_feature

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.FragmentContainerView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import java.io.ObjectInputStream
import java.net.URLEncoder
import kotlin.jvm.JvmStatic

class PinProtectedFeatureFragment: OCVFragment() {

    /**
     * Filled from the "analyticsID" argument and used as the key for the cached PIN.
     */
    var featureID: String = ""
    private val TAG = "PinProtectedFeatureFragment - "

    /**
     * Looked up lazily on first use, so these must not be touched before the layout is inflated.
     */
    private val signInBtn by lazy { findViewById(R.id.sign_in_btn) as Button }
    private val pinEntry by lazy { findViewById(R.id.pin_entry) as EditText }
    private val fraggyContainer by lazy { findViewById(R.id.fraggy_container) as FragmentContainerView }
    private val pinView by lazy { findViewById(R.id.pin_protect_view) as LinearLayout }

    override fun setLayoutID() {
        layoutID = R.layout.pin_protected_feature_frag
    }

    override fun onViewInflated() {
        // Panning instead of resizing keeps the PIN field visible above the keyboard.
        mAct.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // A missing "analyticsID" argument is null here, and the cast to String then throws.
        this.featureID = this.arguments.get("analyticsID") as String

        // Reads the pin cached for this feature, or null when there is none or it cannot be read.
        fun readCachedPin(): String? {
            val coordinator = TransactionCoordinator.getInstance()
            // URL encoding turns the feature ID into one file name segment, e.g. featureID "a b"
            // becomes "a+b", giving "<package>_pinProtectedFeature_a+b".
            val fileName = coordinator.activity.packageName + "_" +
                    URLEncoder.encode("pinProtectedFeature", "UTF-8") + "_" +
                    URLEncoder.encode(this.featureID, "UTF-8")
            return try {
                // use closes both streams whether reading succeeds or throws.
                coordinator.activity.openFileInput(fileName).use { fileStream ->
                    ObjectInputStream(fileStream).use { objectStream ->
                        val cached = objectStream.readObject()
                        // A non-String object is turned into an exception so the catch below maps
                        // it to null, the same as a missing file.
                        if (cached !is String) {
                            throw ClassCastException("Expected ${String::class}, found ${cached::class}")
                        }
                        cached
                    }
                }
            } catch (e: Exception) {
                // Every failure, including no cache file yet, is logged and yields null instead of
                // propagating.
                OCVLog.d("Mobilo - Caching Error", "Couldn't read cache for " +
                        URLEncoder.encode("pinProtectedFeature") + "_" + URLEncoder.encode(this.featureID))
                null
            }
        }

        //check for other cached pin.
        if (this.arguments.get("rememberPin") != null && this.arguments.get("rememberPin") != false){
            // Any rememberPin value other than null or false enables the automatic attempt; the
            // cache file is read again to get the PIN passed to logIn.
            if (readCachedPin() != null){

                logIn(readCachedPin()!!)
            }
        }

        // Hides the keyboard, then either starts a check or warns about a blank PIN.
        signInBtn.setOnClickListener {
            val imm: InputMethodManager = mAct.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(mAct.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            val userPin = pinEntry.text.trim().toString()

            if (userPin.isNotEmpty()){
                // Skipped while a previous check is still pending.
                if (!(mAct as ManifestActivity).pinFragmentOpeningSuccessfully){
                    logIn(userPin)
                }
            }
            if (userPin.isEmpty()){
                Toast.makeText(requireContext(), "Oops! You left the password field blank...", Toast.LENGTH_LONG).show()
                Log.d(TAG, "onClick: Password was left blank")
            }
        }

        // Enter or the IME Go action with non-empty text follows the same path as the button;
        // returning false leaves the event unconsumed.
        pinEntry.setOnEditorActionListener { _, actionId, event ->

            var userPin = pinEntry.text.trim().toString()

            if (userPin.isNotEmpty()){
                if(((event != null && (event.keyCode == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_GO))) {
                    signInBtn.callOnClick()
                }
            }
            false
        }

        // Tapping outside the field dismisses the keyboard and drops focus from the PIN entry.
        pinView.setOnClickListener {
            val inputMethodManager = mAct.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (inputMethodManager.isAcceptingText) {
                mAct.currentFocus?.let { inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0) }
            }
            pinEntry.clearFocus()
        }

    }

    /**
     * Sends the PIN for checking and, on success, swaps the PIN view for the protected feature's
     * fragment.
     */
    private fun logIn(userPin: String){

        (mAct as ManifestActivity).pinFragmentOpeningSuccessfully = true

        // Without a pinID no request is sent; only a toast and a log entry result.
        if (this.arguments.get("pinID") != null){

            val apiAccessURL = "https://api.pincheck.example/apps/pin/check/"

            // The body is "<pin>/<pinID>", e.g. PIN "1234" and pinID 42 give "1234/42".
            APICoordinator.getInstance().POST(apiAccessURL, "${userPin}/${this.arguments.get("pinID")}", object : ReturnDelegate<String>(){
                override fun receive(value: String) {
                    // Success is detected only by the substring "PIN verified" in the reply; any
                    // other reply counts as a wrong PIN.
                    if (value.contains("PIN verified")){

                        // save user pin to access again
                        mAct.preferences.edit().putString("${this@PinProtectedFeatureFragment.arguments.get("pinID")}String", userPin).apply()

                        // The fragment transaction and view changes are posted to the UI thread.
                        mAct.runOnUiThread {

                            // update featureObject to know the user has completed pin protected.
                            val feature = this@PinProtectedFeatureFragment.arguments.get("featureObject") as FeatureObject?
                            feature?.let {
                                // The flag is set on the argument's FeatureObject before its
                                // fragment is built.
                                feature.hasCompletedPinProtect = true
                            }

                            val frag = ManifestActionRunner
                                .getInstance()
                                .getFragmentFromFeature(feature, (mAct as ManifestActivity).parser.appManifest!!, this@PinProtectedFeatureFragment.usesToolbar)

                            // The child is added only when the fragment has no saved state and a
                            // fragment was found; otherwise the not-found toast is shown.
                            if (this@PinProtectedFeatureFragment.savedInstanceState == null && frag != null){
                                frag.analyticsId = ""
                                this@PinProtectedFeatureFragment.childFragmentManager.beginTransaction().add(R.id.fraggy_container, frag).commit()
                                fraggyContainer.visibility = View.VISIBLE
                                pinView.visibility = View.GONE

                                //Cache users access
                                TransactionCoordinator.getInstance()
                                    .cache("pinProtectedFeature", this@PinProtectedFeatureFragment.featureID, userPin)

                                mAct.stopLoading()
                            } else {
                                Toast.makeText(mAct, "Pin Protection cannot find feature within the FeatureSet", Toast.LENGTH_LONG).show()
                                Log.e(TAG, "logIn() - receive: frag is null (cannot find feature within manifest)")
                            }

                        }

                        (mAct as ManifestActivity).pinFragmentOpeningSuccessfully = false

                    } else {
                        mAct.displayToast("Access Denied: Incorrect Password")
                        (mAct as ManifestActivity).pinFragmentOpeningSuccessfully = false
                    }
                }

                // On a request error the message is shown and the pending flag is cleared, so the
                // button can retry.
                override fun error(error: String) {
                    Toast.makeText(mAct, "Pin Protection - $error", Toast.LENGTH_LONG).show()
                    Log.d(TAG, "logIn() - error: $error")
                    (mAct as ManifestActivity).pinFragmentOpeningSuccessfully = false
                }

            })
        } else {
            Toast.makeText(mAct, "Pin Protection - pinID is not setup in manifest", Toast.LENGTH_LONG).show()
            Log.d(TAG, "logIn() - error: pinID is not setup in manifest")
        }
    }

    /**
     * Clicks are handled by the listeners set in onViewInflated.
     */
    override fun onClick(v: View?) {

    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment =
            PinProtectedFeatureFragment().apply {
                setCoordinatorAct(activity)
                // The OCVArgs are stored as a Serializable under "args" in the fragment's argument
                // Bundle.
                val bundle = Bundle().apply {
                    putSerializable("args", args)
                }
                setArguments(bundle)
            }
    }
}
