// Stand-in for Crashlytics (com.crashlytics.android), the crash-reporting kit handed to Fabric: it does nothing.
package com.crashlytics.android;

/**
 * Empty, unlike the real Crashlytics kit class.
 */
public class Crashlytics {
}
