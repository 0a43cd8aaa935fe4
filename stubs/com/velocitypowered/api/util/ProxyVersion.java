// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.util;

public final class ProxyVersion {
    private final String name;
    private final String vendor;
    private final String version;

    /**
     * Unlike Velocity's, null values are not rejected.
     */
    public ProxyVersion(String name, String vendor, String version) {
        this.name = name;
        this.vendor = vendor;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }
}
