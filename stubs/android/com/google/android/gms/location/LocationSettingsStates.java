// Stand-in for Google Play services' LocationSettingsStates: which location settings are on.
// The app only fetches it.
package com.google.android.gms.location;

public class LocationSettingsStates {
}
