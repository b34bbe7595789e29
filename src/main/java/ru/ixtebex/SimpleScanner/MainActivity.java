/*
 * Runs a barcode scanner screen that either links the device to a service by reading a QR link
 * code or, once linked, records scanned barcodes in a list that it shares with a timer task
 * running once a second. Detections from the Mobile Vision pipeline arrive in onBarcodeDetected
 * and are replayed on the UI thread by BarRunnable, which routes each one by tokenDevice and
 * bScanLinkCode. AsyncTimerTask shares mAadapter and receives the token and the pending link or
 * delete flags through its setters. The HTTP reply callback onShowResultRequest clears those
 * flags, updates both lists and saves state. The barcode list, the message list and the token
 * persist in the activity's SharedPreferences through LoadData and StoreData, and the Show methods
 * switch the screen between modes by toggling view visibility.
 */
package ru.ixtebex.SimpleScanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixtebex.SimpleScanner.barcode.BarcodeGraphic;
import ru.ixtebex.SimpleScanner.barcode.BarcodeGraphicTracker;
import ru.ixtebex.SimpleScanner.barcode.BarcodeTrackerFactory;
import ru.ixtebex.SimpleScanner.ui.camera.CameraSource;
import ru.ixtebex.SimpleScanner.ui.camera.CameraSourcePreview;
import ru.ixtebex.SimpleScanner.ui.camera.GraphicOverlay;

/**
 * Activity for the multi-tracker app.  This app detects barcodes and displays the value with the
 * rear facing camera. During detection overlay graphics are drawn to indicate the position,
 * size, and ID of each barcode.
 */
public class MainActivity extends AppCompatActivity
        implements BarcodeGraphicTracker.BarcodeUpdateListener, AsyncHttpTask.AsyncHttpTaskListener {

    private Activity activity = this;


    /**
     * Intent extra keys read in onCreate and onRequestPermissionsResult; autofocus defaults to on
     * and the flash to off when the extra is absent.
     */
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";

    boolean bFlashMode = false;
    boolean bDeleteLast = false;
    boolean bClearList = false;
    /**
     * When true, the next detected value is treated as a link code rather than a barcode for the
     * list; the Show methods and onBackPressed set or clear it.
     */
    boolean bScanLinkCode = false;
    /**
     * Set on the first 604 reply and cleared on the next 100 reply, so a run of 604 replies adds
     * only one entry to the message list, and the 604 toast is cancelled once a reply succeeds.
     */
    boolean b604Recieve = false;

    /**
     * Link token taken from a scanned link code; empty means the device is not linked, which makes
     * onCreate and onBackPressed show the link screen instead of the scan screen.
     */
    String tokenDevice = "";
    SharedPreferences sharedPref;
    private SharedPreferences.Editor sharedPrefEditor;

    /**
     * A TimerTask, so it runs on the Timer's thread; it shares mAadapter with this activity, gets
     * the token and the link and delete flags through its setters, and those flags are read back
     * in onShowResultRequest.
     */
    private AsyncTimerTask timerTask;
    private Timer timer;

    private static final String TAG = "Barcode-reader";

    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private CameraSource mCameraSource;
    /**
     * mCameraSource stays null until the camera permission is granted, and becomes null again
     * after a failed start, which is why every use of it is null-checked.
     */
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    private RecyclerView mRecyclerView;
    private RecyclerView mRvWarnings;

    private ConstraintLayout constraintLayout;
    /**
     * mAadapter holds the scanned barcodes and their send state; mErrorsAadapter holds the dated
     * messages shown in the warnings list. StoreData saves both.
     */
    private BarCodeAdapter mAadapter;
    private BarCodeAdapter mErrorsAadapter;

    /**
     * The last toast built by DoToastMessage, kept so onShowResultRequest can cancel the 604
     * notice once a reply succeeds.
     */
    private Toast toast;

    /**
     * Carries one detected value to the UI thread, so the lists and views are only touched there.
     */
    class BarRunnable implements Runnable {
        String strBarRawValue = "";

        BarRunnable(String raw) {
            strBarRawValue = raw;
        }

        @Override
        public void run() {
            // A linked device outside link mode appends the value, stamped with the current time
            // as day.month.year and 24-hour time, then returns to the scan-button screen, which
            // stops the preview. Otherwise only a value starting with sklad_ or kassa_ is
            // accepted, as a new token. For example, a value kassa_17 becomes tokenDevice and the
            // timer task is asked to send the link.
            if ((tokenDevice.length() != 0) && !bScanLinkCode) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                String strCurDate = dateFormat.format(new Date());

                mAadapter.addItem(strCurDate,strBarRawValue);
                ((EditText)findViewById(R.id.etBarcode)).setText(strBarRawValue);
                ((EditText)findViewById(R.id.etBarcode)).setTextColor(Color.BLACK);
                ShowScanBarcodeButton();

                StoreData();
            } else if(strBarRawValue.startsWith("sklad_") || strBarRawValue.startsWith("kassa_")) {
                // The token is not saved here; it reaches SharedPreferences on the next StoreData
                // call, such as the one after a successful link reply.
                tokenDevice = strBarRawValue;
                timerTask.SetTokenDevice(tokenDevice);
                timerTask.SetSendLink(true);
            } else {
                // Reached by a value without either prefix while in link mode, or while the device
                // is unlinked.
                DoToastMessage("Не верный формат штрихкода.");
            }

        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_main);


        constraintLayout = findViewById(R.id.constraintLayout);
        mPreview = findViewById(R.id.cameraPreview);
        mGraphicOverlay = findViewById(R.id.graphicOverlay);
        mRecyclerView = findViewById(R.id.rvCodes);
        mRvWarnings = findViewById(R.id.rvWarnings);

        // read parameters from the intent used to launch the activity.
        boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, true);
        boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // When permission is missing, no camera source exists until onRequestPermissionsResult
        // creates one after the user grants it.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }

        findViewById(R.id.ibTrash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting is deferred: the flag is handed to the timer task, and
                // mAadapter.deleteLast only runs in onShowResultRequest when a status 100 reply
                // arrives with the flag still set. Any other status just clears the flag. When no
                // codes are unsent, nothing is requested.
                if (mAadapter.getUnsentItemCount() == 0)
                    DoToastMessage("Все коды отправлены, данное действие не возможно.");
                else {
                    bDeleteLast = true;
                    timerTask.SetClearList(true);
                }
            }
        });

        findViewById(R.id.ibScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowScanBarcode();
            }
        });

        findViewById(R.id.ibLinkPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bScanLinkCode = true;
                ShowLinkPhone();

            }
        });

        findViewById(R.id.ibLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowLinkPhone();
            }
        });

        findViewById(R.id.ibBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the back-key logic, so this button returns to the idle screen that
                // matches the current token state.
                onBackPressed();
            }
        });

        findViewById(R.id.ibLightOffButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two light buttons swap visibility, so only the action that changes the
                // current torch state is offered.
                if (mCameraSource != null)
                    mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                findViewById(R.id.ibLightOnButton).setVisibility(View.VISIBLE);
                findViewById(R.id.ibLightOffButton).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.ibLightOnButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCameraSource != null)
                    mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                findViewById(R.id.ibLightOnButton).setVisibility(View.GONE);
                findViewById(R.id.ibLightOffButton).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.ibListBarcodes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowListView(false);
            }
        });

        findViewById(R.id.ibWarn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowListView(true);
            }
        });

        // Both adapters must exist before LoadData, which fills them from the stored JSON.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAadapter = new BarCodeAdapter(this, new ArrayList<>(), new ArrayList<>());
        mRecyclerView.setAdapter(mAadapter);

        mRvWarnings.setLayoutManager(new LinearLayoutManager(this));
        mErrorsAadapter = new BarCodeAdapter(this, new ArrayList<>(), new ArrayList<>());
        mRvWarnings.setAdapter(mErrorsAadapter);

        // Preferences private to this activity; the editor is created once and reused by every
        // StoreData call.
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        sharedPrefEditor = sharedPref.edit();

        // A JSONException from stored data is only printed. tokenDevice is read last in LoadData,
        // so it stays empty, and the device counts as unlinked, if either list fails to parse.
        try {
            LoadData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Created after LoadData, so it receives the stored token rather than the initial empty
        // string.
        timerTask = new AsyncTimerTask(this, mAadapter, tokenDevice);
        timer = new Timer();
        // The first run happens at once, then every 1000 ms on the Timer's own thread, until
        // onDestroy cancels the timer.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);

        // Chooses the start screen: the link button for an unlinked device, otherwise the scan
        // button.
        if(tokenDevice.length() == 0) {
            bScanLinkCode = true;
            ShowLinkPhoneButton();
        } else {
            bScanLinkCode = false;
            ShowScanBarcodeButton();
        }
    }

    /**
     * Opens the camera for reading a link code. The preview and the torch-on button are shown, the
     * lists and the last code are hidden, and the back button is shown so the user can leave the
     * mode.
     */
    void ShowLinkPhone() {
        bScanLinkCode = true;
        // no camera source while the permission request is pending or after a start failure
        if (mCameraSource != null)
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // With no camera source, this only performs the Play services check.
        startCameraSource();

        findViewById(R.id.llLastCode).setVisibility(View.GONE);
        findViewById(R.id.tvScanCaption).setVisibility(View.VISIBLE);
        findViewById(R.id.rvCodes).setVisibility(View.GONE);
        findViewById(R.id.rvWarnings).setVisibility(View.GONE);
        findViewById(R.id.llTables).setVisibility(View.GONE);
        findViewById(R.id.ibLinkPhone).setVisibility(View.GONE);
        findViewById(R.id.ibScanCode).setVisibility(View.GONE);

        findViewById(R.id.cameraPreview).setVisibility(View.VISIBLE);
        findViewById(R.id.llCameraPreview).setVisibility(View.VISIBLE);
        findViewById(R.id.clCameraInner).setVisibility(View.VISIBLE);

        findViewById(R.id.ibLightOnButton).setVisibility(View.VISIBLE);
        findViewById(R.id.ibLightOffButton).setVisibility(View.GONE);

        findViewById(R.id.ibBackButton).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tvScanCaption)).setText("наведите на QR код в сервисе");

    }

    /**
     * Same camera layout as ShowLinkPhone, but it leaves link mode so detections go to the barcode
     * list, and it keeps the last scanned code visible.
     */
    void ShowScanBarcode() {
        bScanLinkCode = false;
        if (mCameraSource != null)
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        startCameraSource();

        findViewById(R.id.llLastCode).setVisibility(View.VISIBLE);
        findViewById(R.id.tvScanCaption).setVisibility(View.VISIBLE);
        findViewById(R.id.rvCodes).setVisibility(View.GONE);
        findViewById(R.id.rvWarnings).setVisibility(View.GONE);
        findViewById(R.id.llTables).setVisibility(View.GONE);
        findViewById(R.id.ibLinkPhone).setVisibility(View.GONE);
        findViewById(R.id.ibScanCode).setVisibility(View.GONE);

        findViewById(R.id.cameraPreview).setVisibility(View.VISIBLE);
        findViewById(R.id.llCameraPreview).setVisibility(View.VISIBLE);
        findViewById(R.id.clCameraInner).setVisibility(View.VISIBLE);

        findViewById(R.id.ibLightOnButton).setVisibility(View.VISIBLE);
        findViewById(R.id.ibLightOffButton).setVisibility(View.GONE);

        findViewById(R.id.ibBackButton).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tvScanCaption)).setText("наведите на штрихкод");

    }

    /**
     * Idle screen for an unlinked device. The preview is stopped and hidden, and only the link
     * button is offered. The back button is hidden when there is no token, which sends the next
     * back press to the exit check in onBackPressed.
     */
    void ShowLinkPhoneButton() {
        bScanLinkCode = true;
        // the camera source is not created yet while the permission request is pending
        if (mCameraSource != null)
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // Stops the preview; the camera screens start it again through startCameraSource.
        mPreview.stop();

        findViewById(R.id.llLastCode).setVisibility(View.GONE);
        findViewById(R.id.tvScanCaption).setVisibility(View.GONE);
        findViewById(R.id.rvCodes).setVisibility(View.GONE);
        findViewById(R.id.rvWarnings).setVisibility(View.GONE);
        findViewById(R.id.llTables).setVisibility(View.GONE);
        findViewById(R.id.ibLinkPhone).setVisibility(View.VISIBLE);
        findViewById(R.id.ibScanCode).setVisibility(View.GONE);

        findViewById(R.id.cameraPreview).setVisibility(View.GONE);
        findViewById(R.id.llCameraPreview).setVisibility(View.GONE);
        findViewById(R.id.clCameraInner).setVisibility(View.VISIBLE);

        findViewById(R.id.ibLightOnButton).setVisibility(View.GONE);
        findViewById(R.id.ibLightOffButton).setVisibility(View.GONE);

        if(tokenDevice.length() == 0)
            findViewById(R.id.ibBackButton).setVisibility(View.GONE);
        else
            findViewById(R.id.ibBackButton).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tvScanCaption)).setText("наведите на QR код в сервисе");

    }

    /**
     * Idle screen for a linked device. The preview is stopped, the last code and the scan button
     * are shown, and the back button is hidden so back goes to the exit check. Unlike the other
     * Show methods, this one leaves bScanLinkCode as it is.
     */
    void ShowScanBarcodeButton() {
        // the camera source is not created yet while the permission request is pending
        if (mCameraSource != null)
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mPreview.stop();

        findViewById(R.id.llLastCode).setVisibility(View.VISIBLE);
        findViewById(R.id.tvScanCaption).setVisibility(View.GONE);
        findViewById(R.id.rvCodes).setVisibility(View.GONE);
        findViewById(R.id.rvWarnings).setVisibility(View.GONE);
        findViewById(R.id.llTables).setVisibility(View.GONE);
        findViewById(R.id.ibLinkPhone).setVisibility(View.GONE);
        findViewById(R.id.ibScanCode).setVisibility(View.VISIBLE);

        findViewById(R.id.cameraPreview).setVisibility(View.GONE);
        findViewById(R.id.llCameraPreview).setVisibility(View.VISIBLE);
        findViewById(R.id.clCameraInner).setVisibility(View.VISIBLE);

        findViewById(R.id.ibLightOnButton).setVisibility(View.GONE);
        findViewById(R.id.ibLightOffButton).setVisibility(View.GONE);

        findViewById(R.id.ibBackButton).setVisibility(View.GONE);
    }

    /**
     * Shows one list full screen, the warnings when the argument is true and the barcodes
     * otherwise, with the camera stopped and the back button shown for returning.
     */
    void ShowListView(boolean warnings) {
        if (mCameraSource != null)
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mPreview.stop();

        findViewById(R.id.llLastCode).setVisibility(View.GONE);
        findViewById(R.id.tvScanCaption).setVisibility(View.GONE);

        if (warnings) {
            findViewById(R.id.rvCodes).setVisibility(View.GONE);
            findViewById(R.id.rvWarnings).setVisibility(View.VISIBLE);
            findViewById(R.id.llTables).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rvCodes).setVisibility(View.VISIBLE);
            findViewById(R.id.rvWarnings).setVisibility(View.GONE);
            findViewById(R.id.llTables).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.ibLinkPhone).setVisibility(View.GONE);
        findViewById(R.id.ibScanCode).setVisibility(View.GONE);

        findViewById(R.id.cameraPreview).setVisibility(View.GONE);
        findViewById(R.id.llCameraPreview).setVisibility(View.GONE);
        findViewById(R.id.clCameraInner).setVisibility(View.GONE);

        findViewById(R.id.ibLightOnButton).setVisibility(View.GONE);
        findViewById(R.id.ibLightOffButton).setVisibility(View.GONE);

        findViewById(R.id.ibBackButton).setVisibility(View.VISIBLE);

    }

    /**
     * ColorText is a color resource id, resolved through ContextCompat, not a color value. Each
     * call builds a new toast from the custom_toast layout and stores it in the toast field.
     */
    void DoToastMessage(String strMess,int ColorText) {

        LayoutInflater inflater = getLayoutInflater();
        View toastLayout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_layout_id));

        TextView tv = toastLayout.findViewById(R.id.textMessage);
        tv.setTextColor(ContextCompat.getColor(getApplicationContext(), ColorText));
        tv.setText(strMess);

        toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastLayout);
        toast.show();
    }
    /**
     * Uses the appBlack color resource for the text.
     */
    void DoToastMessage(String strMess) {

        DoToastMessage(strMess,R.color.appBlack);
    }

    /**
     * Starts the camera source and resets bFlashMode.
     */
    void ShowScanBarcode(String strValue) {
        startCameraSource();
        bFlashMode = false;
    }

    void ShowListBarcodes(String strValue) {

        mPreview.stop();
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is due, the system dialog is requested at once. Otherwise the snackbar
        // explains first, and its action, or a tap on the camera preview, makes the same request.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        findViewById(R.id.cameraPreview).setOnClickListener(listener);
        // The snackbar is indefinite, so it stays on screen until it is dismissed or replaced.
        Snackbar.make(mGraphicOverlay, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Creates the camera.  Note that this uses a higher resolution in comparison
     * to other detection examples to enable the barcode detector to detect small barcodes
     * at long distances.
     * <p>
     * Suppressing InlinedApi since there is a check that the minimum version is met before using
     * the constant.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        // This activity is passed as the listener, which is how detections reach
        // onBarcodeDetected.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast for the filter, so
            // a non-null result means storage is low right now.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.low_storage_error));
            }
        }

        // Creates the camera.  Note that this uses a higher resolution in comparison
        // to other detection examples to enable the barcode detector to detect small barcodes
        // at long distances.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // The source is built but not started; startCameraSource starts it on the next resume or
        // camera screen.
        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    // set by the first back press; a second press within 3 seconds exits
    private Boolean exit = false;
    /**
     * A visible on-screen back button marks a camera or list screen; there, back returns to the
     * idle screen for the current token state instead of leaving. On an idle screen, a second
     * press within 3000 ms is needed. For example, a press at 0 ms shows the toast and a second
     * press at 2000 ms exits, while a second press at 3500 ms finds exit reset and shows the toast
     * again.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.ibBackButton).getVisibility() == View.VISIBLE){
            if (mCameraSource != null)
                mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            // Cleared before the screen is chosen; ShowLinkPhoneButton sets it again when there is
            // no token.
            bScanLinkCode = false;
            if (tokenDevice.length() == 0)
                ShowLinkPhoneButton();
            else
                ShowScanBarcodeButton();

            if (mCameraSource != null)
                mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            if (exit) {
                super.onBackPressed();
            } else {
                DoToastMessage("Для выхода нажмите назад ещё раз.");
                exit = true;
                // Posted from the UI thread, so exit is reset on that same thread after 3 seconds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 3 * 1000);
            }
        }
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, whichever screen is showing, and starts the camera source if one
        // exists.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPreview != null) {
            // Stops the preview while the activity is in the background; onResume starts it again.
            mPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further runs of the timer task; a run already in progress is not interrupted.
        timer.cancel();
        if (mPreview != null) {
            // The preview is released only here, while onPause only stops it.
            mPreview.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // On grant, the camera source is created but not started; the next startCameraSource call
        // starts it. An empty result array, as for an interrupted request, falls through to the
        // denial dialog, whose button closes the activity.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, true);
            boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);
            createCameraSource(autoFocus, useFlash);
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // The Play services error dialog is shown, but the attempt to start the camera still
        // continues.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                // On IOException, the source is released and set to null. Only createCameraSource
                // builds a new one, so later start calls skip the camera until then.
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    //==============================================================================================
    // Request result
    //==============================================================================================

    @Override
    public void onShowResultRequest(String strUrl, String strData, int nResultCode, String strResult) {

        // Only HTTP 200 replies are handled; any other HTTP code leaves the link and delete flags
        // set for the timer task.
        if(nResultCode != HttpURLConnection.HTTP_OK)
            return;

        try {
            // The body must be JSON with an integer statusCode, where 100 means success. For any
            // other code, errorText must also be present, or the JSONException skips all the
            // handling below.
            JSONObject jsonRootObject = new JSONObject(strResult);
            int nStatusCode = jsonRootObject.getInt("statusCode");
            // Success settles one pending action, in this order: a pending link first, then a
            // pending delete, and only otherwise a barcode is marked as sent. For example, with
            // both the link and delete flags set, this reply ends the link and the delete flag
            // waits for the next reply.
            if(100 == nStatusCode) {
                // Cancels the 604 notice; toast is set here because the 604 branch showed it.
                if(b604Recieve) {
                    toast.cancel();
                }
                b604Recieve = false;

                // Link accepted: the token is saved, the scan-button screen appears and a dated
                // entry is added to the message list.
                if(timerTask.GetSendLink()) {
                    timerTask.SetSendLink(false);
                    StoreData();

                    ShowScanBarcodeButton();

                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    String strCurDate = dateFormat.format(new Date());
                    mErrorsAadapter.addItem( strCurDate, "Получен токен привязки" );
                    mErrorsAadapter.barcodeSended();

                    return;
                }

                if(timerTask.GetClearList()) {
                    timerTask.SetClearList(false);
                    mAadapter.deleteLast();
                    ((EditText)findViewById(R.id.etBarcode)).setText("");
                    StoreData();

                    return;
                }

                mAadapter.barcodeSended();
                // When no barcodes remain unsent, the last code turns green.
                if (mAadapter.getUnsentItemCount() == 0) {
                     ((EditText) findViewById(R.id.etBarcode)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.appGreen));
                }

                StoreData();
            } else {
                // Error path. The delete flag is cleared without deleting, so a failed delete
                // leaves the list as it was.
                String strErrorText = jsonRootObject.getString("errorText");

                if (timerTask.GetClearList()) {
                    timerTask.SetClearList(false);

                }

                // Codes 505 and 604 skip the generic toast because they get their own handling
                // below; 506 gets both the generic toast and the relink toast.
                if((505 == nStatusCode) || (604 == nStatusCode)) {
                } else
                    DoToastMessage("Операция не выполнена, статус ошибки " + Integer.toString(nStatusCode));

                // A failed link is only logged; tokenDevice keeps the scanned value and is not
                // cleared here.
                if(timerTask.GetSendLink()) {
                    timerTask.SetSendLink(false);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    String strCurDate = dateFormat.format(new Date());
                    mErrorsAadapter.addItem( strCurDate, "Ошибка при выполнении привязки" );
                    mErrorsAadapter.barcodeSended();
                    return;
                }

                // On a first 604 reply, errorText is logged as a warning, the last code turns red
                // and the state is saved. Repeats only show the toast until a 100 reply clears
                // b604Recieve. Nothing in mAadapter is marked as failed for 604.
                if(604 == nStatusCode) {
                    if (b604Recieve)
                        DoToastMessage("Штрихкод ожидает отправки. В базе находится несчитанный штрихкод.", R.color.appBlack);
                    else {
                        DoToastMessage("Штрихкод ожидает отправки. В базе находится несчитанный штрихкод.", R.color.appBlack);
                        b604Recieve = true;

                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                        String strCurDate = dateFormat.format(new Date());
                        mErrorsAadapter.addItem( strCurDate, strErrorText);
                        mErrorsAadapter.barcodeWarning();

                        ((EditText)findViewById(R.id.etBarcode)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.appRed));

                        StoreData();
                    }


                    return;
                }

                // Other errors mark a barcode as failed; errorText goes to the message list only
                // when no unsent barcodes remain.
                mAadapter.barcodeError();
                if (mAadapter.getUnsentItemCount() == 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    String strCurDate = dateFormat.format(new Date());
                    mErrorsAadapter.addItem( strCurDate, strErrorText);
                    mErrorsAadapter.barcodeError();
                    ((EditText)findViewById(R.id.etBarcode)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.appRed));
                }

                StoreData();

                // Codes 505 and 506 reject the link token. It is cleared and saved, a barcode is
                // marked failed again, and the link-button screen is shown so a new link code must
                // be scanned.
                if((505 == nStatusCode) || (506 == nStatusCode)) {

                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    String strCurDate = dateFormat.format(new Date());
                    mErrorsAadapter.addItem( strCurDate, "Код привязки не принят системой, сканируйте актуальный код привязки из сервиса.");
                    DoToastMessage("Код привязки не принят системой, сканируйте актуальный код привязки из сервиса.", R.color.appRed);

                    mErrorsAadapter.barcodeError();
                    ((EditText)findViewById(R.id.etBarcode)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.appRed));

                    tokenDevice = "";
                    StoreData();

                    mAadapter.barcodeError();
                    ShowLinkPhoneButton();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Barcode detected
     * */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // The raw value is captured now. runOnUiThread runs the runnable at once if called on the
        // UI thread, and otherwise queues it there in arrival order.
        runOnUiThread(new BarRunnable(barcode.rawValue));
    }

    /**
     * Missing keys default to an empty string for each list and for the token. This must run after
     * sharedPref and both adapters are set.
     */
    void LoadData() throws JSONException {
           mAadapter.setJSONString(sharedPref.getString("barcodes", ""));
           mErrorsAadapter.setJSONString(sharedPref.getString("warnings", ""));
           tokenDevice = sharedPref.getString("tokenDevice", "");
    }

    /**
     * Writes all three keys with a synchronous commit on the calling thread, so each save holds
     * the lists and the token as they are at that moment.
     */
    void StoreData() {
        sharedPrefEditor.putString("tokenDevice", tokenDevice);
        sharedPrefEditor.putString("barcodes", mAadapter.getJSONString());
        sharedPrefEditor.putString("warnings", mErrorsAadapter.getJSONString());
        sharedPrefEditor.commit();
    }
}
