package com.garlelia.plugins.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import gr.garlelia.sfa.CordovaHost;
import gr.garlelia.sfa.MainActivity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class GarleliaUtilsTest {
    private static final String SERVICE = "GarleliaUtils";
    private CordovaHost host;

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void coolMethodAnswersLaunchUri() throws Exception {
        host = new CordovaHost(new Intent(Intent.ACTION_VIEW, Uri.parse("sfa://order/42"),
                RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(host.call(SERVICE, "coolMethod", "hello").contains("S01 GarleliaUtils1 ssfa://order/42"));
    }

    @Test
    public void coolMethodRejectsEmptyArgument() throws Exception {
        host = new CordovaHost();
        assertTrue(host.call(SERVICE, "coolMethod", "").contains("F09 GarleliaUtils1 sExpected one non-empty string argument."));
    }

    @Test
    public void getAppVersionReadsInstalledVersionName() throws Exception {
        host = new CordovaHost();
        assertTrue(host.call(SERVICE, "getAppVersion").contains("S01 GarleliaUtils1 s1.1.29"));
    }

    @Test
    public void loginUserInfoIsStored() throws Exception {
        host = new CordovaHost();
        assertTrue(host.call(SERVICE, "getLoginUserInfo", new JSONObject())
                .contains("{\"username\":\"demo\",\"password\":\"demo\",\"serverName\":\"server.example\"}"));
        JSONObject login = new JSONObject().put("username", "maria").put("password", "s3cret").put("serverName", "sfa.local");
        assertTrue(host.call(SERVICE, "setLoginUserInfo", login).contains(login.toString()));
        assertTrue(host.call(SERVICE, "getLoginUserInfo", new JSONObject())
                .contains("{\"username\":\"maria\",\"password\":\"s3cret\",\"serverName\":\"sfa.local\"}"));
    }

    @Test
    public void printerInfoIsStored() throws Exception {
        host = new CordovaHost();
        assertTrue(host.call(SERVICE, "getPrinterInfo").contains("{\"printerProvider\":\"unknown\",\"printerModel\":\"unknown\"}"));
        JSONObject printer = new JSONObject().put("printerProvider", "star").put("printerModel", "SM-T300I");
        assertTrue(host.call(SERVICE, "setPrinterInfo", printer).contains(printer.toString()));
        assertTrue(host.call(SERVICE, "getPrinterInfo").contains(printer.toString()));
    }

    @Test
    public void settingsUserInfoIsStored() throws Exception {
        host = new CordovaHost();
        assertTrue(host.call(SERVICE, "getSettingsUserInfo", new JSONObject().put("properties", "{}"))
                .contains("{\"properties\":\"{}\"}"));
        JSONObject settings = new JSONObject().put("properties", "{\"lang\":\"el\"}");
        assertTrue(host.call(SERVICE, "setSettingsUserInfo", settings).contains(settings.toString()));
        assertTrue(host.call(SERVICE, "getSettingsUserInfo", new JSONObject().put("properties", "{}"))
                .contains(settings.toString()));
    }

    @Test
    public void autoLoginUserInfoIsStored() throws Exception {
        host = new CordovaHost();
        assertTrue(host.call(SERVICE, "getAutoLoginUserInfo", new JSONObject()).contains("{\"userStoreData\":\"{}\","
                + "\"serverStoreData\":\"{}\",\"offlineStoreData\":\"[{}]\",\"systemParamsStoreData\":\"{}\",\"isLoggedOfflineLastTime\":false}"));
        JSONObject autoLogin = new JSONObject().put("userStoreData", "{\"id\":7}").put("serverStoreData", "{\"url\":\"sfa.local\"}")
                .put("offlineStoreData", "[{\"n\":1}]").put("systemParamsStoreData", "{\"vat\":24}").put("isLoggedOfflineLastTime", true);
        assertTrue(host.call(SERVICE, "setAutoLoginUserInfo", autoLogin).contains(autoLogin.toString()));
        assertTrue(host.call(SERVICE, "getAutoLoginUserInfo", new JSONObject()).contains(autoLogin.toString()));
    }

    @Test
    public void oneDriveSettingsAreStored() throws Exception {
        host = new CordovaHost();
        assertTrue(host.call(SERVICE, "getOneDriveSettings").contains("{\"oneDriveData\":\"\"}"));
        assertTrue(host.call(SERVICE, "setOneDriveSettings", new JSONObject().put("oneDriveData", "{\"folder\":\"sfa\"}"))
                .contains("sUser one drive settings saved successfully"));
        assertTrue(host.call(SERVICE, "getOneDriveSettings").contains("{\"oneDriveData\":\"{\\\"folder\\\":\\\"sfa\\\"}\"}"));
    }

    @Test
    public void getDeviceNameReadsDeviceNameThenBluetoothName() throws Exception {
        host = new CordovaHost();
        Settings.Secure.putString(host.activity.getContentResolver(), "bluetooth_name", "Van 3 scanner");
        assertTrue(host.call(SERVICE, "getDeviceName").contains("S01 GarleliaUtils1 sVan 3 scanner"));
        Settings.Global.putString(host.activity.getContentResolver(), Settings.Global.DEVICE_NAME, "SFA tablet 7");
        assertTrue(host.call(SERVICE, "getDeviceName").contains("S01 GarleliaUtils2 sSFA tablet 7"));
    }

    @Test
    public void getBluetoothPairedDevicesListsEachOrFails() throws Exception {
        host = new CordovaHost();
        assertTrue(host.call(SERVICE, "getBluetoothPairedDevices").contains("F09 GarleliaUtils1 s"));

        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        devices.add(pairedDevice("00:11:62:AA:BB:01", "Star Micronics"));
        devices.add(pairedDevice("00:11:62:AA:BB:02", "Headset"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        String result = host.call(SERVICE, "getBluetoothPairedDevices");
        assertTrue(result.contains("{\"name\":\"Star Micronics\",\"macaddress\":\"00:11:62:AA:BB:01\"}"));
        assertTrue(result.contains("{\"name\":\"Headset\",\"macaddress\":\"00:11:62:AA:BB:02\"}"));
    }

    private static BluetoothDevice pairedDevice(String mac, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        return device;
    }
}
