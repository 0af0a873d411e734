// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient failed to connect.
// The stand-in client always connects, so nothing here is ever handed out.
package com.google.android.gms.common;

public class ConnectionResult {
}
