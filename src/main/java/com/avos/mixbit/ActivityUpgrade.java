/*
 * Downloads a newer app package through the system DownloadManager into the public Downloads
 * folder under a timestamped name, then offers to install it. A Handler polls the download's
 * progress every second on the main thread. A receiver registered for ACTION_DOWNLOAD_COMPLETE
 * checks the finished download, opens the installer only if the package name and signatures match
 * the running app, and then closes the screen. Leaving by the back key or the back button goes
 * through a confirmation dialog, and onDestroy stops the polling and unregisters the receiver.
 */
package com.avos.mixbit;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.avos.mixbit.ui.ImageFlashButton;

import java.io.File;
import java.util.Arrays;

public class ActivityUpgrade extends AvosBaseActivity {

    private BroadcastReceiver mReceiver;
    /**
     * Id returned by enqueue; both the poller and the receiver filter their queries by it.
     */
    private long mDownloadId;
    private ProgressBar mProgressBar;
    private DownloadManager dm;

    private ImageFlashButton mBackToProjects;

    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * the progress bar.
     */
    final Handler mHandler = new Handler();

    /**
     * Reads bytes so far and total size for the download and sets the bar as a percentage, e.g.
     * 2500000 of 10000000 gives 25; a total of 0 sets 100 and stops, while a negative total sets 0
     * and keeps polling.
     */
    private Runnable mUpdateProgress = new Runnable() {
        public void run() {
            boolean done = false;
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(mDownloadId);
            Cursor c = dm.query(query);
            if (c.moveToFirst()) {
                int downloaded = c.getInt(c
                          .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                int total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                if (total > 0) {
                    mProgressBar.setProgress((int) (downloaded * 1.0f / total * 100.0f));
                    if (downloaded >= total) {
                        done = true;
                    } else {
                        done = false;
                    }
                } else if (total == 0) {
                    mProgressBar.setProgress(100);
                    done = true; // finished download
                } else {
                    mProgressBar.setProgress(0);
                }

            }
            c.close();

            // Reposts itself every second until done; a missing row also leaves done false, so
            // polling continues.
            if (!done) {
                mHandler.postDelayed(mUpdateProgress, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade);

        mBackToProjects = (ImageFlashButton) findViewById(R.id.back_to_projects);
        mBackToProjects.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertUserOnExit();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);

        // register download complete
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                DownloadManager.Query query = new DownloadManager.Query();

                query.setFilterById(mDownloadId);
                Cursor c = dm.query(query);

                // Only a successful status leads anywhere; other statuses just close the cursor.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            // The local URI column is reduced to a filesystem path, which both the
                            // signature check and the file Uri handed to the installer need.
                            String uriString = Uri.parse(c.getString(c
                                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                            // A null path or a failed package check ends here without installing;
                            // the cursor is closed before the early return.
                            if (uriString == null || !isSignedAsThisApp(uriString)) {
                                c.close();
                                return;
                            }
                            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                            promptInstall.setDataAndType(Uri.fromFile(new File(uriString)),
                                    "application/vnd.android.package-archive");
                            // After handing the package to the installer, the upgrade screen
                            // finishes.
                            promptInstall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(promptInstall);
                            finish();
                        }
                    }
                }
                c.close();

            }
        };

        // The receiver is registered before enqueueing, so it is in place before the download can
        // finish.
        registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(
                  Uri.parse("http://updates.example/builds/app-latest.apk"));
        request.setMimeType("application/vnd.android.package-archive");
        // The current time in milliseconds in the filename keeps each run's download apart from
        // earlier files.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                String.format("mixbit-%d.apk", System.currentTimeMillis()));
        request.allowScanningByMediaScanner();

        mDownloadId = dm.enqueue(request);

        // Starts the progress polling one second after enqueueing.
        mHandler.postDelayed(mUpdateProgress, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver and the polling stay while the user is away, so a download that completes
        // meanwhile still opens the installer; both end with the screen.
        mHandler.removeCallbacks(mUpdateProgress);
        // unregisterReceiver throws if the receiver is not registered; the error is only logged so
        // teardown continues.
        try {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() == null ? "" : e.getMessage());
        }
    }

    /**
     * Accepts the archive only if it parses, carries signatures and has this app's package name,
     * and its signature array equals the installed app's element by element; any failed step
     * returns false.
     */
    private boolean isSignedAsThisApp(String apkPath) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Finishes the activity only on yes; no just dismisses the dialog.
     */
    private void alertUserOnExit() {
        new AlertDialog.Builder(ActivityUpgrade.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.exit).setMessage(R.string.quit_upgrade)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityUpgrade.this.finish();
                        }
                    }).setNegativeButton(R.string.no, null).create().show();
    }

    /**
     * The back key is consumed so it shows the exit confirmation instead of finishing directly;
     * other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // alert the user on exiting the upgrade activity
                alertUserOnExit();
                bRet = true;
                break;
            default:
                bRet = super.onKeyDown(keyCode, event);
                break;
        }
        return bRet;
    }
}
