/*
 * Callbacks for drink log changes: additions, edits with previous state, removals, time changes
 * and clearing.
 */
package org.dordatia;

public interface LogEntryListener
{
    void onEntryAdded(DrinkLogEntry entry);

    void onEntryChanged(DrinkLogEntry prevEntry, DrinkLogEntry entry);

    void onEntryRemoved(DrinkLogEntry entry);

    void onEntryTimeChanged(DrinkLogEntry entry);

    void onDataCleared();
}
