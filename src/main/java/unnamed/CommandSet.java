/*
 * Identity-based list: add appends without checking for duplicates, and remove and contains
 * compare with ==, not equals.
 */
package unnamed;

/**
 * Small growable set of objects in insertion order. The internal array always keeps a null after
 * the last element.
 */
public class CommandSet {
	private Object[] items = new Object[4];
	private int count;

	public void add(Object o) {
		// Grows at count + 1 so that a null slot stays after the last element: the fourth add into
		// length 4 doubles the array to 8 first.
		if (count + 1 >= items.length) {
			Object[] grown = new Object[items.length * 2];
			System.arraycopy(items, 0, grown, 0, count);
			items = grown;
		}
		items[count++] = o;
	}

	public boolean remove(Object o) {
		for (int i = 0; i < count; i++) {
			if (items[i] == o) {
				// Shifts the later elements left by one; only the first match is removed.
				System.arraycopy(items, i + 1, items, i, count - i - 1);
				items[--count] = null;
				return true;
			}
		}
		return false;
	}

	public boolean contains(Object o) {
		for (int i = 0; i < count; i++) {
			if (items[i] == o) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return count;
	}

	/**
	 * Fills t, which must hold size() elements, and returns it.
	 */
	public Object[] toArray(Object[] t) {
		System.arraycopy(items, 0, t, 0, count);
		return t;
	}

	public Object[] getItems() {
		return items;
	}
}
