/*
 * Lists the requests a hosted fragment can make of its host, such as switching pages or showing
 * payment or dialogs. Every method has an empty default body, so a host overrides only those it
 * handles.
 */
package com.caldevik.android.view.mainview

import com.caldevik.android.model.BraintreeClientToken

interface FragmentInteractionListener {
    fun showProfilePageAsEditable() {}
    fun showPayment(amount: String, subscriptionId: String) {}
    fun onBraintreeFetched(braintreeClientToken: BraintreeClientToken, amount: String?) {}
    fun showDialog() {}
    fun dismissDialog() {}

    fun requestRefreshPresc() {

    }

    fun showPage(page : Int) {

    }
}
