/*
 * Runs AddMessageIntentService directly with add intents and checks that invalid input writes
 * nothing. An empty text and a receiver string with no "@" must each leave the Message,
 * MessageSharedUsers and Notification nodes absent.
 */
package com.melnovex.hey.newTask;

import android.content.Intent;

import com.melnovex.hey.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNull;

public class AddMessageIntentServiceTest extends AppTest {

    private static void add(String text, String receiverEmail) {
        Intent intent = new Intent(AddMessageIntentService.ACTION_ADD_MESSAGE)
                .putExtra(AddMessageIntentService.MESSAGE_PARAM, text)
                .putExtra(AddMessageIntentService.USER_EMAIL_PARAM, ME)
                .putExtra(AddMessageIntentService.RECEIVER_EMAIL_PARAM, receiverEmail);
        // handleIntent runs synchronously, so the reads in the test see the finished outcome.
        Robolectric.buildIntentService(AddMessageIntentService.class, intent).handleIntent();
    }

    @Test
    public void emptyTextOrInvalidReceiverStoresNothing() {
        add("", BOB);
        // "bob" has no domain part, so it fails as a receiver even though the text is not empty.
        add("Call me", "bob");
        assertNull(read("Message"));
        assertNull(read("MessageSharedUsers"));
        assertNull(read("Notification"));
    }
}
