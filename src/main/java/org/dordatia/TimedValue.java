/*
 * Holds a millisecond time and a float value in mutable, package-visible fields.
 */
package org.dordatia;

/** Value at given time. */
class TimedValue {
	public TimedValue(long time, float value) {
		this.time = time;
		this.value = value;
	}
	long time;
	float value;
}
