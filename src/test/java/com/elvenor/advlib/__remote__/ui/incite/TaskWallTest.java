/*
 * Robolectric tests that start TaskWall with a token and user id, then follow the task list it
 * fetches from the task server. They check which tasks show and their impression and click
 * reports, then the task dialog that opens an ADBrowser landing page. They also check the coin
 * toast and activation report on reward, the empty view and the starting tab. Helpers walk the
 * view tree under the InciteADLayout content view to read row names and texts. The server offers
 * tasks 1 to 3 for com.example.task1 to com.example.task3, and the tests expect a task whose app
 * is installed to stay hidden unless it is in progress.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import static com.elvenor.advlib.__remote__.framework.Ch4omeFw.LandingPageTest.find;
import static com.elvenor.advlib.__remote__.framework.Ch4omeFw.LandingPageTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvenor.advlib.StandIn;
import com.elvenor.advlib.__remote__.core.clicache.universe.UniBundle;
import com.elvenor.advlib.ui.front.ADBrowser;
import com.elvenor.advlib.ui.front.TaskWall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TaskWallTest {
    @Rule
    public final StandIn standIn = new StandIn();
    /**
     * Holds every started controller, so tearDown can destroy any activity a test left running;
     * one already destroyed, as in the second test, is skipped.
     */
    private final List<ActivityController<TaskWall>> runs = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<TaskWall> run : runs) {
            if (!run.get().isDestroyed()) {
                run.destroy();
            }
        }
    }

    /** Starts the task wall as a host does. */
    private TaskWall start(String user) {
        // qk_user_token and qk_user_id reach the task server as token= and user_id=, and the trace
        // as op3=; the server answers user_id 402 with feature 402.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskWall.class)
                .putExtra("qk_user_token", "tk").putExtra("qk_user_id", user);
        runs.add(Robolectric.buildActivity(TaskWall.class, intent).setup());
        return runs.get(runs.size() - 1).get();
    }

    /**
     * Registers each package with the shadow PackageManager so that TaskWall sees it as installed;
     * installing com.example.task2 before start keeps task 2 off the list.
     */
    private static void install(String... packages) {
        for (String pkg : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /**
     * Appends the view and all its descendants to out, depth-first with parents first.
     */
    private static List<View> views(View view, List<View> out) {
        out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Collects the text of every TextView under root, in tree order.
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root, new ArrayList<>())) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    private static void click(Dialog dialog, String text) {
        withText(dialog.getWindow().getDecorView(), text).performClick();
    }

    private static InciteADLayout layout(TaskWall wall) {
        // TaskWall's content is expected to be an InciteADLayout, found at child 0 of
        // android.R.id.content.
        return (InciteADLayout) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ListView list(TaskWall wall) {
        return find(layout(wall), ListView.class);
    }

    /** The names in the task list, as shown. */
    private static List<String> rows(TaskWall wall) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(wall).getChildCount(); i++) {
            // Only the rows the ListView has created as children are read, each from a
            // TaskListItemLayout's name field.
            names.add(((TaskListItemLayout) list(wall).getChildAt(i)).name.getText().toString());
        }
        return names;
    }

    /**
     * True when the latest toast has a custom view holding the given text; for example, task 1's
     * coin of 10 shows as +10.
     */
    private static boolean coinToast(String coin) {
        return ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null
                && texts(ShadowToast.getLatestToast().getView()).contains(coin);
    }

    @Test
    public void hostStartsTheTaskWallAndATaskRunsToItsReward() throws Exception {
        install("com.example.task2");
        TaskWall wall = start("u1");
        // Task 2's app is installed, so only tasks 1 and 3 are shown, and only they get impression
        // reports, which the last assertion counts.
        StandIn.await("tasks 1 and 3", () -> rows(wall).equals(List.of("Stand-in task 1", "Stand-in task 3")));
        standIn.awaitLog("/trace?", "op1=OPEN_INCITE_AD", "op3=u1");
        standIn.awaitLog("GET http://incite.adserve.example/tasks?", "token=tk", "user_id=u1");
        standIn.awaitLog("/imp?task=1");
        standIn.awaitLog("/imp?task=3");

        // Clicking row 0 reports the click and opens a dialog. Its start button must open
        // ADBrowser on the task's url and mark the row as in progress.
        list(wall).getChildAt(0).performClick();
        standIn.awaitLog("/clk?task=1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, "开始任务");
        Intent browser = shadowOf(wall).getNextStartedActivity();
        assertEquals(ADBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://landing.example/task1.html", browser.getStringExtra("url"));
        StandIn.await("task 1 in progress", () -> texts(list(wall)).contains("进行中..."));

        // Installing com.example.task1 before claiming lets the claim pay. The claim must hit the
        // activation URL exactly once, toast +10, and move the task from the list to the tab 1
        // record while tab 0 stays current.
        install("com.example.task1");
        click(dialog, "领取奖励");
        StandIn.await("+coin toast", () -> coinToast("+10"));
        StandIn.await("task 1 dropped", () -> rows(wall).equals(List.of("Stand-in task 3")));
        assertEquals(1, standIn.count("/task/1/activate"));
        assertTrue(texts(layout(wall).tabHost.getTabContentView().getChildAt(1)).contains("Stand-in task 1  +10金币"));
        assertEquals(0, layout(wall).tabHost.getCurrentTab());
        assertEquals(List.of(1L, 0L, 1L), List.of(standIn.count("/imp?task=1"), standIn.count("/imp?task=2"), standIn.count("/imp?task=3")));
    }

    @Test
    public void finishedTaskPaysOnceAndInstalledOrFinishedAppsStayHiddenUnlessInProgress() throws Exception {
        install("com.example.task2");
        TaskWall first = start("u1");
        StandIn.await("tasks 1 and 3", () -> rows(first).equals(List.of("Stand-in task 1", "Stand-in task 3")));
        // A task with task_state 2, posted on EventBus with code 10, must pay as a claim does: the
        // first post toasts +10, and a second post of the same task must give the repeat toast
        // instead of coins.
        Task done = new Task(new JSONObject("{idea_id:1,app_name:'Stand-in task 1',app_package:'com.example.task1',coin:10,"
                + "task_state:2,activation_url:[{time:0,imp_url:['http://rcv.tracking.example/task/1/activate']}]}"));
        EventBus.get().postEvent(new EventMsg(10, Collections.singletonMap("task", done)));
        StandIn.await("+coin toast", () -> coinToast("+10"));
        EventBus.get().postEvent(new EventMsg(10, Collections.singletonMap("task", done)));
        StandIn.await("repeat toast", () -> "相同任务只能领一次金币哦".equals(ShadowToast.getTextOfLatestToast()));
        StandIn.await("task 1 dropped", () -> rows(first).equals(List.of("Stand-in task 3")));

        // Task 3 is now row 0, and starting it marks it as in progress.
        list(first).getChildAt(0).performClick();
        click(ShadowDialog.getLatestDialog(), "开始任务");
        install("com.example.task1", "com.example.task3");
        // After its app is installed and the wall is destroyed, only task 3, the one started but
        // not claimed, must remain saved in doingTaskPkgs.
        runs.get(0).pause().stop().destroy();
        assertEquals(Set.of("com.example.task3"), UniBundle.getStrings("doingTaskPkgs"));

        // A fresh wall must hide task 1 (installed and paid) and task 2 (installed), but keep task
        // 3 because it is in doingTaskPkgs even though its app is installed.
        TaskWall second = start("u1");
        StandIn.await("task 3 only", () -> rows(second).equals(List.of("Stand-in task 3")));
    }

    @Test
    public void emptyListShowsTheEmptyViewAndFeature402OpensOnTab1() throws Exception {
        // With all three apps installed no task is left to show, so NO_INCITE_AD is traced and the
        // empty-view text must become visible.
        install("com.example.task1", "com.example.task2", "com.example.task3");
        TaskWall wall = start("402");
        standIn.awaitLog("/trace?", "op1=NO_INCITE_AD", "op3=402");
        StandIn.await("empty view", () -> views(layout(wall), new ArrayList<>()).stream().anyMatch(view -> view.getVisibility() == View.VISIBLE
                && view instanceof TextView && ((TextView) view).getText().toString().equals("当前任务已抢光")));
        // User 402 gets feature 402 from the server, so the wall must open on tab 1.
        assertEquals(1, layout(wall).tabHost.getCurrentTab());
    }
}
