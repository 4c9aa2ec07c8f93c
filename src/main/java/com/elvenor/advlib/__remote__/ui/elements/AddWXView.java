/*
 * Builds a tappable, pulsing promo view that shows an icon beside two stroked text lines, the
 * second holding an account id. The static generators build it only when the bundle's
 * "exp_feature" string contains "400" and its "weixin" sub-bundle has a usable name, and they
 * start the scale animation. A click copies the id to the clipboard and launches the app with
 * package com.tencent.mm if its launch intent resolves. It then runs every runnable appended to
 * the shared runnable group, which the request-aware generator fills with a click report and four
 * delayed stay-time reports sent on the main thread.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.Ch4omeLite;
import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.core.ICliBundle;

import java.util.Map;
import java.util.TreeMap;

public class AddWXView extends ViewGroup {

    private ImageView mIcon;
    private TextView mTitle;
    private TextView mWx;

    /**
     * Child sizes cached by onMeasure and read back by onLayout, so layout must follow a measure
     * pass.
     */
    private int mTitleHeight;
    private int mTitleWidth;
    private int mWxWidth;
    private int mWxHeight;

    public final static String ON_BANNER = "ON_BANNER";
    public final static String ON_LANDPAGE = "ON_LANDPAGE";
    public final static String REPORT_USER_WXICON_ONCLICK = "REPORT_USER_WXICON_ONCLICK";

    /**
     * Id shown in the second line and copied on click; constructors that take no id keep this
     * placeholder text.
     */
    private String mWxId = "WXid expected";

    /**
     * Held so attach and detach can restart or cancel the endless pulse.
     */
    private AnimatorSet mAnimSet;

    public AddWXView(Context context) {
        super(context);
        init(context);
    }

    public AddWXView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public AddWXView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public AddWXView(Context context, String wxid) {
        super(context);

        mWxId = wxid;

        init(context);

    }

    /**
     * Changes both the displayed id and the value copied on click; the guard passes once any
     * constructor has finished, since each one calls init.
     */
    public void setText(String string) {
        if (mWx != null) {

            mWxId = string;

            mWx.setText(string);
        }
    }

    /**
     * Builds the view through the bundle-based generator and, when that yields a view, wires click
     * reporting to the request. Returns null when the bundle is null or carries no usable id.
     */
    public static AddWXView generator(final AdRequest request, Context context, final ICliBundle bundle) {
        AddWXView ret = generator(context, bundle);
        if (ret != null) {
            // Main-thread handler that turns each delayed stay message into a report, with op1
            // taken from the message code and op2 set to "NONE"; unknown codes are dropped without
            // a report.
            Handler sHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg != null && request != null) {
                        Map<String, String> report = new TreeMap<>();
                        report.put("op2", "NONE");
                        switch (msg.what) {
                            case Ch4omeLite.MSG_STAYIN_WX_MEANTIME:
                                report.put("op1", Ch4omeLite.REPORT_ICON_STAYINWX_MEANTIME);
                                break;
                            case Ch4omeLite.MSG_STAYIN_WX:
                                report.put("op1", Ch4omeLite.REPORT_ICON_STAYINWX);
                                break;
                            case Ch4omeLite.MSG_STAYIN_WX_SHORT:
                                report.put("op1", Ch4omeLite.REPORT_ICON_STAYINWX_SHORT);
                                break;
                            case Ch4omeLite.MSG_STAYIN_WX_LONG:
                                report.put("op1", Ch4omeLite.REPORT_ICON_STAYINWX_LONG);
                                break;
                            default:
                                return;
                        }
                        request.ReceiveReport(bundle, report);
                    }
                }
            };

            // Runnables run in order after each click, so every click reports ON_BANNER and then
            // queues four more messages; repeated clicks queue further sets, since nothing here
            // removes earlier ones.
            ret.appendRunnableAfterOnClick(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> report = new TreeMap<>();
                    report.put("op1", REPORT_USER_WXICON_ONCLICK);
                    report.put("op2", ON_BANNER);
                    request.ReceiveReport(bundle, report);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Each message code doubles as its own delay in milliseconds, so the report
                    // for a code arrives that many milliseconds after the click.
                    Message message = Message.obtain();
                    message.what = Ch4omeLite.MSG_STAYIN_WX_MEANTIME;
                    sHandler.sendMessageDelayed(message, Ch4omeLite.MSG_STAYIN_WX_MEANTIME);
                    message = Message.obtain();
                    message.what = Ch4omeLite.MSG_STAYIN_WX_SHORT;
                    sHandler.sendMessageDelayed(message, Ch4omeLite.MSG_STAYIN_WX_SHORT);
                    message = Message.obtain();
                    message.what = Ch4omeLite.MSG_STAYIN_WX;
                    sHandler.sendMessageDelayed(message, Ch4omeLite.MSG_STAYIN_WX);
                    message = Message.obtain();
                    message.what = Ch4omeLite.MSG_STAYIN_WX_LONG;
                    sHandler.sendMessageDelayed(message, Ch4omeLite.MSG_STAYIN_WX_LONG);
                }
            });
        }
        return ret;
    }

    /**
     * Unwraps the client bundle's tbundle; a null bundle gives null rather than throwing.
     */
    public static AddWXView generator(Context context, ICliBundle bundle) {
        if (bundle != null) {
            return generator(context, bundle.tbundle);
        }
        return null;
    }

    /**
     * Collects click callbacks, filled through appendRunnableAfterOnClick and run at the end of
     * each click handler that does not throw first.
     */
    private ICliUtils.RunnableGroup runnableGroup = new ICliUtils.RunnableGroup();

    /**
     * Null entries are skipped, so callers may pass optional runnables.
     */
    public void appendRunnableAfterOnClick(Runnable... runnables) {
        for (Runnable element : runnables) {
            if (element != null)
                runnableGroup.append(element);
        }
    }

    /**
     * tbundle must be non-null, since getString is called on it directly.
     */
    public static AddWXView generator(Context context, Bundle tbundle) {
        AddWXView ret = null;
        final String EXP_TYPE = "exp_feature";
        String expString = tbundle.getString(EXP_TYPE, "");
        // A substring match, so any feature string holding "400", such as "1400,2", enables the
        // view.
        if (expString.contains("400")) {
            Bundle weixin = tbundle.getBundle("weixin");
            if (weixin != null) {
                String wxName = weixin.getString("wx_name", "");

                // Only the first space-separated token is used: "abc def" gives id "abc". A name
                // of spaces only splits to an empty array and yields null, while a leading space
                // gives an empty first token and so an empty id.
                if (!TextUtils.isEmpty(wxName) && wxName.split(" ").length > 0) {
                    ret = new AddWXView(context, wxName.split(" ")[0]);
                    // Starts the pulse before the view is attached; onAttachedToWindow restarts it
                    // if a detach cancelled it.
                    ret.startAnimator();
                }
            }
        }
        return ret;
    }

    /**
     * Adds the three children in the order icon, title, id that onMeasure and onLayout assume;
     * mWxId must already hold the id, which is why the id constructor assigns it before calling
     * init.
     */
    private void init(Context context) {
        mIcon = new ImageView(context);
        // Icon is a fixed 40dp square; its layout params, not a measure pass, give its size in
        // onMeasure and onLayout.
        int widthHeight = ICliUtils.PixelUtils.dp2px(context, 40);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(widthHeight, widthHeight);
        addView(mIcon, lp);
        ImageLoader.get().load("https://cdn.adnetwork.example/nsdk/res/imgstatic/wxnine.png", mIcon);

        mTitle = new StrokeTextView(context, Color.BLACK, 4);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setText("点击添加微信:");
        lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mTitle, lp);


        mWx = new StrokeTextView(context, Color.WHITE, 4);
        mWx.setTextColor(Color.RED);
        mWx.setText(mWxId);
        lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mWx, lp);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Copy and launch are skipped when the clipboard service or the id is missing,
                    // but the runnable group still runs.
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        if (!TextUtils.isEmpty(mWxId)) {
                            clipboard.setText(mWxId);
                            String targetPkgName = "com.tencent.mm";
                            Intent intent = ICliUtils.APKUtils.getTargetAppNameEntry(getContext(), targetPkgName);
                            // The toast and launch happen only when a launch intent for the target
                            // package resolves; the id is copied either way.
                            if (intent != null) {
                                Toast.makeText(getContext(), "已为您复制微信号并跳转至微信", Toast.LENGTH_LONG).show();
                                getContext().startActivity(intent);
                            }
                        }
                    }
                    runnableGroup.run();
                } catch (Exception e) {
                    BugMan.AsyncReportException(AddWXView.this, String.valueOf(e.getMessage()), e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Pulses the whole view from 1 to 1.2 and back on both axes; the set's 1000 ms duration
     * applies to each animator, so one cycle takes one second and repeats forever.
     */
    public void startAnimator() {

        ObjectAnimator anim = ObjectAnimator
                .ofFloat(this, "scaleX", 1, 1.2f, 1);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        ObjectAnimator anim2 = ObjectAnimator
                .ofFloat(this, "scaleY", 1, 1.2f, 1);
        anim2.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimSet = new AnimatorSet();
        // 设置两个动画可以一起播放
        mAnimSet.playTogether(anim, anim2);
        // 设置动画播放的时间
        mAnimSet.setDuration(1000);
        mAnimSet.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 重新加入窗口时恢复动画
        if (mAnimSet != null && !mAnimSet.isStarted()) {
            mAnimSet.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // 离开窗口时停止无限动画，避免持有视图
        if (mAnimSet != null) {
            mAnimSet.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs from the parent are ignored: width is the wider text line plus the icon
        // width, height the taller of the stacked lines and the icon. With a 120 px icon, a 200x50
        // title and a 150x50 id, the view measures 320x120.
        int iWidth = mIcon.getLayoutParams().width;
        int iHeight = mIcon.getLayoutParams().height;


        // Both text lines are measured without limits, so this view never wraps or clips a long
        // id.
        mTitle.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        mTitleWidth = mTitle.getMeasuredWidth();
        mTitleHeight = mTitle.getMeasuredHeight();


        mWx.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        mWxWidth = mWx.getMeasuredWidth();
        mWxHeight = mWx.getMeasuredHeight();


        setMeasuredDimension(Math.max(mTitleWidth, mWxWidth) + iWidth, Math.max(mTitleHeight + mWxHeight, iHeight));

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int iWidth = mIcon.getLayoutParams().width;
        int iHeight = mIcon.getLayoutParams().height;

        //ICON
        mIcon.layout(0, 0, iWidth, iHeight);
        // Title sits right of the icon at the top and the id directly under it, both using the
        // sizes cached in onMeasure.
        mTitle.layout(iWidth, 0, iWidth + mTitleWidth, mTitleHeight);
        mWx.layout(iWidth, mTitleHeight, iWidth + mWxWidth, mTitleHeight + mWxHeight);
    }

}
