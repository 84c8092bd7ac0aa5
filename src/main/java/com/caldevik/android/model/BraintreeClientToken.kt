package com.caldevik.android.model

/**
 * The Braintree client token from generate-client-token (JSON key client_token).
 */
data class BraintreeClientToken(var clientToken: String = "")
