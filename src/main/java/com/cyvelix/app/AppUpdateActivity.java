/*
 * Shows a full-screen screen that takes one update offer as JSON, starts or resumes its download,
 * polls progress on the main thread, checks the finished file on a worker thread and then hands it
 * to the Android package installer. The flags foreground, verifying, installerOpen and
 * permissionOpen gate refresh, so polling and installing happen only while the screen is visible
 * and no settings or installer screen it opened is pending. Those flags are saved and restored
 * across recreation, and onResume finishes the screen once the installed version reaches the
 * offered one.
 */
package com.cyvelix.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

/** Full-screen, foreground-only updater with explicit install confirmation. */
public final class AppUpdateActivity extends Activity {
    /**
     * Request codes that let onActivityResult tell the install-sources settings screen apart from
     * the installer.
     */
    private static final int PERMISSION = 51;
    private static final int INSTALL = 52;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks(poll) can cancel any pending poll before a new one
     * is scheduled.
     */
    private final Runnable poll = this::refresh;

    /**
     * Null means the offer is unusable; refresh then returns at once and the screen only shows its
     * message.
     */
    private JSONObject offer;
    /**
     * Set only after a successful check of the downloaded package; ready and install work from it.
     */
    private File verified;
    private Thread verifier;
    private TextView status;
    private ProgressBar progress;
    private Button primary;
    private Button cancel;
    private boolean foreground;
    private boolean verifying;
    private boolean installerOpen;
    private boolean permissionOpen;
    /**
     * Starts true so a freshly verified package opens the installer without an extra tap; install
     * clears it after each attempt.
     */
    private boolean autoInstall = true;

    /**
     * The offer travels as a JSON string extra and is parsed again in onCreate.
     */
    static void open(Activity from, JSONObject offer) {
        Intent intent = new Intent(from, AppUpdateActivity.class)
                .putExtra("offer", offer.toString());
        from.startActivity(intent);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(Color.rgb(7, 17, 29));
        getWindow().setNavigationBarColor(Color.rgb(7, 17, 29));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels, for example 48 px at a density of 2.0.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.rgb(7, 17, 29));
        root.setFitsSystemWindows(true);

        TextView brand = text("cyvelix", 28);
        brand.setTextColor(Color.rgb(84, 216, 238));
        root.addView(brand);
        root.addView(text("Aktualizace aplikace", 22));
        status = text("Připravuji aktualizaci…", 17);
        root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress);
        root.addView(text("Balíček stáhne Cyvelix. Instalaci potvrdíš v Androidu. Po úspěšné aktualizaci se instalační soubor odstraní.", 15));
        primary = new Button(this);
        primary.setVisibility(View.GONE);
        root.addView(primary);
        Button back = new Button(this);
        back.setText("Zpět do Livyna");
        back.setOnClickListener(v -> finish());
        root.addView(back);
        cancel = new Button(this);
        cancel.setText("Zrušit aktualizaci");
        root.addView(cancel);
        // Stops a running check and drops the download before closing, unlike the back button,
        // which only closes the screen.
        cancel.setOnClickListener(v -> {
            if (verifier != null) verifier.interrupt();
            AppUpdateDownloads.discard(this);
            finish();
        });

        ScrollView content = new ScrollView(this);
        content.setFillViewport(true);
        content.addView(root);
        setContentView(content);

        // Any failure from here on, including a missing extra, bad JSON or an ineligible offer,
        // ends in the catch and disables the screen.
        try {
            offer = new JSONObject(getIntent().getStringExtra("offer"));
            if (AppUpdateDownloads.installed(this) >= offer.getLong("versionCode")) {
                AppUpdateDownloads.cleanupInstalled(this); finish(); return;
            }
            if (!AppUpdateDownloads.eligible(this, offer)) throw new IllegalArgumentException();
            // On recreation the restored autoInstall defaults to false, so a restored screen does
            // not reopen the installer unless it was armed before.
            if (saved != null) {
                autoInstall = saved.getBoolean("autoInstall", false);
                installerOpen = saved.getBoolean("installerOpen", false);
                permissionOpen = saved.getBoolean("permissionOpen", false);
            }
            // When the same offer already has a download id, no new download starts; onResume
            // calls refresh, which picks up the existing one.
            if (AppUpdateDownloads.same(this, offer)
                    && AppUpdateDownloads.id(this) >= 0) return;
            startDownload();
        } catch (Exception e) {
            status.setText("Tato aktualizace není dostupná. Vrať se do Livyna a zkontroluj novou verzi.");
            this.offer = null; cancel.setVisibility(View.GONE); return;
        }
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(sp);
        view.setTextColor(Color.rgb(228, 240, 247));
        view.setPadding(0, 12, 0, 12);
        return view;
    }

    /**
     * All actions share the one primary button; each call replaces its label and listener.
     */
    private void button(String label, Runnable action) {
        primary.setText(label); primary.setVisibility(View.VISIBLE);
        primary.setOnClickListener(v -> action.run());
    }

    private void startDownload() {
        try {
            // Resets the result of any earlier attempt so that refresh polls the new download
            // instead of reusing an old file.
            verified = null; autoInstall = true; installerOpen = false;
            AppUpdateDownloads.begin(this, offer);
            primary.setVisibility(View.GONE); refresh();
        } catch (Exception e) { failure("Stažení se nepodařilo spustit. Zkontroluj připojení a volné místo."); }
    }

    /**
     * Clears autoInstall, so a retry or resume does not start the installer without the user
     * acting.
     */
    private void failure(String message) {
        autoInstall = false; progress.setIndeterminate(false);
        status.setText(message);
        button("Znovu stáhnout", this::startDownload);
    }

    /**
     * Polls the download state, reschedules itself while the download runs and moves on to verify
     * or ready once it is done.
     */
    private void refresh() {
        // Drops any queued poll first, so repeated calls never stack several 750 ms loops.
        handler.removeCallbacks(poll);
        if (offer == null || isFinishing() || isDestroyed()) return;
        // Paused or waiting on another screen: nothing is scheduled, and onResume calls refresh
        // again.
        if (!foreground || installerOpen || permissionOpen) return;
        if (verified != null) { ready(); return; }
        // A check is already running; its callback decides the next step.
        if (verifying) return;
        try {
            // Index 0 is compared with DownloadManager status codes; indexes 1 and 2 are used as
            // the downloaded and total byte counts.
            long[] current = AppUpdateDownloads.status(this);
            if (current[0] == DownloadManager.STATUS_SUCCESSFUL) { verify(); return; }
            if (current[0] == DownloadManager.STATUS_FAILED) {
                failure("Stažení se nedokončilo. Zkus ho spustit znovu."); return;
            }
            // 250 MiB upper bound for both downloaded and reported total bytes
            if (current[1] > 262144000L
                    || current[2] > 262144000L) {
                AppUpdateDownloads.discard(this);
                failure("Balíček překročil povolenou velikost. Instalace nebyla spuštěna.");
                return;
            }
            primary.setVisibility(View.GONE);
            // A total of zero or less is treated as unknown, so the bar spins instead of showing a
            // percentage.
            progress.setIndeterminate(current[2] <= 0);
            // For example 50,000,000 of 200,000,000 bytes gives 25; the min keeps the value at 100
            // or below.
            int percent = current[2] > 0
                    ? (int) Math.min(100, current[1] * 100 / current[2]) : 0;
            progress.setProgress(percent);
            status.setText(current[0] == DownloadManager.STATUS_PAUSED
                    ? "Stahování čeká na připojení. Po obnovení bude pokračovat."
                    : "Stahuji aktualizaci" + (current[2] > 0 ? " · " + percent + " %" : "…"));
            handler.postDelayed(poll, 750);
        } catch (Exception e) { failure("Stahování teď není dostupné. Zkus to znovu."); }
    }

    /**
     * Runs the package check off the main thread with the application context, then posts the
     * outcome back to the UI thread.
     */
    private void verify() {
        verifying = true; progress.setIndeterminate(true);
        status.setText("Ověřuji staženou aktualizaci…");
        final Context appContext = getApplicationContext();
        verifier = new Thread(() -> {
            File result = null;
            // An exception counts the same as a failed check: a null result, which leads to
            // discarding the download.
            try { result = AppUpdateDownloads.verify(appContext, offer); } catch (Exception ignored) { }
            final File finished = result;
            runOnUiThread(() -> {
                // Cleared before the finishing check, so the flag does not stay set.
                verifying = false;
                if (isFinishing() || isDestroyed()) return;
                if (finished == null) {
                    AppUpdateDownloads.discard(this);
                    failure("Stažený balíček neprošel ověřením. Nebude nainstalován; stáhni ho znovu.");
                } else { verified = finished; if (foreground) ready(); }
            });
        }, "cyvelix-verify-update");
        verifier.start();
    }

    private void ready() {
        progress.setIndeterminate(false); progress.setProgress(100);
        status.setText("Aktualizace je stažená a ověřená.");
        button("Pokračovat v instalaci", () -> { autoInstall = true; install(); });
        // The button is always offered, but the installer opens by itself only when armed and no
        // other screen is pending.
        if (autoInstall && foreground && !installerOpen && !permissionOpen) install();
    }

    private void install() {
        // The file may have been removed since it was checked; in that case the download has to be
        // repeated.
        if (verified == null || !verified.isFile()) {
            verified = null;
            failure("Instalační soubor už není dostupný. Stáhni ho znovu."); return;
        }
        // Disarmed before any screen opens, so a later ready call does not reopen the installer in
        // a loop.
        autoInstall = false;
        // From Android 8 the app needs the install-unknown-apps permission; the user is sent to
        // settings and onActivityResult re-arms the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            status.setText("Android potřebuje povolit instalace pro Cyvelix. V nastavení povol tento zdroj a vrať se sem. Potom otevřeme instalátor.");
            button("Povolit instalace pro Cyvelix", () -> {
                try {
                    permissionOpen = true;
                    startActivityForResult(new Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())), PERMISSION);
                } catch (Exception e) {
                    permissionOpen = false;
                    status.setText("Nastavení se nepodařilo otevřít. Povolení instalací pro Cyvelix zkontroluj v nastavení Androidu.");
                }
            });
            return;
        }
        try {
            // The URI authority is the package name plus ".updates"; a file outside the provider's
            // configured paths throws and lands in the catch.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", verified);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // The ClipData carries the same URI so the read grant flag also covers it.
            intent.setClipData(ClipData.newRawUri("Aktualizace Livyna", uri));
            // Set before launch so refresh stays idle while the installer is in front.
            installerOpen = true; primary.setVisibility(View.GONE);
            status.setText("Potvrď aktualizaci v Androidu. Pokud ji zrušíš, můžeš ji tady spustit znovu.");
            startActivityForResult(intent, INSTALL);
        } catch (Exception e) {
            installerOpen = false;
            status.setText("Android instalátor neotevřel. Zkontroluj povolení instalací pro Cyvelix.");
            button("Zkusit instalaci znovu", this::install);
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The permission result code is not used; autoInstall is re-armed only if installs are
        // allowed now, and the following onResume leads through refresh to ready.
        if (request == PERMISSION) {
            permissionOpen = false;
            autoInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || getPackageManager().canRequestPackageInstalls();
        }
        // The installer result is not read; whether the update worked is judged in onResume by
        // comparing installed and offered version codes.
        if (request == INSTALL) { installerOpen = false; autoInstall = false; }
    }

    @Override protected void onResume() {
        super.onResume(); foreground = true;
        // Returning after a successful install closes the screen and cleans up; errors here are
        // ignored and polling resumes.
        try { if (offer != null && AppUpdateDownloads.installed(this) >= offer.getLong("versionCode")) {
            AppUpdateDownloads.cleanupInstalled(this); finish(); return; } } catch (Exception ignored) { }
        refresh();
    }

    @Override protected void onPause() {
        // Stops polling while hidden; the verify callback and refresh both check foreground.
        foreground = false; handler.removeCallbacks(poll); super.onPause();
    }

    /**
     * These flags survive recreation and are read back in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        out.putBoolean("autoInstall", autoInstall);
        out.putBoolean("installerOpen", installerOpen);
        out.putBoolean("permissionOpen", permissionOpen);
        super.onSaveInstanceState(out);
    }

    @Override protected void onDestroy() {
        // Removes the pending poll and interrupts the check; the check's callback also returns
        // early once the screen is finishing or destroyed.
        handler.removeCallbacksAndMessages(null);
        if (verifier != null) verifier.interrupt();
        super.onDestroy();
    }
}
