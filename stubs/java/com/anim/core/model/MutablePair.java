// Stand-in for com.anim.core.model.MutablePair of the renamed animation renderer (not served by
// any registry). Written from its caller (FontLoader): a reusable two-value map key.
package com.anim.core.model;

public class MutablePair<T> {
    private T first;
    private T second;

    public void set(T first, T second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MutablePair)) {
            return false;
        }
        MutablePair<?> other = (MutablePair<?>) o;
        return equal(first, other.first) && equal(second, other.second);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }
}
