package com.obmefen.momsays;

/**
 * Callers still build their message strings, but the empty body discards them.
 */
public class DebugLog {

    /**
     * Debug logging hook; does nothing in this build.
     * @param tag The tag for the message
     * @param message The message
     */
    public static void log(String tag, String message) {
    }

}
