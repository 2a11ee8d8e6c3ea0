/*
 * Holds the current CoordinatorActivity and writes Java-serialized values to its private files,
 * one file per type and id pair, replacing any earlier value.
 */
package com.norvario.core.base.coordinators

import android.content.Context
import com.norvario.core.base.CoordinatorActivity
import java.io.*
import java.net.URLEncoder

object TransactionCoordinator {

    lateinit var activity: CoordinatorActivity

    fun getInstance() = this

    fun cache(type: String, id: String, value: Serializable) {
        // URL-encoding keeps separators out of the file name: id "a/b" becomes "a%2Fb".
        val fileName = activity.packageName + "_" + URLEncoder.encode(type, "UTF-8") + "_" + URLEncoder.encode(id, "UTF-8")
        ObjectOutputStream(activity.openFileOutput(fileName, Context.MODE_PRIVATE)).use { it.writeObject(value) }
    }
}
