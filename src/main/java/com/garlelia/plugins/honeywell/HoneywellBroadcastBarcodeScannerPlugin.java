/*
 * Receives barcode scans that the device's scanner service sends as broadcasts, and forwards each
 * scanned string to a JavaScript callback that stays open across many results. initialize builds
 * one receiver. The "listenForScans" action stores the callback, registers that receiver and
 * claims the scanner with a bundle of decoder settings. onResume repeats the register-and-claim
 * pair, and onPause undoes it by unregistering and releasing. The stored callbackContext is the
 * shared state: scans that arrive while it is null are dropped.
 */
package com.garlelia.plugins.honeywell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.honeywell.aidc.BarcodeReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoneywellBroadcastBarcodeScannerPlugin extends CordovaPlugin {
    private final static String TAG = "HoneywellScanner";

    private static BarcodeReader barcodeReader;

    /**
     * Built once in initialize and reused for every register and unregister call, so the same
     * instance must reach both.
     */
    private BroadcastReceiver barcodeDataReceiver;
    /**
     * Holds the callback from the latest listenForScans call; a later call replaces it, so only
     * the newest JavaScript listener receives scans.
     */
    private CallbackContext callbackContext;

    /**
     * Actions and extra keys that claimScanner and releaseScanner broadcast to the scanner
     * service; these strings must match what that service listens for.
     */
    private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    private static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";

    /**
     * Used twice: claimScanner tells the scanner to broadcast decoded data under this action, and
     * the receiver's IntentFilter accepts only this action, so both uses must stay the same
     * string.
     */
    private static final String ACTION_BARCODE_DATA = "com.honeywell.action.BARCODE_DATA";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Create a new BroadcastReceiver
        barcodeDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_BARCODE_DATA.equals(action)) {
                    // A missing "version" extra reads as 0, so such broadcasts are ignored; only
                    // payloads with version 1 or higher are forwarded.
                    if (intent.getIntExtra("version", 0) >= 1) {
                        String data = intent.getStringExtra("data");
                        setScannedData(data);
                    }
                }
            }
        };
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("listenForScans")) {

            this.callbackContext = callbackContext;

            // Start listening for results from the scan
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            // NO_RESULT with keepCallback tells Cordova to keep the JavaScript callback alive, so
            // each later scan can be sent through it as a separate result.
            pluginResult.setKeepCallback(true);
            this.callbackContext.sendPluginResult(pluginResult);

            // Unlock the scanner and register the receiver to listen for scan results
            cordova.getActivity().getApplicationContext().registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));
            // The receiver is registered before the claim so that scan broadcasts sent once the
            // scanner is configured already have a listener.
            claimScanner();
            return true;
        }
        return false;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // Unlock the scanner and register the receiver to listen for scan results
        cordova.getActivity().getApplicationContext().registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));
        // Restores the registration and claim that onPause removed.
        claimScanner();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        // Lock the scanner and unregister the broadcast receiver
        cordova.getActivity().getApplicationContext().unregisterReceiver(barcodeDataReceiver);
        // The receiver is unregistered before the release, so no scan is delivered after the pause
        // begins.
        releaseScanner();
    }

    private void notifyError(String reason)
    {
        if (this.callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, reason);
            result.setKeepCallback(true);
            this.callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Sends the raw scanned string as an OK result with keepCallback set, so every scan reaches
     * the same JavaScript success handler; it does nothing until listenForScans has stored a
     * callback.
     */
    private void setScannedData(String s) {
        if (this.callbackContext != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("data", s);

                PluginResult result = new PluginResult(PluginResult.Status.OK, s);
                result.setKeepCallback(true);
                this.callbackContext.sendPluginResult(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Broadcasts a claim for the imager under the "DEFAULT" profile, together with a Bundle of
     * decoder properties that the service applies. The DEC_* flags switch on the listed
     * symbologies.
     */
    private void claimScanner()
    {
        Bundle properties = new Bundle();
        // These two entries route decoded output to ACTION_BARCODE_DATA broadcasts, which is the
        // only thing the receiver handles. If they change without the filter changing too, scans
        // stop arriving.
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);
        properties.putBoolean("DEC_CODE128_ENABLED", true);
        properties.putBoolean("DEC_GS1_128_ENABLED", true);
        properties.putBoolean("DEC_QR_ENABLED", true);
        properties.putBoolean("DEC_CODE39_ENABLED", true);
        properties.putBoolean("DEC_DATAMATRIX_ENABLED", true);
        properties.putBoolean("DEC_UPCA_ENABLE", true);
        properties.putBoolean("DEC_EAN13_ENABLED", true);
        properties.putBoolean("DEC_AZTEC_ENABLED", true);
        properties.putBoolean("DEC_CODABAR_ENABLED", true);
        properties.putBoolean("DEC_I25_ENABLED", true);
        properties.putBoolean("DEC_PDF417_ENABLED", true);
        properties.putInt("DEC_CODE39_MAX_LENGTH", 10);
        properties.putBoolean("DEC_WINDOW_MODE", true);

        // Ask the scanner service to claim the imager with the properties above
        cordova.getActivity().getApplicationContext().sendBroadcast (
                new Intent(ACTION_CLAIM_SCANNER)
                        .putExtra(EXTRA_SCANNER, "dcs.scanner.imager") //default.
                        .putExtra(EXTRA_PROFILE, "DEFAULT") //optional. used to specify the name of profile to apply
                        .putExtra(EXTRA_PROPERTIES, properties)); //optional. used to apply the settings contained in this bundle to the DPR properties
    }

    /**
     * Sends a release with no extras, which undoes the claim made in claimScanner.
     */
    private void releaseScanner()
    {
        // Release the barcode reader to allow other applications to acquire it
        cordova.getActivity().getApplicationContext().sendBroadcast(new Intent(ACTION_RELEASE_SCANNER));
    }

}
