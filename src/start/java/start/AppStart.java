package start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldalin.alertewingleman.MainActivity;
import com.weldalin.alertewingleman.R;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.AndroidKeyStoreStandIn;
import stubs.StandInServer;

/**
 * The app's start here: Robolectric is the Android host. It installs the device key store and serves the
 * outside services from stubs/, launches MainActivity as the launcher does, lets its first refresh finish,
 * prints the current page and writes target/start-screen.png. Run by the README's start command, not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2600dp")
public final class AppStart {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The executor field is private, so reflection reads it; get() on an empty task submitted
        // to it blocks until that task has run there.
        Field field = MainActivity.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(activity);
        // Three rounds give results posted back to the main thread, and any work they hand on,
        // time to finish before the page is read.
        for (int round = 0; round < 3; round++) {
            executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View footer = activity.findViewById(R.id.currentFooterNotice);
        // The footer notice's parent is the column of cards; each child prints as one block, with
        // blocks separated by a blank line.
        ViewGroup cards = (ViewGroup) footer.getParent();
        for (int i = 0; i < cards.getChildCount(); i++) {
            List<String> lines = new ArrayList<>();
            texts(cards.getChildAt(i), lines);
            System.out.println((i == 0 ? "" : "\n") + String.join("\n", lines));
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the tall screen qualifier on the
        // class gives that layout room for every card.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, whose target folder must
        // already exist; PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("\nScreen written to target/start-screen.png");
    }

    /**
     * Collects non-empty texts depth first; a view that is not VISIBLE is skipped together with
     * all its children, so hidden rows never print.
     */
    private static void texts(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), lines);
        }
    }
}
