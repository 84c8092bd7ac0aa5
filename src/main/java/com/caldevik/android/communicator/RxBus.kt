/*
 * Any object passed to send goes to current subscribers of toObservable; earlier events aren't
 * replayed.
 */
package com.caldevik.android.communicator

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxBus {
    private val bus: PublishSubject<Any> = PublishSubject.create()

    fun send(o: Any) {
        bus.onNext(o)
    }

    fun toObservable():Observable<Any> = bus
}
