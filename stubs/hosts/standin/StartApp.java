package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.AIntro;
import com.obsavel.watchair.android.mobile.ApplicationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Not a test: starts the app as Android would, with Robolectric (SDK 35) as its host. Robolectric
 * makes the Application (ApplicationHelper); this points its settings at the stand-ins, opens the
 * launcher activity AIntro, grants what the app asks for as a user tapping "allow", idles the main
 * looper and moves the clock, and follows each activity the app starts. For each of the app's
 * screens it prints the shown texts and saves a picture in target/screens (or ${build.dir}/screens).
 * Dexter 4.2.0's classes carry no stack-map frames, which the JVM's verifier refuses; Robolectric
 * rewrites the classes of an instrumented package with frames.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.karumi.dexter")
public class StartApp {

    @Test
    public void start() throws Exception {
        ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();
        Hosts.start(app);
        File dir = new File(System.getProperty("build.dir", "target"), "screens");
        dir.mkdirs();

        Activity screen = Robolectric.buildActivity(AIntro.class).setup().get();
        Activity top = screen;
        int n = 1;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            i = 0;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // the user taps "allow" on the system's permission dialog
                ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                continue;
            }
            top = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // a library's own activity (Dexter's, transparent) is no screen of the app
            if (top.getClass().getName().startsWith(app.getPackageName())) {
                show(screen, new File(dir, n++ + "-" + screen.getClass().getSimpleName() + ".png"));
                screen = top;
            }
        }
        show(screen, new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png"));
    }

    private static void show(Activity activity, File png) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png);
    }

    private static void printTexts(View v) {
        if (v instanceof TextView && v.isShown()) {
            TextView t = (TextView) v;
            CharSequence shown = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("   " + shown);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
