package com.caldevik.android.view.base

import com.google.gson.Gson

open class BasePresenter<T : MvpView> : Presenter<T> {


    /**
     * This is null whenever no view is attached, so callbacks must use safe calls.
     */
    var mvpView: T? = null
        private set

    var gson : Gson = Gson()

    override fun attachView(mvpView: T) {
        this.mvpView = mvpView
    }

    override fun detachView() {
        mvpView = null
    }

    /**
     * Throws an exception if the view was not attached.

     * @throws MvpViewNotAttachedException
     */
    fun checkViewAttached() {
        if (!isViewAttached) throw MvpViewNotAttachedException()
    }

    /**
     * This is a non-throwing form of checkViewAttached, for callers that skip work instead.
     */
    fun checkifViewAttached(): Boolean = isViewAttached

    /**
     * @return `true` if view is available for communication or `false` if not.
     */
    val isViewAttached: Boolean
        get() = mvpView != null

    class MvpViewNotAttachedException : RuntimeException(
            "Please call Presenter.attachView(MvpView) before" +
                    " requesting data to the Presenter")
}
