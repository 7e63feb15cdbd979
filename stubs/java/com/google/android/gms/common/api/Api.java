// Stand-in for Google Play services: an API a GoogleApiClient connects to, named by the Android system service it runs on.
package com.google.android.gms.common.api;

public final class Api {
    final String systemService;

    public Api(String systemService) {
        this.systemService = systemService;
    }
}
