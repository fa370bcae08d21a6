package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

/**
 * Formats a time in milliseconds as "m:ss" for the player's time labels; negative times read
 * "0:00".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(final int millis) {
        final int seconds = millis > 0 ? millis / 1000 : 0;
        final int rest = seconds % 60;
        return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
    }
}
