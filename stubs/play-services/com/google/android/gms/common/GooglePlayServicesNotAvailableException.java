// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: the project's host has no Play services;
// nothing here throws it, it only lets the app's catch blocks compile.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
