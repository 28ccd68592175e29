package com.dalmelia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilterIterator<T> implements Iterator<T> {

	private Iterator<T> iter;
	private Predicate<T> ignore;
	/**
	 * The next item to return, fetched ahead once hasNext() is called. Null means exhausted, so a null from the
	 * source ends iteration.
	 */
	private T lookahead;
	private boolean fetched;

	public FilterIterator(Iterator<T> iter,Predicate<T> ignore) {
		this.iter= iter;
		this.ignore= ignore;
		lookahead= advance();
		fetched= true;
	}

	T advance() {
		while(iter.hasNext()) {
			final T item= iter.next();
			// Items for which the predicate returns true are kept.
			if(ignore.apply(item)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public boolean hasNext() {
		if(!fetched) {
			lookahead= advance();
			fetched= true;
		}
		return lookahead!= null;
	}

	@Override
	public T next() {
		if(!hasNext()) {
			throw new NoSuchElementException();
		}
		final T out= lookahead;
		fetched= false;
		return out;
	}

	@Override
	public void remove() {
		if(fetched) {
			throw new IllegalStateException();
		}
		iter.remove();
	}

}
