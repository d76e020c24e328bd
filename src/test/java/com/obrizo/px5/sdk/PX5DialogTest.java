/*
 * Checks when sendNotification opens PX5Dialog directly and which buttons the dialog shows. With
 * the app's activity resumed the dialog starts at once and no alarm is set; after pause and stop
 * an alarm is scheduled instead. Content types web and video, in any letter case, get CANCEL and
 * VIEW, and any other type gets a single OK.
 */
package com.obrizo.px5.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

public class PX5DialogTest extends ExampleAppTest {

    @Before
    public void setUp() throws Exception {
        launchApp();
    }

    @Test
    public void notificationInFrontOpensTheBasicDialog() {
        px5.sendNotification("local", "Hello", "A message", "", "", "", 0);

        Intent started = nextStartedActivity();
        assertEquals(PX5Dialog.class.getName(), started.getComponent().getClassName());
        AlertDialog dialog = openDialog(started);
        assertEquals("Hello", shadowOf(dialog).getTitle().toString());
        assertEquals("A message", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // No alarms, so the foreground path does not also schedule one.
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void notificationInBackgroundSetsAnAlarmInstead() {
        // Pausing clears PX5Foreground's flag in onActivityPaused, so the app counts as in the
        // background.
        app.pause().stop();

        px5.sendNotification("local", "Hello", "A message", "", "", "", 0);

        assertNull(nextStartedActivity());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void contentTypePicksTheButtons() {
        // Each row holds the content type, the positive button's text, and the negative button's
        // text or null when that button is hidden; Video checks that the match ignores case.
        String[][] cases = {{"basic", "OK", null}, {"other", "OK", null},
                {"web", "CANCEL", "VIEW"}, {"Video", "CANCEL", "VIEW"}};
        for (String[] type : cases) {
            px5.sendNotification(type[0], "Hello", "A message", "", "", "", 0);
            AlertDialog dialog = openDialog(nextStartedActivity());
            assertEquals(type[0], type[1], dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            if (type[2] == null) {
                // A hidden negative button counts as absent, since AlertDialog keeps the view but
                // does not show it.
                assertTrue(type[0], dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
            } else {
                assertEquals(type[0], type[2], dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            }
        }
    }
}
