package com.garlelia.plugins.honeywell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import gr.garlelia.sfa.CordovaHost;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HoneywellBroadcastBarcodeScannerPluginTest {
    private final CordovaHost host = new CordovaHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void scansReachCallbackWhileScannerIsClaimed() throws Exception {
        String callbackId = host.send("HoneywellBroadcastBarcodeScannerPlugin", "listenForScans");
        Intent claim = lastBroadcast();
        assertEquals("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER", claim.getAction());
        assertEquals("dcs.scanner.imager", claim.getStringExtra("com.honeywell.aidc.extra.EXTRA_SCANNER"));
        assertEquals("DEFAULT", claim.getStringExtra("com.honeywell.aidc.extra.EXTRA_PROFILE"));
        Bundle properties = claim.getBundleExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES");
        assertEquals("com.honeywell.action.BARCODE_DATA", properties.getString("DPR_DATA_INTENT_ACTION"));
        assertTrue(properties.getBoolean("DEC_EAN13_ENABLED"));

        assertTrue(scan("5201234567890").contains("S11 " + callbackId + " s5201234567890"));
        assertTrue(scan("SFA-ORDER-42").contains("S11 " + callbackId + " sSFA-ORDER-42"));

        host.controller.pause();
        assertEquals("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER", lastBroadcast().getAction());
        assertEquals("", scan("4006381333931"));

        host.controller.resume();
        assertEquals("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER", lastBroadcast().getAction());
        assertTrue(scan("4006381333931").contains("S11 " + callbackId + " s4006381333931"));
    }

    /** What the Honeywell scanner service broadcasts for a scan. */
    private String scan(String barcode) throws Exception {
        app.sendBroadcast(new Intent("com.honeywell.action.BARCODE_DATA").putExtra("version", 1).putExtra("data", barcode));
        return host.poll();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
