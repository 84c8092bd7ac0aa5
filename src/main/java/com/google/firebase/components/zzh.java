package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Implementation of {@link Publisher} and {@link Subscriber}. */
class zzh implements Publisher, Subscriber {

  // Handlers by event type, each with the executor it is called on.
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap =
      new HashMap<>();

  // Events published before enablePublishingAndFlushPending() is called wait here; null once they
  // have been dispatched.
  @GuardedBy("this")
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  private final Executor defaultExecutor;

  zzh(Executor executor) {
    this.defaultExecutor = executor;
  }

  /**
   * Returns the live entry set of the type's ConcurrentHashMap, so publish() can iterate it
   * outside the lock without ConcurrentModificationException. An unknown type gives an empty set.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
    Map<EventHandler<Object>, Executor> classSubscriptions = handlerMap.get(event.getType());
    if (classSubscriptions == null) {
      return Collections.emptySet();
    }
    return classSubscriptions.entrySet();
  }

  /** Stops queueing events and publishes the ones queued so far. */
  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> localQueue = null;
    // The queue is detached under the lock and drained outside it, so handlers never run while
    // this lock is held. Later calls find pendingEvents null and do nothing.
    synchronized (this) {
      if (pendingEvents != null) {
        localQueue = pendingEvents;
        pendingEvents = null;
      }
    }
    if (localQueue != null) {
      for (Event<?> event : localQueue) {
        publish(event);
      }
    }
  }

  @Override
  public void publish(final Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      // Until enablePublishingAndFlushPending() has run, events are only queued and no handler
      // sees them.
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    for (final Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
      entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    this.subscribe(type, defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!handlerMap.containsKey(type)) {
      handlerMap.put(type, new ConcurrentHashMap<>());
    }

    // Subscribing the same handler again replaces its executor; it never adds a second entry.
    handlerMap.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(
      Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);

    if (!handlerMap.containsKey(type)) {
      return;
    }

    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlerMap.get(type);
    handlers.remove(handler);
    // Drop the emptied map so a fully unsubscribed type looks like one never subscribed.
    if (handlers.isEmpty()) {
      handlerMap.remove(type);
    }
  }
}
