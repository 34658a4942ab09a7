// Stand-in for Google Play services' ConnectionResult (the real client only talks to the Google
// Play services app, which no machine here has). The stand-in client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
