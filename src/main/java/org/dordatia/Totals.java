package org.dordatia;

/**
 * Aggregate figures for a set of log entries; all fields are public and filled by the caller.
 */
public class Totals
{
    // ------------------------------ FIELDS ------------------------------

    public double totalVolumeMl;
    public double avgVolume;
    public double avgAbv;
    public double maxVolume;
    public double maxAbv;
    public double totalCost;
    public double avgCost;
    public int streak;
    public int bestStreak;

    public double totalPureAlcohol;
    public double avgPureAlcohol;
    public String firstName;
    public String lastName;
    public String firstDetail;
    public String lastDetail;
    public String description;
    public int entryCount;
    public int drinkCount;
    public long spanMillis;
    /**
     * Read by the preset list; nothing in the app computes it, so it stays 0.
     */
    public double usageFactor;
    public double avgDaily;
    public double avgWeekly;
    public long firstTime;
    public long lastTime;
    public long lastTimeEnd;
    /**
     * Starts empty rather than null.
     */
    public String label = "";
}
