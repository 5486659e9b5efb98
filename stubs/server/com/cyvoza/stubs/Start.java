// Stand-in for Android as the app's host, which can't be had here: starts the sounds API stand-in
// on a free local port, points the app's root-URL setting at it, launches MainActivity under
// Robolectric through the manifest's Application, runs the main looper until My Music has loaded,
// prints the texts the screen shows and writes the screen to a PNG file.
// Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package com.cyvoza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvoza.app.MainActivity;
import com.cyvoza.app.MyMusicFragment;
import com.cyvoza.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        System.setProperty("sounds.api.url", new SoundsServer(0).url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30_000;
        while (!loaded(activity) && System.currentTimeMillis() < end) {
            run(10);
        }
        run(500);

        View screen = activity.getWindow().getDecorView();
        System.out.println("== The screen shows ==");
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screen written to " + png + " ==");
    }

    private static void run(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    private static boolean loaded(MainActivity activity) {
        View shown = activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyMusicFragment
                ? activity.findViewById(R.id.albumListView) : null;
        return shown != null && ((ListView) shown).getChildCount() > 0
                && !((TextView) ((ListView) shown).getChildAt(0).findViewById(R.id.buyButton)).getText().toString().contains("-");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
