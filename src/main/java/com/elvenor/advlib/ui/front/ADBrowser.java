package com.elvenor.advlib.ui.front;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.elvenor.advlib.__remote__.core.ICliFactory;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.ui.front._imp_adbrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SDK's landing-page browser: started with an ad's "url" and its tracking bundle "tbundle" it shows the page;
 * started with "pm_request" (a downloaded APK at "package_path") it hands the APK to the system installer.
 */
public class ADBrowser extends Activity {
    private _imp_adbrowser mBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle pm_request = getIntent().getBundleExtra("pm_request");
        if (pm_request != null) {
            install(pm_request.getString("package_path"));
            finish();
            return;
        }
        if (getIntent().hasExtra(PackageInstaller.EXTRA_STATUS)) {
            // the installer's answer: where the user has to confirm the install, it hands the screen for that
            Intent confirm = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                startActivity(confirm);
            }
            finish();
            return;
        }
        ICliFactory.init(this);
        mBrowser = new _imp_adbrowser(this);
        setContentView(mBrowser);
    }

    /**
     * Hands the APK to the system installer in an install session; its answer comes back to this activity.
     */
    private void install(String path) {
        Log.i("ADBrowser", "install " + path);
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session session = installer.openSession(id);
            InputStream in = new FileInputStream(path);
            OutputStream out = session.openWrite("package.apk", 0, new File(path).length());
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            session.fsync(out);
            out.close();
            Intent answer = new Intent(this, ADBrowser.class);
            session.commit(PendingIntent.getActivity(this, id, answer,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            session.close();
        } catch (IOException e) {
            Log.e("ADBrowser", "Cannot hand the APK to the installer: " + e.getMessage());
            BugMan.AsyncReportException(this, e.getMessage(), e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (mBrowser != null && mBrowser.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mBrowser != null) {
            mBrowser.release();
        }
        super.onDestroy();
    }
}
