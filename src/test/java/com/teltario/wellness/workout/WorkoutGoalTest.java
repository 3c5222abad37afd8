/*
 * Walks the run goal list through create, edit, reorder and delete. After each step it reads the
 * stored type-3 goals back from the workout repository. FreshInstall gives each test a new
 * database and forgets the seeding note, so the five preset run goals are seeded afresh.
 * AsyncTasks run inline, so idling the main looper is enough for saves to land. The list and the
 * editor are linked only by intents: openEditor builds the editor from the intent the list
 * recorded. Reordering is driven by touch events sent straight to the list.
 */
package com.teltario.wellness.workout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.WorkoutGoalInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkoutGoalTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        FreshInstall.apply(context);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private List<String> storedRunGoals() {
        List<String> names = new ArrayList<>();
        // Goals in the order the repository returns them, as name=target, e.g. "5 km=5000".
        for (WorkoutGoalInfo goal : FitnessRepositories.getWorkoutRepository().getWorkoutGoalInfo(context, 3)) {
            names.add(goal.getName() + "=" + goal.getTarget());
        }
        return names;
    }

    private ActivityController<WorkoutGoalListActivity> openGoalList() {
        Intent intent = new Intent(context, WorkoutGoalListActivity.class).putExtra("workout_type", 3);
        ActivityController<WorkoutGoalListActivity> controller =
                Robolectric.buildActivity(WorkoutGoalListActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Starts the goal editor the list screen asked for. */
    private WorkoutGoalEditActivity openEditor(WorkoutGoalListActivity list) {
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(WorkoutGoalEditActivity.class.getName(), intent.getComponent().getClassName());
        WorkoutGoalEditActivity editor = Robolectric.buildActivity(WorkoutGoalEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the row at from onto the row at to, in five moves. */
    private static void drag(ListView list, int from, int to) {
        View row = list.getChildAt(from);
        float x = row.getWidth() / 2f;
        // Each press lands 10 px below a row's top. With y0 = 10 and y1 = 210, the moves land at
        // 50, 90, 130, 170 and 210.
        float y0 = row.getTop() + 10;
        float y1 = list.getChildAt(to).getTop() + 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y0);
        for (int step = 1; step <= 5; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y0 + step * (y1 - y0) / 5f);
        }
        touch(list, MotionEvent.ACTION_UP, x, y1);
        ShadowLooper.idleMainLooper();
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_list_item_goal_name)).getText().toString();
    }

    @Test
    public void goalsAreCreatedEditedReorderedAndDeleted() {
        ActivityController<WorkoutGoalListActivity> controller = openGoalList();
        ListView list = controller.get().findViewById(R.id.listview_workout_goal);
        // The five preset run goals, then the "add new" row.
        assertEquals(6, list.getAdapter().getCount());

        // Create: the "add new" row opens the editor; 7.5 km saved under the generated name.
        shadowOf(list).performItemClick(5);
        // Row 5, after the five presets, is the add row.
        WorkoutGoalEditActivity editor = openEditor(controller.get());
        ((EditText) editor.findViewById(R.id.text_goal_edit_count)).setText("7.5");
        editor.findViewById(R.id.save_btn).performClick();
        ShadowLooper.idleMainLooper();
        // Saving shows a dialog, and the goal is stored only after its positive button. The 7.5
        // entered becomes target 7500 under the name 7.50 km.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("3 km=3000", "5 km=5000", "10 km=10000", "Half marathon=21100",
                "Marathon=42195", "7.50 km=7500"), storedRunGoals());
        // Destroyed, so the next step opens a new list that reads the stored goals.
        controller.pause().stop().destroy();

        // Edit: in edit mode the second goal's edit icon opens the editor; it is renamed.
        controller = openGoalList();
        list = controller.get().findViewById(R.id.listview_workout_goal);
        assertEquals(6, list.getAdapter().getCount());
        // The menu item switches the list to edit mode, where row 1's edit icon becomes the click
        // target.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_edit);
        ShadowLooper.idleMainLooper();
        list.getChildAt(1).findViewById(R.id.img_list_item_edit_icon).performClick();
        editor = openEditor(controller.get());
        ((EditText) editor.findViewById(R.id.text_goal_edit_name)).setText("Five K");
        // The rename saves without a dialog and keeps the 5000 target.
        editor.findViewById(R.id.save_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Five K=5000", storedRunGoals().get(1));

        // Reorder: drag the first goal down onto the third row, then Marathon up onto the first.
        // Delete: the (new) first goal.
        controller.restart();
        // The same activity restarts, so list still refers to its ListView.
        ShadowLooper.idleMainLooper();
        // The order starts as 3 km, Five K, 10 km, Half marathon, Marathon, 7.50 km. Dropping row
        // 0 on row 2 gives Five K, 10 km, 3 km, and so on.
        drag(list, 0, 2);
        assertEquals("3 km", name(list, 2));
        // Dropping Marathon (row 4) on row 0 gives Marathon, Five K, 10 km, 3 km, Half marathon,
        // 7.50 km.
        drag(list, 4, 0);
        assertEquals("Marathon", name(list, 0));

        // At this point row 1 is Five K, so confirming removes it.
        list.getChildAt(1).findViewById(R.id.img_list_item_delete_icon).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The stored order is read after pause and stop, by which time the reordered list has been
        // written.
        controller.pause().stop();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Marathon=42195", "10 km=10000", "3 km=3000", "Half marathon=21100", "7.50 km=7500"),
                storedRunGoals());
    }
}
