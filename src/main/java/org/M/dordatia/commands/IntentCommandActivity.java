/*
 * Lets other apps log drinks through intent extras, with no screen shown. onCreate reads the
 * command name, then pulls each needed field through the static getters. Each getter throws
 * CommandException with a code that becomes the activity result. A simple or detailed-start
 * command adds a new entry to AppCore's drink log. A detailed-finish command instead looks up an
 * entry from the last six hours by name and sets its time; every field is checked before the log
 * is loaded or changed, and the log is saved afterwards.
 */
package org.M.dordatia.commands;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.dordatia.AppCore;
import org.dordatia.DrinkLogEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IntentCommandActivity extends Activity {
    public enum CommandType {
        LOG_DRINK_SIMPLE("LogDrinkSimple"),
        LOG_DRINK_DETAILED_START("LogDrinkDetailedStart"),
        LOG_DRINK_DETAILED_FINISH("LogDrinkDetailedFinish");

        public final String commandName;

        CommandType(String commandName) {
            this.commandName = commandName;
        }
    }

    /**
     * Carries the code passed to setResult; the codes used here (1 to 10) all differ from
     * RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell them apart.
     */
    public static class CommandException extends Exception {
        public final int code;

        public CommandException(int code) {
            this.code = code;
        }
    }

    /**
     * Runs the command without showing a screen: the result is RESULT_OK, or the code of the
     * refused field or command with nothing logged; a launch without a command does nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            CommandType command = getCommand(intent);
            if (command != null) {
                String name = getDrinkName(intent);
                DrinkLogEntry entry = null;
                long finishedTime = 0;
                // A finish command reads only the name and finish time. Volume, ABV and cost are
                // read only for new entries, in that order, so the first bad field decides the
                // code.
                if (command == CommandType.LOG_DRINK_DETAILED_FINISH) {
                    finishedTime = getDrinkFinishedTime(intent);
                } else {
                    Date now = new Date();
                    double volumeMl = getDrinkVolumeMl(intent);
                    double abvPercent = getDrinkAbvPercent(intent);
                    double cost = getDrinkCost(intent);
                    // A started drink is stored as EditDrinkEntry stores a new drink with advanced
                    // input and "will press finish": its defaults of a 30 minute end and 15 minute
                    // absorption lag, marked in progress until its finish time is set.
                    entry = command == CommandType.LOG_DRINK_SIMPLE
                            ? new DrinkLogEntry(name, now, volumeMl, abvPercent, "", null, cost)
                            : new DrinkLogEntry(name, now, volumeMl, abvPercent, "", null, cost, true,
                                    new Date(now.getTime() + 30*60*1000), true, 15*60*1000);
                }
                // The main screen loads the log; without it the app is not running here.
                if (AppCore.instance.activityContext == null) {
                    AppCore.instance.loadAll();
                }
                if (entry != null) {
                    AppCore.instance.drinkLog.addEntry(entry);
                } else {
                    // the newest drink of that name still in progress
                    List<DrinkLogEntry> inProgress = new ArrayList<DrinkLogEntry>();
                    AppCore.instance.drinkLog.collectLastSixHours(inProgress);
                    // Names match ignoring case, and each later match replaces an earlier one, so
                    // the entry updated is the last match in the order collectLastSixHours fills
                    // the list.
                    for (DrinkLogEntry candidate : inProgress) {
                        if (candidate.toDrinkPreset().name.equalsIgnoreCase(name)) {
                            entry = candidate;
                        }
                    }
                    // With no match nothing changes, yet the log is still saved and RESULT_OK is
                    // still set.
                    if (entry != null) {
                        AppCore.instance.drinkLog.setEntryTime(entry, new Date(finishedTime));
                    }
                }
                // the log's listeners have refreshed the widgets
                AppCore.instance.saveDrinkLog();
                setResult(RESULT_OK);
            }
        } catch (CommandException e) {
            setResult(e.code);
        }
        // finish runs on every path; when setResult was not called, the caller receives
        // RESULT_CANCELED, as happens when no command extra is given.
        finish();
    }

    /**
     * An absent AutomatedIntentCommand extra gives null, meaning a plain launch; a name that
     * matches no CommandType throws code 10.
     */
    public static CommandType getCommand(Intent intent) throws CommandException {
        String command = intent.getStringExtra("AutomatedIntentCommand");
        if (command == null) {
            return null;
        }

        CommandType commandType = findCommand(command);
        if (commandType == null) {
            throw new CommandException(10);
        }

        return commandType;
    }

    /**
     * Matches the exact, case-sensitive commandName; for example "logdrinksimple" matches nothing
     * and returns null.
     */
    public static CommandType findCommand(String command) {
        for (CommandType candidate : CommandType.values()) {
            if (candidate.commandName.equals(command)) {
                return candidate;
            }
        }

        return null;
    }

    public static String getDrinkName(Intent intent) throws CommandException {
        String drinkName = intent.getStringExtra("DrinkName");
        if (drinkName == null) {
            throw new CommandException(1);
        }
        return drinkName;
    }

    /**
     * The -1 default marks a missing extra, so an explicit -1 also counts as missing (code 2).
     * Other values must lie in (0, 10000]; for example 0 or 10001 give code 3.
     */
    public static double getDrinkVolumeMl(Intent intent) throws CommandException {
        double drinkVolumeMl = intent.getFloatExtra("DrinkVolumeMl", -1);
        if (drinkVolumeMl == -1) {
            throw new CommandException(2);
        }
        if (drinkVolumeMl <= 0 || drinkVolumeMl > 10000) {
            throw new CommandException(3);
        }
        return drinkVolumeMl;
    }

    /**
     * As with volume, -1 means missing (code 4); 0 and 100 are allowed, while -0.5 or 100.5 give
     * code 5.
     */
    public static double getDrinkAbvPercent(Intent intent) throws CommandException {
        double drinkAbvPercent = intent.getFloatExtra("DrinkAbvPercent", -1);
        if (drinkAbvPercent == -1) {
            throw new CommandException(4);
        }
        if (drinkAbvPercent < 0 || drinkAbvPercent > 100) {
            throw new CommandException(5);
        }
        return drinkAbvPercent;
    }

    /**
     * Cost is optional and unchecked; a missing extra gives 0.
     */
    public static double getDrinkCost(Intent intent) {
        return intent.getFloatExtra("DrinkCost", 0);
    }

    /**
     * The value goes into new Date, so it is milliseconds since the epoch; a missing extra and an
     * explicit 0 both give code 7.
     */
    public static long getDrinkFinishedTime(Intent intent) throws CommandException {
        long drinkFinishedTime = intent.getLongExtra("DrinkFinishedTime", 0);
        if (drinkFinishedTime == 0) {
            throw new CommandException(7);
        }
        return drinkFinishedTime;
    }
}
