/*
 * Builds and runs a dialog anchored to the top of the screen that offers coins for installing a
 * downloaded app, shows install progress, and reports the show, dismiss, help-expand and
 * settings-jump events. Each constructor stores the report context and then calls draw, which
 * builds the whole view tree in code and picks help text per brand through
 * ICliUtils.IdiotBrandChecker. Events go through AdRequest.ReceiveReport when both a request and
 * an ICliBundle are present, and otherwise through asyncReport on a background thread. Two images
 * load asynchronously and are inserted into spans that are already shown, and progress updates
 * from any thread reach the bar through a main-looper Handler.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.__remote__.ui.CenterAlignImageSpan;
import com.elvenor.advlib.core.ICliBundle;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InciteDialog extends Dialog {
    /**
     * Event names sent with every report; both reporting paths use the same four names.
     */
    private static final String INCITE_POPUP_SHOW = "INCITE_POPUP_SHOW";
    private static final String INCITE_POPUP_DISMISS = "INCITE_POPUP_DISMISS";
    private static final String EXPAND_INSTALL_TUTORIAL = "EXPAND_INSTALL_TUTORIAL";
    private static final String JUMP_INSTALL_SETTINGS = "JUMP_INSTALL_SETTINGS";
    /**
     * Read for "search_id" by asyncReport; null when the second constructor receives a null
     * ICliBundle.
     */
    private Bundle mDataBundle;
    private AdRequest mRequest;
    private ICliBundle mCliBundle;
    private InciteProgress mProgress;
    /**
     * Bound to the main looper so that asyncSetProgress can be called from a download thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * draw builds exactly one of these two spans: mHuaWeiSpan on the isHuawei() branch and
     * mTwoSpan otherwise, so the other stays null.
     */
    private SpannableString mHuaWeiSpan;
    private SpannableString mTwoSpan;

    /**
     * Stores the bundle before reporting the show event, because the background report reads
     * search_id from it. draw then builds the view, which also creates mProgress.
     */
    public InciteDialog(@NonNull Context context, int coin, Bundle databundle) {
        super(context);
        this.mDataBundle = databundle;
        this.asyncReport("apkdown", INCITE_POPUP_SHOW);
        this.draw(context, coin);
    }

    /**
     * The show event is reported only when request is non-null; with a null request nothing is
     * reported here, but draw still runs. mDataBundle is copied from the ICliBundle so that the
     * asyncReport fallback can still read search_id.
     */
    public InciteDialog(@NonNull Context context, int coin, ICliBundle bundle, AdRequest request) {
        super(context);
        this.mRequest = request;
        this.mCliBundle = bundle;
        if (bundle != null) {
            this.mDataBundle = bundle.tbundle;
        }

        if (request != null) {
            Map<String, String> reportdata = new ArrayMap<>();
            reportdata.put("t", "apkdown");
            reportdata.put("op1", INCITE_POPUP_SHOW);
            request.ReceiveReport(bundle, reportdata);
        }

        this.draw(context, coin);
    }

    /**
     * Each call starts a new thread and swallows every exception, including one from a null
     * mDataBundle, so a failed report never reaches the caller. A missing search_id is sent as
     * "n/a".
     */
    public void asyncReport(String type, String event) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String search_id = InciteDialog.this.mDataBundle.getString("search_id", "n/a");
                    // Here this is the anonymous Runnable, so its class, not InciteDialog, is the
                    // one passed.
                    ICliUtils.traceSingleReport(InciteDialog.this.getContext(), this.getClass(), search_id, type, event, "");
                } catch (Exception e) {
                }

            }
        }).start();
    }

    /**
     * Reports before calling super.dismiss(). The request path is taken only when both mRequest
     * and mCliBundle are set, which happens only through the second constructor with non-null
     * arguments.
     */
    public void dismiss() {
        if (this.mRequest != null && this.mCliBundle != null) {
            Map<String, String> reportdata = new ArrayMap<>();
            reportdata.put("t", "apkdown");
            reportdata.put("op1", INCITE_POPUP_DISMISS);
            this.mRequest.ReceiveReport(this.mCliBundle, reportdata);
        } else {
            this.asyncReport("apkdown", INCITE_POPUP_DISMISS);
        }

        super.dismiss();
    }

    /**
     * Called when the help link is tapped; it routes the report the same way dismiss does.
     */
    public void reportExpandTutorial() {
        if (this.mRequest != null && this.mCliBundle != null) {
            Map<String, String> map = new ArrayMap<>();
            map.put("t", "apkdown");
            map.put("op1", EXPAND_INSTALL_TUTORIAL);
            this.mRequest.ReceiveReport(this.mCliBundle, map);
        } else {
            this.asyncReport("apkdown", EXPAND_INSTALL_TUTORIAL);
        }

    }

    /**
     * Called only after startActivity in the settings button returns without throwing, so a failed
     * jump is never reported as a jump.
     */
    public void reportJumpSettings() {
        if (this.mRequest != null && this.mCliBundle != null) {
            Map<String, String> map = new ArrayMap<>();
            map.put("t", "apkdown");
            map.put("op1", JUMP_INSTALL_SETTINGS);
            this.mRequest.ReceiveReport(this.mCliBundle, map);
        } else {
            this.asyncReport("apkdown", JUMP_INSTALL_SETTINGS);
        }

    }

    /**
     * Builds the layout in code. container holds the white card (root), pushed down 58 dp, and the
     * 116 dp coin image centred at the top. The image is added after the card, so it draws on top
     * and overlaps the card's top edge by 116 - 58 = 58 dp. Views inside root stack through
     * RelativeLayout BELOW rules keyed on the fixed ids declared here, so those ids must stay
     * distinct.
     */
    public void draw(final Context context, int coin) {
        final String coins_top_incite_popup = "https://cdn.adnetwork.example/nsdk/res/imgstatic/coins_top_incite_popup.png";
        final int coins_top_id = 2000;
        final int added_coin_tv = 2001;
        final int line_one_id = 1000;
        final int line_two_id = 1001;
        final int line_three_id = 1002;
        RelativeLayout container = new RelativeLayout(context);
        RelativeLayout root = new RelativeLayout(context);
        // The card is 333 dp wide; the same width is used for the content view and the progress
        // bar.
        final int width = ICliUtils.PixelUtils.dp2px(context, 333.0F);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.topMargin = ICliUtils.PixelUtils.dp2px(context, 58.0F);
        container.addView(root, rl);
        ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setContentView(container, lparams);
        ImageView coin_top = new ImageView(context);
        coin_top.setId(coins_top_id);
        int coin_top_size = ICliUtils.PixelUtils.dp2px(context, 116.0F);
        // The image box is 20 dp wider than it is tall, 136 x 116 dp.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ICliUtils.PixelUtils.dp2px(context, 20.0F) + coin_top_size, coin_top_size);
        ImageLoader.get().load(coins_top_incite_popup, coin_top);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(coin_top, params);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(ICliUtils.PixelUtils.dp2px(context, 5.0F));
        bg.setColor(Color.WHITE);
        bg.setSize(width, 100);
        bg.setBounds(0, 0, bg.getIntrinsicWidth(), bg.getIntrinsicHeight());
        root.setBackgroundDrawable(bg);
        // The close button sits in the card's top-right corner, 10 dp in from each edge. Tapping
        // it goes through dismiss(), so the dismiss event is reported.
        InciteDialogCloseView closeView = new InciteDialogCloseView(context);
        RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cparams.topMargin = ICliUtils.PixelUtils.dp2px(context, 10.0F);
        cparams.rightMargin = ICliUtils.PixelUtils.dp2px(context, 10.0F);
        root.addView(closeView, cparams);
        closeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InciteDialog.this.dismiss();
            }
        });
        // The coin headline is the first line in the card; its id anchors lineOne below it.
        TextView added_coin = new TextView(context);
        added_coin.setText("安装 + " + coin + "金币");
        added_coin.setTextSize(24.0F);
        added_coin.setId(added_coin_tv);
        added_coin.getPaint().setFakeBoldText(true);
        added_coin.setTextColor(Color.parseColor("#FFA613"));
        RelativeLayout.LayoutParams coin_tv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        coin_tv.addRule(RelativeLayout.BELOW, coins_top_id);
        coin_tv.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // This 58 dp top margin equals the coin image's overlap into the card, so the headline
        // starts below the image.
        coin_tv.topMargin = ICliUtils.PixelUtils.dp2px(context, 58.0F);
        root.addView(added_coin, coin_tv);
        LinearLayout lineOne = new LinearLayout(context);
        lineOne.setId(line_one_id);
        Shape shape = new OvalShape();
        ShapeDrawable sd = new ShapeDrawable(shape);
        sd.getPaint().setStyle(Paint.Style.FILL);
        sd.getPaint().setColor(Color.parseColor("#FFE24A"));
        int dpDotSize = ICliUtils.PixelUtils.dp2px(context, 5.0F);
        View dot = new View(context);
        dot.setBackgroundDrawable(sd);
        LinearLayout.LayoutParams dotlp = new LinearLayout.LayoutParams(dpDotSize, dpDotSize);
        dotlp.leftMargin = ICliUtils.PixelUtils.dp2px(context, 8.0F);
        dotlp.rightMargin = ICliUtils.PixelUtils.dp2px(context, 5.0F);
        dotlp.topMargin = ICliUtils.PixelUtils.dp2px(context, 14.0F);
        lineOne.addView(dot, dotlp);
        RelativeLayout.LayoutParams lineOneParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The trailing space is a placeholder for the coin icon. With coin = 30 the text ends
        // "领取30个金币 ", and the range runs from just after "取" to just before "个", so it covers only
        // "30".
        String contentStr = "下载完成后并安装,领取" + coin + "个金币 ";
        final SpannableString oneSpan = new SpannableString(contentStr);
        int startIndex = contentStr.indexOf("取") + 1;
        int endIndex = contentStr.indexOf("个");
        oneSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FFA613")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        oneSpan.setSpan(new AbsoluteSizeSpan(ICliUtils.PixelUtils.dp2px(context, 21.0F)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        oneSpan.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Pill drawn in place of each ★ in the help text: 12 x 4 dp, with a corner radius of half
        // the height so both ends are round.
        final GradientDrawable divideDrawable = new GradientDrawable();
        divideDrawable.setShape(GradientDrawable.RECTANGLE);
        divideDrawable.setColor(Color.parseColor("#FFE24A"));
        divideDrawable.setStroke(ICliUtils.PixelUtils.dp2px(context, 0.7F), Color.parseColor("#212121"));
        divideDrawable.setSize(ICliUtils.PixelUtils.dp2px(context, 12.0F), ICliUtils.PixelUtils.dp2px(context, 4.0F));
        divideDrawable.setCornerRadius(ICliUtils.PixelUtils.dp2px(context, 4.0F) / 2);
        divideDrawable.setBounds(0, 0, divideDrawable.getIntrinsicWidth(), divideDrawable.getIntrinsicHeight());
        // The order of the checks matters: isVivoMarshmallow() is tested before isHuawei(), and
        // every other device, not only isOppo(), gets the getOppoContent text.
        if (ICliUtils.IdiotBrandChecker.isVivoMarshmallow()) {
            this.mTwoSpan = this.getVivoContent(context, divideDrawable, coin);
        } else if (ICliUtils.IdiotBrandChecker.isHuawei()) {
            this.mHuaWeiSpan = this.getHuaWeiContent();
        } else {
            this.mTwoSpan = this.getOppoContent(context, divideDrawable, coin);
        }

        final TextView textOne = new TextView(context);
        textOne.setTextSize(16.0F);
        textOne.setTextColor(Color.parseColor("#212121"));
        textOne.setText(oneSpan);
        lineOne.addView(textOne);
        lineOneParams.addRule(RelativeLayout.BELOW, added_coin_tv);
        root.addView(lineOne, lineOneParams);
        // lineTwo sits 13 dp under lineOne and holds either the help link or the Huawei steps.
        LinearLayout lineTwo = new LinearLayout(context);
        lineTwo.setId(line_two_id);
        RelativeLayout.LayoutParams lineTwoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lineTwoParams.addRule(RelativeLayout.BELOW, line_one_id);
        lineTwoParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 13.0F);
        final TextView textTwo = new TextView(context);
        final View dotTwo = new View(context);
        // The bullet and textTwo are attached only on these three brand branches. On any other
        // device lineTwo stays empty and textTwo is never shown, even though mTwoSpan was built.
        if (ICliUtils.IdiotBrandChecker.isOppo() || ICliUtils.IdiotBrandChecker.isVivoMarshmallow() || ICliUtils.IdiotBrandChecker.isHuawei()) {
            dotTwo.setBackgroundDrawable(sd);
            LinearLayout.LayoutParams dotlparms = new LinearLayout.LayoutParams(dpDotSize, dpDotSize);
            dotlparms.leftMargin = ICliUtils.PixelUtils.dp2px(context, 8.0F);
            dotlparms.rightMargin = ICliUtils.PixelUtils.dp2px(context, 5.0F);
            dotlparms.topMargin = ICliUtils.PixelUtils.dp2px(context, 6.0F);
            lineTwo.addView(dotTwo, dotlparms);
            textTwo.setTextSize(11.0F);
            textTwo.setTextColor(Color.parseColor("#212121"));
            textTwo.setLineSpacing(0.0F, 1.2F);
            LinearLayout.LayoutParams twoTv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            twoTv.rightMargin = ICliUtils.PixelUtils.dp2px(context, 18.0F);
            lineTwo.addView(textTwo, twoTv);
        }

        root.addView(lineTwo, lineTwoParams);
        // The coin icon loads asynchronously, and until it arrives the trailing spaces show as
        // plain spaces. Scaling by 0.6 turns, for example, a 100 x 100 bitmap into 60 x 60.
        ImageLoader.get().getBitmap("http://cdn.adnetwork.example/nsdk/res/imgstatic/incite_triple_coins.png", new ImageLoader.BitmapCallback() {
            public void onBitmap(Bitmap bm) {
                if (bm != null) {
                    int bmWidth = bm.getWidth();
                    int bmHeight = bm.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.preScale(0.6F, 0.6F);
                    Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, matrix, false);
                    // the trailing space of each text is replaced by the coin icon
                    oneSpan.setSpan(new CenterAlignImageSpan(context, newbm, DynamicDrawableSpan.ALIGN_BASELINE), contentStr.length() - 1, contentStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    // mTwoSpan is not set on textTwo again here; it shows the icon only when the
                    // help link later puts it into textTwo.
                    if (InciteDialog.this.mTwoSpan != null) {
                        InciteDialog.this.mTwoSpan.setSpan(new CenterAlignImageSpan(context, newbm, DynamicDrawableSpan.ALIGN_BASELINE), InciteDialog.this.mTwoSpan.length() - 1, InciteDialog.this.mTwoSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }

                    // Setting the text again after adding the span makes textOne show the icon.
                    // post runs this on the view's UI thread whichever thread delivered the
                    // bitmap.
                    textOne.post(new Runnable() {
                        public void run() {
                            textOne.setText(oneSpan);
                        }
                    });
                }
            }
        });
        int dp_btn_tp = ICliUtils.PixelUtils.dp2px(context, 6.0F);
        int dp_btn_lp = ICliUtils.PixelUtils.dp2px(context, 16.0F);
        // Hidden until the help link is tapped. That link is set only on the isVivoMarshmallow()
        // and isOppo() branches, so the isHuawei() branch never shows this button.
        RoundRectButton triTaskbtn = new RoundRectButton.Build(context).textColor(Color.parseColor("#333333")).radius(0.5F).textSize(10.0F).text("点击立即前往").fillColor(Color.parseColor("#FFE24A")).padding(dp_btn_lp, dp_btn_tp, dp_btn_lp, dp_btn_tp).build();
        triTaskbtn.setId(line_three_id);
        triTaskbtn.setVisibility(View.GONE);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.addRule(RelativeLayout.BELOW, line_two_id);
        btnParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 4.0F);
        btnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        root.addView(triTaskbtn, btnParams);
        triTaskbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    // An action is set only for these two brands, which are also the only branches
                    // where the button can become visible.
                    if (ICliUtils.IdiotBrandChecker.isOppo()) {
                        intent.setAction("android.settings.ACTION_PACKAGE_INSTALL_SETTINGS");
                    } else if (ICliUtils.IdiotBrandChecker.isVivoMarshmallow()) {
                        intent.setAction("com.iqoo.secure.PERMISSION_MANAGER");
                    }

                    // NEW_TASK lets startActivity work when context is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    InciteDialog.this.reportJumpSettings();
                } catch (Exception e) {
                    // Any failure, such as no activity matching the intent, goes to BugMan, and
                    // reportJumpSettings is skipped.
                    BugMan.AsyncReportException(InciteDialog.this, String.valueOf(e.getMessage()), e);
                    e.printStackTrace();
                }

            }
        });
        // The progress bar sits under the button's id and is kept in mProgress for setProgress.
        this.mProgress = new InciteProgress(context);
        RelativeLayout.LayoutParams prgParams = new RelativeLayout.LayoutParams(width, ICliUtils.PixelUtils.dp2px(context, 20.0F));
        prgParams.addRule(RelativeLayout.BELOW, line_three_id);
        prgParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 10.0F);
        root.addView(this.mProgress, prgParams);
        final SpannableString spanTwoInit = new SpannableString("安装出现问题?");
        // Needed so that taps reach the ClickableSpan in textTwo.
        textTwo.setMovementMethod(LinkMovementMethod.getInstance());
        spanTwoInit.setSpan(new ClickableSpan() {
            // Replaces the short link with the full help text, shows the settings button and
            // reports the expansion. If the coin icon has already loaded, mTwoSpan already carries
            // it.
            public void onClick(View widget) {
                textTwo.setText(InciteDialog.this.mTwoSpan);
                triTaskbtn.setVisibility(View.VISIBLE);
                InciteDialog.this.reportExpandTutorial();
            }
        }, 0, spanTwoInit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTwoInit.setSpan(new ForegroundColorSpan(Color.parseColor("#FFA613")), 0, spanTwoInit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTwoInit.setSpan(new UnderlineSpan(), 0, spanTwoInit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Of the non-link cases, only the isHuawei() branch has textTwo attached, so the cast
        // below gets non-null params.
        if (!ICliUtils.IdiotBrandChecker.isVivoMarshmallow() && !ICliUtils.IdiotBrandChecker.isOppo()) {
            if (ICliUtils.IdiotBrandChecker.isHuawei()) {
                dotTwo.setVisibility(View.GONE);
                // Replaces the hidden bullet with a 16 dp left margin on the text.
                LinearLayout.LayoutParams twoParams = (LinearLayout.LayoutParams)textTwo.getLayoutParams();
                twoParams.leftMargin = ICliUtils.PixelUtils.dp2px(context, 16.0F);
                textTwo.setTextSize(12.0F);
                if (this.mHuaWeiSpan != null) {
                    textTwo.setText(this.mHuaWeiSpan);
                    // The tick image takes the place of the ☑ character once it loads.
                    ImageLoader.get().getBitmap("https://cdn.adnetwork.example/nsdk/res/imgstatic/ticksign.png", new ImageLoader.BitmapCallback() {
                        public void onBitmap(Bitmap bm) {
                            if (bm != null) {
                                // indexOf finds the single ☑ in the fixed text, so start + 1
                                // covers exactly that one character.
                                int start = InciteDialog.this.mHuaWeiSpan.toString().indexOf("☑");
                                InciteDialog.this.mHuaWeiSpan.setSpan(new CenterAlignImageSpan(InciteDialog.this.getContext(), bm, DynamicDrawableSpan.ALIGN_BASELINE), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                textTwo.post(new Runnable() {
                                    public void run() {
                                        textTwo.setText(InciteDialog.this.mHuaWeiSpan);
                                    }
                                });
                            }

                        }
                    });
                }
            }
        } else {
            textTwo.setText(spanTwoInit);
        }

        // The window is anchored top-centre, 10 dp from the top. The transparent window background
        // leaves only the white card and the coin image visible.
        this.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.getWindow().getAttributes().y = ICliUtils.PixelUtils.dp2px(context, 10.0F);
        this.dismissSettings();
    }

    /**
     * Prefers the ICliBundle's bundle over mDataBundle. The test is a substring match, so any
     * exp_feature value containing "304", such as "1304", also turns off outside-touch cancel. A
     * missing key defaults to "" and leaves the dialog cancelable.
     */
    public void dismissSettings() {
        Bundle tbundle = this.mDataBundle;
        if (this.mCliBundle != null) {
            tbundle = this.mCliBundle.tbundle;
        }

        if (tbundle != null) {
            // experiment feature "304" makes the dialog non-cancelable by outside touch
            if (tbundle.getString("exp_feature", "").contains("304")) {
                this.setCanceledOnTouchOutside(false);
            } else {
                this.setCanceledOnTouchOutside(true);
            }
        } else {
            this.setCanceledOnTouchOutside(true);
        }

    }

    /**
     * Range 0 to 4 colours "* 只有" red. The second range runs from the last "继" to just past the
     * last "装", both in step 2, so it sets "继续安装" in bold black.
     */
    private SpannableString getHuaWeiContent() {
        String content = "* 只有通过以下步骤安装方可获取金币\n  1.勾选 ☑ 我已充分了解风险,继续安装;\n  2.点击继续安装按钮";
        SpannableString spannableString = new SpannableString(content);
        int start = 0;
        int end = 4;
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(ICliUtils.PixelUtils.dp2px(this.getContext(), 14.0F)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = content.lastIndexOf("继");
        end = content.lastIndexOf("装") + 1;
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(ICliUtils.PixelUtils.dp2px(this.getContext(), 14.0F)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Takes a percentage and turns it into a fraction, so 45 becomes 0.45. It touches the view, so
     * call it on the UI thread or use asyncSetProgress.
     */
    public void setProgress(final float progress) {
        this.mProgress.setProgress(progress / 100.0F);
    }

    /**
     * Callable from any thread, because the update is queued on the main looper.
     */
    public void asyncSetProgress(final float progress) {
        this.mHandler.post(new Runnable() {
            public void run() {
                InciteDialog.this.setProgress(progress);
            }
        });
    }

    /**
     * The owner app's name from ICliUtils.APKUtils is inserted into the text. The bold range
     * starts after the first "击" and ends one character before "然", which is the ",". It therefore
     * covers "权限★安装应用★允许", the app name and "安装应用". The coin digits are found with lastIndexOf as
     * in the first line. The underline runs from the last "点" to the last ",", covering
     * "点击原本的广告进行立刻安装".
     */
    public SpannableString getVivoContent(Context context, GradientDrawable divideDrawable, int coin) {
        String packageName = ICliUtils.APKUtils.getOwnerAppName(context);
        String contentTwo = "下载完成后没有跳出安装界面,请点击权限★安装应用★允许" + packageName + "安装应用,然后再点击原本的广告进行立刻安装,完成后领取" + coin + "个金币 ";
        Pattern pattern = Pattern.compile("★");
        Matcher matcher = pattern.matcher(contentTwo);
        SpannableString twoSpan = new SpannableString(contentTwo);
        int startIndex = contentTwo.indexOf("击") + 1;
        int endIndex = contentTwo.indexOf("然") - 1;
        twoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#0F0F0F")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        twoSpan.setSpan(new AbsoluteSizeSpan(ICliUtils.PixelUtils.dp2px(context, 12.0F)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        twoSpan.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        startIndex = contentTwo.lastIndexOf("取") + 1;
        endIndex = contentTwo.lastIndexOf("个");
        twoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FFA613")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        twoSpan.setSpan(new AbsoluteSizeSpan(ICliUtils.PixelUtils.dp2px(context, 12.0F)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        twoSpan.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        startIndex = contentTwo.lastIndexOf("点");
        endIndex = contentTwo.lastIndexOf(",");
        twoSpan.setSpan(new ExUnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // each star marker is drawn as the divider pill
        while(matcher.find()) {
            int startImg = matcher.start();
            twoSpan.setSpan(new CenterAlignImageSpan(divideDrawable, DynamicDrawableSpan.ALIGN_BASELINE), startImg, startImg + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return twoSpan;
    }

    /**
     * Same structure as getVivoContent, with different steps and a single ★. The bold range runs
     * from after the first "击" up to and including "序": the app name followed by "★允许应用包安装程序".
     */
    public SpannableString getOppoContent(Context context, GradientDrawable divideDrawable, int coin) {
        String packageName = ICliUtils.APKUtils.getOwnerAppName(context);
        String contentTwo = "下载完成后没有跳出安装界面,请点击" + packageName + "★允许应用包安装程序,然后再点击原本的广告进行立刻安装,完成后领取" + coin + "个金币 ";
        Pattern pattern = Pattern.compile("★");
        Matcher matcher = pattern.matcher(contentTwo);
        SpannableString twoSpan = new SpannableString(contentTwo);
        int startIndex = contentTwo.indexOf("击") + 1;
        int endIndex = contentTwo.indexOf("序") + 1;
        twoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#0F0F0F")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        twoSpan.setSpan(new AbsoluteSizeSpan(ICliUtils.PixelUtils.dp2px(context, 12.0F)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        twoSpan.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        startIndex = contentTwo.lastIndexOf("取") + 1;
        endIndex = contentTwo.lastIndexOf("个");
        twoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FFA613")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        twoSpan.setSpan(new AbsoluteSizeSpan(ICliUtils.PixelUtils.dp2px(context, 12.0F)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        twoSpan.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        startIndex = contentTwo.lastIndexOf("点");
        endIndex = contentTwo.lastIndexOf(",");
        twoSpan.setSpan(new ExUnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The fixed text holds one ★, which becomes one pill between the app name and the
        // instruction.
        while(matcher.find()) {
            int startImg = matcher.start();
            twoSpan.setSpan(new CenterAlignImageSpan(divideDrawable, DynamicDrawableSpan.ALIGN_BASELINE), startImg, startImg + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return twoSpan;
    }
}
