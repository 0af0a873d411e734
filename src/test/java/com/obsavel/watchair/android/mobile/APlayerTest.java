package com.obsavel.watchair.android.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class APlayerTest {
    private AMain mMain;

    @Before
    public void setUp() throws Exception {
        TestUtil.logIn("player-" + System.nanoTime() + "@example.com");
        TestUtil.installBox();
        mMain = Robolectric.buildActivity(AMain.class).setup().get();
        TestUtil.storeGuide(mMain);
    }

    @Test
    public void explore() throws Exception {
        TestUtil.waitFor(() -> mMain.findViewById(R.id.play) != null && mMain.findViewById(R.id.play).getVisibility() == 0);
        mMain.findViewById(R.id.play).performClick();
        TestUtil.waitFor(() -> shadowOf(mMain).peekNextStartedActivityForResult() != null || ShadowDialog.getLatestDialog() != null);
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("dialog " + ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.desc)));
        }
        Intent intent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        System.out.println(intent.getExtras());
        APlayer player = Robolectric.buildActivity(APlayer.class, intent).setup().get();
        TestUtil.waitFor(() -> ((TextView) player.findViewById(R.id.player_state_view)).getText().toString().contains("ready"));
        System.out.println("url " + ReflectionHelpers.getField(player, "mUrl"));
        System.out.println(TestUtil.box("getstatusall"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("signal " + shadowOf(((android.widget.ImageView) player.findViewById(R.id.signal)).getDrawable()).getCreatedFromResId() + " " + R.drawable.signal_excellent);
        player.findViewById(R.id.cast).performClick();
        player.findViewById(R.id.exit).performClick();
        System.out.println("result " + shadowOf(player).getResultCode() + " " + shadowOf(player).getResultIntent().getExtras());
    }
}
