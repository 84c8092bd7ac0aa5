/*
 * Hosts the no-available-agent screen for a given type. When retry is tapped, it finishes with
 * RESULT_OK and a boolean "result" extra that tells the caller whether the retry was a call (true)
 * or a chat (false).
 */
package com.caldevik.android.view.no_agent_available

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.caldevik.android.R
import com.caldevik.android.view.base.BaseActivity

class NoAvailableAgentActivity : BaseActivity(), NoAvailableAgentFragment.AvailabilityFragmentInterAction {
    override fun onClickRetry(fromCall: Boolean) {
        val intent = Intent()
        intent.putExtra("result", fromCall)
        setResult(Activity.RESULT_OK, intent)

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default)

        val type = intent.getStringExtra("type")

        // The type extra must be present, and createIntent always sets it.
        addFragment(NoAvailableAgentFragment.newInstance(type!!))
    }

    companion object {

        fun createIntent(context: Context?, type: String): Intent {
            val intent = Intent(context, NoAvailableAgentActivity::class.java)
            intent.putExtra("type", type)
            return intent
        }
    }
}
