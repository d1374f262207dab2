/*
 * Keeps the ordered list of drink presets, filled from locale-dependent string-array resources or
 * from a versioned stream. addPreset skips a preset that matches an existing one by name, and
 * within small tolerances by volume, abv and, while costs are tracked, cost. setPin clears a pin
 * slot from other presets before giving it to the chosen one.
 */
package org.dordatia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class DrinkPresetList
{
    private final ArrayList<DrinkPreset> presets =
            new ArrayList<DrinkPreset>();

    /**
     * Lines that fail to parse are skipped; parsed presets are added directly, without the
     * duplicate check addPreset applies.
     */
    private void loadPresetsFromResource(int resId)
    {
        String[] presetsText = AppCore.getActiveContext().getResources().
                getStringArray(resId);
        for ( String presetText : presetsText)
        {
            DrinkPreset preset = DrinkPreset.parse(presetText);
            if (preset != null)
            {
                presets.add(preset);
            }
        }
    }

    public final void reloadDefaults()
    {
        presets.clear();

        // Only an exact match with Locale.US, language and country both, selects the US list.
        if (Locale.getDefault().equals(Locale.US))
        {
            loadPresetsFromResource(R.array.drink_presets_us);
        }
        else
        {
            loadPresetsFromResource(R.array.drink_presets);
        }
    }

    public final void readFrom(DataInputStream inStream) throws IOException
    {
        int version = inStream.readInt();
        // Only version 1000 is accepted.
        if (version < 1000 || version > 1000)
        {
            throw new IOException(AppCore.getStringWithArgs(
                    R.string.drinkPresetsUnknownVersion, version));
        }

        presets.clear();

        int presetCount = inStream.readInt();
        for (int i = 0; i < presetCount; ++i)
        {
            // addPreset drops presets that duplicate an earlier one, so fewer than presetCount may
            // be kept.
            addPreset(new DrinkPreset(inStream));
        }
    }

    public void writeTo(DataOutputStream outStream) throws IOException
    {
        outStream.writeInt(1000);
        outStream.writeInt(presets.size());
        for (DrinkPreset preset : presets)
        {
            preset.writeTo(outStream);
        }
    }

    /**
     * Example: pinning a preset to slot 2 first resets any preset already in slot 2 to 0; pinIndex
     * 0 only unpins the given preset.
     */
    public void setPin(DrinkPreset preset, int pinIndex)
    {
        if (pinIndex == 0)
        {
            preset.pinIndex = 0;
        }
        else
        {
            for (DrinkPreset otherPreset : presets)
            {
                if (otherPreset.pinIndex == pinIndex)
                {
                    otherPreset.pinIndex = 0;
                }
            }

            preset.pinIndex = pinIndex;
        }
    }

    public boolean containsName(String name)
    {
        for (DrinkPreset preset: presets)
        {
            if (preset.name.equals(name))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches when names are equal, volume differs by less than 0.1 ml, abv by less than 0.01 and,
     * only while costs are tracked, cost by less than 0.01.
     */
    public boolean containsPreset(String name, double volumeMl,
            double abvPercent, double cost)
    {
        for (DrinkPreset preset: presets)
        {
            if (preset.name.equals(name) && Math.abs(preset.volumeMl
                    - volumeMl) < 0.1 && Math.abs(preset.abvPercent -
                    abvPercent) < 0.01 && (!Settings2.trackCosts ||
                            Math.abs(preset.cost - cost) < 0.01))
            {
                return true;
            }
        }

        return false;
    }

    public boolean addPreset(DrinkPreset preset)
    {
        if (containsPreset(preset.name, preset.volumeMl,
                preset.abvPercent, preset.cost))
        {
            return false;
        }
        else
        {
            return presets.add(preset);
        }
    }

    /**
     * Returns the live list, so changes made through it bypass the duplicate check.
     */
    public ArrayList<DrinkPreset> getPresets()
    {
        return presets;
    }

    /**
     * Returns the first match, with containsPreset's tolerances except for cost, which must lie
     * within 0.001.
     */
    public DrinkPreset findPreset(String name,
            double volumeMl, double abvPerc, double cost)
    {
        for (DrinkPreset preset : presets)
        {
            if (preset.name.equals(name) &&
                    Math.abs(preset.volumeMl - volumeMl) < 0.1 &&
                    Math.abs(preset.abvPercent - abvPerc) < 0.01 &&
                    (!Settings2.trackCosts ||
                            Math.abs(preset.cost - cost) < 0.001))
            {
                return preset;
            }
        }
        return null;
    }

    public boolean isEmpty()
    {
        return presets.isEmpty();
    }

    /**
     * Removes only the first preset that findPreset matches.
     */
    public boolean removePreset(String name,
            double volumeMl, double abvPerc, double cost)
    {
        DrinkPreset toRemove = findPreset(
                name, volumeMl, abvPerc, cost);

        if (toRemove != null)
        {
            return presets.remove(toRemove);
        }
        return false;
    }

    /**
     * Reformats every preset's cached texts, as needed after the cost-tracking setting changes.
     */
    public void refreshAll()
    {
        for (DrinkPreset preset : presets)
        {
            preset.refresh();
        }
    }
}
