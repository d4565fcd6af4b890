/*
 * Runs the app's launcher screen with no device: main turns its arguments into system properties
 * and runs the one JUnit test, whose Robolectric runner supplies Android. The test prepares
 * Firebase and permissions, signs the account in and builds MainActivity. It then prints the title
 * and the text of each shown task row and saves the window as a PNG. main prints each failure's
 * trace and exits with 0 on success, 1 otherwise.
 */
package com.melnovex.hey;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.provider.FirebaseInitProvider;
import com.melnovex.hey.main.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.WAKE_LOCK;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would, with Robolectric as the phone: signs the account of the
 * arguments in (email, then display name; an account may have none), opens the launcher screen,
 * prints what it shows and writes it to a PNG file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // JUnitCore creates the test class itself, so the arguments travel as system properties.
        // Missing ones fall back to a default account, an empty name and target/screen.png.
        System.setProperty("hey.email", args.length > 0 ? args[0] : "me@hey.test");
        System.setProperty("hey.name", args.length > 1 ? args[1] : "");
        System.setProperty("hey.screen", new File(args.length > 2 ? args[2] : "target/screen.png").getAbsolutePath());
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        // the phone grants the manifest's normal permissions and starts its providers
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melnovex.hey.firebaseinitprovider");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INTERNET, WAKE_LOCK, ACCESS_NETWORK_STATE);
        String name = System.getProperty("hey.name");
        // An empty name becomes null, so an account can start without a display name. Signing in
        // has to come first, because MainActivity finishes at once when there is no current user.
        FirebaseAuth.getInstance().signIn(System.getProperty("hey.email"), name.isEmpty() ? null : name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the database callbacks queued during setup, so the task rows exist before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.main_task_list);
        // getChildCount counts the rows laid out on screen, not every task in the adapter.
        System.out.println(list.getChildCount() + " task(s)");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("- " + texts(list.getChildAt(i)));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the PNG shows the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("hey.screen"));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }

    /**
     * Collects visible text depth-first. A hidden view gives nothing for itself or anything below
     * it. A TextView gives its text and a " | " separator, and a group joins its children's
     * results in child order; for example, visible texts "Buy milk" and "From myself" give "Buy
     * milk | From myself | ".
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
