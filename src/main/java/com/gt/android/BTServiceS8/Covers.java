/*
 * Defines the key for cached cover bitmaps; two keys are equal when type, id and size all match.
 */
package com.gt.android.BTServiceS8;

/**
 * Names the covers that LazyCoverView loads and caches.
 */
public class Covers {

	/**
	 * Key of one cover in the bitmap cache: the kind of id (1 is an album), the id and the size
	 * in pixels.
	 */
	public static class CoverKey {
		public final int type;
		public final long id;
		public final int size;

		public CoverKey(int type, long id, int size) {
			this.type = type;
			this.id = id;
			this.size = size;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CoverKey))
				return false;
			CoverKey other = (CoverKey) o;
			return type == other.type && id == other.id && size == other.size;
		}

		@Override
		public int hashCode() {
			// Folds the long id into an int and mixes the fields: type 1, id 5 and size 64 give 31
			// * (31 + 5) + 64 = 1180.
			return 31 * (31 * type + (int) (id ^ (id >>> 32))) + size;
		}
	}
}
