/*
 * Converts between internal units and the display units chosen in Settings2, and formats the
 * results as text, Spannables or HTML. The internal units are grams of alcohol, milliliters,
 * kilograms and per-mille concentration. Each nested enum holds a factor relative to its internal
 * unit, a symbol, string resource ids and a forLocale default; names are loaded through AppCore on
 * first use and cached in the constant. The static methods read the current unit from Settings2 on
 * each call. They divide by the factor to display a value and multiply to turn input back into
 * internal units.
 */
package org.dordatia;

import android.text.Html;
import android.text.Spannable;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** 
 * Everything related to converting or formatting values between different units of measurement.
 * 
 *  Standard unit of measurement - alcohol weight in grams (both for amount of alcohol in composition
 *  and amount of alcohol by drink volume).
 */
public class UnitConverter
{
    /**
     * Unit of measurement for drinking rate.
     */
    public static enum DrinkPeriod
    {
        /**
         * PER_PERIOD has periodDays 0, so scaleAmount leaves totals unchanged; its -1 ids make the
         * short and long names empty strings.
         */
        PER_DAY(1, R.string.perDayShort, R.string.perDay, R.string.perDay),
        PER_WEEK(7, R.string.perWeekShort, R.string.perWeek, R.string.perWeek),
        PER_PERIOD(0, -1, -1, R.string.perPeriod);


        /**
         * Only exact Locale matches count: en_CA gives PER_WEEK, but fr_CA falls through to
         * PER_DAY.
         */
        public static DrinkPeriod forLocale(Locale l)
        {
            if (l.equals(Locale.CANADA))
                return PER_WEEK;
            else if (l.equals(Locale.US))
                return PER_PERIOD;
            else if (l.equals(Locale.UK))
                return PER_WEEK;
            else
                return PER_DAY;
        }

        private final double periodDays;
        private final int shortResId, longResId, fullResId;

        /**
         * Filled on first use and kept for the life of the constant.
         */
        private String shortName = null, longName = null, fullName = null;

        private DrinkPeriod(double periodDays, int shortRes, int longRes, int fullRes)
        {
            this.periodDays = periodDays;
            this.shortResId = shortRes;
            this.longResId = longRes;
            this.fullResId = fullRes;
        }

        public String getShortName()
        {
            if (shortName == null)
                shortName = shortResId == -1? "" : AppCore.getString(shortResId);

            return shortName;
        }

        public String getLongName()
        {
            if (longName == null)
                longName = longResId == -1? "" : AppCore.getString(longResId);

            return longName;
        }

        /** Long name for text field labels */
        public String getFullName()
        {
            if (fullName == null)
                fullName = AppCore.getString(fullResId);

            return fullName;
        }

        /** Scale value over the given number of days to this period's length */
        public double scaleAmount(double value, double period)
        {
            // Turns a total over period days into the amount for one period of this length.
            // Example: 35 over 14 days with PER_WEEK gives days = 2 and a result of 17.5. A period
            // of 0 makes days 0, and the division gives an infinite or NaN result.
            if (periodDays != 0)
            {
                double days = period / periodDays;
                value /= days;
            }

            return value;
        }

    }

    /**
     * Each constant stores how many grams one of its units holds; toGrams multiplies by it and
     * gramsToUnits divides. Example: 28 g is 2.00 in SD_US (14) and about 3.55 in SD_UK (7.89).
     */
    public static enum AlcoholUnit
    {
        // basic mass unit - grams
        G(1, "g", R.string.grams, R.plurals.grams, "%1$.1f"),

        /** Mass of the given volume of pure alcohol */
        ML(0.789, "ml", R.string.milliliters, R.plurals.milliliters, "%1$.1f"),

        SD_US(14, "SD", R.string.sdUS, R.plurals.standardDrinks, "%1$.2f"),
        SD_UK(7.89, "units", R.string.sdUK, R.plurals.unitsOfAlcohol, "%1$.2f"),
        SD_AU(10, "SD", R.string.sdAU, R.plurals.standardDrinks, "%1$.2f"),
        SD_CA(13.5, "SD", R.string.sdCA, R.plurals.standardDrinks, "%1$.2f"),
        SD_FR(12, "SD", R.string.sdFR, R.plurals.standardDrinks, "%1$.2f"),

        CAL(0.1443448275862069, "cal", R.string.alcoholCal, R.plurals.alcoholCalories, "%1$.0f"),

        KJ(0.034482758620689655, "kJ", R.string.alcoholkJ, R.plurals.alcoholKilojoules, "%1$.0f");

        /**
         * Russian is matched by country or by language; every other case needs an exact Locale
         * match.
         */
        public static AlcoholUnit forLocale(Locale l)
        {
            if (l.equals(Locale.CANADA))
                return SD_CA;
            else if (l.equals(Locale.US))
                return SD_US;
            else if (l.equals(Locale.UK))
                return SD_UK;
            else if (l.getCountry().equals("RU") || l.getLanguage().equals("ru"))
                return ML;
            else
                return G;
        }

        private final double gramsPerUnit;
        private final int nameResId, pluralResId;
        private final String symbol, formatPattern;

        private String name = null;

        private AlcoholUnit(double grams, String sym, int nameRes, int pluralRes, String pattern)
        {
            this.gramsPerUnit = grams;
            this.symbol = sym;
            this.nameResId = nameRes;
            this.pluralResId = pluralRes;
            this.formatPattern = pattern;
        }

        public double toGrams(double value)
        {
            return value * gramsPerUnit;
        }

        public String getSymbol()
        {
            return symbol;
        }

        public String getName()
        {
            if (name == null)
                name = AppCore.getString(nameResId);
            return name;
        }

        public int getPluralResId() {
            return pluralResId;
        }

    }

    // the most common concentration units
    public static enum ConcentrationUnit
    {
        /**
         * Concentrations are stored in per mille, the unit with factor 1, and toConcentration
         * divides by factor. Example: 0.8 shows as 0.080 %, trimmed to .080, or as 0.80 ‰, 8.0 bp
         * or 80 mg/100ml.
         */
        PERCENT(10, "%", R.string.percent, "%1$.3f"),
        PERMILLE(1, "\u2030", R.string.permille, "%1$.2f"),
        BASIS_POINT(0.1, "bp", R.string.basisPoint, "%1$.1f"),
        MG_PER_100ML(0.01, "mg/100ml", R.string.mgPer100ml, "%1$.0f",
            "<small><small>mg/100ml</small></small>"),
        ;

        /**
         * Matched on the country code alone, and only after the exact Locale checks in forLocale.
         */
        private static List<String> permilleCountries = Arrays.asList(
            //Europe (except Ireland, UK)
            "AD", "AL", "AT", "BA", "BE", "BG", "BY", "CH", "CS", "CY", "CZ", "DE", "DK",
            "EE", "ES", "FI", "FO", "FR", "GG", "GI", "GR", "HR", "HU", "IS", "IT", "JE",
            "LI", "LT", "LU", "LV", "MC", "MD", "MK", "MT", "NL", "NO", "PL", "PT", "RO", 
            "RU", "SE", "SI", "SJ", "SK", "SM", "TR", "UA", "VA", "YU",
            // South America
            "AR", "BO", "BR", "CL", "CO", "EC", "FK", "GF", "GY", "GY", "PY", "PE", "SR",
            "UY", "VE"
            );
        private static List<String> milligramCountries = Arrays.asList(
                        "IE", "IM", "IN", "PK", "GB", "ZA"
            );

        /**
         * Exact Locale matches win, then the country lists, then PERCENT. Example: de_AT matches
         * no constant, but AT is listed, giving PERMILLE; en_IE gives MG_PER_100ML; es_MX is in
         * neither list and gives PERCENT.
         */
        public static ConcentrationUnit forLocale(Locale l)
        {
            if (l.equals(Locale.US) || l.equals(Locale.CANADA))
            {
                return ConcentrationUnit.PERCENT;
            }
            else if (l.equals(Locale.UK))
            {
                // milligrams instead of promille in UK
                return ConcentrationUnit.MG_PER_100ML;
            }
            else if (l.equals(Locale.FRANCE) || l.equals(Locale.GERMANY) || l.equals(Locale.ITALY))
            {
                return ConcentrationUnit.PERMILLE;
            }

            if (permilleCountries.contains(l.getCountry()))
                return PERMILLE;
            else if (milligramCountries.contains(l.getCountry()))
                return MG_PER_100ML;

            return PERCENT;
        }

        private final double factor;
        private final String symbol;
        private final int nameResId;
        private final String pattern, htmlSymbol;
        private final CharSequence htmlSpanned;

        ConcentrationUnit(double factor, String sym, int nameRes, String pattern)
        {
            // Units without a separate HTML form reuse the plain symbol.
            this(factor, sym, nameRes, pattern, sym);
        }

        ConcentrationUnit(double factor, String sym, int nameRes, String pattern,
                String htmlSymbol)
        {
            this.factor = factor;
            this.symbol = sym;
            this.nameResId = nameRes;
            this.pattern = pattern;
            this.htmlSymbol = htmlSymbol;
            this.htmlSpanned = Html.fromHtml(htmlSymbol);

        }

        public String getSymbol()
        {
            return symbol;
        }

        public String getHtmlSymbol()
        {
            return htmlSymbol;
        }

        private String label = null;
        public String getLabel()
        {
            if (label == null)
                label = AppCore.getString(nameResId);
            return label;
        }
    };

    public static enum WeightUnit
    {
        /**
         * factor is kilograms per unit and toWeightUnits divides by it: 70 kg / 0.45359237 is
         * about 154.32 lb.
         */
        KG(1, "kg", R.string.kilograms),
        POUNDS(0.45359237, "lb", R.string.pounds),
        ;

        public static WeightUnit forLocale(Locale l)
        {
            if (l.equals(Locale.US))
                return POUNDS;
            else
                // everything else - kilograms
                return KG;
        }

        private final double factor;
        private final String symbol;
        private final int labelResId;

        private WeightUnit(double factor, String symbol, int nameResId)
        {
            this.factor = factor;
            this.symbol = symbol;
            this.labelResId = nameResId;
        }

        private String label = null;

        public String getLabel()
        {
            if (label == null)
                label = AppCore.getString(labelResId);
            return label;
        }

        public String getSymbol()
        {
            return symbol;
        }

    }

    // volume units, in milliliters
    public static enum VolumeUnit
    {
        /**
         * factor is milliliters per unit, and this constructor defaults to whole-number
         * formatting. Example: 355 ml is 35.5 cl or 12.00 US oz.
         */
        ML(1, "ml", R.string.milliliters),

        // 10 milliliters
        CL(10, "cl", R.string.centiliters, "%1$.1f"),

        // US fluid ounce
        FL_OZ_US(29.57353, "oz", R.string.flOzUS, "%1$.2f"),

        // imperial fluid ounce
        FL_OZ_IMP(28.4131, "oz", R.string.flOzImp, "%1$.2f"),
        ;

        /**
         * Only exact Locale matches count, so any other locale, including other English or French
         * variants, gets ML.
         */
        public static VolumeUnit forLocale(Locale l)
        {
            if (l.equals(Locale.CANADA))
            {
                return CL;
            }
            else if (l.equals(Locale.US))
            {
                return FL_OZ_US;
            }
            else if (l.equals(Locale.UK) || l.equals(Locale.FRANCE))
            {
                return CL;
            }

            return ML;
        }

        private final double factor;
        private final String symbol;
        private final int labelResId;
        private final String pattern;

        private VolumeUnit(double factor, String symbol, int labelResId)
        {
            this(factor, symbol, labelResId, "%1$.0f");
        }

        private VolumeUnit(double factor, String symbol, int labelResId, String pattern)
        {
            this.factor = factor;
            this.symbol = symbol;
            this.labelResId = labelResId;
            this.pattern = pattern;
        }

        private String label = null;

        public String getLabel()
        {
            if (label == null)
                label = AppCore.getString(labelResId);
            return label;
        }

        public String getSymbol()
        {
            return symbol;
        }

    }

    /**
     * Builds a two-part label from the plural resource for the current alcohol unit. The text
     * after the %1$s placeholder becomes the capitalised word part, and the number is formatted
     * separately with the unit's pattern. Example: a plural text of %1$s standard drinks with 28 g
     * in SD_US gives Standard drinks and 2.00. Without a placeholder, indexOf gives -1 and the
     * first four characters are dropped instead. Text must remain after the cut, or substring(0,
     * 1) throws.
     */
    public static Spannable formatUnitSpannable(double amount, int numberColor, int labelColor)
    {
        double units = gramsToUnits(amount);
        String value = AppCore.getPluralString(Settings2.pureAlcoholUnit.getPluralResId(), units);
        int i = value.indexOf("%1$s") + 4;
        if (i < 4)
            i = Math.min(4, value.length());

        String number = String.format(Settings2.pureAlcoholUnit.formatPattern, units);
        value = value.substring(i).trim();
        value = value.substring(0, 1).toUpperCase() + value.substring(1);
        return DrinkLabels.buildSpannable(AppCore.getActiveContext(), value, labelColor, number,
            numberColor);
    }
   
    /**
     * The number and the HTML symbol are joined and the percent zero is trimmed; tagOpen and
     * tagClose then wrap the whole string before Html.fromHtml parses it.
     */
    public static CharSequence formatHtmlValue(double amount, String tagOpen, String tagClose)
    {
        return Html.fromHtml(tagOpen + trimLeadingZero(String.format(Settings2.bacUnit.pattern,
            toConcentration(amount)) + " "
                + Settings2.bacUnit.getHtmlSymbol()) + tagClose);
    }
   

    /**
     * The symbol is followed by the period's short name; for PER_PERIOD the short name is empty,
     * leaving the symbol alone.
     */
    public static String getCombinedUnitLabel()
    {
        return Settings2.pureAlcoholUnit.symbol + Settings2.alcoholPerTimeUnit.getShortName();
    }

    /**
     * Scales the total to the chosen period, formats it with the plural resource text and appends
     * the period's long name.
     */
    public static String formatDetailed(double amount, double period)
    {
        return formatLocalizedUnit(Settings2.alcoholPerTimeUnit.scaleAmount(amount, period))
            + Settings2.alcoholPerTimeUnit.getLongName();
    }

    public static String formatWithUnitSymbol(double amount, double period)
    {
        return formatGramsWithUnit(Settings2.alcoholPerTimeUnit.scaleAmount(amount, period))
            + Settings2.alcoholPerTimeUnit.getShortName();
    }

    /** Format drinking rate without unit label */
    public static String formatPlainValue(double amount, double period)
    {
        return "" + formatUnits(Settings2.alcoholPerTimeUnit.scaleAmount(amount, period));
    }

    /**
     * The goal percentage uses amount / period, the per-day average, not the scaled value.
     * Example: 140 over 7 days against a setpoint of 40 gives 20 / 40, shown as 50%.
     */
    public static String formatWithGoal(double amount, double period)
    {
        String percentString = formatWithUnitSymbol(amount, period);
        if (Settings2.isUseConsumptionSetpoint())
            percentString += ", " + AppCore.getStringWithArgs(R.string.percentGoal,
                    new Object[] {formatPercentOfGoal(amount / period)});

        return percentString;
    }

    /**
     * Drops the zero before the decimal point for PERCENT only, so 0.080 becomes .080. The test
     * looks for a zero followed by a dot, so negative values and values formatted with a comma
     * separator are left as they are.
     */
    static String trimLeadingZero(String value)
    {
        if (Settings2.bacUnit == ConcentrationUnit.PERCENT
                && value.startsWith("0."))
            value = value.substring(1);

        return value;
    }
    
    public static String formatVolumeWithUnit(double amount)
    {
        return String.format(Settings2.volumeUnit.pattern, toVolumeUnits(amount)) 
            + " " + Settings2.volumeUnit.symbol;
    }

    public static String formatVolume(double amount)
    {
        return String.format(Settings2.volumeUnit.pattern, toVolumeUnits(amount));
    }
    
    /**
     * Milliliters in, chosen volume unit out, with fromVolumeUnits as the inverse. Example: 355 ml
     * in FL_OZ_US is about 12.004.
     */
    public static double toVolumeUnits(double amount)
    {
        return amount / Settings2.volumeUnit.factor;
    }
    
    public static double fromVolumeUnits(double amount)
    {
        return amount * Settings2.volumeUnit.factor;
    }

    public static String formatConcentration(double conc)
    {
        return trimLeadingZero(String.format(Settings2.bacUnit.pattern, toConcentration(conc)) + " "
                + Settings2.bacUnit.symbol);
    }

    /**
     * Same text as formatConcentration, but the HTML symbol is set in a small-font element.
     */
    public static CharSequence formatConcentrationHtml(double conc)
    {
        return Html.fromHtml(trimLeadingZero(String.format(Settings2.bacUnit.pattern, toConcentration(conc)) + " <small>"
            + Settings2.bacUnit.getHtmlSymbol() + "</small>"));
    }

    /**
     * Untrimmed value; formatConcentrationTrimmed and formatConcentrationNoZero add the PERCENT
     * zero trim.
     */
    public static String formatConcentrationValue(double conc)
    {
        return String.format(Settings2.bacUnit.pattern, toConcentration(conc));
    }

    public static String formatConcentrationTrimmed(double conc)
    {
        return trimLeadingZero(formatConcentrationValue(conc));
    }

    public static String formatConcentrationNoZero(double conc)
    {
        return trimLeadingZero(String.format(Settings2.bacUnit.pattern, toConcentration(conc)));
    }
    
    /**
     * Internal per-mille value to the chosen unit; fromConcentration multiplies back.
     */
    public static double toConcentration(double value)
    {
        return value / Settings2.bacUnit.factor;
    }

    public static double fromConcentration(double value)
    {
        return value * Settings2.bacUnit.factor;
    }

    public static String formatGramsWithUnit(double grams)
    {
        return String.format(Settings2.pureAlcoholUnit.formatPattern, gramsToUnits(grams)) + " "
                + Settings2.pureAlcoholUnit.symbol;
    }

    /** Plural units. */
    public static String formatLocalizedUnit(double grams)
    {
        // The plural form is picked from the unit count itself, and the formatted number fills the
        // first argument of that text.
        double units = gramsToUnits(grams);
        return AppCore.getPluralStringWithArgs(Settings2.pureAlcoholUnit.getPluralResId(), units, 
            new Object[] {String.format(Settings2.pureAlcoholUnit.formatPattern, units)});
    }

    public static String formatUnits(double grams)
    {
        return String.format(Settings2.pureAlcoholUnit.formatPattern, gramsToUnits(grams));
    }

    public static double gramsToUnits(double grams)
    {
        return grams / Settings2.pureAlcoholUnit.gramsPerUnit;
    }

    public static double unitsToGrams(double units)
    {
        return units * Settings2.pureAlcoholUnit.gramsPerUnit;
    }

    /**
     * For PER_DAY and PER_WEEK the result is units per day times periodDays. For PER_PERIOD, time
     * equals timeRange and cancels out, leaving the whole total. Example: 28 g in SD_US over 14
     * days is 2 units, giving 2 / 14 × 7 = 1.0 per week. A timeRange of 0 gives an infinite or NaN
     * result.
     */
    public static double rateForPeriod(double grams, double timeRange)
    {
        // convert to same unit of time
        double units = gramsToUnits(grams);
        double time = Settings2.alcoholPerTimeUnit.equals(UnitConverter.DrinkPeriod.PER_PERIOD)
                ? timeRange
                : Settings2.alcoholPerTimeUnit.periodDays;
        return units / timeRange * time;
    }

    /**
     * Divides the unit count by periodDays, or by 1 for PER_PERIOD, whose periodDays is 0.
     * Example: 70 g in SD_AU is 7 units, which becomes 1 for PER_WEEK.
     */
    public static double unitsPerPeriod(double grams)
    {
        return gramsToUnits(grams)
            / (Settings2.alcoholPerTimeUnit.equals(DrinkPeriod.PER_PERIOD)
                ? 1 : Settings2.alcoholPerTimeUnit.periodDays);
    }

    public static double toWeightUnits(double value)
    {
        return value / Settings2.bodyMassUnit.factor;
    }

    public static double fromWeightUnits(double value)
    {
        return value * Settings2.bodyMassUnit.factor;
    }
    
    /**
     * Adding 0.5 before the int cast rounds non-negative values to the nearest whole unit: 70 kg
     * is 154.32 lb, plus 0.5 gives 154.82, shown as 154 lb.
     */
    public static String formatRoundedWeight(double kg)
    {
        int v = (int) (toWeightUnits(kg) + 0.5);
        return v + " " + Settings2.bodyMassUnit.symbol;
    }

    public static String formatPercent(double value)
    {
        return formatOneDecimal(value) + " %";
    }

    /**
     * Keeps one decimal but drops a trailing .0, so 12.04 becomes 12 while 12.5 stays 12.5.
     */
    public static String formatOneDecimal(double amount)
    {
        String value = String.format("%1$.1f", amount);
        if (value.endsWith(".0"))
            value = value.substring(0, value.length() - 2);
        return value;
    }

    public static String formatPercentOfGoal(double drinking)
    {
        // Divides the value by Settings2.getConsumptionSetpoint() and shows it as a whole-number
        // percentage; the result is empty when no setpoint is in use.
        if (Settings2.isUseConsumptionSetpoint())
            return String.format("%1$.0f%%", 100 * drinking / Settings2.getConsumptionSetpoint());

        return "";
    }

    /** Amount in milliliters for the given volume unit */
    public static double toMilliliters(VolumeUnit unit, double volume)
    {
        // Uses the given unit rather than the one in Settings2, unlike fromVolumeUnits.
        return volume * unit.factor;
    }

}
