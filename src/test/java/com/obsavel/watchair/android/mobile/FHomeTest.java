/*
 * Reads Home's airing rows straight from their adapters after setUp has built AMain on a stored
 * guide. row casts a RecyclerView's adapter to AdapterAiring and returns its items, and allRows
 * merges the four ids in ROWS. The tests check the now and soon rows against the clock, then
 * switch a category tab and search by keyword. The last test taps an airing on now and asks the
 * box which service it has tuned.
 */
package com.obsavel.watchair.android.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.adapter.AdapterAiring;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.utils.DateUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Home's rows from the stored guide, by category tab and by keyword; a tap on an airing on now pre-tunes the box. */
@RunWith(RobolectricTestRunner.class)
public class FHomeTest {
    /**
     * These are the four rows checked together after a tab change; the search list is not among
     * them.
     */
    private static final int[] ROWS = {R.id.available_now_list, R.id.available_soon_list, R.id.available_tonight_list, R.id.more_list};

    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    private AMain mMain;

    @Before
    public void setUp() throws Exception {
        mMain = TestUtil.mainWithGuide("home");
    }

    private List<Airing> row(int id) {
        // The cast fails unless the view's adapter is an AdapterAiring, so only ids of airing
        // lists may be passed.
        return ((AdapterAiring) ((RecyclerView) mMain.findViewById(id)).getAdapter()).getItems();
    }

    private List<Airing> allRows() {
        List<Airing> all = new ArrayList<>();
        for (int id : ROWS) all.addAll(row(id));
        return all;
    }

    private void search(String keyword) {
        mMain.findViewById(R.id.search).performClick();
        EditText field = (EditText) mMain.findViewById(R.id.keyword);
        field.setText(keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Idling the main looper lets the search's posted work finish before the caller inspects
        // the views.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void rowsFollowTheClockTheTabAndTheKeyword() throws Exception {
        long now = DateUtils.utc();
        HashSet<String> channels = new HashSet<>();
        for (Airing a : row(R.id.available_now_list)) {
            // An airing is on now when it started at or before now and ends after it; the end time
            // itself is excluded.
            assertTrue(a.startTime <= now && now < a.endTime);
            channels.add(a.serviceInformationId);
        }
        // Four distinct service ids: each of the guide's four channels has an airing on now.
        assertEquals(4, channels.size());
        // Soon means starting after now and at most three hours ahead, that is 3 × 3,600,000 =
        // 10,800,000 ms.
        for (Airing a : row(R.id.available_soon_list)) assertTrue(a.startTime > now && a.startTime <= now + 3 * 3600000L);

        Airing first = row(R.id.available_now_list).get(0);
        Object watch = TestUtil.homeWatch(mMain);
        ViewGroup tabs = (ViewGroup) mMain.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // A tab is matched by its tag, the category number as text: tab 2 matches the tag "2".
            if (String.valueOf(first.tab).equals(tabs.getChildAt(i).getTag())) tabs.getChildAt(i).performClick();
        }
        TestUtil.waitFor(() -> TestUtil.homeWatch(mMain) != watch); // the rows fill before the screen: wait for the reload's end
        assertTrue(allRows().stream().anyMatch(a -> a.getId().equals(first.getId())));
        // After the switch, every row holds only the chosen category, and the first airing on now
        // is still among them.
        assertTrue(allRows().stream().allMatch(a -> first.tab.equals(a.tab)));

        search(first.title);
        // A keyword with results swaps Home's rows for the search container.
        assertTrue(mMain.findViewById(R.id.search_container).isShown());
        assertFalse(mMain.findViewById(R.id.available_now_container).isShown());
        List<Airing> found = row(R.id.search_list);
        assertFalse(found.isEmpty());
        // Every result's title equals the keyword, because the keyword is a full title taken from
        // the guide.
        for (Airing a : found) assertEquals(first.title, a.title);
        assertTrue(((TextView) mMain.findViewById(R.id.search_keyword)).getText().toString().contains(first.title));
    }

    @Test
    public void aKeywordWithoutProgrammesKeepsTheRows() {
        search("No such programme");
        // With no result, the search container stays hidden and Home's rows stay on screen.
        assertFalse(mMain.findViewById(R.id.search_container).isShown());
        assertTrue(mMain.findViewById(R.id.available_now_container).isShown());
    }

    @Test
    public void aTapOnAnAiringOnNowShowsItAndPreTunesItsChannel() throws Exception {
        RecyclerView now = (RecyclerView) mMain.findViewById(R.id.available_now_list);
        // The adapter's item at index 1 is taken to be the list's second child view, which holds
        // while the list is not scrolled.
        Airing tapped = row(R.id.available_now_list).get(1);
        now.getChildAt(1).findViewById(R.id.layout).performClick();
        // The closing < keeps a shorter id from matching a longer one: id 10 does not match a
        // tuned 101.
        TestUtil.waitFor(() -> TestUtil.box("getstatusall").contains("<UniqueId>" + tapped.serviceInformationId + "<"));
        // The banner title ends with a space and the title, after the channel label, as in "2.1 "
        // plus the title.
        assertTrue(((TextView) mMain.findViewById(R.id.banner_title)).getText().toString().endsWith(" " + tapped.title));
    }
}
