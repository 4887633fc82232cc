/*
 * A single test run as a launcher on the host. It starts StubServer itself rather than through
 * ServerRule, and stops it in finally so the server goes down even when a wait or the file write
 * fails. After MainActivity is set up, it polls sdmDB until the start-up catalogue check has
 * stored cat1, then lets pending work settle for 1.5 s. Only then does it read texts and draw the
 * decor view.
 */
package biz.telderia.buildminecraft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.telderia.buildminecraft.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -B test -Pstart): the host's part only. Starts the stand-in server, launches
 * MainActivity as a phone's launcher does (the user grants the permissions it asks for), lets its
 * start-up work finish, prints the main screen's visible texts and writes its picture to
 * target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Granted up front because MainActivity closes when a requested permission is refused,
            // as MainActivityTest shows.
            shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET", "android.permission.WAKE_LOCK");
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A non-null cat1 entry marks the catalogue check as finished.
            Wait.until("the catalogue check", () -> new sdmDB(main).get_env_k("cat1") != null);
            Wait.settle(1500);

            View root = main.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collect(root, texts);
            System.out.println("Main screen:" + texts);

            File dir = new File("target/screens");
            dir.mkdirs();
            // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw
            // produce real pixels.
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
                // PNG is lossless, so the quality argument has no effect.
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + new File(dir, "main.png").getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first. An invisible view is skipped with its whole subtree. Each
     * non-empty TextView text, buttons included since they are TextViews, is added on its own line
     * indented two spaces.
     */
    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
