/*
 * Checks the detail screen for a task shared between two users, and its remove action.
 */
package com.melnovex.hey.detail;

import android.content.Intent;
import android.widget.TextView;

import com.melnovex.hey.AppTest;
import com.melnovex.hey.R;
import com.melnovex.hey.model.Message;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailActivityTest extends AppTest {

    @Test
    public void showsTheTaskAndItsRemoveDeletesEveryCopy() {
        // Both copies sit under key "k", the key the intent names. The title should be "Bob"
        // because AppTest's name() capitalises the part before '@'.
        share(task("Call me", BOB, ME, Message.REMINDER_TYPE_NOW), ME_KEY, BOB_KEY);
        DetailActivity activity = open(DetailActivity.class,
                new Intent().putExtra(DetailActivity.INTENT_EXTRA_MESSAGE_KEY, "k"));
        assertEquals("Call me", ((TextView) activity.findViewById(R.id.detail_message)).getText().toString());
        assertEquals("Bob", activity.getSupportActionBar().getTitle());

        shadowOf(activity).clickMenuItem(R.id.action_remove);
        idle();
        // read gives null for an empty path, so these checks show that both copies and the
        // shared-users index are gone.
        assertNull(read("Message"));
        assertNull(read("MessageSharedUsers"));
        assertTrue(activity.isFinishing());
    }
}
