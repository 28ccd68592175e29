/*
 * A single yes-or-no test applied to a value of type T.
 */
package com.dalmelia.util;

public interface Predicate<T>{
    boolean apply(T arg);
}
