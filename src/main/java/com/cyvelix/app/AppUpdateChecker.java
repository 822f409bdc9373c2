/*
 * Checks for an update when an activity comes to the foreground, at most once a minute, on a
 * background thread. It hashes the app's first signing certificate and reads its version code,
 * then either reuses an offer returned by AppUpdateDownloads.pending or reads a small JSON
 * manifest and picks the eligible release with the highest version code. The chosen offer goes
 * back to the UI thread as a dialog, and only the user's confirmation opens AppUpdateActivity.
 * resume, pause and destroy must follow the host activity's lifecycle, since foreground decides
 * whether a result is still shown.
 */
package com.cyvelix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/** Foreground-only checker. It never downloads or installs a package by itself. */
final class AppUpdateChecker {
    private static final String MANIFEST = "https://app-updates.example/android-update.json";
    private static final long MIN_INTERVAL_MS = 60_000L;
    private boolean running, foreground;
    /**
     * A value of -1 means no check has run yet and no version has been shown.
     */
    private long lastCheck = -1, shownVersion = -1;
    private AlertDialog dialog;

    /**
     * Example: a check at 10,000 ms blocks calls at 50,000 ms (40,000 < 60,000) but not at 71,000
     * ms.
     */
    void resume(Activity activity) {
        foreground = true;
        long now = SystemClock.elapsedRealtime();
        if (running || (lastCheck >= 0 && now - lastCheck < MIN_INTERVAL_MS)) return;
        running = true; lastCheck = now;
        new Thread(() -> {
            JSONObject offer = null;
            HttpURLConnection connection = null;
            try {
                AppUpdateDownloads.cleanupInstalled(activity.getApplicationContext());
                PackageInfo pkg = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? PackageManager.GET_SIGNING_CERTIFICATES
                                : PackageManager.GET_SIGNATURES);
                // Only the first signer certificate is hashed.
                byte[] cert = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? pkg.signingInfo.getApkContentsSigners()[0].toByteArray()
                        : pkg.signatures[0].toByteArray();
                StringBuilder signerBuilder = new StringBuilder();
                // Each byte becomes two lowercase hex digits, so the 32-byte digest gives the
                // 64-character string compared with each release's signerSha256.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(cert))
                    signerBuilder.append(String.format("%02x", b & 0xff));
                long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? pkg.getLongVersionCode() : pkg.versionCode;
                // A pending offer from an earlier download is reused and the manifest is not
                // requested.
                offer = AppUpdateDownloads.pending(activity);
                if (offer == null) {
                    connection = (HttpURLConnection) new URL(MANIFEST + "?installed=" + installedVersion).openConnection();
                    connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
                    // Redirects are not followed; a 3xx reply is not 200, so no offer comes from
                    // it.
                    connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    if (connection.getResponseCode() == 200) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        try (InputStream in = connection.getInputStream()) {
                            byte[] buffer = new byte[2048]; int read;
                            while ((read = in.read(buffer)) != -1) {
                                // Caps the manifest size so an incorrect or hostile response cannot exhaust memory.
                                if (out.size() + read > 16 * 1024)
                                    throw new IllegalArgumentException("Manifest too large");
                                out.write(buffer, 0, read);
                            }
                        }
                        JSONObject body = new JSONObject(out.toString("UTF-8"));
                        // A manifest naming another application ID yields no offer.
                        if (activity.getPackageName().equals(body.optString("applicationId"))) {
                            JSONArray releases = body.getJSONArray("releases");
                            // At most the first 10 releases are examined.
                            for (int index = 0; index < releases.length() && index < 10; index++) {
                                JSONObject release = releases.getJSONObject(index);
                                // A release needs a 64-character lowercase hex sha256 and must
                                // pass AppUpdatePolicy.eligible; among those, only a higher
                                // versionCode replaces the current pick.
                                if (release.optString("sha256").matches("[a-f0-9]{64}")
                                        && AppUpdatePolicy.eligible(installedVersion,
                                        release.optLong("versionCode", -1), Build.VERSION.SDK_INT,
                                        release.optInt("minSdk", -1), signerBuilder.toString(),
                                        release.optString("signerSha256"), release.optString("apkUrl"))
                                        && (offer == null || release.getLong("versionCode")
                                        > offer.getLong("versionCode")))
                                    offer = release;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            JSONObject found = offer;
            activity.runOnUiThread(() -> {
                running = false;
                // Results that arrive after pause, while the activity is closing, or with no offer
                // are dropped.
                if (!foreground || activity.isFinishing() || activity.isDestroyed() || found == null) return;
                long version = found.optLong("versionCode");
                // Each version is shown at most once per checker, and never while a dialog is
                // still open.
                if (shownVersion == version || (dialog != null && dialog.isShowing())) return;
                shownVersion = version;
                String name = found.optString("versionName", "nová verze");
                // Names over 40 characters are replaced with the default text.
                if (name.length() > 40) name = "nová verze";
                dialog = new AlertDialog.Builder(activity)
                        .setTitle("Je dostupná aktualizace Livyna")
                        .setMessage("Verze " + name + ". Cyvelix stáhne a ověří balíček, potom otevře instalátor Androidu. Instalaci potvrdíš ty.")
                        .setNegativeButton("Později", (d, w) -> { })
                        .setPositiveButton("Aktualizovat", (d, w) -> {
                            try { AppUpdateActivity.open(activity, found); }
                            catch (Exception e) { Toast.makeText(activity,
                                    "Aktualizaci se nepodařilo otevřít. Zkus to znovu.", Toast.LENGTH_LONG).show(); }
                        }).create();
                dialog.show();
            });
        }, "cyvelix-update-check").start();
    }

    void pause() { foreground = false; }

    /**
     * Also dismisses an open dialog, so it is not left attached to a destroyed activity.
     */
    void destroy() {
        foreground = false;
        if (dialog != null) dialog.dismiss();
    }
}
