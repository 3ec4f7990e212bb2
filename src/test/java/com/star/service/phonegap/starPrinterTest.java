package com.star.service.phonegap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import gr.garlelia.sfa.CordovaHost;

import java.nio.charset.Charset;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class starPrinterTest {
    private static final String SERVICE = "starPrinter";
    private static final String MAC = "00:11:62:0A:1B:2C";
    private final CordovaHost host = new CordovaHost();
    private StandInStarPrinter printer;

    @Before
    public void setUp() throws Exception {
        printer = new StandInStarPrinter(MAC);
    }

    @After
    public void tearDown() {
        printer.turnOff();
        host.destroy();
    }

    @Test
    public void findPrinterListsPairedPrinterWithModelWidth() throws Exception {
        assertTrue(host.call(SERVICE, "findPrinter", "SM-T400I")
                .contains("[{\"name\":\"SM-T400I\",\"macaddress\":\"" + MAC + "\",\"reclinechars\":69}]"));
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        assertTrue(host.call(SERVICE, "connect", "SM-T300I").contains("S01 starPrinter1 sA printer is online"));
        assertTrue(host.call(SERVICE, "disconnect", "SM-T300I").contains("S01 starPrinter2 sdisconnect success"));
    }

    @Test
    public void printDataPrintsInCallersLanguage() throws Exception {
        assertTrue(host.call(SERVICE, "printData", "Παραγγελία 42\n", "SM-T300I", MAC, "el")
                .contains("S11 starPrinter1 sprint message : Success!"));
        assertTrue(printed("Παραγγελία 42\n", "ISO-8859-7"));

        assertTrue(host.call(SERVICE, "printData", "Café 7\n", "SM-T300I", MAC, "en")
                .contains("S11 starPrinter2 sprint message : Success!"));
        assertTrue(printed("Café 7\n", "windows-1252"));
    }

    @Test
    public void printDataReportsEmptyDataAndFailingStep() throws Exception {
        assertTrue(host.call(SERVICE, "printData", "", "SM-T300I", MAC, "el")
                .contains("F09 starPrinter1 sExpected one non-empty string argument."));

        printer.coverOpen = true;
        assertTrue(host.call(SERVICE, "printData", "Παραγγελία 43\n", "SM-T300I", MAC, "el")
                .contains("F19 starPrinter2 sprint message : Printer is offline (endCheckedBlock)"));
    }

    @Test
    public void unpairedPrinterIsReportedByFindConnectAndDisconnect() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());

        assertTrue(host.call(SERVICE, "findPrinter", "SM-T300I").contains("S11 starPrinter1 s[]"));
        assertTrue(host.call(SERVICE, "connect", "SM-T300I").contains("F09 starPrinter2 "));
        assertTrue(host.call(SERVICE, "disconnect", "SM-T300I").contains("F09 starPrinter3 "));
    }

    private boolean printed(String text, String charset) {
        String received = new String(printer.received(), Charset.forName("ISO-8859-1"));
        return received.contains(new String(text.getBytes(Charset.forName(charset)), Charset.forName("ISO-8859-1")));
    }
}
