/*
 * Thrown by WidgetDataStore.loadFromFile when a try-only lock attempt fails.
 */
package org.M.dordatia.widgets;

class FileLockedException extends Exception {
}
