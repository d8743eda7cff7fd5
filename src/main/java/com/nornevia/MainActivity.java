/*
 * Clears the browser history, either all of it or within a chosen day range. The activity binds to
 * LocalService while it is visible. clearHistory also starts the service and calls one of its
 * clearing methods, which work on a background thread and answer with a local broadcast.
 * ResponseReceiver handles that broadcast: it re-enables the button, hides the progress spinner,
 * and shows a toast or an error dialog. The "delete all" checkbox is kept in shared preferences,
 * the date fields are kept in the saved instance state, and ads load only when Google Play
 * services is available.
 */
package com.nornevia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevel.R;
import com.nornevia.services.LocalService;
import com.nornevia.utils.BrodcastUtils;
import com.nornevia.utils.LayoutUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Silences the lint warning about the touch listener on the two date fields, which opens the date
 * picker straight from onTouch.
 */
@SuppressLint("ClickableViewAccessibility")
public class MainActivity extends Activity {

	/**
	 * Set only in onServiceConnected, so it stays null until the asynchronous binding started in
	 * onStart completes.
	 */
	private LocalService mService;
	/**
	 * Tracks whether the binding is live, so onStop unbinds only when there is something to
	 * unbind.
	 */
	private boolean mBound = false;

    /**
     * Both fields hold dates as text in the device's short date format, and chooseDate and
     * clearHistory parse them back with that same format.
     */
    private EditText startFrame;
    private EditText endFrame;

    /**
     * The last picker created; touchListener checks it so that touches while it is showing do not
     * open a second picker.
     */
    private DatePickerDialog dpd;

    /**
     * A single receiver instance is registered for two actions in onCreate and unregistered once
     * in onDestroy.
     */
    private ResponseReceiver reciever;

    /**
     * Bundle keys shared by onSaveInstanceState and loadSaveState.
     */
    private String KEY_SAVE_STATE_START_FRAME = "start_frame";
    private String KEY_SAVE_STATE_END_FRAME   = "end_frame";

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast holds because LocalService.onBind returns its own LocalBinder, and the
            // service runs in this process.
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called only when the connection is lost unexpectedly; mService keeps its last
            // reference, but the flag stops onStop from unbinding.
            mBound = false;
        }
    };

    /************************************************************
     * Activity Callbacks
     ***********************************************************/

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, LocalService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; this pairs with the unbind in
        // onStop.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unbind from service
        if (mBound) {
            // The service keeps running after this only if clearHistory also started it, until its
            // worker threads call stopSelf.
            unbindService(mConnection);
            mBound = false;
        }

        // Saved on every stop so that loadSharedPreferences restores the checkbox on the next
        // create.
        saveSharedPreferences();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Keeps the user's chosen dates across recreation, for example a rotation, instead of
        // resetting them to today in onCreate.
        outState.putString(KEY_SAVE_STATE_START_FRAME, startFrame.getText().toString());
        outState.putString(KEY_SAVE_STATE_END_FRAME, endFrame.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be requested before setContentView; it enables the title-bar spinner toggled by
        // clearHistory and by the receiver.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);

        IntentFilter mClearHistoryFinishedIntentFilter = new IntentFilter(LocalService.BROADCAST_FINISHED_CLEAR_HISTORY);
        reciever = new ResponseReceiver();
        // Local broadcasts stay inside this app's process; both LocalService and BrodcastUtils
        // errors arrive here.
        LocalBroadcastManager.getInstance(this).registerReceiver(reciever, mClearHistoryFinishedIntentFilter);

        // error brodcast
        IntentFilter mErrorBrodcast = new IntentFilter(BrodcastUtils.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(this).registerReceiver(reciever, mErrorBrodcast);

        startFrame = (EditText) findViewById(R.id.edit_start_frame);
        startFrame.setOnTouchListener(touchListener);
        // A null key listener stops keyboard editing, so the text changes only through the date
        // picker.
        startFrame.setKeyListener(null);

        endFrame = (EditText) findViewById(R.id.edit_end_frame);
        endFrame.setOnTouchListener(touchListener);
        endFrame.setKeyListener(null);

        // Preferences are loaded first so the checkbox and the enabled state of the date fields
        // are set before the saved dates are restored.
        loadSharedPreferences();
        loadSaveState(savedInstanceState);

        // Fresh launches show today in both fields; on recreation, loadSaveState has already
        // restored the user's values.
        if (savedInstanceState == null) {
            // set date frames
            setDateFrames();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistered here rather than in onStop, so a result that arrives while the activity is
        // stopped still re-enables the button.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reciever);
    }

    private void loadSaveState(Bundle savedInstanceState) {

        // Null on a fresh launch, in which case the fields keep their layout text until
        // setDateFrames runs.
        if (savedInstanceState != null) {
            startFrame.setText(savedInstanceState.getString(KEY_SAVE_STATE_START_FRAME));
            endFrame.setText(savedInstanceState.getString(KEY_SAVE_STATE_END_FRAME));
        }
    }

    private void saveSharedPreferences() {

        // The file name comes from a string resource; loadSharedPreferences must use the same name
        // and key.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
            getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(getString(R.string.key_check_delete_all),
            ((CheckBox) findViewById(R.id.check_time_frames)).isChecked());

        // commit writes synchronously before onStop returns.
        editor.commit();
    }

    private void loadSharedPreferences() {

        SharedPreferences sharedPref =
            getApplicationContext().getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        // Defaults to true, so the first run starts in delete-all mode with the date fields
        // disabled.
        boolean check_delete_all = true;

        // When the key is missing, true is stored so later reads find an explicit value.
        if (!sharedPref.contains(getString(R.string.key_check_delete_all))) {

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(getString(R.string.key_check_delete_all), true);
            editor.commit();

        } else {
            check_delete_all = sharedPref.getBoolean(getString(R.string.key_check_delete_all), true);
        }

        CheckBox check = (CheckBox) findViewById(R.id.check_time_frames);
        check.setChecked(check_delete_all);
        // Applies the enabled or disabled state of the date layout just as a click on the checkbox
        // would.
        checkDeleteAll(check);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Checked on every resume; any result other than SUCCESS shows the library's error dialog
        // with request code 1, and ads are loaded only on success.
        int resault = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resault != ConnectionResult.SUCCESS) {

            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resault, this, 1);
            dialog.show();
        } else {
            loadAdView();
        }
    }

    /************************************************************
     * Custom methods
     ***********************************************************/

    private void setDateFrames() {

        // get current date
        Calendar calender = Calendar.getInstance();
        // The same user-locale short format as chooseDate and clearHistory, so the text written
        // here parses back there.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);

        // Both fields get the same day, so the default range is just today; clearHistory extends
        // the end by one day.
        startFrame.setText(dateFormat.format(calender.getTime()));
        endFrame.setText(dateFormat.format(calender.getTime()));
    }

    private void loadAdView() {

        // The listener moves text_coming_next between the bottom of the parent and the spot above
        // the ad, depending on whether an ad loaded.
        final AdView adView = (AdView) findViewById(R.id.adView);

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {

                // If the Ad view isnt visble.
                if (adView.getVisibility() != View.VISIBLE) {

                    // Make sure the ad view is visible.
                    adView.setVisibility(View.VISIBLE);

                    // change the button of the coming next text view
                    TextView text_coming_next = (TextView) findViewById(R.id.text_coming_next);
                    // Copies the current size, clears ALIGN_PARENT_BOTTOM by passing 0, then
                    // anchors the text above the ad view.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(text_coming_next.getLayoutParams());
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    params.addRule(RelativeLayout.ABOVE, R.id.adView);
                    text_coming_next.setLayoutParams(params);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorcode) {

                // If the Ad view is visble.
                if (adView.getVisibility() == View.VISIBLE) {
                    // GONE frees the ad's space, so the text is pinned back to the bottom of the
                    // parent.
                    adView.setVisibility(View.GONE);

                    TextView text_coming_next = (TextView) findViewById(R.id.text_coming_next);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(text_coming_next.getLayoutParams());
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    text_coming_next.setLayoutParams(params);
                }

            }
        });

        // load ads
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        // The request marks the emulator as a test device; the result reaches the listener set
        // above.
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /************************************************************
     * Local Service methods
     ***********************************************************/

    private void startLocalService() {
        // start service
        Intent intent = new Intent(this, LocalService.class);
        // Starting the service, not only binding it, keeps it alive after unbinding until its
        // thread list empties and it calls stopSelf.
        startService(intent);
    }

    /******************************************************************************
     * Clear history.
     ******************************************************************************/

    // opens the date picker when a date field is touched, unless one is already showing
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // dpd is null before the first touch, which is why it is checked before isShowing.
            if (dpd == null || !dpd.isShowing()) {
                chooseDate(v);
            }

            // Returning false lets the EditText carry on with its normal touch handling.
            return false;
        }
    };

    // XML method
    public void checkDeleteAll(View v) {

        // The date layout is enabled only when the checkbox is unchecked, because the range
        // applies only when not deleting everything.
        ViewGroup layout = (ViewGroup) findViewById(R.id.layout_time_frames);
        LayoutUtils.getInstance().setViewGroupEnabled(layout, !((CheckBox) v).isChecked());
    }

    // method by the xml
    public void chooseDate(final View v) {

        // Uses the same format that wrote the field, so its own text parses back.
        final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());

        try {

            // If parsing fails, the catch below broadcasts a general error, which the receiver
            // shows as a dialog.
            Date currentDate = dateFormat.parse(((EditText) v).getText().toString());
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);

            // The picker opens on the date currently in the field; months are zero-based on both
            // the Calendar and the DatePicker side, so they match.
            dpd =
                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // The chosen day at midnight is formatted back into the touched field.
                        Date dateSelected = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                        ((EditText) v).setText(dateFormat.format(dateSelected));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

            // check if end date then set min date
            if (v.getId() == R.id.edit_end_frame) {

                // set the minimum date
                dpd.getDatePicker().setMinDate(dateFormat.parse(startFrame.getText().toString()).getTime());

            }

            // For the end field, the picker's minimum was set to midnight of the start date, so an
            // earlier end cannot be picked there; clearHistory still checks the order.
            dpd.show();

        } catch (ParseException e) {
            // The receiver turns this into an error dialog.
            BrodcastUtils.getInstance().brodcastError(this, R.string.error_general);
        }
    }

    /**
     * called when the button_clear_history is clicked
     * 
     * @param v the clicked button
     */
    public void clearHistory(final View v) {

        // The checkbox chooses between clearing everything and clearing the date range.
        CheckBox check_delete_all = (CheckBox) findViewById(R.id.check_time_frames);

        // start the button_clear_history indeterminate progress bar
        setProgressBarIndeterminateVisibility(true);

        // set the button_clear_history into unpressable state
        v.setEnabled(false);

        // start the service
        startLocalService();

        // Both service calls return at once; the result comes back later as a broadcast to
        // ResponseReceiver.
        if (check_delete_all.isChecked()) {

            // if the checkbox is checked then clear all history
            mService.clearBrowsingHistory();

        } else {

            try {

                // Both parses use the format the fields were written in, giving midnight of each
                // day.
                Date start = android.text.format.DateFormat.getDateFormat(this).parse(startFrame.getText().toString());
                Date end = android.text.format.DateFormat.getDateFormat(this).parse(endFrame.getText().toString());

                // Equal dates are accepted. The short date format carries no time, so both values
                // are midnight of their day; the range runs to the midnight after the end day, which
                // the browser leaves out.
                if (end.getTime() < start.getTime()) {
                    // The error broadcast also re-enables the button and stops the spinner through
                    // the receiver.
                    BrodcastUtils.getInstance().brodcastError(this, R.string.error_end_date_smaller);
                } else {
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(end);
                    // For example, when start and end are the same day, the range runs from that
                    // midnight to the next one, normally 86,400,000 ms.
                    endCal.add(Calendar.DAY_OF_MONTH, 1);
                    mService.clearHistoryWithinTimeFrame(start.getTime(), endCal.getTimeInMillis());
                }

            } catch (ParseException e) {
                // A field that fails to parse is reported with the clear-history error message.
                BrodcastUtils.getInstance().brodcastError(this, R.string.error_finished_clear_history);
            }

        }

    }

    /**
     * Runs on the main thread, where LocalBroadcastManager delivers, so it can touch views
     * directly.
     */
    private class ResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // enable the button_clear_history and stop the button_clear_history indeterminate progress bar
            findViewById(R.id.button_clear_history).setEnabled(true);
            // Both outcomes end the pending request, so the UI is reset before the action is
            // examined.
            setProgressBarIndeterminateVisibility(false);

            String action = intent.getAction();

            // Only the two registered actions can arrive, so any action that is not an error is
            // checked against the finished action.
            if (action.equals(BrodcastUtils.BROADCAST_ERROR)) {

                // get the resource id of the string to display
                int nMessageId = intent.getIntExtra(BrodcastUtils.KEY_ERROR_BRODCAST, -999);
                // general message
                if (nMessageId == -999) nMessageId = R.string.error_general;

                // show a dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // The dialog's single OK button has an empty handler, so pressing it only
                // dismisses the dialog.
                builder
                    .setMessage(nMessageId)
                    .setTitle(R.string.error_header)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    // action button
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                // create and display the dialog
                AlertDialog dialog = builder.create();
                dialog.show();

            } else if (action.equals(LocalService.BROADCAST_FINISHED_CLEAR_HISTORY)) {

                // toast to indicate that clearing the history was finished
                Context context1 = getApplicationContext();
                // Confirms success, because the service sends this broadcast only after the
                // browser calls return without throwing.
                CharSequence text = getString(R.string.finished_clear_history);
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(context1, text, duration);
                toast.show();

            }
        }
    }

}
