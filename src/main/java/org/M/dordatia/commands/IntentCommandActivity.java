package org.M.dordatia.commands;

import android.app.Activity;
import android.content.Intent;

/**
 * Reads an automation command and its drink fields from intent extras; each missing or
 * out-of-range field raises CommandException with its own numeric code.
 */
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

    public static class CommandException extends Exception {
        public final int code;

        public CommandException(int code) {
            this.code = code;
        }
    }

    /**
     * Returns null when the intent carries no command at all, so callers can tell a normal launch
     * from an unknown command, which throws code 10.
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
     * Matching is exact and case-sensitive against commandName; a null command never matches and
     * yields null.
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

    public static double getDrinkVolumeMl(Intent intent) throws CommandException {
        // The extra is read as a float, so a double put into the intent is not found and reads as
        // the -1 default, reported as missing.
        double drinkVolumeMl = intent.getFloatExtra("DrinkVolumeMl", -1);
        if (drinkVolumeMl == -1) {
            throw new CommandException(2);
        }
        // Accepts volumes above 0 up to 10000 inclusive; zero and negatives other than -1 give
        // code 3.
        if (drinkVolumeMl <= 0 || drinkVolumeMl > 10000) {
            throw new CommandException(3);
        }
        return drinkVolumeMl;
    }

    public static double getDrinkAbvPercent(Intent intent) throws CommandException {
        double drinkAbvPercent = intent.getFloatExtra("DrinkAbvPercent", -1);
        if (drinkAbvPercent == -1) {
            throw new CommandException(4);
        }
        // Unlike volume, 0 percent is accepted, so a non-alcoholic drink passes; a sent value of
        // exactly -1 is reported as missing.
        if (drinkAbvPercent < 0 || drinkAbvPercent > 100) {
            throw new CommandException(5);
        }
        return drinkAbvPercent;
    }

    /**
     * Cost is optional and defaults to 0 when absent.
     */
    public static double getDrinkCost(Intent intent) {
        return intent.getFloatExtra("DrinkCost", 0);
    }

    public static long getDrinkFinishedTime(Intent intent) throws CommandException {
        // Zero doubles as "absent", so a finished time of exactly epoch 0 is rejected with code 7.
        long drinkFinishedTime = intent.getLongExtra("DrinkFinishedTime", 0);
        if (drinkFinishedTime == 0) {
            throw new CommandException(7);
        }
        return drinkFinishedTime;
    }
}
