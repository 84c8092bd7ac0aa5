/*
 * Shows one web page inside the app. newIntent stores the URL under an extra key, and onCreate
 * reads that key back and loads the URL into the layout's web view. Load errors appear as short
 * toasts, and the back button closes the screen.
 */
package com.caldevik.android.view.webview

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.caldevik.android.R
import com.caldevik.android.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_webview.*

class WebviewActivity : BaseActivity() {

    companion object {
        /**
         * The extra key must match the one read in onCreate, or the page gets no URL.
         */
        fun newIntent(context: Context, url: String): Intent {
            val intent = Intent(context, WebviewActivity::class.java)
            intent.putExtra("extra_web_url", url)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        web_view.settings.javaScriptEnabled = true
        // The client is attached before loadUrl so that errors from the first load reach these
        // callbacks.
        web_view.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Toast.makeText(this@WebviewActivity, description, Toast.LENGTH_SHORT).show()
            }

            // Newer platforms call this overload. It passes the error on to the older one, so both
            // paths show the same toast.
            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
            }

        }
        btn_back.setOnClickListener {
            finish()
        }
        web_view.loadUrl(intent.getStringExtra("extra_web_url"))
    }


}
