// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.NetworkType): which network a
// download may use. GLOBAL_OFF (only for FetchConfiguration) lets each request decide.
package com.tonyodev.fetch2;

public enum NetworkType {
    GLOBAL_OFF, ALL, WIFI_ONLY, UNMETERED
}
