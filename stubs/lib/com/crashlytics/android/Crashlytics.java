/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android), which no registry serves. It is the
 * kit object handed to Fabric.with and does nothing else.
 */
package com.crashlytics.android;

/**
 * Empty here, unlike the real Crashlytics kit, which offers logging methods.
 */
public class Crashlytics {
}
