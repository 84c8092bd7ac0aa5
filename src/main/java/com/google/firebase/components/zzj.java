package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Lazily creates a component on the first call to {@link #get()} and returns the same instance,
 * which may be {@code null}, on every later call.
 */
final class zzj<T> implements Provider<T> {
  /** Marks the value as not yet created. */
  private static final Object UNINITIALIZED = new Object();

  /**
   * Volatile so a thread that reads a created value also sees it fully built. The sentinel, not
   * null, means "not created", so a null result is cached too.
   */
  private volatile Object instance = UNINITIALIZED;

  // Creates the value; cleared once the value has been created.
  private volatile Provider<T> provider;

  zzj(ComponentFactory<T> factory, ComponentContainer container) {
    provider = () -> factory.create(container);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final T get() {
    // Double-checked locking so that the factory runs only once.
    Object result = instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          result = provider.get();
          instance = result;
          // Releases the factory and container once used.
          provider = null;
        }
      }
    }
    return (T) result;
  }
}
