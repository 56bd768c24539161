/*
 * Holds one process-wide, mutable game identifier as a public static string.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    public static String gameId = "50385";
}
