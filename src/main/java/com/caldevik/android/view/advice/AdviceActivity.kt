/*
 * Shows the advice screen by inflating its layout, with the rest of its behaviour coming from
 * BaseActivity.
 */
package com.caldevik.android.view.advice

import android.os.Bundle
import com.caldevik.android.view.base.BaseActivity

class AdviceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.caldevik.android.R.layout.activity_advice)
    }
}
