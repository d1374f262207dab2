package org.dordatia;

/**
 * The figures that the main screen, the summary table and the daily statistics compute, read by
 * the info bar, the BAC chart and the effects page; all fields are public and filled by the caller.
 */
public class Totals
{
    public double avgDailyPureAlcohol;
    public double yesterdayPureAlcohol;
    public double yesterdayCost;
    public double todayPureAlcohol;
    public double todayCost;
    public double peakBac;
    public double last7DaysCost;
    public int last7DayCount;
    public int last30DayCount;

    public double currentBac;
    public double last7DaysPureAlcohol;
    public String soberMessage;
    public String todayLabel;
    public String legalLimitMessage;
    public String yesterdayLabel;
    public String peakMessage;
    public int dayCount;
    public int zeroDayCount;
    public long spanMillis;
    /**
     * Read by the preset list; nothing in the app computes it, so it stays 0.
     */
    public double usageFactor;
    public double last30DaysPureAlcohol;
    public double last30DaysCost;
    public long firstTime;
    public long soberTime;
    public long peakTime;
    /**
     * Starts empty rather than null.
     */
    public String label = "";
}
