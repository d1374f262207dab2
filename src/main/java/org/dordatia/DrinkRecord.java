package org.dordatia;

import java.util.Date;
import java.util.Map;

/** Interface for consumption statistics records. */
public interface DrinkRecord extends Map<String,String> {
	/**
	 * Start and end bound the period this record covers.
	 */
	Date getStartDate();
	Date getEndDate();
	/** @returns The total alcohol consumption of this record.
	 */
	double getAlcoholUnits();
	/** @returns The total drinking costs for this record.
	 */
	double getCost();
	/** @returns The total liquid volume in ml of
	 * the record.
	 */
	double getVolumeMl();
	/** @returns The highest reached BAC in this record.
	 */
	double getBac();
}
