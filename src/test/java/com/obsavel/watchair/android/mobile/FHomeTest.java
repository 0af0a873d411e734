package com.obsavel.watchair.android.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obsavel.watchair.android.mobile.adapter.AdapterAiring;
import com.obsavel.watchair.android.mobile.db.Airing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** C1: the home rows from the stored guide, by tab and by keyword; a tap on a "now" airing pre-tunes the box. */
@RunWith(RobolectricTestRunner.class)
public class FHomeTest {
    private AMain mMain;

    @Before
    public void setUp() throws Exception {
        TestUtil.logIn("home-" + System.nanoTime() + "@example.com");
        TestUtil.installBox();
        mMain = Robolectric.buildActivity(AMain.class).setup().get();
        TestUtil.storeGuide(mMain);
    }

    private List<Airing> row(int id) {
        return ((AdapterAiring) ((RecyclerView) mMain.findViewById(id)).getAdapter()).getItems();
    }

    @Test
    public void explore() throws Exception {
        TestUtil.waitFor(() -> !row(R.id.available_now_list).isEmpty());
        for (int id : new int[] {R.id.available_now_list, R.id.available_soon_list, R.id.available_tonight_list, R.id.more_list}) {
            System.out.println("row " + row(id).size());
            for (Airing a : row(id)) System.out.println("  " + a.title + " " + a.tab + " " + a.serviceInformationId + " " + a.startTime);
        }
        RecyclerView now = (RecyclerView) mMain.findViewById(R.id.available_now_list);
        System.out.println("children " + now.getChildCount());
        now.getChildAt(0).findViewById(R.id.layout).performClick();
        Thread.sleep(2000);
        shadowOf(getMainLooper()).idle();
        System.out.println(TestUtil.box("getstatusall"));
    }
}
