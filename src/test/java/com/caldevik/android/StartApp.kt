package com.caldevik.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README: ./start), with the backend stand-in: not one of the tests, so the build
 * leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println("Backend stand-in: ${TestBackend.server.baseUrl}")
        println(AppRunner.screen(AppRunner.launch()))
    }
}
