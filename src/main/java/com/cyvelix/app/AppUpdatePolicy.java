package com.cyvelix.app;

import java.net.URI;

/** The rules a release must meet before it is offered or downloaded. */
final class AppUpdatePolicy {
    private AppUpdatePolicy() {}

    /**
     * True only for a newer version, a given minSdk that the device meets, the same signer and an
     * https apk URL with a host.
     */
    static boolean eligible(long installedVersion, long versionCode, int sdk, int minSdk,
                            String signer, String releaseSigner, String apkUrl) {
        if (versionCode <= installedVersion || minSdk <= 0 || sdk < minSdk) return false;
        if (signer == null || signer.isEmpty() || !signer.equals(releaseSigner)) return false;
        try {
            URI uri = new URI(apkUrl);
            return "https".equals(uri.getScheme()) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
