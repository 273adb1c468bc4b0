/*
 * Signs in a student, opens the first text set found by an online search for "people", and checks
 * the text set screen and its like button against the server. Control passes through the main
 * screen's search button, the search screen's second pager tab and a click on that tab's first
 * card, then reaches the TextsetActivity's list, where position 0 is the header card and position
 * 1 the other article. The two like clicks run in order, and each waits for the server's count to
 * match before the next step.
 */
package com.dratavik.android;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dratavik.android.activity.MainActivity;
import com.dratavik.android.onlinesearch.SearchActivity;
import com.dratavik.android.textset.TextsetActivity;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dratavik.android.FeedTest.titleAt;
import static com.dratavik.android.FeedTest.toldCount;
import static com.dratavik.android.FeedTest.waitFor;
import static com.dratavik.android.SearchTest.results;
import static com.dratavik.android.SearchTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Text set 50 ("Green Ideas", headers 10 and 12), reached from the online search's text set tab. */
@RunWith(RobolectricTestRunner.class)
public class TextsetTest {

    @Test
    public void aTextSetCardOpensItsPageAndLikeAndUnlikeReachTheServer() {
        AppRunner.server();
        AppRunner.forgetCachedPreferences();
        MainActivity main = (MainActivity) AppRunner.signIn("student1", "student-pass");
        main.findViewById(R.id.article_search_fab).performClick();
        SearchActivity search = (SearchActivity) AppRunner.awaitStarted(5000);
        waitFor(() -> search.findViewById(R.id.tag_searchview) != null);
        type(search, "people");
        ((ViewPager) search.findViewById(R.id.search_viewpager)).setCurrentItem(1);
        RecyclerView sets = results(search, 1);
        assertTrue(waitFor(() -> sets.findViewHolderForAdapterPosition(0) != null));
        sets.findViewHolderForAdapterPosition(0).itemView.performClick();

        TextsetActivity textset = (TextsetActivity) AppRunner.awaitStarted(5000);
        RecyclerView list = textset.findViewById(R.id.textset_recyclerView);
        // Read before the list fills, so told can be checked once loading is done.
        int[] told = toldCount(list.getAdapter());
        // Two items: the header card at position 0, which also draws the first article, and one
        // more article card at position 1.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null));
        assertEquals(2, told[0]);
        // the set's article cards, newest first; the first is drawn inside the header card
        assertEquals("Rooftop Farm Turns Empty Space Into Fresh Food", titleAt(list, 1));
        assertEquals("Middle Schoolers Program a Recycling Robot", titleAt(list, 0));
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Green Ideas", text(header, R.id.textset_title));
        assertEquals("Stories about people who find new ways to grow food and cut waste.", text(header, R.id.textset_description));
        assertEquals("0", text(header, R.id.textset_like));

        // The like toggle is the whole layout; the number shown is a separate TextView inside the
        // header.
        View like = header.findViewById(R.id.textset_like_layout);
        // The count on screen changes at once on the click, before the server answers.
        like.performClick();
        assertEquals("1", text(header, R.id.textset_like));
        // Waits until the layout can be clicked again and the server reports 1, so the second
        // click is not sent while the first is still pending.
        assertTrue(waitFor(() -> like.isClickable() && serverLikes() == 1));

        like.performClick();
        assertEquals("0", text(header, R.id.textset_like));
        assertTrue(waitFor(() -> like.isClickable() && serverLikes() == 0));
    }

    /**
     * Text of a descendant TextView; throws if id is missing or not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The server's like count of text set 50. */
    private static int serverLikes() {
        // The reply starts with the status and a space, for example "200 {...}". Cutting after the
        // first space leaves the JSON body, and the count is read from its "like" object.
        String reply = AppRunner.http("GET", "/v1/text-set/50", null, null);
        return new JsonParser().parse(reply.substring(reply.indexOf(' ') + 1)).getAsJsonObject()
                .getAsJsonObject("like").get("count").getAsInt();
    }
}
