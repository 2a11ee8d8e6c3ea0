/*
 * Reads the bundled manifest.json asset into an AppManifest and shows the fragment for its first
 * feature in the content area, when the runner resolves one.
 */
package com.norvario.core.manifest

import android.content.Context
import android.os.Bundle
import com.google.gson.Gson
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.AppManifest

class ManifestParser(context: Context) {
    val appManifest: AppManifest? = Gson().fromJson(context.assets.open("manifest.json").reader(), AppManifest::class.java)
}

class ManifestActivity : CoordinatorActivity() {

    var pinFragmentOpeningSuccessfully = false
    val parser by lazy { ManifestParser(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If fromJson yields null this throws; with an empty feature list the runner gets null and
        // nothing is shown.
        val appManifest = parser.appManifest!!
        ManifestActionRunner.getFragmentFromFeature(appManifest.features.firstOrNull(), appManifest, true)
            ?.let { supportFragmentManager.beginTransaction().replace(android.R.id.content, it).commit() }
    }
}
