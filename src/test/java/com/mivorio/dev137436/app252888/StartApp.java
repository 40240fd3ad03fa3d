/*
 * Runs the app from its launcher screen under Robolectric, against a local FeedServer that serves
 * stubs/feeds plus the video API and stream status handlers. start owns the server's life and
 * stops it in a finally, even when show throws. show grants the requested permissions and builds
 * the manifest's launcher activity, optionally following a tapped row to the next screen. It then
 * pumps ServiceHost for about 3 s and dumps the visible text and a PNG of the final screen.
 */
package com.mivorio.dev137436.app252888;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.FeedServer;
import stubs.StreamStatusPage;
import stubs.VideoApiHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher does (README: mvn -B test -Dtest=StartApp),
 * with the stand-in feed server of stubs/ serving stubs/feeds, optionally taps the launcher row
 * -Dstart.row=N, runs the services the screen starts, and writes what the screen shows to
 * target/start/screen.txt and screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FeedServer server = new FeedServer(FeedServer.DEFAULT_PORT, new File("stubs/feeds"));
        new VideoApiHandler(new File("stubs/feeds")).register(server);
        new StreamStatusPage(new File("stubs/feeds")).register(server);
        server.start();
        try {
            show();
        } finally {
            server.stop();
        }
    }

    private void show() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As an install does: the permissions the manifest asks for are granted.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ServiceHost services = new ServiceHost(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent's component, so the test follows
        // whatever the manifest marks as launcher. setup() drives create, start, resume and the
        // first layout.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        String row = System.getProperty("start.row");
        // Without -Dstart.row, the launcher screen itself is written out.
        if (row != null) {
            ListView list = (ListView) screen.findViewById(R.id.list);
            int position = Integer.parseInt(row);
            // One number serves as child index, adapter position and row id. getChildAt indexes
            // laid-out rows, which match positions only while the list sits at its top.
            list.performItemClick(list.getChildAt(position), position, position);
            // Robolectric only records the started activity, so the next screen is built here from
            // the recorded intent.
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Runs the services the screen started, as the system would, and gives them 3 s to answer.
        for (int i = 0; i < 300; i++) {
            services.run();
            Thread.sleep(10);
        }

        File out = new File("target/start");
        // The result of mkdirs is ignored; if the folder cannot be made, the writers below throw.
        out.mkdirs();
        View root = screen.getWindow().getDecorView();
        try (PrintWriter text = new PrintWriter(new File(out, "screen.txt"), "UTF-8")) {
            // The first line names the screen's class and title, and writeText follows with every
            // visible text in tree order.
            text.println(screen.getClass().getSimpleName() + ": " + screen.getTitle());
            writeText(root, text);
        }
        // Math.max(1, ...) keeps the size legal when the decor view measures 0 by 0 before layout,
        // since createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Wrote " + out.getAbsolutePath() + "/screen.txt and screen.png");
    }

    /**
     * Walks the view tree depth first and prints the text of each non-empty TextView, buttons and
     * edit fields included. An invisible or gone view hides its whole subtree, because the return
     * comes before any child is visited.
     */
    private static void writeText(View view, PrintWriter text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                writeText(group.getChildAt(i), text);
            }
        }
    }
}
