/*
 * Keeps a note string per CalendarDay in a HashMap and saves it in a binary form: a version int,
 * the count, then year, month and day ints and a modified-UTF-8 string for each note. read
 * replaces the whole map. sortedKeys returns a separate list ordered by CalendarDay's natural
 * order.
 */
package org.dordatia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds user notes per calendar day.
 */
public class DayNotes {
	/** Maps normalized date to string that user types. */
	private final Map<CalendarDay, String> notes = new HashMap<CalendarDay,String>(8192);
	public DayNotes() {
	}
	public int size() {
		return notes.size();
	}
	public String removeNote(Object key) {
		return notes.remove(key);
	}
	public String putNote(CalendarDay key, String value) {
		return notes.put(key, value);
	}
	/** Version number in binary format. */ 
	static private final int VERSION = 1000;
	public final void read(DataInputStream input) throws IOException {
		int version = input.readInt();
		if((version < 1000 || version > VERSION) ) {
			throw new IOException(AppCore.getStringWithArgs(R.string.drinkLogEntryUnknownVersion, version));
		}
		// Cleared only after the version check passes, so an unknown version leaves existing notes
		// intact.
		notes.clear();
		int count = input.readInt();
		for(int i = 0; i < count; i++) {
			int y, m, d;
			y = input.readInt();
			m = input.readInt();
			d = input.readInt();
			putNote(new CalendarDay(y, m, d), input.readUTF());
		}
	}
	public void write(DataOutputStream output) throws IOException {
		output.writeInt(VERSION);
		output.writeInt(size());
		// Notes are written in HashMap iteration order, not sorted; read does not depend on the
		// order.
		for(CalendarDay d : notes.keySet()) {
			output.writeInt(d.year);
			output.writeInt(d.month);
			output.writeInt(d.day);
			// writeUTF throws if a note encodes to more than 65535 bytes.
			output.writeUTF(notes.get(d));
		}
	}
	/** @return true if specified date has a note. */
	public boolean hasNote(CalendarDay calendarDay) {
		return notes.containsKey(calendarDay);
	}
	/** Returns note entered for a date. */
	public String getNote(CalendarDay calendarDay) {
		return this.notes.get(calendarDay);
	}
	/** Clear all entries. */
	public void clear() {
		notes.clear();
	}
	/** @return sorted keys. */
	public List<CalendarDay> sortedKeys() {
		List<CalendarDay> rv = new ArrayList<CalendarDay>(size());
		rv.addAll(this.notes.keySet());
		Collections.sort(rv);
		return rv;
	}
}
