/*
 * Checks the first screen a plain launch shows, with no picture given: the toolbar and add button
 * are shown, and the button and editor panels are hidden.
 */
package com.melberio.sozoom;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsToolbarAndAddButtonOnly() {
        // setup() takes the activity through create, start and resume, so the checks below see the
        // screen as it stands after launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_fab_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.editor_panel).getVisibility());
    }
}
