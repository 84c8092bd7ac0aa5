package com.caldevik.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README: ./start): not one of the tests, so the build leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println(AppRunner.screen(AppRunner.launch()))
    }
}
