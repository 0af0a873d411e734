// Stand-in for Google Play services' Api: the token an API adds to a GoogleApiClient.
package com.google.android.gms.common.api;

public class Api {
}
