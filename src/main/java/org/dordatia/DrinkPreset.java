/*
 * Holds a reusable drink template: name, unit text, volume in millilitres, abv, cost, last-use
 * time and pin slot. It is exposed as a read-only Map for list rows. refreshTexts formats the
 * volume, abv and cost texts once and caches them, so refresh must be called after the values or
 * the cost-tracking setting change. Presets come from parse for text resources or from a versioned
 * binary stream, and writeTo writes the newest format.
 */
package org.dordatia;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores information about a drink.
 */
public class DrinkPreset implements Map<String, Object>
{
    /**
     * The five keys reported by containsKey, keySet and size; get answers each of them.
     */
    public static final Set<String> keys;

    static
    {
        Set<String> s = new HashSet<String>();
        s.add("Name");
        s.add("Volume");
        s.add("Percentage");
        s.add("Cost");
        s.add("PinIcon");
        keys = Collections.unmodifiableSet(s);
    }

    public String name;
    public String unit;
    public double abvPercent;
    public double volumeMl;
    public double cost = 0;
    /**
     * This class stores and streams lastUsedTime and pinIndex but never sets them after
     * construction or reading; pinIndex 0 means unpinned.
     */
    public long lastUsedTime = 0;
    public int pinIndex = 0;

    /**
     * Cached display texts; they are not part of the stream format.
     */
    transient String volumeText = null;
    transient String abvText = null;
    transient String costText = null;

    /**
     * readFrom fills the fields first, then the texts are formatted from them.
     */
    public DrinkPreset(DataInputStream inStream) throws IOException
    {
        readFrom(inStream);
        refreshTexts();
    }

    /**
     * volumeMl is in millilitres; parse converts to millilitres before calling this.
     */
    public DrinkPreset(String name, String unit, double volumeMl,
            double abvPercent, double cost)
    {
        this.name = name;
        this.unit = unit;
        this.abvPercent = abvPercent;
        this.volumeMl = volumeMl;
        this.cost = cost;
        refreshTexts();
    }

    /**
     * Parse drink preset from string.
     * @param presetText text to parse
     * @return parsed preset or <code>null</code> if it could not be parsed.
     */
    public static DrinkPreset parse(String presetText)
    {
        DrinkPreset preset = null;
        // The text must be name@volume@unit@abv. String.split drops trailing empty fields, so a
        // text ending in @ yields three parts and is rejected. Example: a name, 330, a VolumeUnit
        // constant name and 5 give 330 of that unit converted to millilitres, abv 5 and cost 0.
        String[] parts = presetText.split("@");
        if (parts.length != 4)
        {
            Log.w("dordatia", "Could not parse drink preset: " +
                    presetText);
        }
        else
        {
            // Spaces around each @ are removed so the numbers and the unit name parse.
            for (int i = 0; i < parts.length; ++i)
            {
                parts[i] = parts[i].trim();
            }

            double vol = 0;
            try
            {
                vol = Double.valueOf(parts[1]);
            }
            catch (NumberFormatException e)
            {
                Log.w("dordatia", "Could not parse drink volume: " +
                        presetText);
                // preset is still null here, so every failure logs and returns null.
                return preset;
            }

            UnitConverter.VolumeUnit volumeUnit;
            try
            {
                // valueOf needs the exact constant name, case included.
                volumeUnit = UnitConverter.VolumeUnit.valueOf(parts[2]);
            }
            catch (IllegalArgumentException e)
            {
                Log.w("dordatia", "Could not parse drink preset unit: "
                        + presetText);
                return preset;
            }

            double abvPerc = 0;
            try
            {
                abvPerc = Double.valueOf(parts[3]);
            }
            catch (NumberFormatException e)
            {
                Log.w("dordatia", "Could not parse drink " +
                        "alcohol percentage: " + presetText);
                return preset;
            }

            double volumeInMl = UnitConverter.toMilliliters(
                    volumeUnit, vol);

            // The unit text stays empty and the cost 0; the parsed unit is used only for the
            // volume conversion.
            preset = new DrinkPreset(parts[0], "", volumeInMl, abvPerc, 0);
        }

        return preset;
    }

    /**
     * Settings2.trackCosts is read at this point, so switching cost tracking on or off shows only
     * after refresh.
     */
    private void refreshTexts()
    {
        volumeText = UnitConverter.formatVolumeWithUnit(volumeMl);
        abvText = UnitConverter.formatPercent(abvPercent);
        costText = Settings2.trackCosts ?
                AppCore.formatMoney(cost) : "";
    }

    public Object putField(String key, Object value)
    {
        throw new UnsupportedOperationException();
    }

    public String removeField(Object key)
    {
        throw new UnsupportedOperationException();
    }

    public void refresh()
    {
        refreshTexts();
    }

    /**
     * Does not format the texts; the stream constructor calls refreshTexts afterwards, and other
     * callers must call refresh.
     */
    public final void readFrom(DataInputStream inStream) throws IOException
    {
        int version = inStream.readInt();
        // Versions 1000 to 1003 are read: 1001 added lastUsedTime, 1002 cost, 1003 pin index.
        if (version < 1000 || version > 1003)
        {
            throw new IOException(AppCore.getStringWithArgs(
                    R.string.drinkPresetUnknownVersion, version));
        }

        name = inStream.readUTF();
        unit = inStream.readUTF();
        volumeMl = inStream.readDouble();
        abvPercent = inStream.readDouble();

        if (version >= 1001)
        {
            lastUsedTime = inStream.readLong();
        }
        else
        {
            lastUsedTime = 0;
        }
        if (version >= 1002)
        {
            cost = inStream.readDouble();
        }
        else
        {
            cost = 0.0;
        }
        if (version >= 1003)
        {
            pinIndex = inStream.readInt();
        }
        else
        {
            pinIndex = 0;
        }
    }

    public void writeTo(DataOutputStream outStream) throws IOException
    {
        // Always writes version 1003, field by field in the order readFrom expects.
        outStream.writeInt(1003);
        outStream.writeUTF(name);
        outStream.writeUTF(unit);
        outStream.writeDouble(volumeMl);
        outStream.writeDouble(abvPercent);
        outStream.writeLong(lastUsedTime);
        outStream.writeDouble(cost);
        outStream.writeInt(pinIndex);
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

    public Set<Map.Entry<String,Object>> entrySet()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Volume, Percentage and Cost return the cached texts, which stay as they are until refresh;
     * other keys return null.
     */
    public Object get(Object key)
    {
        Object res = null;
        if ("Name".equals(key))
        {
            res = name;
        }
        else if ("Volume".equals(key))
        {
            res = volumeText;
        }
        else if ("Percentage".equals(key))
        {
            res = abvText;
        }
        else if ("Cost".equals(key))
        {
            res = costText;
        }
        else if ("PinIcon".equals(key))
        {
            // Pin slots 1 to 4 have their own icons, 0 a blank one, and any other value the
            // generic pin.
            switch (pinIndex)
            {
                case 0:
                    res = R.drawable.empty;
                    break;
                case 1:
                    res = R.drawable.pin1;
                    break;
                case 2:
                    res = R.drawable.pin2;
                    break;
                case 3:
                    res = R.drawable.pin3;
                    break;
                case 4:
                    res = R.drawable.pin4;
                    break;
                default:
                    res = R.drawable.pin;
                    break;
            }
        }

        return res;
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

    public Collection<Object> values()
    {
        throw new UnsupportedOperationException();
    }
} //class
