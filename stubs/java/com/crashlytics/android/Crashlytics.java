package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-report service, which no registry serves: it keeps the user id
 * and reports nothing.
 */
public class Crashlytics {

    private static String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
