/*
 * Robolectric tests that drive MainActivity through its views and check the results: the date
 * fields, the delete-all box, clearing browser history and searches, ad visibility and the Play
 * services dialog. setUp installs a package under the Play services name, binds a
 * Robolectric-built LocalService, registers the browser store provider and takes the locale's date
 * format. Helpers build midnight timestamps and date text, insert and count store rows, send
 * touches, read the latest error dialog and poll the main looper until a condition holds. Tests
 * that use the date fields first uncheck the delete-all box, because a fresh start leaves it
 * checked and the fields disabled.
 */
package com.nornevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.browser.Browser;
import com.android.browser.BrowserProvider;
import com.nornevia.services.LocalService;
import com.valtevel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private LocalService service;
    /**
     * The locale's date format from the test application; day and text both go through it, so
     * expected values hold only what this format keeps.
     */
    private DateFormat dateFormat;

    /** Stands for a browser store that fails. */
    public static class FailingBrowserProvider extends BrowserProvider {
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Every delete through the resolver throws here, while query and insert still run
            // through the parent's SQLite tables.
            throw new IllegalStateException("store failed");
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A package under the Play services name makes the GooglePlayServicesUtil stub report
        // SUCCESS; one test deletes it to get SERVICE_MISSING instead.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        service = Robolectric.buildService(LocalService.class).create().get();
        // Maps the service's ComponentName to its binder, so a bindService call for LocalService
        // connects to this very instance and tests can check shadowOf(service).isStoppedBySelf().
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, LocalService.class), service.onBind(null));
        Robolectric.setupContentProvider(BrowserProvider.class, "browser");
        dateFormat = android.text.format.DateFormat.getDateFormat(app);
    }

    /** Midnight of the day that lies offset days from today, as the date fields hold it. */
    private long day(int offset) throws ParseException {
        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries, so an offset of -3 on the 1st of a
        // month lands on the third-to-last day of the month before.
        cal.add(Calendar.DAY_OF_MONTH, offset);
        // Formatting and then parsing drops the time of day; at 15:40 with an offset of 0 the
        // result is 00:00 today in the default time zone.
        return dateFormat.parse(dateFormat.format(cal.getTime())).getTime();
    }

    private String text(int offset) throws ParseException {
        return dateFormat.format(new Date(day(offset)));
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with a 10 ms sleep each, about two seconds in all. After each
        // sleep it runs the tasks posted to the main looper, so results handed back to the main
        // thread get processed. The final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void insert(Uri uri, String column, String value, long date) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        values.put("date", date);
        // The resolver routes the row to BrowserProvider, which takes the table name from the
        // URI's last path segment, history or searches.
        app.getContentResolver().insert(uri, values);
    }

    private int count(Uri uri) {
        // With no projection or selection, the query counts every row of the table;
        // try-with-resources closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static void touch(View v) {
        // Sends only an ACTION_DOWN at point (0,0), with down and event times of 0 and no
        // ACTION_UP after it; the tests expect the date fields to react to this event alone.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static String latestErrorMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was shown or the latest one is a date picker, and otherwise
        // the AlertDialog's message; any other dialog type would fail the cast.
        return dialog == null || dialog instanceof DatePickerDialog ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private MainActivity startWithDeleteAllUnchecked() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The box is checked at start, as the first test asserts, so one click unchecks it and
        // enables both date fields.
        activity.findViewById(R.id.check_time_frames).performClick();
        return activity;
    }

    @Test
    public void startShowsTodayWithDeleteAllCheckedAndDatesDisabled() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String todayText = text(0);
        EditText start = activity.findViewById(R.id.edit_start_frame);
        EditText end = activity.findViewById(R.id.edit_end_frame);

        assertEquals(todayText, start.getText().toString());
        assertEquals(todayText, end.getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.check_time_frames)).isChecked());
        assertFalse(start.isEnabled());
        assertFalse(end.isEnabled());
    }

    @Test
    public void deleteAllTogglesDateFieldsAndIsKeptAcrossStarts() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View check = controller.get().findViewById(R.id.check_time_frames);
        // The first click unchecks the box and enables the fields, the second checks it again, and
        // the third unchecks it.
        check.performClick();
        assertTrue(controller.get().findViewById(R.id.edit_start_frame).isEnabled());
        assertTrue(controller.get().findViewById(R.id.edit_end_frame).isEnabled());
        check.performClick();
        assertFalse(controller.get().findViewById(R.id.edit_end_frame).isEnabled());
        check.performClick();
        // The test expects the unchecked state to be saved by the time the activity pauses and
        // stops, so that a new activity starts unchecked with its fields enabled.
        controller.pause().stop();

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((CheckBox) next.findViewById(R.id.check_time_frames)).isChecked());
        assertTrue(next.findViewById(R.id.edit_start_frame).isEnabled());
    }

    @Test
    public void touchingDateFieldOpensPickerAtItsDateAndWritesChosenDate() throws Exception {
        MainActivity activity = startWithDeleteAllUnchecked();
        EditText start = activity.findViewById(R.id.edit_start_frame);
        EditText end = activity.findViewById(R.id.edit_end_frame);
        start.setText(text(-3));

        touch(start);
        DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dpd.getDatePicker();
        // DatePicker months are zero-based like Calendar's, so rebuilding year, month and day into
        // a GregorianCalendar gives local midnight, which must equal day(-3).
        assertEquals(day(-3), new GregorianCalendar(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()).getTimeInMillis());

        Calendar chosen = Calendar.getInstance();
        chosen.setTimeInMillis(day(-5));
        picker.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        dpd.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(-5), start.getText().toString());

        touch(end);
        // Once the start field shows day(-5), the end field's picker is expected to use that day
        // as its minimum date.
        assertEquals(day(-5), ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate());
    }

    @Test
    public void fieldWithNoDateShowsGeneralErrorAndNoPicker() throws Exception {
        MainActivity activity = startWithDeleteAllUnchecked();
        EditText start = activity.findViewById(R.id.edit_start_frame);
        start.setText("no date");

        touch(start);

        String expected = activity.getString(R.string.error_general);
        // The message is polled instead of read at once, since it may appear only after queued
        // tasks run.
        idleUntil(() -> expected.equals(latestErrorMessage()));
    }

    @Test
    public void datesSurviveRecreation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String earlier = text(-7);
        ((EditText) controller.get().findViewById(R.id.edit_start_frame)).setText(earlier);
        ((EditText) controller.get().findViewById(R.id.edit_end_frame)).setText(earlier);

        View oldButton = controller.get().findViewById(R.id.button_clear_history);
        // The button of the instance about to be destroyed is disabled by hand to see whether the
        // later clear touches it.
        oldButton.setEnabled(false);

        controller.recreate();

        assertEquals(earlier, ((EditText) controller.get().findViewById(R.id.edit_start_frame)).getText().toString());
        assertEquals(earlier, ((EditText) controller.get().findViewById(R.id.edit_end_frame)).getText().toString());
        // The dates are restored after recreate, and the clear is started from the new instance's
        // button.
        controller.get().findViewById(R.id.button_clear_history).performClick();
        String finished = controller.get().getString(R.string.finished_clear_history);
        idleUntil(() -> finished.equals(ShadowToast.getTextOfLatestToast()));
        // The clear is expected to update only the new activity's views, so the detached old
        // button stays disabled.
        assertFalse(oldButton.isEnabled());
    }

    @Test
    public void clearAllDeletesHistoryAndSearchesThenToastsAndServiceStops() throws Exception {
        // With delete-all checked by default, every row should go whatever its date, including the
        // one ten days old.
        insert(Browser.HISTORY_URI, "url", "http://a.example", day(-10));
        insert(Browser.HISTORY_URI, "url", "http://b.example", day(0));
        insert(Browser.SEARCHES_URI, "search", "weather", day(0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = activity.findViewById(R.id.button_clear_history);

        button.performClick();
        // The button stays disabled while the clear runs, and the test expects it enabled again
        // afterwards.
        assertFalse(button.isEnabled());

        String finished = activity.getString(R.string.finished_clear_history);
        // Waits for both the finished toast and the bound service stopping itself; the next assert
        // shows the activity also started LocalService through startService.
        idleUntil(() -> finished.equals(ShadowToast.getTextOfLatestToast()) && shadowOf(service).isStoppedBySelf());
        assertEquals(LocalService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(0, count(Browser.HISTORY_URI));
        assertEquals(0, count(Browser.SEARCHES_URI));
        assertTrue(button.isEnabled());
    }

    @Test
    public void clearRangeDeletesOnlyHistoryInsideIt() throws Exception {
        insert(Browser.HISTORY_URI, "url", "http://before.example", day(-5));
        insert(Browser.HISTORY_URI, "url", "http://inside.example", day(-1));
        // Ten o'clock this morning. With the end field left at today, this row is expected to be
        // deleted, so the range must cover the whole end day and not stop at its midnight. With
        // the start two days back, the rows at day(-1) and today 10:00 go, while day(-5) and
        // day(1) stay.
        insert(Browser.HISTORY_URI, "url", "http://end-day.example", day(0) + 10 * 3600 * 1000);
        insert(Browser.HISTORY_URI, "url", "http://after.example", day(1));
        MainActivity activity = startWithDeleteAllUnchecked();
        ((EditText) activity.findViewById(R.id.edit_start_frame)).setText(text(-2));

        activity.findViewById(R.id.button_clear_history).performClick();

        String finished = activity.getString(R.string.finished_clear_history);
        idleUntil(() -> finished.equals(ShadowToast.getTextOfLatestToast()));
        // Sorting by date returns the two kept rows in the order before, then after.
        try (Cursor cursor = app.getContentResolver().query(Browser.HISTORY_URI, new String[] { "url" }, null, null, "date")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("http://before.example", cursor.getString(0));
            cursor.moveToNext();
            assertEquals("http://after.example", cursor.getString(0));
        }
    }

    @Test
    public void endBeforeStartShowsErrorAndDeletesNothing() throws Exception {
        insert(Browser.HISTORY_URI, "url", "http://a.example", day(-1));
        MainActivity activity = startWithDeleteAllUnchecked();
        ((EditText) activity.findViewById(R.id.edit_end_frame)).setText(text(-2));
        View button = activity.findViewById(R.id.button_clear_history);

        button.performClick();

        String expected = activity.getString(R.string.error_end_date_smaller);
        idleUntil(() -> expected.equals(latestErrorMessage()));
        assertTrue(button.isEnabled());
        // The single inserted row must still be there.
        assertEquals(1, count(Browser.HISTORY_URI));
    }

    @Test
    public void failingStoreShowsClearError() throws Exception {
        // Registers the failing provider under the same authority, replacing the one from setUp
        // for this test.
        Robolectric.setupContentProvider(FailingBrowserProvider.class, "browser");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.button_clear_history).performClick();

        String expected = activity.getString(R.string.error_finished_clear_history);
        idleUntil(() -> expected.equals(latestErrorMessage()));
        // Robolectric resets toasts between tests, so null here means no toast at all was shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adShowsWithNetworkAndHidesWithout() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View adView = controller.get().findViewById(R.id.adView);
        View text = controller.get().findViewById(R.id.text_coming_next);

        assertEquals(View.VISIBLE, adView.getVisibility());
        // ABOVE holds the anchor view id, while ALIGN_PARENT_BOTTOM holds RelativeLayout.TRUE or
        // 0.
        int[] rules = ((RelativeLayout.LayoutParams) text.getLayoutParams()).getRules();
        assertEquals(R.id.adView, rules[RelativeLayout.ABOVE]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the active network; the test expects the next resume to load an ad again, and the
        // AdView stub then calls onAdFailedToLoad with its network error code.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause().resume();

        assertEquals(View.GONE, adView.getVisibility());
        rules = ((RelativeLayout.LayoutParams) text.getLayoutParams()).getRules();
        // Without the ad, the text is expected to be pinned to the bottom of the parent.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void withoutPlayServicesResumeShowsDialogAndLoadsNoAd() {
        // Removes the package installed in setUp, so the GooglePlayServicesUtil stub returns
        // SERVICE_MISSING.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The latest dialog is expected to be the stub's error dialog, already showing after
        // setup.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }
}
