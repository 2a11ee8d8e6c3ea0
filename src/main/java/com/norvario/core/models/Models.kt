/*
 * Gson targets for the manifest and calculator feed; FeatureObject is Serializable so it can
 * travel in OCVArgs through a Bundle.
 */
package com.norvario.core.models

import java.io.Serializable

class AppManifest(val features: List<FeatureObject>)

class FeatureObject(val type: String, val analyticsID: String, val pinID: String?, val rememberPin: Boolean, val url: String, val xAPIKey: String) : Serializable {
    var hasCompletedPinProtect = false
}

class MedicationCalculatorFeed(val title: String = "")
