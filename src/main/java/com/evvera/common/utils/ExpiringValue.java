/*
 * Holds a value until a deadline fixed at construction as now plus ms; with ms 0 it is expired at
 * once.
 */
package com.evvera.common.utils;

public class ExpiringValue<T> {
    private final T value;
    private final long expiresAt;

    public ExpiringValue(T value, long ms) {
        this.value = value;
        this.expiresAt = System.currentTimeMillis() + ms;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    public T getValue() {
        return value;
    }
}
