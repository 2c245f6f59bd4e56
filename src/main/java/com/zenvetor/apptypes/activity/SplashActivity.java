/*
 * Runs the start-up sequence. It asks InitLoader to load init data, and in the callback either
 * shows an update dialog, when DataManager's last version code is above 14, or goes straight to
 * prefetching images. preLoadImages fetches every loaded selection's hero image and starts
 * MainActivity once all succeed or at the first failure, then finishes the splash. The flags and
 * the counter keep that hand-off from repeating, and onStop cancels any loading still running.
 */
package com.zenvetor.apptypes.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.zenvetor.apptypes.AppTypes;
import com.zenvetor.apptypes.DataManager;
import com.zenvetor.apptypes.InitLoader;
import com.zenvetor.apptypes.R;
import com.zenvetor.apptypes.model.Selection;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import java.util.ArrayList;

import timber.log.Timber;

public class SplashActivity extends AppCompatActivity {

    private InitLoader mInitLoader;
    /**
     * Set by the first failed fetch, so later callbacks do not start MainActivity again.
     */
    private boolean mStopLoading = false;
    /**
     * True once preLoadImages has run; any later call returns at once.
     */
    private boolean mPreLoadStarted = false;
    /**
     * Counts successful hero fetches; it is compared with the number of URLs to spot the last one.
     */
    private int mNbUrlImageLoaded = 0;
    private DataManager mDataManager;

    @Override
    @DebugLog
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataManager = DataManager.getInstance(this);
        mInitLoader = InitLoader.getInstance(this);

        mInitLoader.loadInit(new Runnable() {
            @DebugLog
            @Override
            public void run() {
                if (mDataManager.getLastVersionCode() > 14) {
                    new AlertDialog.Builder(SplashActivity.this)
                            .setMessage(R.string.new_version_available)
                            .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clicking a button closes the dialog, so the dismiss listener
                                    // below still runs preLoadImages after this.
                                    AppTypes.goToPlayStore(SplashActivity.this);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    preLoadImages();
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    preLoadImages();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                } else {
                    preLoadImages();
                }
            }
        }, null, false);
    }

    private void preLoadImages() {
        // The update dialog's cancel button also dismisses it, so both of its listeners call this.
        if (mPreLoadStarted) {
            return;
        }
        mPreLoadStarted = true;
        ArrayList<String> urlHeroes = new ArrayList<>();

        for (Selection selection : mInitLoader.getSelections()) {
            urlHeroes.add(selection.getUrlHero());
        }

        // With no selections there is nothing to wait for, so MainActivity starts at once.
        int sizeUrlImageToLoad = urlHeroes.size();

        if (sizeUrlImageToLoad == 0) {
            startMainActivity();
        } else {
            for (String url : urlHeroes) {
                // Picasso delivers these callbacks on the main thread, so the counter and the flag
                // are changed only there.
                Picasso.with(this).load(url).resize(600, 315).fetch(new Callback() {
                    @Override
                    public void onSuccess() {
                        Timber.d("Hero loaded");

                        mNbUrlImageLoaded++;

                        // Example: with three URLs, the third success starts MainActivity; after
                        // any earlier failure the flag keeps this from firing.
                        if (!mStopLoading && mNbUrlImageLoaded == sizeUrlImageToLoad) {
                            startMainActivity();
                        }
                    }

                    @Override
                    public void onError() {
                        Timber.e("Hero error");

                        // The first error starts MainActivity without waiting for the other
                        // fetches; later errors see the flag and do nothing.
                        if (!mStopLoading) {
                            mStopLoading = true;
                            startMainActivity();
                        }
                    }
                });
            }
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing removes the splash, so going back from MainActivity does not return to it.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the splash before it finishes marks the app closed, so the cancelled load's
        // messages stay silent; either way any loading still running is cancelled.
        if (!isFinishing()) {
            AppTypes.appClosed = true;
        }
        mInitLoader.cancelLoadApplications();
    }

}
