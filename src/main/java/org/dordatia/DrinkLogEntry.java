/*
 * Holds one logged drink: its name, volume, abv, start date, optional end date, place, cost and
 * absorption lag, and reads and writes them in a versioned binary format. It also serves as a
 * read-only Map for list rows. get formats every display text once, caches the results in the
 * transient fields, and then answers each known key from that cache. Dates are mutable and kept
 * per entry, so the copy constructor clones them and shiftTime moves start and end together.
 */
package org.dordatia;

import android.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Map view is fixed: containsKey, keySet and size answer from keys, isEmpty is always false,
 * and every mutating or bulk method throws UnsupportedOperationException.
 */
public class DrinkLogEntry implements Map<String,Object>
{
    /**
     * The ten keys reported by containsKey, keySet and size.
     */
    public static final Set<String> keys;

    static
    {
        Set<String> s = new HashSet<String>();
        s.add("DateText");
        s.add("TimeSpan");
        s.add("Name");
        s.add("NameDetail");
        s.add("PureAlcohol");
        s.add("Volume");
        s.add("Abv");
        s.add("Cost");
        s.add("PureAlcoholAndCost");
        s.add("BottomSeparator");

        keys = Collections.unmodifiableSet(s);
    }

    /**
     * Orders entries by start date alone, so two entries starting at the same instant compare as
     * equal whatever their end dates or ids.
     */
    static class DateComparator implements Comparator<DrinkLogEntry>
    {
        public int compareByDate(DrinkLogEntry e1, DrinkLogEntry e2)
        {
            return e1.getDate().compareTo(e2.getDate());
        }

        public int compare(DrinkLogEntry e1, DrinkLogEntry e2)
        {
            return compareByDate(e1, e2);
        }
    }

    /**
     * Shared by all entries, it hands each new instance the next id; writeTo does not store the
     * id, so an entry read back from a stream gets a fresh one.
     */
    private static final AtomicLong idCounter = new AtomicLong(0);

    public static final Comparator<DrinkLogEntry> dateComparator =
            new DateComparator();

    String name;
    String locationName;
    double abvPercent;
    double volumeMl;
    private Date date;
    Location location;
    double cost = 0;
    /**
     * hasEndDate flags a timed drink; endDate may still be null until updateEndDate fills it or a
     * stream supplies one.
     */
    boolean hasEndDate = false;
    private Date endDate = null;

    boolean willPressFinishButton = false;

    /**
     * Milliseconds; getAbsorptionLag reports it only while hasEndDate is set.
     */
    private long absorptionLagMillis = 0;

    /**
     * Display texts built together by get on its first call, while dateText is null; they are not
     * part of the stream format and are not rebuilt after field changes unless dateText is set
     * back to null.
     */
    transient String dateText = null;
    transient String timeSpanText = null;
    transient String nameDetail = null;
    transient String pureAlcoholText = null;
    transient String volumeText = null;
    transient String abvText = null;
    transient String costText = null;
    transient String pureAlcoholAndCostText = null;
    /**
     * Select the day-separator drawable that get returns for TopSeparator and BottomSeparator;
     * nothing in this class sets them.
     */
    transient boolean topSeparator = false;
    transient boolean bottomSeparator = false;

    /**
     * Id that uniquely identifies this instance, even if its data changes.
     */
    public final long id = idCounter.getAndAdd(1);

    /**
     * All fields come from readFrom, which throws IOException on an unknown version or a short
     * stream.
     */
    public DrinkLogEntry(DataInputStream inStream) throws IOException
    {
        this.readFrom(inStream);
    }

    /**
     * Stores date and location as given, without copying, so later shiftTime calls change the
     * caller's Date object too; the end-date fields keep their defaults.
     */
    public DrinkLogEntry(String name, Date date, double volumeMl,
                         double alcoholPerc,
                         String locationName, Location location, double cost)
    {
        this.name = name;
        this.date = date;
        this.volumeMl = volumeMl;
        this.abvPercent = alcoholPerc;
        this.locationName = locationName;
        this.location = location;

        this.cost = cost;
    }

    /**
     * Adds the end-date fields to the basic constructor; endDate is kept as given even when
     * hasEndDate is false, and updateEndDate is not run here.
     */
    public DrinkLogEntry(String name, Date date, double volumeMl,
                         double abvPercent,
                         String locationName, Location location,
                         double cost, boolean hasEndDate, Date endDate,
                         boolean willPressFinishButton, long absorptionLagMillis)
    {
        this(name, date, volumeMl, abvPercent, locationName, location, cost);
        this.hasEndDate = hasEndDate;
        this.endDate = endDate;
        this.willPressFinishButton = willPressFinishButton;
        this.absorptionLagMillis = absorptionLagMillis;
    }


    /**
     * Creates an entry holding only a copy of the date; name and locationName stay null, and
     * writeTo's assertion needs both set before saving.
     */
    public DrinkLogEntry(Date date)
    {
        this.locationName = null;
        this.name = null;
        this.abvPercent = 0.0;
        this.volumeMl = 0.0;
        this.location = null;
        this.cost = 0;
        this.date = new Date(date.getTime());
    }

    /**
     * Clones the start and end dates so shifting the copy leaves the original in place; the
     * Location object is shared between the two.
     */
    public DrinkLogEntry(DrinkLogEntry other)
    {
        this(other.name, new Date(other.date.getTime()), other.volumeMl,
                other.abvPercent, other.locationName, other.location,
                other.cost, other.hasEndDate,
                other.endDate == null ? null : new Date(other.endDate.getTime()),
                other.willPressFinishButton,
                other.absorptionLagMillis);
    }

    /**
     * A flagged entry with no stored end gets its start time as the end, which gives a zero-length
     * span.
     */
    private void updateEndDate()
    {
        if (hasEndDate && endDate == null)
        {
            endDate = new Date(date.getTime());
        }
    }

    public Object putField(String key, Object value)
    {
        throw new UnsupportedOperationException();
    }

    public String removeField(Object key)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The preset keeps name, volume, abv and cost; its unit text is empty, and location and dates
     * are dropped.
     */
    public DrinkPreset toDrinkPreset()
    {
        return new DrinkPreset(name, "", volumeMl, abvPercent, cost);
    }

    /**
     * Mutates the existing Date objects, so a Date earlier returned by getDate moves as well.
     * Example: start 20:00, end 21:00 and millisDiff 1,800,000 give 20:30 and 21:30.
     */
    public void shiftTime(long millisDiff)
    {
        date.setTime(date.getTime() + millisDiff);
        if (endDate != null)
        {
            endDate.setTime(endDate.getTime() + millisDiff);
        }
    }

    /**
     * Fields are read in the order writeTo writes them. Version 1000 carries name, place, volume,
     * abv and start; 1001 adds cost; 1002 adds the end flag, end time, finish-button flag and lag.
     * Fields missing from older versions are reset to defaults, so a reused object keeps nothing
     * from an earlier read.
     */
    public final void readFrom(DataInputStream inStream) throws IOException
    {
        int version = inStream.readInt();
        if (version < 1000 || version > 1002)
        {
            throw new IOException(AppCore.getStringWithArgs(
                    R.string.drinkLogEntryUnknownVersion, version));

        }

        name = inStream.readUTF();
        locationName = inStream.readUTF();
        volumeMl = inStream.readDouble();
        abvPercent = inStream.readDouble();
        date = new Date(inStream.readLong());
        assert name != null && locationName != null;

        if (version >= 1001)
        {
            cost = inStream.readDouble();
        }
        else
        {
            cost = 0.0;
        }

        if (version >= 1002)
        {
            hasEndDate = inStream.readBoolean();
            long endTime = inStream.readLong();
            // An end time of 0 is how writeTo records a missing end date.
            if (endTime == 0)
            {
                endDate = null;
            }
            else
            {
                endDate = new Date(endTime);
            }
            willPressFinishButton = inStream.readBoolean();
            absorptionLagMillis = inStream.readLong();
        }
        else
        {
            hasEndDate = false;
            endDate = null;
            willPressFinishButton = false;
            absorptionLagMillis = 0;
        }

        // Runs last, so a flagged entry whose stored end time was 0 takes its start as its end.
        updateEndDate();
    }

    public void writeTo(DataOutputStream outStream) throws IOException
    {
        // writeUTF cannot write null, so both strings must be set.
        assert name != null && locationName != null;

        // Always writes the newest format, 1002, with every optional field present.
        outStream.writeInt(1002);
        outStream.writeUTF(name);
        outStream.writeUTF(locationName);
        outStream.writeDouble(volumeMl);
        outStream.writeDouble(abvPercent);
        outStream.writeLong(date.getTime());

        outStream.writeDouble(cost);

        outStream.writeBoolean(hasEndDate);
        outStream.writeLong(endDate == null ? 0 : endDate.getTime());
        outStream.writeBoolean(willPressFinishButton);
        outStream.writeLong(absorptionLagMillis);
    }

    public Date getDate()
    {
        return date;
    }

    /**
     * Example: with start 10:00 and end 10:45, setDate to 11:00 gives a diff of one hour, so the
     * end becomes 11:45.
     */
    public void setDate(long time)
    {
        // An end date moves by the same amount as the start.
        shiftTime(time - this.date.getTime());
    }

    /**
     * Timed drinks are shown at their end time, others at their start.
     */
    public Date getDisplayDate()
    {
        return hasEndDate ? endDate : date;
    }

    public void clear()
    {
        throw new UnsupportedOperationException();
    }

    public boolean containsKey(Object key)
    {
        return keys.contains(key);
    }

    public boolean containsValue(Object value)
    {
        throw new UnsupportedOperationException();
    }

    public boolean hasEndDateSet()
    {
        return hasEndDate;
    }

    public long getAbsorptionLag()
    {
        // The stored lag counts only when an end date is flagged.
        return hasEndDateSet() ? absorptionLagMillis : 0;
    }

    public Set<Map.Entry<String,Object>> entrySet()
    {
        throw new UnsupportedOperationException();
    }

    public double getVolumeMl()
    {
        return volumeMl;
    }

    public double getCost()
    {
        return cost;
    }

    /**
     * Every text is built on the first call, using Settings2.trackCosts and the active context as
     * they stand then; later calls only pick from the cache, and an unknown key returns null.
     * NameDetail is the name, a line break, then the volume and percentage texts, and
     * PureAlcoholAndCost is the grams text, a line break and the money text.
     */
    public Object get(Object key)
    {
        Object res = null;
        if (dateText == null)
        {
            dateText = AppCore.formatDateAndTimeLines(
                    AppCore.getActiveContext(), date);
            // For a timed drink the span text is the start clock time plus the duration; a start
            // of 20:00 and an end of 21:30 pass 5,400,000 ms to formatInterval.
            if (hasEndDateSet())
            {
                timeSpanText = AppCore.formatClockTime(
                        AppCore.getActiveContext(), date) + ", " +
                        AppCore.formatInterval(
                                AppCore.getActiveContext(),
                                endDate.getTime() - date.getTime());
            }
            else
            {
                timeSpanText = AppCore.formatClockTime(
                        AppCore.getActiveContext(), date);
            }

            volumeText = UnitConverter.formatVolumeWithUnit(volumeMl);
            abvText = UnitConverter.formatPercent(abvPercent);
            // With cost tracking off, the cost text is empty and the combined text holds the grams
            // alone.
            costText = Settings2.trackCosts ?
                    AppCore.formatMoney(cost) : "";

            nameDetail = name + "\n" + volumeText + ", " + abvText;
            pureAlcoholText =
                    UnitConverter.formatGramsWithUnit(getPureAlcohol());
            if (Settings2.trackCosts)
            {
                pureAlcoholAndCostText =
                        pureAlcoholText + "\n" + costText;
            }
            else
            {
                pureAlcoholAndCostText = pureAlcoholText;
            }
        }

        if ("DateText".equals(key))
        {
            res = dateText;
        }
        else if ("TimeSpan".equals(key))
        {
            res = timeSpanText;
        }
        else if ("Name".equals(key))
        {
            res = name;
        }
        else if ("NameDetail".equals(key))
        {
            res = nameDetail;
        }
        else if ("PureAlcohol".equals(key))
        {
            res = pureAlcoholText;
        }
        else if ("Volume".equals(key))
        {
            res = volumeText;
        }
        else if ("Abv".equals(key))
        {
            res = abvText;
        }
        else if ("Cost".equals(key))
        {
            res = costText;
        }
        else if ("PureAlcoholAndCost".equals(key))
        {
            res = pureAlcoholAndCostText;
        }
        else if ("TopSeparator".equals(key))
        {
            // Returned as Integer drawable ids; MapAdapter shows an Integer on an ImageView
            // through setImageResource.
            res = topSeparator ? R.drawable.separator_log_day :
                    R.drawable.separator_empty;
        }
        else if ("BottomSeparator".equals(key))
        {
            res = bottomSeparator ? R.drawable.separator_log_day :
                    R.drawable.separator_empty;
        }

        return res;
    }

    /**
     * Example: 330 ml at 5 % gives 330 × 5 / 100 = 16.5 ml of alcohol, times 0.789, about 13.02 g.
     */
    public double getPureAlcohol()
    {
        // 0.789 g of pure alcohol per ml
        return volumeMl * abvPercent / 100 * 0.789;
    }

    /**
     * Formats the volume, percentage and cost afresh on every call rather than using the cache;
     * the cost part appears only while costs are tracked.
     */
    public CharSequence describe()
    {
        StringBuilder desc = new StringBuilder();
        desc.append(UnitConverter.formatVolumeWithUnit(volumeMl));
        desc.append(", ");
        desc.append(UnitConverter.formatPercent(abvPercent));

        if (Settings2.trackCosts)
        {
            desc.append(", ");
            desc.append(AppCore.formatMoney(cost));
        }

        return desc;
    }

    public boolean isEmpty()
    {
        return false;
    }

    public Set<String> keySet()
    {
        return keys;
    }

    public Object put(String field, Object value)
    {
        return putField(field, value);
    }

    public void putAll(Map<? extends String,? extends Object> map)
    {
        throw new UnsupportedOperationException();
    }

    public Object remove(Object field)
    {
        return removeField(field);
    }

    public int size()
    {
        return keys.size();
    }

    /**
     * Omits name, place, cost and end date.
     */
    public String toString()
    {
        return "DrinkLogEntry{" +
                "volumeMl=" + volumeMl +
                "alcoholPerc=" + abvPercent +
                "date=" + date +
                '}';
    }

    public Collection<Object> values()
    {
        throw new UnsupportedOperationException();
    }
} //class
