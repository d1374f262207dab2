/*
 * Stores BAC points as (time, bac) pairs in an ArrayList that is assumed to be in ascending time
 * order, as the interpolation asserts. Queries scan that list: linear interpolation gives the BAC
 * at a time or the moment BAC drops to a level, and other scans find a peak within a day or copy
 * the points from near a date. The scanning readers findTimeAtBac, peakWithin and bacAt are
 * synchronized on the instance, while adding, clearing and inserting are not. The binary form is a
 * version int, a point count, then a long time and a float BAC per point.
 */
package org.dordatia;

import android.text.format.DateUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** 
 * Data structure which holds aggregated and calculated BAC readings for a time period.
 */
public class BacSkyline {
	/** Point in BAC skyline. */
	public class BacPoint {
		public BacPoint(BacPoint p) {
			this.time = p.time;
			this.bac = p.bac;
		}
		public BacPoint(long time, float bac) {
			this.time = time;
			this.bac = bac;
		}
		public final long time;
		public final float bac;
		
		public String toString() {
			return "[" + time + ", " + bac + "]";
		}
	}
	/**
	 * Owned by this instance; getPoints hands out only a read-only view, and the copy methods
	 * duplicate every BacPoint.
	 */
	private final ArrayList<BacPoint> points;
	/** Sets up instance with default capacity. */
	public BacSkyline() {
		this(8192);
	}
	/** Sets up instance.
	 * @param size is capacity (use builtin array list). Number of points will not be limited.
	 */
	public BacSkyline(int size) {
		points = new ArrayList<>(size);
	}
	/** @return interpolated time for bac between p1 and p2 bac points. */
	private Date interpolateTime(BacPoint p1, BacPoint p2, double bac) {
		double bac1 = p1.bac, bac2 = p2.bac;
		assert bac1 > bac && bac2 <= bac;
		// Fraction of the way from p1 to p2 at which the line reaches bac; e.g. p1 = (0 ms, 0.5),
		// p2 = (1000 ms, 0.0) and bac = 0.25 give 0.5, and after adding 0.5 to round, a time of
		// 500 ms.
		double bac_factor = (bac1 - bac)/(bac1 - bac2);
		long t1 = p1.time, t2 = p2.time;
		assert t1 < t2;
		return new Date((long)(bac_factor*(t2 - t1) + 0.5) + t1);
	}
	/**
	 * @return first time after which skyline was below or equal a specified level.
	 * May return MIN_DATE if skyline was never above the level set.
	 * */
	public synchronized Date findTimeAtBac(double bac) {
		int size = size();
		if (size == 0) return BacModel.MIN_DATE;
		// Scans pairs from the newest backwards, so the latest downward crossing wins; the loop
		// ends with the pair of points 0 and 1, and MIN_DATE comes back when no pair crosses.
		for(int index = size - 1; index > 0; index--) {
			BacSkyline.BacPoint p1 = points.get(index - 1);
			BacSkyline.BacPoint p2 = points.get(index);
			// The earlier point must be strictly above bac and the later at or below it, so a flat
			// run at exactly bac or a rising edge never matches.
			if (p1.bac > bac && p2.bac <= bac) {
				return interpolateTime(p1, p2, bac);
			}
		}		
		return BacModel.MIN_DATE;
	}
	/** Returns point at given index. Undefined result if index not in range. */
	public BacPoint pointAt(int index) {
		return points.get(index);
	}
	/**
	 * Returns the highest point after the specified time and less than one day after it.
	 * Returns null if there is no such point. */
	public synchronized BacPoint peakWithin(long time) {
		BacPoint peak = null;
		int size = size();
		// Walks from the end: points at or later than one day after time are skipped, the first
		// point at or before time ends the search, and among the rest only a strictly higher BAC
		// replaces the peak, so ties keep the later point.
		for(int index = size - 1; index >= 0; index--) {
			BacPoint p = pointAt(index);
			if (p.time < time + DateUtils.DAY_IN_MILLIS) {
				if (p.time <= time) {
					return peak;
				} else {
					if (peak == null || p.bac > peak.bac) {
						peak = p;
					}
				}
			}
		}
		return peak;
	}
	/** Copies skyline from specified date in this skyline. Include first point before
	 * specified date even if before. */
	public BacSkyline copyFrom(Date point) {
		final int sz = points.size();
		if (sz == 0) {
			return new BacSkyline(0);
		}
		int idx = sz - 1;
		long pointTime = point.getTime();
		// Stops at the last point whose time is at or before the date, or at index 0 when every
		// point is later; e.g. times 10, 20, 30 and a date of 25 start the copy at 20.
		while( idx > 0 && points.get(idx).time > pointTime) {
			idx--;
		}
		BacSkyline rv = new BacSkyline(sz - idx);
		while(idx < sz) {
			rv.addPoint(new BacPoint(points.get(idx)));
			idx++;
		}
		return rv;
	}
	/** Clears all contents. */
	public void clear() {
		points.clear();
	}
	/** Inserts a point at specified index. */
	public void insertPoint(int index, long time, float bac) {
		points.add(index, new BacPoint(time, bac));
	}
	/** Adds point to end. */
	public void addPoint(long time, float bac) {
		points.add(new BacPoint(time, bac));
	}
	/** Binary format version. */
	private static int VERSION = 1000;
	/** Reads from stream. */
	public void read(DataInputStream input) throws IOException {
		// Versions from 1000 up to VERSION are accepted; existing points are dropped after the
		// header is read, so a failure partway through the point list leaves a partial skyline.
		int version = input.readInt();
		if(version < 1000 || version > VERSION) 
			throw new IOException("BACSkyline.read: Unknown version " + version);
		int points = input.readInt();
		this.points.clear();
		this.points.ensureCapacity(points);
		for(int i = 0; i < points; i++) {
			BacPoint p = new BacPoint(input.readLong(), input.readFloat());
			this.points.add(p);
		}
	}
	/** Writes to stream. */
	public void write(DataOutputStream output) throws IOException {
		output.writeInt(VERSION);
		output.writeInt(points.size());
		for(int i = 0; i < points.size(); i++) {
			BacPoint p = points.get(i);
			output.writeLong(p.time);
			output.writeFloat(p.bac);
		}
	}
	/** Adds point to the end of this skyline. */
	boolean addPoint(BacPoint init) {
		return points.add(init);
		
	}
	public Date timeAtBac(double bac) {
		return findTimeAtBac(bac);
	}
	/** Copies points starting at the last zero point before the point preceding
	 * the specified date. */ 
	public BacSkyline copyFromZero(Date point) {
		final int sz = points.size();
		if (sz == 0) {
			return new BacSkyline(0);
		}
		int idx = sz - 1;
		long pointTime = point.getTime();
		while( idx > 0 && points.get(idx).time > pointTime) {
			idx--;
		}
		// Steps one point further back, then keeps moving back to the nearest point with BAC
		// exactly 0 or to index 0; e.g. BAC 0, 0.2, 0.4, 0.1 at times 10 to 40 with date 35 stops
		// first at 30, steps to 20, then ends on the zero at 10.
		if (idx > 0) idx--;
		while(idx > 0 && points.get(idx).bac != 0) {
			idx--;
		}
		
		BacSkyline rv = new BacSkyline(sz - idx);
		while(idx < sz) {
			rv.addPoint(new BacPoint(points.get(idx)));
			idx++;
		}
		return rv;
	}
	/** Returns true if there are no points in skyline. */
	public boolean isEmpty() {
		return points.isEmpty();
	}
	/** Returns BAC at given time.  */
	public synchronized double bacAt(Date point) {
		int sz = points.size();
		// Fewer than two points, or a time at or outside the first and last points, yields 0,
		// matching a skyline that starts and ends at zero.
		if (sz < 2) return 0.0;
		long t = point.getTime();
		// off-map: end points with zero BAC at BAC map + zero before the BAC map.
		if (t <= points.get(0).time) return 0.0;
		if (t >= points.get(sz - 1).time) return 0.0;
		// Finds the last point strictly before t and blends it with its successor; e.g. (0 ms,
		// 0.2) and (100 ms, 0.4) at 25 ms give 0.2*0.75 + 0.4*0.25 = 0.25.
		for(int i = sz - 2; i >= 0; i--) {
			final BacPoint p1 = points.get(i);
			if(p1.time < t) {
				final BacPoint p2 = points.get(i + 1);
				double percentage = (double)(t - p1.time) / (double)(p2.time - p1.time);
				if (percentage < 0) percentage = 0;
				if (percentage > 1) percentage = 1;
				return p1.bac*(1 - percentage) + p2.bac * percentage;
			}
		}
		assert false;
		return 0;
	}
	/** Returns true if all the skyline has zero BAC or skyline is empty. */
	public boolean isSober() {
		if (isEmpty()) return true;
		for (BacPoint p : points) {
			if (p.bac > 0) return false;
		}
		return true;
	}
	/** Returns number of points in skyline.*/
	public int size() {
		return points.size();
	}
	/** Fills time when skyline becomes sober, if that time is not in the future. Sets the value to result
	 * and returns true. */
	public boolean fillSoberTime(Date result) {
		// When there is no downward crossing to zero, findTimeAtBac gives MIN_DATE, which lies in
		// the past, so this still returns true and stores MIN_DATE.
		Date soberTime = findTimeAtBac(0.0);
		if (soberTime.after(new Date())) return false;
		result.setTime(soberTime.getTime());
		return true;
	}
	/** Returns list of points. Unmodifiable. */
	public List<BacPoint> getPoints() {
		return Collections.unmodifiableList(points);
	}
}
