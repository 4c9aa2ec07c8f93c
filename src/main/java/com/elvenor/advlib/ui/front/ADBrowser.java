package com.elvenor.advlib.ui.front;

import android.app.Activity;

/**
 * The SDK's landing-page browser: started with an ad's "url" and its tracking bundle "tbundle".
 */
public class ADBrowser extends Activity {
}
