package com.google.android.gms.analytics;

/**
 * Stand-in for an analytics tracker: it sends nothing.
 */
public class Tracker {
}
