/*
 * Tests the history screen's continuous, fever and event tabs: first page, older pages, pull to
 * refresh, long-press delete and picking a start date. Each test seeds the shared backend lists,
 * signs in and opens the screen. The list's adapter wraps the rows with two items before them and
 * two after. rows() and row() hide that offset, so index 0 is the first real row. Switching tabs
 * goes through tab(), which retries taps until the header title changes.
 */
package com.solderio.egg;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;

import com.aspsine.irecyclerview.IRecyclerView;
import com.solderio.egg.utils.TimeUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTestCase {
    private HistoryActivity activity;
    private IRecyclerView list;

    /** Noon of the day n days ago. */
    private static long daysAgo(int n) {
        // Noon keeps the timestamp well inside its calendar day. day() of it therefore names the
        // expected date even when the list's own day bucketing rounds by hours.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -n);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String day(long ms) {
        // Formats in the default time zone, like the list's day labels.
        return new SimpleDateFormat("yyyy-MM-dd").format(ms);
    }

    private void open() {
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        list = (IRecyclerView) activity.findViewById(R.id.history_list_view);
        // Lets the first page request complete and bind.
        idle();
    }

    private int rows() {
        // Four wrapper items surround the rows: the refresh header and header container before
        // them, and two more after. For example, 10 rows give an item count of 14.
        return list.getAdapter().getItemCount() - 4;
    }

    /** The row's view, scrolled into sight. */
    private View row(int i) {
        // Position i + 2 skips the two leading items. Scrolling first makes the holder bound,
        // since findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.scrollToPosition(i + 2);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i + 2);
        return holder.itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Scrolls to the end: the list asks for the next page. */
    private void loadMore() {
        // The last adapter position is a trailing footer item, so bringing it on screen asks for
        // the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
    }

    private void seedContinuous(int days) {
        synchronized (backend) {
            // One reading per day at noon for days 1..days. The temperature is "36." plus n mod
            // 10, so day 12 gives "36.2".
            for (int n = 1; n <= days; n++) {
                Map<String, Object> r = new HashMap<>();
                r.put("childId", "100");
                r.put("timestamp", daysAgo(n));
                r.put("temperature", "36." + n % 10);
                backend.monitor.add(r);
            }
        }
    }

    @Test
    public void continuousTabListsDaysNewestFirstThenOlderPages() {
        signIn();
        seedContinuous(12);
        open();
        // The first page holds 10 of the 12 days, newest first.
        assertEquals(10, rows());
        assertEquals(day(daysAgo(1)), text(row(0), R.id.item_history_time));
        final int[] inserted = new int[2];
        // Records the last inserted range, to check that a page is appended rather than reloaded.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] = start;
                inserted[1] = count;
            }
        });
        loadMore();
        // The second page brings the remaining 2 days.
        assertEquals(12, rows());
        // rows 10 and 11, after the refresh header and the header container
        assertArrayEquals(new int[]{12, 2}, inserted);
        assertEquals(day(daysAgo(12)), text(row(11), R.id.item_history_time));
        loadMore();
        // A third request finds nothing and shows "no more data" instead.
        assertEquals("没有更多数据了", toast());
    }

    /** A type tap is dropped until a java.util.Timer clears the flag 800 ms after the last reply: tap until the title takes it. */
    private void tab(int id) throws InterruptedException {
        TextView title = activity.findViewById(R.id.main_header_title);
        String before = title.getText().toString();
        // At most 50 taps 100 ms apart, about 5 seconds, stopping as soon as the title changes.
        for (int i = 0; i < 50 && title.getText().toString().equals(before); i++) {
            Thread.sleep(100);
            activity.findViewById(id).performClick();
        }
        idle();
    }

    @Test
    public void feverTabListsEvaluationsNewestFirstThenOlderPages() throws Exception {
        signIn();
        synchronized (backend) {
            for (int n = 1; n <= 11; n++) {
                Map<String, Object> r = new HashMap<>();
                r.put("childId", "100");
                // Fever timestamps are seeded as strings, while continuous readings use longs.
                r.put("timestamp", String.valueOf(daysAgo(n)));
                r.put("t1", "38.5");
                r.put("t2", "38.0");
                r.put("t3", "38.2");
                r.put("t4", "36.0");
                // The newest evaluation has index 180, shown as "发烧" (fever) in the fever colour.
                // The other ten have 40, shown as "偏低" (low).
                r.put("e1", n == 1 ? "180" : "40");
                backend.fevers.add(r);
            }
        }
        open();
        tab(R.id.history_type_fever);
        assertEquals(10, rows());
        View first = row(0);
        // Fever rows show the full time, not just the day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(daysAgo(1)), text(first, R.id.fv_history_item_time));
        assertEquals("180", text(first, R.id.fv_history_item_index));
        assertEquals("发烧", text(first, R.id.fv_history_item_index_text));
        assertEquals(activity.getResources().getColor(R.color.color_fever_fever),
                ((TextView) first.findViewById(R.id.fv_history_item_index)).getCurrentTextColor());
        // The head field shows t1.
        assertEquals("38.5", text(first, R.id.fv_history_item_head));
        loadMore();
        // 11 evaluations make one page of 10 and a second page of 1.
        assertEquals(11, rows());
        assertEquals("偏低", text(row(10), R.id.fv_history_item_index_text));
    }

    private void addEvent(long recordId, long timestamp, String content) {
        Map<String, Object> r = new HashMap<>();
        r.put("recordId", recordId);
        r.put("childId", 100);
        // Event records carry the timestamp as a string and childId as an int.
        r.put("timestamp", String.valueOf(timestamp));
        r.put("content", content);
        synchronized (backend) {
            backend.records.add(r);
        }
    }

    private void seedEvents(int days) {
        for (int n = 1; n <= days; n++) {
            // Two events per day, the 13:00 one before the noon one. Day n gets recordIds n*10+1
            // and n*10, with contents "喂奶n1" and "喂奶n0". For example, day 1 gives 11 "喂奶11" at
            // 13:00 and 10 "喂奶10" at noon.
            for (int h = 1; h >= 0; h--) {
                addEvent((long) n * 10 + h, daysAgo(n) + h * 3600000L, "喂奶" + n + h);
            }
        }
    }

    @Test
    public void eventTabListsDaysWithTheirEventsThenOlderPages() throws Exception {
        signIn();
        seedEvents(6);
        open();
        tab(R.id.history_type_event);
        assertEquals(15, rows());  // 5 days of 2 events, each under its day row
        assertEquals(day(daysAgo(1)), text(row(0), R.id.timeline_day_time));
        // The event at noon plus one hour (h = 1) is listed first, newest first within its day.
        assertEquals("13:00", text(row(1), R.id.timeline_time));
        assertEquals("喂奶11", text(row(1), R.id.timeline_content));
        assertEquals("喂奶10", text(row(2), R.id.timeline_content));
        assertEquals(day(daysAgo(2)), text(row(3), R.id.timeline_day_time));
        loadMore();
        // The next page adds day 6: one day row and its two events, 15 + 3 = 18.
        assertEquals(18, rows());
        assertEquals(day(daysAgo(6)), text(row(15), R.id.timeline_day_time));
        assertEquals("喂奶60", text(row(17), R.id.timeline_content));
    }

    @Test
    public void eventDayRowsFollowThePhonesLocalDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Pins the zone so midnight and the day labels are computed in one known zone. The finally
        // block restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            signIn();
            long today = TimeUtil.getZeroTimestampToday(System.currentTimeMillis());
            addEvent(1, today + 1000, "喂药");     // just after midnight: on the first page at any hour
            // Two days ago at 21:00 and 17:30. Both fall under one day row, and the later one is
            // listed first.
            addEvent(2, daysAgo(2) + 9 * 3600000L, "洗澡");
            addEvent(3, daysAgo(2) + 5 * 3600000L + 1800000L, "喂奶");
            open();
            tab(R.id.history_type_event);
            // Two day rows and three events.
            assertEquals(5, rows());
            assertEquals(day(today), text(row(0), R.id.timeline_day_time));
            assertEquals("喂药", text(row(1), R.id.timeline_content));
            assertEquals(day(daysAgo(2)), text(row(2), R.id.timeline_day_time));
            assertEquals("21:00 17:30", text(row(3), R.id.timeline_time) + " " + text(row(4), R.id.timeline_time));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pullAtTheTopReloadsTheFirstPage() {
        signIn();
        seedContinuous(2);
        open();
        assertEquals(2, rows());
        synchronized (backend) {
            // Replaces the two readings with three, so a reload shows up as a count of 3.
            backend.monitor.clear();
        }
        seedContinuous(3);
        long now = SystemClock.uptimeMillis();
        // A drag from y 10 down to y 200 at x 100, with down, move and up sharing one timestamp.
        // At the top of the list, this pulls the refresh header.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], 100, touch[1], 0));
        }
        idle();
        assertEquals(3, rows());
    }

    @Test
    public void longPressedEventIsDeletedOnTheBackend() throws Exception {
        signIn();
        seedEvents(1);
        open();
        tab(R.id.history_type_event);
        // Row 1 is day 1's first event (record 11). A long press asks for confirmation, and the
        // positive button deletes it.
        row(1).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // "删除成功" (deleted). The day row and record 10 remain on screen and in the backend.
        assertEquals("删除成功", toast());
        assertEquals(2, rows());
        assertEquals("喂奶10", text(row(1), R.id.timeline_content));
        synchronized (backend) {
            assertEquals(1, backend.records.size());
            assertEquals(10L, backend.records.get(0).get("recordId"));
        }
    }

    @Test
    public void pickedDateReloadsFromThatDay() {
        signIn();
        seedContinuous(6);
        open();
        activity.findViewById(R.id.history_header_right_button).performClick();
        // The calendar is built from the intent the history screen started, so its confirm returns
        // to the history screen.
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((CalendarView) calendar.findViewById(R.id.calendar_view)).setDate(daysAgo(4));
        calendar.findViewById(R.id.calendar_confirm).performClick();
        assertTrue(calendar.isFinishing());
        idle();
        // Reloading from four days ago lists days 4, 5 and 6.
        assertEquals(3, rows());
        assertEquals(day(daysAgo(4)), text(row(0), R.id.item_history_time));
        assertEquals(day(daysAgo(6)), text(row(2), R.id.item_history_time));
    }
}
