/*
 * Maps a manifest feature to its fragment, passing the feature and its pin settings as OCVArgs,
 * along with the toolbar flag and analytics id.
 */
package com.norvario.core.manifest.runners

import com.norvario.core.base.BaseFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.medication_calculator.MedicationCalculatorFragment
import com.norvario.core.features.pin_protected_feature.PinProtectedFeatureFragment
import com.norvario.core.models.*
import com.norvario.core.utility.OCVArgs

object ManifestActionRunner {

    fun getInstance() = this

    fun getFragmentFromFeature(feature: FeatureObject?, appManifest: AppManifest, usesToolbar: Boolean): BaseFragment? {
        // Null when no feature is given or its analyticsID is absent from the manifest.
        if (feature == null || appManifest.features.none { it.analyticsID == feature.analyticsID }) return null
        val args = OCVArgs()
        args.putAll(mapOf("analyticsID" to feature.analyticsID, "pinID" to feature.pinID, "rememberPin" to feature.rememberPin, "featureObject" to feature))
        val activity = TransactionCoordinator.activity
        // The pin check comes first. A feature with pinID "pin1" opens the pin screen, whatever
        // its type, until hasCompletedPinProtect is set. After that, "medicationCalculator" opens
        // the calculator and any other type yields null.
        val fragment = when {
            feature.pinID != null && !feature.hasCompletedPinProtect -> PinProtectedFeatureFragment.newInstance(args, activity)
            feature.type == "medicationCalculator" -> MedicationCalculatorFragment.newInstance(args, activity)
            else -> return null
        }
        fragment.usesToolbar = usesToolbar
        fragment.analyticsId = feature.analyticsID
        return fragment
    }
}
