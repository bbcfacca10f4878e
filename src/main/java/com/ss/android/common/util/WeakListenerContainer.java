/*
 * Holds listeners through weak references so that registering them does not keep them alive.
 * Entries whose listeners have been collected are pruned whenever a listener is added or removed.
 */
package com.ss.android.common.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class WeakListenerContainer<T> implements Iterable<T> {
	private Collection<WeakReference<T>> mCollection = new LinkedList<WeakReference<T>>();
	
	public void addListener(T listener) {
		if(listener != null) {
			boolean exists = false;
			
			// Duplicates are found by identity, not equals, and cleared entries are dropped in the
			// same pass.
			for(Iterator<WeakReference<T>> it = mCollection.iterator(); it.hasNext(); ) {
				WeakReference<T> ref = it.next();
				T item = ref.get();
				if(item == null) {
					it.remove();
				} else if(item == listener) {
					exists = true;
				}
			}
			
			if(!exists) {
				mCollection.add(new WeakReference<T>(listener));
			}
		}
	}
	
	/**
	 * Cleared references still count, so this can be false when every listener has already been
	 * collected.
	 */
	public boolean isEmpty() {
		return mCollection.isEmpty();
	}
	
	public void removeListener(T listener) {
		if(listener != null) {			
			for(Iterator<WeakReference<T>> it = mCollection.iterator(); it.hasNext(); ) {
				WeakReference<T> ref = it.next();
				T item = ref.get();
				if(item == null || item == listener) {
					it.remove();
				}
			}
		}
	}
	
	@Override
	public Iterator<T> iterator() {
		return new WeakIterator(mCollection.iterator());
	}

	private class WeakIterator implements Iterator<T> {
		final Iterator<WeakReference<T>> it;
		
		public WeakIterator(Iterator<WeakReference<T>> it) {
			this.it = it;
		}

		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		/**
		 * Yields null for an entry whose listener has been collected, so callers must check each
		 * element.
		 */
		@Override
		public T next() {
			WeakReference<T> ref = it.next();
			return ref != null ? ref.get() : null;
		}

		@Override
		public void remove() {
			it.remove();
		}
	}
}
