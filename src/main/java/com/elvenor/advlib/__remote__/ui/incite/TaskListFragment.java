/*
 * Shows a list of reward tasks that the fragment builds entirely in code, and reports how the user
 * works through them. onCreate reads the user token and id from the launching intent and gathers
 * device identifiers into public static fields. onCreateView then builds the views, the presenter
 * and the adapter, and the first onResume asks the presenter to load tasks. The presenter calls
 * back through showTasks, noTask or initTab. Events from the bus arrive in update, which changes
 * task rows or claims a finished task's reward. onDestroy saves the list and the in-progress
 * package names, which the next showTasks reads back to filter tasks.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.clicache.universe.UniBundle;
import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.__remote__.ui.elements.ExTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Acts as the view side of the presenter through ITaskView, and as an Observer registered with
 * EventBus from onCreate until onDestroy.
 */
public class TaskListFragment extends Fragment implements ITaskView, Observer {

    /**
     * This value and OPEN_INCITE_AD are sent as the op1 field of the trace reports.
     */
    public static final String NO_INCITE_AD = "NO_INCITE_AD";
    public static final String OPEN_INCITE_AD = "OPEN_INCITE_AD";
    /**
     * Request code passed to requestPermissions when READ_PHONE_STATE has not yet been granted.
     */
    public static final int REQUEST_IMEI_CODE = 100;

    /**
     * These device and session values are static, so every instance shares them, and each new
     * onCreate or first onCreateView overwrites them. sDeviceId is only set when the phone-state
     * permission was already granted at onCreate; otherwise it keeps whatever value it had before.
     */
    public static String sDeviceId = "";
    public static String sToken = "";
    public static String sPackageName = "";
    public static String sPackageVersion = "";
    public static String sUserAgent = "";
    public static int sDeviceWidth;
    public static int sDeviceHeight;
    public static int sNetworkType;
    public static String sAndroidId;
    public static String sUserId = "";

    /**
     * All the views below are created once, inside the mView == null branch of onCreateView, so
     * they stay null before that first call.
     */
    private ExTextView mEmptyView;
    private View mView;
    private TaskPresenterImpl mPresenter;
    /**
     * The adapter holds a reference to the same mTasks list, so any change to mTasks shows up in
     * the ListView after notifyDataSetChanged.
     */
    private BaseAdapter mAdapter;
    private List<Task> mTasks = new ArrayList<>();
    private LinearLayout mProgress;
    /**
     * Set in onCreate and cleared after the first onResume, so tasks load once per creation and
     * not on every resume.
     */
    private boolean isOnCreate = false;
    private ExTextView mCoin;
    private RelativeLayout mToastView;
    /**
     * Becomes true once showTasks has delivered a list, and gates the saving step in onDestroy.
     */
    private boolean mHaveTasks = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration must match the unRegister call in onDestroy; until then, update receives
        // every posted event.
        EventBus.get().register(this);
        isOnCreate = true;
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is missing, so the token and user id can
            // be null here and are passed on as they are.
            sToken = intent.getStringExtra("qk_user_token");
            sUserId = intent.getStringExtra("qk_user_id");
            Map<String, String> reportMap = new HashMap<>();
            reportMap.put("t", "sdk_incite");
            reportMap.put("op1", OPEN_INCITE_AD);
            reportMap.put("op3", sUserId);
            reportMap.put("opt_v", "1.635");
            // Sends an open event to the trace endpoint, with no callback for the result.
            HttpLite.get().doGet(ICliUtils.TRACE_URL, reportMap, null);
        }
        sAndroidId = Settings.System.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        TelephonyManager tm =
                (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // If the permission is missing, the request is only sent and the device id is not read
            // in this call.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        REQUEST_IMEI_CODE);
            } else {
                sDeviceId = tm.getDeviceId();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view tree, presenter and adapter are built only on the first call. Later calls
        // return the cached mView, so the list and its state survive view re-creation.
        if(mView == null) {
            mView = new RelativeLayout(getContext());
            mEmptyView = new ExTextView(getContext());
            // Empty-state message. It starts hidden and is shown by showTasks or noTask when no
            // task remains.
            mEmptyView.setText("当前任务已抢光");
            mEmptyView.setTextSize(20);
            mEmptyView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams emptyLayoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((ViewGroup) mView).addView(mEmptyView, emptyLayoutParams);
            ListView listView = new ListView(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((ViewGroup)mView).addView(listView, params);
            mProgress = new LinearLayout(getContext());
            mProgress.setOrientation(LinearLayout.VERTICAL);
            mProgress.setGravity(Gravity.CENTER_HORIZONTAL);
            ProgressBar progressBar = new ProgressBar(getContext());
            progressBar.setIndeterminate(true);
            // MULTIPLY tints the spinner's indeterminate drawable toward the given colour.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF9900"), PorterDuff.Mode.MULTIPLY);
            mProgress.addView(progressBar);
            RelativeLayout.LayoutParams progressLayoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The spinner sits 50dp below the top of the layout and is hidden once tasks or the
            // empty state arrive.
            progressLayoutParams.topMargin = ICliUtils.PixelUtils.dp2px(getContext(),50);
            ((ViewGroup)mView).addView(mProgress, progressLayoutParams);

            // The presenter exists only from here on. loadData does nothing before this, and
            // onResume runs after onCreateView, so the first load finds it.
            mPresenter = new TaskPresenterImpl(new TaskModel(), this);
            mAdapter = new TaskListAdapter(getActivity(), mTasks);
            listView.setAdapter(mAdapter);

            // Toast view shown when a coin reward has been granted
            mToastView = new RelativeLayout(getContext());
            int paddingLeft = ICliUtils.PixelUtils.dp2px(getContext(),20);
            mToastView.setPadding(paddingLeft, 0, paddingLeft, 0);
            // A fixed id on the caption lets the coin amount and the coin image be placed BELOW it
            // through RelativeLayout rules. Any id that is unique inside mToastView works.
            int id = 8001;
            ExTextView text = new ExTextView(getContext());
            text.setText("领取成功");
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setTextSize(15);
            text.setId(id);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            textParams.topMargin = ICliUtils.PixelUtils.dp2px(getContext(),10);
            mToastView.addView(text, textParams);
            mCoin = new ExTextView(getContext());
            mCoin.setTextColor(Color.parseColor("#FFFFDA13"));
            mCoin.setTextSize(40);
            mCoin.setBackgroundColor(Color.TRANSPARENT);
            mCoin.getPaint().setFakeBoldText(true);
            // Placeholder amount. update replaces it with the real coin value each time a reward
            // is confirmed.
            mCoin.setText("+30");
            RelativeLayout.LayoutParams coinParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            coinParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            coinParams.addRule(RelativeLayout.BELOW, id);
            mToastView.addView(mCoin, coinParams);
            int coinWidth = ICliUtils.PixelUtils.dp2px(getContext(),102);
            int coinHeight = ICliUtils.PixelUtils.dp2px(getContext(),110);
            RelativeLayout.LayoutParams coinImgParams = new RelativeLayout.LayoutParams(coinWidth, coinHeight);
            ImageView coinImg = new ImageView(getContext());
            coinImg.setBackgroundColor(Color.TRANSPARENT);
            coinImgParams.addRule(RelativeLayout.BELOW, id);
            coinImgParams.topMargin = ICliUtils.PixelUtils.dp2px(getContext(),20);
            mToastView.addView(coinImg, coinImgParams);
            // The coin image is loaded from a remote URL through ImageLoader into the toast's
            // ImageView.
            ImageLoader.get().load("http://cdn.assets.example/nsdk/res/imgstatic/solarcoin.png", coinImg);
            float rxy = ICliUtils.PixelUtils.dp2px(getContext(),10);
            // RoundRectShape takes eight radii as x/y pairs for the four corners, here all 10dp.
            float[] outerR = new float[] {rxy, rxy, rxy, rxy, rxy, rxy, rxy, rxy};
            Shape rShape = new RoundRectShape(outerR, null,null);
            ShapeDrawable shape = new ShapeDrawable(rShape);
            // #80000000 is black at about half alpha, which gives the toast a translucent dark
            // rounded background.
            shape.getPaint().setColor(Color.parseColor("#80000000"));
            shape.getPaint().setStyle(Paint.Style.FILL);
            mToastView.setBackgroundDrawable(shape);

            sPackageName = getActivity().getPackageName();
            // The user agent comes from the JVM http.agent property, which may be null.
            sUserAgent = System.getProperty("http.agent");
            sDeviceWidth = getResources().getDisplayMetrics().widthPixels;
            sDeviceHeight = getResources().getDisplayMetrics().heightPixels;
            sNetworkType = ICliUtils.NetworkUtils.getNetworkType(getContext());
            try {
                PackageManager manager = getActivity().getPackageManager();
                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                // If looking up the package info fails, the error is logged and reported, and
                // sPackageVersion keeps its earlier value.
                sPackageVersion = ICliUtils.TrimVersion(info.versionName);
            } catch (Exception e) {
                e.printStackTrace();
                BugMan.AsyncReportException(this, e.getMessage(), e);
            }
        } return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only on the first resume after onCreate. Returning from another screen does not
        // reload the tasks.
        if (isOnCreate) {
            loadData();
            isOnCreate = false;
        }
    }

    private void loadData() {
        if (mPresenter != null) {
            // The presenter gets the static token, device id and user id, which may still be empty
            // or null at this point.
            mPresenter.loadTasks(sToken, sDeviceId, sUserId);
        }
    }

    @Override
    public void showTasks(final List<Task> tasks) {
        if (tasks != null) {
            // A copy of the list is taken before filtering, because the filter below removes items
            // from the caller's list and the installed-package cache is rebuilt later from the
            // full list.
            final List<Task> copyTasks = new ArrayList<>();
            copyTasks.addAll(tasks);
            // localInstalled is written at the end of this method, and doingTaskPkgs is written by
            // onDestroy, so both come from earlier runs; on the first run they may be null.
            Set<String> apps = UniBundle.getStrings("localInstalled");
            Set<String> doings = UniBundle.getStrings("doingTaskPkgs");
            Set<String> finishs = UniBundle.getStrings("myTaskPkgs");
            // With a cached installed set, filtering uses the cache together with the finished and
            // in-progress sets. Without it, the package manager is queried and only installed apps
            // are filtered out.
            if (apps != null) {
                // Drop tasks whose app is installed or finished, unless the task is still in progress
                for (int i = 0; i < tasks.size(); i++) {
                    Task task = tasks.get(i);
                    // A task is dropped if its package is installed or finished, unless it is in
                    // doings. For example, a package that is installed and in doings stays, one
                    // that is installed and not in doings is removed, and one that is neither
                    // installed nor finished stays.
                    if ((apps.contains(task.getApp_package()) || (finishs != null && finishs.contains(task.getApp_package())))
                            && (doings== null || !doings.contains(task.getApp_package()))) {
                        tasks.remove(i);
                        // Stepping the index back after a removal makes the loop look at the
                        // element that shifted into slot i. For example, removing index 2 leaves i
                        // at 1, and the i++ then checks the new element at index 2.
                        i = i-1;
                    }
                }
            } else {
                if (getActivity() != null) {
                    PackageManager localPackageManager = getActivity().getPackageManager();
                    if (localPackageManager != null) {
                        // Fallback path with no cache: each task is compared against every
                        // installed application, and the inner loop stops at the first match.
                        List<ApplicationInfo> packages = localPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                        for (int i = 0; i < tasks.size(); i++) {
                            for (ApplicationInfo info : packages) {
                                Task task = tasks.get(i);
                                final String pkgName = info.packageName;
                                if (pkgName != null && pkgName.equals(task.getApp_package())) {
                                    tasks.remove(i);
                                    i = i-1;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (getActivity() != null) {
                // List and view changes are made through runOnUiThread, which runs the code at
                // once when already on the UI thread and posts it otherwise.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHaveTasks = true;
                        mTasks.clear();
                        // mTasks takes the filtered list. The adapter reads the same list object,
                        // so the refresh below shows the new rows.
                        mTasks.addAll(tasks);
                        mAdapter.notifyDataSetChanged();
                        mProgress.setVisibility(View.GONE);
                        // When filtering leaves nothing, the empty view is shown and a no-task
                        // trace report is sent.
                        if (mTasks.isEmpty()) {
                            mEmptyView.setVisibility(View.VISIBLE);
                            Map<String, String> reportMap = new HashMap<>();
                            reportMap.put("t", "sdk_incite");
                            reportMap.put("op1", NO_INCITE_AD);
                            reportMap.put("op3", sUserId);
                            reportMap.put("opt_v", "1.635");
                            HttpLite.get().doGet(ICliUtils.TRACE_URL, reportMap, null);
                        }
                    }
                });
                // Remember which task apps are installed locally
                PackageManager localPackageManager = getActivity().getPackageManager();
                // The cache is rebuilt from the unfiltered copy every time, so it records every
                // listed task whose app is currently installed. It is only written when the
                // fragment is still attached.
                List<ApplicationInfo> packages = localPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                Set<String> localInstalled = new HashSet<>();
                for (int i = 0; i < copyTasks.size(); i++) {
                    for (ApplicationInfo info : packages) {
                        Task task = copyTasks.get(i);
                        final String pkgName = info.packageName;
                        if (pkgName != null && pkgName.equals(task.getApp_package())) {
                            localInstalled.add(pkgName);
                            break;
                        }
                    }
                }
                // Replaces the stored set, which the next showTasks call uses in place of querying
                // installed apps.
                UniBundle.putStrings("localInstalled", localInstalled);
            }
        }
    }

    @Override
    public void noTask() {
        // UI changes are skipped when the fragment is detached, but the trace report below is
        // still sent.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The null checks cover the case where this callback arrives before
                    // onCreateView has built the views.
                    if (mProgress != null) {
                        mProgress.setVisibility(View.GONE);
                    }
                    if (mEmptyView != null) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        Map<String, String> reportMap = new HashMap<>();
        reportMap.put("t", "sdk_incite");
        reportMap.put("op1", NO_INCITE_AD);
        reportMap.put("op3", sUserId);
        reportMap.put("opt_v", "1.635");
        HttpLite.get().doGet(ICliUtils.TRACE_URL, reportMap, null);
    }

    @Override
    public void initTab(String feature) {
        if (!TextUtils.isEmpty(feature)) {
            // Only a feature string containing "402" switches tabs. The host layout must be the
            // first child of the activity's content view and must be an InciteADLayout.
            if (feature.contains("402")) {
                if (getActivity() != null) {
                    ViewGroup content = (ViewGroup) getActivity().findViewById(android.R.id.content);
                    final View child = content.getChildAt(0);
                    if (child != null && child instanceof InciteADLayout) {
                        // The tab switch is posted to the UI thread, and tab index 1 is selected
                        // only when the host's tabHost field is set.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (((InciteADLayout)child).tabHost != null) {
                                    ((InciteADLayout)child).tabHost.setCurrentTab(1);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering first stops update from changing mTasks while it is being saved.
            EventBus.get().unRegister(this);
            // Nothing is saved unless showTasks delivered a list during this fragment's life.
            if (mHaveTasks) {
                String json = JsonUtils.beanListToJson(mTasks);
                // The full list is saved first, before the unstarted tasks are stripped from
                // mTasks below.
                UniBundle.putString(UniBundle.SP_LAST_TASKS, json);
                if (mTasks != null) {
                    // Strip trailing tasks that were never started
                    for (int i = mTasks.size()-1; i >= 0; i--) {
                        Task task = mTasks.get(i);
                        if (task.getTask_state() == 0) {
                            mTasks.remove(i);
                        } else break;
                    }
                    json = JsonUtils.beanListToJson(mTasks);
                    // The remaining tasks are stored as the in-progress list, and their packages
                    // become doingTaskPkgs, which shields them from filtering in the next
                    // showTasks.
                    UniBundle.putString(UniBundle.SP_DOING_TASKS, json);
                    Set<String> pkgs = new HashSet<>();
                    for (Task task : mTasks) {
                        pkgs.add(task.getApp_package());
                    }
                    UniBundle.putStrings("doingTaskPkgs", pkgs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e.getMessage(), e);
        }
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object o) {
        try {
            // A null or non-EventMsg payload, or a missing map entry, throws here or below, and
            // the catch at the end reports it.
            EventMsg eventMsg = (EventMsg)o;
            // Event 10 carries a changed task under "task". A task in state 2 goes on to claim its
            // reward; any other state only refreshes the row.
            if (eventMsg.what == 10) {
                final Map<String, Object> params = (Map<String, Object>)eventMsg.obj;
                final Task task = (Task) params.get("task");
                if (task.getTask_state() != 2) {
                    for (int i = 0; i < mTasks.size(); i++) {
                        Task t = mTasks.get(i);
                        // The row is matched by idea id, and only the first match is replaced.
                        if (t.getIdea_id() == task.getIdea_id()) {
                            mTasks.set(i, task);
                            break;
                        }
                    }
                    // Sorts by task state in descending order. For example, states [0,2,1] become
                    // [2,1,0], which puts the order onDestroy's trailing strip relies on in place.
                    Collections.sort(mTasks, new Comparator<Task>() {
                        @Override
                        public int compare(Task task, Task t1) {
                            return t1.getTask_state() - task.getTask_state();
                        }
                    });
                    mAdapter.notifyDataSetChanged();
                } else {
                    // The finished-task record is built before any request, so the success
                    // callback can post it as event 11.
                    final MyTask myTask = task.finish();
                    List<Task.ActivationUrl> activation_urls = task.getActivation_url();
                    if(activation_urls != null && activation_urls.size() > 0) {
                        // Only the first activation URL is used, and each of its impression URLs
                        // is requested on its own.
                        final Task.ActivationUrl activationUrl = activation_urls.get(0);
                        List<String> imprecords = activationUrl.getImp_url();
                        if(imprecords != null && imprecords.size() != 0) {
                            // Reports how many reward requests are about to be sent, as a string
                            // count.
                            ReportManager.reportEvent(task, "REQUEST_ADD_COIN_IMLS", imprecords.size()+"");
                            for (String imprecord : imprecords) {
                                ReportManager.reportEvent(task, "REQUEST_ADD_COIN", imprecord);
                                HttpLite.get().doGet(imprecord, null, new HttpLite.HttpCallback<ResponseBody>() {
                                    @Override
                                    public void onSuccess(final ResponseBody responseBody) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // On each successful response, event 11 is posted,
                                                    // the task is removed from the list by idea id, and
                                                    // the list is refreshed, even when the response body
                                                    // is null.
                                                    EventBus.get().postEvent(new EventMsg(11, myTask));
                                                    for (int i=0; i<mTasks.size(); i++) {
                                                        Task t = mTasks.get(i);
                                                        if ( t.getIdea_id() == task.getIdea_id()) {
                                                            mTasks.remove(i);
                                                            break;
                                                        }
                                                    }
                                                    mAdapter.notifyDataSetChanged();
                                                    if(responseBody != null) {
                                                        int code = responseBody.getCode();
                                                        // Response code 1 shows the coin toast, and code 2
                                                        // shows the repeat-claim message. Any other code, or
                                                        // a null body, changes nothing on screen beyond the
                                                        // list refresh.
                                                        if (code == 1) {
                                                            Toast toast = new Toast(getContext());
                                                            SpannableString temp = new SpannableString("+" + task.getCoin());
                                                            // The span covers only index 0..1, the "+" sign,
                                                            // which is drawn at 30dp while the digits keep the
                                                            // 40 text size. For example, "+50" has its "+"
                                                            // resized and "50" left as it was.
                                                            temp.setSpan(new AbsoluteSizeSpan(ICliUtils.PixelUtils.dp2px(getContext(), 30)),
                                                                    0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                            mCoin.setText(temp);
                                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                                            // The same mToastView instance is used as the view
                                                            // for each new Toast.
                                                            toast.setView(mToastView);
                                                            toast.show();
                                                            ReportManager.reportEvent(task, "ADD_COIN");
                                                        } else if (code == 2) {
                                                            ReportManager.reportEvent(task, "GET_AWARD_REPEAT");
                                                            ToastUtils.showLong(getContext(), "相同任务只能领一次金币哦");
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    @Override
                                    public void onFail(Exception e) {
                                        ReportManager.reportException(task, e);
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EventBus.get().postEvent(new EventMsg(14));
                                                    ToastUtils.showLong(getContext(), "领取奖励失败,请重试");
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        } else {
                            ReportManager.reportException(task, new Exception("no imp_url in activation url"));
                        }
                    } else {
                        ReportManager.reportException(task, new Exception("no activation url"));
                    }
                }
            } else if (eventMsg.what == 12) {
                Map<String, Object> params = (Map<String, Object>)eventMsg.obj;
                Task task = (Task) params.get("task");
                // Event 12 replaces the row at the given position. A position outside the list
                // throws, and the catch below reports it.
                final int position = (Integer) params.get("position");
                mTasks.set(position, task);
                // Only the refresh is posted to the UI thread. The list itself is changed on
                // whatever thread delivered the event.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e.getMessage(), e);
        }
    }

    /**
     * The adapter renders each task straight from the fragment's shared list. getItem returns null
     * and every id is 0, so rows are only reached by position.
     */
    static class TaskListAdapter extends BaseAdapter {

        private List<Task> mTasks;
        private Context mContext;

        public TaskListAdapter(Context context, List<Task> tasks) {
            mContext = context;
            mTasks = tasks;
        }

        @Override
        public int getCount() {
            // The row count follows the shared list's current size, so changes to mTasks take
            // effect after notifyDataSetChanged.
            return mTasks.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final Task task = mTasks.get(position);
            // A new item layout is built on every call, and the recycled view argument is not
            // used.
            TaskListItemLayout layout = new TaskListItemLayout(mContext);
            ImageLoader.get().load(task.getApp_logo(), layout.icon);
            layout.name.setText(task.getApp_name());
            String desc = task.getLong_desc();
            if (!TextUtils.isEmpty(desc)) {
                // Removes literal <br> tags from the description before it is shown as plain text.
                desc =  desc.replaceAll("<br>", "");
            }
            layout.desc.setText(desc);
            // State 0 shows the number of remaining shares. States 1 and 2 replace the description
            // with an in-progress text and hide the state label. Any other state keeps the plain
            // description and the default state label.
            switch (task.getTask_state()) {
                case 0:
                    layout.state.setText("剩余" + task.getLeft() + "份");
                    break;
                case 1:
                case 2:
                    layout.desc.setText("进行中...");
                    layout.desc.setTextSize(14);
                    layout.desc.setTextColor(Color.parseColor("#EDB542"));
                    layout.state.setVisibility(View.GONE);
                    break;
            }
            SpannableString temp = new SpannableString("+" + task.getCoin() +"金币");
            // Both spans cover the range from index 1 up to length-2, which is the coin number
            // without the "+" and the two-character suffix. For "+30金币", which has length 5, that
            // range is 1..3, so "30" is bold and 18dp.
            temp.setSpan(new StyleSpan(Typeface.BOLD), 1, temp.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            temp.setSpan(new AbsoluteSizeSpan(ICliUtils.PixelUtils.dp2px(mContext, 18)),
                    1, temp.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            layout.award.setText(temp);
            // A click opens TaskDialog with the row position and fires every click-tracking URL.
            // If there are no URLs, an exception is reported instead.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TaskDialog dialog = new TaskDialog(mContext, task, position);
                    dialog.show();
                    List<String> clks = task.getClk();
                    if (clks != null) {
                        for (String clk : clks) {
                            ReportManager.reportEvent(task, "REPORT_CLICK", clk);
                            HttpLite.get().doGet(clk, null, new HttpLite.HttpCallback<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                }

                                @Override
                                public void onFail(Exception e) {
                                    ReportManager.reportException(task, e);
                                }
                            });
                        }
                    } else
                        ReportManager.reportException(task, new Exception("no click url"));
                }
            });

            // Report impressions only once per task
            if (!task.isShow()) {
                List<String> imps = task.getImp();
                if (imps != null) {
                    for (String s : imps) {
                        // Impression requests are fire-and-forget, with no callback, so failures
                        // are not reported.
                        HttpLite.get().doGet(s, null, null);
                    }
                }
                task.setShow(true);
            }
            return layout;
        }
    }

}
