/*
 * A small holder where null means absent: empty returns one shared instance and of wraps any
 * value.
 */
package ru.pelraro.mrgservice.utils.optional;

/**
 * A value that may be absent.
 */
public class Optional<T> {
    private static final Optional<?> EMPTY = new Optional<>(null);
    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        // of(null) gives an instance that reports not present, just as empty does.
        return new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        // Returns null when empty instead of throwing.
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }
}
