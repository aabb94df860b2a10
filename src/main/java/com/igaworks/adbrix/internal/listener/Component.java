package com.igaworks.adbrix.internal.listener;

/**
 * Marker for shared SDK components; ListenerHolder implements it.
 */
public interface Component {
}
