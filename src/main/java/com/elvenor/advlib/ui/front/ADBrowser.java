package com.elvenor.advlib.ui.front;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.elvenor.advlib.__remote__.core.ICliFactory;
import com.elvenor.advlib.__remote__.ui.front._imp_adbrowser;

import java.io.File;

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
            String path = pm_request.getString("package_path");
            Log.i("ADBrowser", "install " + path);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
            finish();
            return;
        }
        ICliFactory.init(this);
        mBrowser = new _imp_adbrowser(this);
        setContentView(mBrowser);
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
