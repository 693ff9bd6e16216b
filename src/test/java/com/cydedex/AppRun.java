package com.cydedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.stubserver.StubServer;
import com.cydedex.ui.login.Splash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The README's start command: once the replacement server (stubs/server/run.sh) answers, starts
 * the app from its launcher, lets it run to the first screen, and writes that screen's activity and
 * visible texts to target/first-screen.txt and a picture of it to target/first-screen.png. Not one
 * of the tests: its name keeps it out of `mvn test`; `-Dtest=AppRun` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        // Frames come only as the clock moves, so the welcome screen's endless zoom does not
        // spin the main looper at one instant.
        ShadowChoreographer.setPaused(true);
        for (int i = 0; i < 600 && !serverAnswers(); i++) {
            Thread.sleep(200);
        }
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent[] next = new Intent[1];
        ServerRule.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(type, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = first.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        texts.add("Screen: " + type.getName());
        collectTexts(root, texts);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        texts.add("Picture: " + png.getAbsolutePath());
        Files.write(Paths.get("target/first-screen.txt"), texts);
    }

    private static boolean serverAnswers() {
        try (Socket socket = new Socket(StubServer.DEFAULT_HOST, StubServer.DEFAULT_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
