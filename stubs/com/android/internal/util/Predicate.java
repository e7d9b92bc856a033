// Stands in for com.android.internal.util.Predicate, a hidden Android platform interface that no
// SDK or library serves. The list filters (Utilities.filterList) call apply on each element.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
