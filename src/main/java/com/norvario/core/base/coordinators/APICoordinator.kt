/*
 * Runs HTTP calls on the IO dispatcher through one replaceable OkHttp client: POST reports to a
 * ReturnDelegate, and the suspend getter parses JSON with Gson and falls back to a default
 * instance.
 */
package com.norvario.core.base.coordinators

import com.google.gson.Gson
import com.norvario.core.error.OCVLog
import com.norvario.core.transactions.ReturnDelegate
import kotlinx.coroutines.*
import okhttp3.*
import okhttp3.RequestBody.Companion.toRequestBody

object APICoordinator {

    fun getInstance() = this

    var client = OkHttpClient()

    private suspend fun send(request: Request) = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use {
            // A non-2xx status throws with the message "HTTP <code>", for example "HTTP 500",
            // which POST passes to error.
            check(it.isSuccessful) { "HTTP ${it.code}" }
            it.body!!.string()
        }
    }

    fun POST(url: String, body: String, delegate: ReturnDelegate<String>) {
        // MainScope keeps the callbacks on the main thread; exactly one of receive or error is
        // called.
        MainScope().launch {
            runCatching { send(Request.Builder().url(url).post(body.toRequestBody()).build()) }
                .fold(delegate::receive) { delegate.error(it.message.toString()) }
        }
    }

    suspend fun <T> GetSynchronousClassApiResultOkHttpSet(url: String, xAPIKey: String, cls: Class<T>): T = try {
        Gson().fromJson(send(Request.Builder().url(url).header("X-API-Key", xAPIKey).build()), cls)!!
    } catch (e: Exception) {
        OCVLog.d("APICoordinator", "$url: $e")
        // Any failure, including a null fromJson result, returns a no-argument instance such as
        // MedicationCalculatorFeed() with its default title, so cls needs that constructor.
        cls.getDeclaredConstructor().newInstance()
    }
}
