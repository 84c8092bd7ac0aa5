/*
 * Abstract disposable RxJava observer that takes an MvpView and declares no members.
 */
package com.caldevik.android.service

import com.caldevik.android.view.base.MvpView

import io.reactivex.observers.DisposableObserver

abstract class CallbackWrapper<T>(view: MvpView) : DisposableObserver<T>() {


}
