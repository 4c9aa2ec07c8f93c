/*
 * Builds a two-tab screen by hand. A TabHost's TabWidget and content frame carry the framework ids
 * that setup() looks for; one tab is a plain frame holding a TaskListFragment, the other a
 * scrolling column of finished tasks. While attached to a window it observes the EventBus. On
 * event 11 it appends a row for the finished MyTask and adds the task's package to the string set
 * stored in UniBundle under "myTaskPkgs". The constructing Context must be a FragmentActivity, or
 * the cast in the constructor fails.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.clicache.universe.UniBundle;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The task wall screen: tab 0 the task list (TaskListFragment), tab 1 the tasks finished here (event 11), whose
 * packages it keeps under "myTaskPkgs". Its Context is the hosting FragmentActivity.
 */
public class InciteADLayout extends FrameLayout implements Observer {
    /**
     * Fixed ids let the fragment manager find the fragment's container again after recreation.
     */
    private static final int TASK_LIST_ID = 9001;
    private static final int MY_TASKS_ID = 9002;
    public TabHost tabHost;
    private final LinearLayout mMyTasks;

    public InciteADLayout(Context context) {
        super(context);
        tabHost = new TabHost(context);
        LinearLayout inner = new LinearLayout(context);
        inner.setOrientation(LinearLayout.VERTICAL);
        TabWidget tabs = new TabWidget(context);
        // TabHost.setup finds its tabs and content only by these framework ids.
        tabs.setId(android.R.id.tabs);
        inner.addView(tabs);
        FrameLayout tabContent = new FrameLayout(context);
        tabContent.setId(android.R.id.tabcontent);
        inner.addView(tabContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tabHost.addView(inner);
        // Must run after the tabs and content are added and before addTab.
        tabHost.setup();
        FrameLayout taskList = new FrameLayout(context);
        taskList.setId(TASK_LIST_ID);
        tabContent.addView(taskList);
        ScrollView myTasks = new ScrollView(context);
        myTasks.setId(MY_TASKS_ID);
        mMyTasks = new LinearLayout(context);
        mMyTasks.setOrientation(LinearLayout.VERTICAL);
        myTasks.addView(mMyTasks);
        tabContent.addView(myTasks);
        // setContent looks each tab's view up by id inside the content frame.
        tabHost.addTab(tabHost.newTabSpec("tasks").setIndicator("任务列表").setContent(taskList.getId()));
        tabHost.addTab(tabHost.newTabSpec("mine").setIndicator("我的任务").setContent(myTasks.getId()));
        addView(tabHost);
        // a recreated screen gets its restored task list back in the same container
        FragmentManager fragments = ((FragmentActivity) context).getSupportFragmentManager();
        if (fragments.findFragmentById(TASK_LIST_ID) == null) {
            fragments.beginTransaction().add(TASK_LIST_ID, new TaskListFragment()).commit();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering only while attached keeps a detached screen from receiving events and from
        // being held by the singleton bus.
        EventBus.get().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.get().unRegister(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Every event on the bus arrives here; all but 11 are ignored.
        EventMsg msg = (EventMsg) o;
        if (msg.what == 11) {
            MyTask myTask = (MyTask) msg.obj;
            TextView row = new TextView(getContext());
            int pad = ICliUtils.PixelUtils.dp2px(getContext(), 12);
            row.setPadding(pad, pad, pad, pad);
            row.setTextSize(16);
            row.setText(myTask.getApp_name() + "  +" + myTask.getCoin() + "金币");
            mMyTasks.addView(row);
            Set<String> pkgs = UniBundle.getStrings("myTaskPkgs");
            // The stored set is copied before adding, so the value read from storage is not
            // changed in place; a missing set starts empty.
            pkgs = pkgs == null ? new HashSet<String>() : new HashSet<>(pkgs);
            pkgs.add(myTask.getApp_package());
            UniBundle.putStrings("myTaskPkgs", pkgs);
        }
    }
}
