/*
 * Robolectric tests that drive the app through its screens. A helper redirects every OkHttp
 * request to a local server and then launches ManifestActivity. waitFor pumps the main looper so
 * coroutines and toasts advance, and screen flattens the visible text. AppTest answers from a
 * MockWebServer queue, while AppStart runs against a server named by system properties and prints
 * the screens.
 */
package com.norvario.core

import android.view.*
import android.view.inputmethod.EditorInfo
import android.widget.*
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.manifest.ManifestActivity
import okhttp3.*
import okhttp3.mockwebserver.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowToast.*

fun launch(host: String, port: Int): ManifestActivity {
    APICoordinator.client = OkHttpClient.Builder().addInterceptor {
        // Only scheme, host and port change, so the path such as "/apps/pin/check/" still reaches
        // the server.
        it.proceed(it.request().newBuilder().url(it.request().url.newBuilder().scheme("http").host(host).port(port).build()).build())
    }.build()
    return Robolectric.buildActivity(ManifestActivity::class.java).setup().get()
}

fun waitFor(done: () -> Boolean) {
    // Polls up to 300 times with 10 ms sleeps, about three seconds, and returns silently on
    // timeout, so callers assert afterwards.
    for (i in 1..300) {
        if (done()) return
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Depth-first, skipping invisible views and all their children, so hidden widgets never reach
 * screen().
 */
fun View.texts(): List<Any> = when {
    visibility != View.VISIBLE -> listOf()
    this is TextView -> listOf(text)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> listOf()
}

fun ManifestActivity.screen() = window.decorView.texts().toString()

fun ManifestActivity.signIn(pin: String) {
    requireViewById<EditText>(R.id.pin_entry).setText(pin)
    requireViewById<View>(R.id.sign_in_btn).performClick()
}

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launch("127.0.0.1", System.getProperty("port", "8000").toInt())
        println(activity.screen())
        // Without a pin property the test ends after the first screen; waitFor { false } just lets
        // the app run for the full timeout.
        activity.signIn(System.getProperty("pin") ?: return)
        waitFor { false }
        println(activity.screen())
    }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = MockWebServer()

    private fun launch(vararg replies: String): ManifestActivity {
        // Replies are served in request order: first the pin check, then the calculator feed.
        replies.forEach { server.enqueue(MockResponse().setBody(it)) }
        return launch(server.hostName, server.port)
    }

    private fun assertToast(count: Int, text: String) {
        waitFor { shownToastCount() == count }
        assertEquals(text, getTextOfLatestToast())
    }

    @Test
    fun blankFailedAndWrongPinsAreRefused() {
        val activity = launch()
        activity.signIn("")
        assertToast(1, "Oops! You left the password field blank...")
        server.enqueue(MockResponse().setResponseCode(500))
        activity.signIn("1111")
        assertToast(2, "Pin Protection - HTTP 500")
        server.enqueue(MockResponse().setBody("PIN incorrect"))
        activity.requireViewById<TextView>(R.id.pin_entry).onEditorAction(EditorInfo.IME_ACTION_GO)
        assertToast(3, "Access Denied: Incorrect Password")
        // Only two requests: the blank pin was refused without contacting the server.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun rightPinOpensTheCalculatorAndIsRemembered() {
        val calculator = "[, in kg, 0 lbs = 0 kg, Dosing]"
        val activity = launch("PIN verified", """{"title": "Dosing"}""")
        activity.signIn("1234")
        waitFor { activity.screen() == calculator }
        assertEquals("/apps/pin/check/ 1234/pin1", server.takeRequest().run { path + " " + body.readUtf8() })
        assertEquals("medcalc-key", server.takeRequest().getHeader("X-API-Key"))
        // The verified pin is stored under the pinID followed by "String".
        assertEquals("1234", activity.preferences.getString("pin1String", null))
        val weight = activity.requireViewById<EditText>(R.id.weight_entry)
        val result = activity.requireViewById<TextView>(R.id.weight_result)
        weight.setText("10")
        assertEquals("10 lbs = 4.5 kg", result.text.toString())
        activity.requireViewById<View>(R.id.kg_box).performClick()
        assertEquals("22.0 lbs = 10 kg", result.text.toString())
        weight.setText("ten")
        assertEquals("0 lbs = ten kg", result.text.toString())

        // Preferences outlive the first activity, so the second launch sends the remembered pin
        // without signIn, as its request body shows.
        val again = launch("PIN verified", """{"title": "Dosing"}""")
        waitFor { again.screen() == calculator }
        assertEquals("1234/pin1 $calculator", server.takeRequest().body.readUtf8() + " " + again.screen())
    }
}
