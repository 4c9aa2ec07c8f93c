package com.elvenor.advlib.core;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * One parsed ad: what it shows, where a click goes, and its tracking bundle.
 */
public class ICliBundle {
    public String title;
    public String content;
    public String onClickURL;
    public String content_url;
    public String img_extra_title;
    public String img_extra_desc;
    public int video_duration;
    public int img_width;
    public int img_height;
    public String[] bmpurlarr;
    public Bitmap[] bmparr;
    public Bundle tbundle = new Bundle();
}
