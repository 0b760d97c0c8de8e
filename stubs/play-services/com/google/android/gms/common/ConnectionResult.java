// Stand-in for Google Play services' ConnectionResult: the project's host has no Play services; only the constant the app reads.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
