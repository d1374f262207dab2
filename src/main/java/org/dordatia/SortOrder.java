/*
 * Defines four orderings of drink presets, each constant supplying its own Comparator through
 * getComparator: NAME compares names ignoring case, ALCOHOL and VOLUME compare abvPercent and
 * volumeMl in ascending order, and RECENT puts the most recently used preset first.
 */
package org.dordatia;

import java.util.Comparator;

public enum SortOrder {
	NAME {
		@Override
		public Comparator<DrinkPreset> getComparator() {
			return new Comparator<DrinkPreset>() {
				@Override
				public int compare(final DrinkPreset lhs, final DrinkPreset rhs) {
					// Case is ignored, so "Beer" and "beer" compare as 0.
					return String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name);
				}
			};
		}
	},
	ALCOHOL {
		@Override
		public Comparator<DrinkPreset> getComparator() {
			return new Comparator<DrinkPreset>() {
				@Override
				public int compare(final DrinkPreset lhs, final DrinkPreset rhs) {
					// Double.compare orders by numeric value, so 4.5 sorts before 12.0.
					return Double.compare(lhs.abvPercent, rhs.abvPercent);
				}
			};
		}
	},
	VOLUME {
		@Override
		public Comparator<DrinkPreset> getComparator() {
			return new Comparator<DrinkPreset>() {
				@Override
				public int compare(final DrinkPreset lhs, final DrinkPreset rhs) {
					return Double.compare(lhs.volumeMl, rhs.volumeMl);
				}
			};
		}
	},
	RECENT {
		@Override
		public Comparator<DrinkPreset> getComparator() {
			return new Comparator<DrinkPreset>() {
				@Override
				public int compare(final DrinkPreset lhs, final DrinkPreset rhs) {
					// Higher lastUsedTime values sort first; this is the reverse of the other orders,
					// which all ascend.
					return lhs.lastUsedTime > rhs.lastUsedTime ? -1 : lhs.lastUsedTime == rhs.lastUsedTime ? 0 : 1;
				}
			};
		}
	};
	
	/**
	 * Each constant overrides this, and each call creates a new anonymous comparator object.
	 */
	public abstract Comparator<DrinkPreset> getComparator();
}
