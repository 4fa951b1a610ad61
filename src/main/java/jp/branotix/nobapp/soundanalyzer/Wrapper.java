/*
 * Holds one object that may be null behind synchronized accessors, so threads can share it.
 * getValue throws IllegalStateException while the wrapper is empty, so callers check isNull first.
 */
package jp.branotix.nobapp.soundanalyzer;

class Wrapper {
    private Object value;

    synchronized Object getValue() {
        if (value == null) {
            throw new IllegalStateException("get() must not be called for null Wrapper");
        }
        return value;
    }

    synchronized boolean isNull() {
        return (value == null);
    }

    synchronized void setValue(Object value) {
        this.value = value;
    }

    synchronized void clear() {
        value = null;
    }

    Wrapper(Object value) {
        this.value = value;
    }

    Wrapper() {
        this(null);
    }
}
