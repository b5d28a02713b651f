// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.NetworkType): which network a
// download may use.
package com.tonyodev.fetch2;

public enum NetworkType {
    /**
     * Fetch2 also has GLOBAL_OFF and UNMETERED.
     */
    ALL, WIFI_ONLY
}
