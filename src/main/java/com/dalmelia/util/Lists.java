package com.dalmelia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A collection of utility methods, all static.
 * 
 */
public class Lists {

	/**
	 * Collects all the items in the given iterator and dumps them in to a
	 * list.
	 *
	 * @param <T> The type of items in the list.
	 * @param iter The iterator to process.
	 * @return A new list, which contains the remaining items.
	 */
	public static <T> List<T> pour(Iterator<T> iter) {
		// Items already taken from the iterator are not included, and the iterator is exhausted
		// afterwards.
		List<T> copy= new ArrayList<T>();
		pour(iter,copy);
		return copy;
	}

	/**
	 * Collects all the items in the given iterator and dumps them in to the
	 * list.
	 *
	 * @param <T> The type of items in the list.
	 * @param iter The iterator to process.
	 * @param into The list in to which to add all the items.
	 */
	public static <T> void pour(Iterator<T> iter,List<T> into) {
		// Appends to into and keeps whatever it already holds.
		while(iter.hasNext()) {
			into.add(iter.next());
		}
	}
	
	public static <T> Iterator<T> filter(Iterable<T> target,Predicate<T> toInvoke) {
		// Each call takes a fresh iterator from target.
		return filter(target.iterator(),toInvoke);
	}
	
	/**
	 * Gives a new iterator from a given one, and remove all elements for which
	 * the given predicate returns false. Only concerns iteration.
	 *
	 * @param <T> The type of the list we apply to.
	 * @param target The iterator from which to skip elements.
	 * @param toInvoke The predicate, which will return false for a given element if
	 * it should be dropped from the iterator.
	 * @return A new iterator, which skips the dropped elements.
	 */
	public static <T> Iterator<T> filter(Iterator<T> target,Predicate<T> toInvoke) {
		// The result reads one element ahead when built, so the source advances before the first
		// next. A null element ends iteration early.
		return new FilterIterator<T>(target,toInvoke);
	}

	/**
	 * Returns a new list, which contains for each element in the given
	 * collection the return of calling the function on that element.
	 * Null results are left out.
	 * 
	 * This is not lazy, the whole collection is processed when calling the
	 * method.
	 * 
	 * @param <T> The type of elements in the new collection.
	 * @param <V> The type of elements in the old collection.
	 * @return A new list with the non-null mapped elements.
	 */
	public static <T,V> List<T> map(Collection<V> source,Func<V,T> toInvoke) {
		// Presized to the source size; the result may be shorter because nulls are dropped.
		ArrayList<T> result= new ArrayList<T>(source.size());
		for(V src:source) {
			T mapped= toInvoke.apply(src);
			if(mapped!=null) {
				result.add(mapped);
			}
		}
		return result;
	}

	/**
	 * For each element performs the given operation. The result is not
	 * processed or stored.
	 *
	 * @param <V> The type of the source collection.
	 * @param <Void> The type returned by the function. The actual instances
	 * returned are just forgotten.
	 * @param source The list of items on which to act.
	 * @param toInvoke The function to apply on each item.
	 */
	public static <Void,V> void forEach(Collection<V> source,Func<V,Void> toInvoke) {
		// Void here is a type parameter hiding java.lang.Void, so a function with any return type
		// is accepted.
		for(V src:source) {
			toInvoke.apply(src);
		}		
	}

}
