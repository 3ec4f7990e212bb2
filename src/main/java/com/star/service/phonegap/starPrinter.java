/*
 * Lets a web page find, check and print to Bluetooth receipt printers through the StarIO library.
 * execute sends each action name to a method. Printing and searching run as AsyncTasks, whose
 * onPostExecute sends the reply on the UI thread. connect and disconnect open and release a port
 * on the thread that called execute. Every port call uses a fixed "BT:" port name, plus the
 * settings and emulation that ModelCapability picks from the model name given by JavaScript.
 * mContext, captured in initialize, is shared by all of them.
 */
package com.star.service.phonegap;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.StarIoExt;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class starPrinter extends CordovaPlugin {
	
	protected StarIoExt.CharacterCode mCharacterCode;
	protected String mLanguageCode;
	
	private boolean mIsForeground;	
	
	private String mScalePaperSizeStr;
	private String mPaperSizeStr;
	private int mPaperSize;
	private int mLanguage;
	
	Context mContext;
	
	public static final int PAPER_SIZE_TWO_INCH = 384;				// Unit : dot
	public static final int PAPER_SIZE_THREE_INCH = 576;			// Unit : dot
	public static final int PAPER_SIZE_FOUR_INCH = 832;				// Unit : dot
	
	/**
	 * These per-line character counts are what SearchTask reports to JavaScript as reclinechars.
	 */
	public static final int PAPER_SIZE_TWO_INCH_CHAR = 32;			// Unit : byte
	public static final int PAPER_SIZE_THREE_INCH_CHAR = 48;		// Unit : byte
	public static final int PAPER_SIZE_FOUR_INCH_CHAR = 69;			// Unit : byte

	/**
	 * Runs once when Cordova loads the plugin; the context kept here is what every port open and
	 * search below hands to StarIO.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		Log.d("star-plugin", "Discovery plugin initializing");

		// webview is an object that represents the browser, get the context from it
		mContext = webView.getContext();

	}

	/**
	 * Arguments are read by position and getString throws JSONException for a missing index, so
	 * printData needs data, name, MAC address and language in that order. Returning false tells
	 * Cordova the action is unknown.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("coolMethod")) {
			String message = args.getString(0);
			this.coolMethod(message, callbackContext);
			return true;
		} else if (action.equals("findPrinter")) {
			String name = args.getString(0);
			this.searchForPrinter (name, callbackContext);
			return true;
		} else if (action.equals("printData")) {
			String data = args.getString(0);
			String name = args.getString(1);
			String macaddress = args.getString(2);
			String language = args.getString(3);
			this.printData (data, name, macaddress, language, callbackContext);

			return true;
		} else if (action.equals("connect")) {
			String name = args.getString(0);
			this.connect(name, callbackContext);

			return true;
		} else if (action.equals("disconnect")) {
			String name = args.getString(0);
			this.disconnect(name, callbackContext);

			return true;
		}
		return false;
	}

	/**
	 * Echoes the first argument back; a null or empty string goes to the error callback instead.
	 */
	private void coolMethod(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}


	/*******************************************************************************************************************/
	/* PRINTING */

	private void printData(String data, String name, String macAddress, String language, CallbackContext callbackContext) throws JSONException {
		// The port name, the model's port settings, the data and the language travel in one
		// JSONObject, which PrintTask reads back on its worker thread. Empty data is rejected
		// before any port is touched.
		JSONObject printJob = new JSONObject();

		if (data != null && data.length() > 0) {
			printJob.put("PortName", "BT:Star Micronics");
			printJob.put("PortSettings", getPortSettings(name));
			printJob.put("data", data);
			printJob.put("language", language);

			new PrintTask(data, name, callbackContext).execute(printJob);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	/**
	 * Wraps the write in a checked block so printer status is read before and after it. result is
	 * moved to the next error code before each step, so a throw from writePort returns
	 * ErrorWritePort and a throw from getPort returns ErrorOpenPort. Bad statuses are raised as
	 * exceptions so they reach the same catch.
	 */
	public static Communication.Result sendCommands(byte[] commands, String portName, String portSettings, int timeout, Context context) {
		Communication.Result result = Communication.Result.ErrorUnknown;

		StarIOPort port = null;
		try {
			result = Communication.Result.ErrorOpenPort;
			port = StarIOPort.getPort(portName, portSettings, timeout, context);

			result = Communication.Result.ErrorBeginCheckedBlock;
			StarPrinterStatus status = port.beginCheckedBlock();
			// This is the status before anything is written; offline here returns
			// ErrorBeginCheckedBlock.
			if (status.offline) {
				throw new StarIOPortException("A printer is offline");
			}

			result = Communication.Result.ErrorWritePort;
			port.writePort(commands, 0, commands.length);

			result = Communication.Result.ErrorEndCheckedBlock;
			// Bounds the wait for the printer to finish the job at 30000 ms, separate from the
			// open timeout the caller passes.
			port.setEndCheckedBlockTimeoutMillis(30000);
			status = port.endCheckedBlock();

			// Checked in this order, so an open cover is reported even when paper is also empty;
			// all three return ErrorEndCheckedBlock.
			if (status.coverOpen) {
				throw new StarIOPortException("Printer cover is open");
			} else if (status.receiptPaperEmpty) {
				throw new StarIOPortException("Receipt paper is empty");
			} else if (status.offline) {
				throw new StarIOPortException("Printer is offline");
			}

			return Communication.Result.Success;
		} catch (StarIOPortException e) {
			// result holds the step that failed
			return result;
		} finally {
			// Runs on every path once getPort succeeded, so the port is always given back; a
			// failure while releasing is ignored and does not change the returned code.
			if (port != null) {
				try {
					StarIOPort.releasePort(port);
				} catch (StarIOPortException e) {
				}
			}
		}
	}

	private class PrintTask extends AsyncTask<JSONObject, Void, Communication.Result> {
		private final CallbackContext callbackContext;
		private final String data;
		private final String modelName;
		private boolean mIsPrint;
		private List<PortInfo> mPortList;

		PrintTask(String data, String modelName, CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
			this.data = data;
			this.modelName = modelName;
		}

		@Override
		protected Communication.Result doInBackground(JSONObject... params) {
			// Fallbacks if a key is missing: empty data and language "el". The JSONException is
			// only logged, so the task still goes on to build commands.
			String data = "";
			String language = "el";
			JSONObject printJob = params[0];

			try {
				data = printJob.getString("data");
				language = printJob.getString("language");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StarIoExt.Emulation emulation = getModelEmulation(modelName);

			mIsPrint = true;

			// Turns the text into printer commands for the model's emulation and the requested
			// language.
			byte[] commands = Communication.createData(emulation, mContext, data, language);

			// A null command array ends the task as Success without opening a port.
			if (commands == null)
				return Communication.Result.Success;

			Communication.Result result = Communication.Result.ErrorUnknown;
			try {
				// 10000 ms is the open timeout; a missing PortName or PortSettings leaves result
				// at ErrorUnknown.
				result = sendCommands(commands, printJob.getString("PortName"), printJob.getString("PortSettings"), 10000, mContext);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Communication.Result result) {
			String message = "";

			// Any result not listed, such as ErrorUnknown, gets the default message.
			switch (result) {
				case Success:
					message = "Success!";
					break;
				case ErrorOpenPort:
					message = "Fail to openPort";
					break;
				case ErrorBeginCheckedBlock:
					message = "Printer is offline (beginCheckedBlock)";
					break;
				case ErrorEndCheckedBlock:
					message = "Printer is offline (endCheckedBlock)";
					break;
				case ErrorReadPort:
					message = "Read port error (readPort)";
					break;
				case ErrorWritePort:
					message = "Write port error (writePort)";
					break;
				default:
					message = "Unknown error";
					break;
			}

			// Only Success gives status OK. keepCallback leaves the JavaScript callback
			// registered, so the same callback can receive later replies.
			PluginResult pluginResult = new PluginResult(result == Communication.Result.Success ? PluginResult.Status.OK : PluginResult.Status.ERROR, "print message : " + message);
			pluginResult.setKeepCallback(true);

			callbackContext.sendPluginResult(pluginResult);
		}
	}


	/*******************************************************************************************************************/
	/* SEARCHING */

	private class SearchTask extends AsyncTask<String, Void, Void> {
		private final CallbackContext callbackContext;
		private final String modelName;
		private List<PortInfo> mPortList;

		SearchTask(String modelName, CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
			this.modelName = modelName;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// A search failure becomes an empty list, so onPostExecute still replies, with
				// "[]".
				mPortList = StarIOPort.searchPrinter("BT:", mContext);
			} catch (StarIOPortException e) {
				mPortList = new ArrayList<PortInfo>();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			PluginResult pluginResult;

			// Every found port is labelled with the model name the caller passed and that model's
			// width, not with data read from the PortInfo.
			int reclinechars = getModelReclineChars (modelName);
			ArrayList<JSONObject> foundPrinters = new ArrayList<JSONObject>();

			for (PortInfo info : mPortList) {
				addItem(info);

				JSONObject printerJson = new JSONObject();
				try {

					printerJson.put("name", modelName);
					printerJson.put("macaddress", info.getMacAddress());
					printerJson.put("reclinechars", reclinechars);

					foundPrinters.add(printerJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// ArrayList.toString joins each object's JSON text inside square brackets with ", ",
			// so JavaScript gets a JSON array string with one object (name, macaddress,
			// reclinechars) per port.
			pluginResult = new PluginResult(PluginResult.Status.OK, foundPrinters.toString());
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);

		}

		/**
		 * Both hyphen and underscore spellings match. Any unlisted name falls back to 48
		 * characters, and a null name throws NullPointerException because a String switch calls
		 * hashCode.
		 */
		private int getModelReclineChars(String modelName) {
			int chars = PAPER_SIZE_THREE_INCH_CHAR;

			switch (modelName) {
				case "SM-T300":
				case "SM_T300":
				case "SM-T300I":
				case "SM_T300I":
					chars = PAPER_SIZE_THREE_INCH_CHAR;
					break;
				case "SM-T400I":
				case "SM_T400I":
					chars = PAPER_SIZE_FOUR_INCH_CHAR;
					break;
				case "SM-S210I":
				case "SM_S210I":
					chars = PAPER_SIZE_TWO_INCH_CHAR;
					break;
				case "SM-S220I":
				case "SM_S220I":
					chars = PAPER_SIZE_TWO_INCH_CHAR;
					break;
				case "SM-S230I":
				case "SM_S230I":
					chars = PAPER_SIZE_TWO_INCH_CHAR;
					break;
			}

			return chars;
		}

		private void addItem(PortInfo info) {
			String model, port, macAddress;
			if (info.getPortName().startsWith("BT:")) {
				String temp = info.getPortName().substring(3);

				port = temp;
				macAddress = info.getMacAddress();
			}
			else {
				model = info.getModelName();
				port = info.getPortName();
				macAddress = info.getMacAddress();
			}

			String settings = ModelCapability.getPortSettings(ModelCapability.SM_T300I_T300_STARPRNT);

			StarIoExt.Emulation emulation = ModelCapability.getEmulation(ModelCapability.SM_T300I_T300_STARPRNT);

		}

	}

	/**
	 * Returns at once; the reply arrives through callbackContext when SearchTask finishes.
	 */
	public void searchForPrinter(String modelName, CallbackContext callbackContext) {
		new SearchTask(modelName, callbackContext).execute("BT:");
	}

	/*******************************************************************************************************************/
	/* CONNECTING */

	private void connect(String name, CallbackContext callbackContext) {
		// Opens the port only to probe it. A status of zero raw bytes is reported as offline and
		// anything else as online; the port is released in finally either way.
		String portName = "BT:Star Micronics";

		String portSettings = getPortSettings(name);

		StarIOPort port = null;
		try {
			// This blocks the calling thread while the port opens, bounded by the 10000 ms
			// timeout.
			port = StarIOPort.getPort(portName, portSettings, 10000, mContext);

			if(port.retreiveStatus().rawLength == 0) {
				callbackContext.error("A printer is offline");
			} else {
				callbackContext.success("A printer is online");
			}

		} catch (StarIOPortException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		} finally {
			if (port != null) {
				try {
					StarIOPort.releasePort(port);
				} catch (StarIOPortException e) {
				}
			}
		}
	}

	private void disconnect(String name, CallbackContext callbackContext) {
		String portName = "BT:Star Micronics";

		String portSettings = getPortSettings(name);

		StarIOPort port = null;
		try {
			// If getPort throws, port stays null, so only the error reply is sent; the success
			// reply goes out only after releasePort returns.
			port = StarIOPort.getPort(portName, portSettings, 10000, mContext);

			if(port.retreiveStatus().rawLength == 0) {
				callbackContext.error("A printer is offline");
			}

		} catch (StarIOPortException e) {
			callbackContext.error(e.getMessage());
		} finally {
			if (port != null) {
				try {
					StarIOPort.releasePort(port);

					callbackContext.success("disconnect success");

				} catch (StarIOPortException e) {
				}
			}
		}
	}

	private void findPrinter(CallbackContext callbackContext) {
		// Searches on Cordova's thread pool instead of an AsyncTask. It sends one success call per
		// MAC address, then a summary message.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				List<PortInfo> ports;
				try {
					ports = StarIOPort.searchPrinter("BT:", mContext);
				} catch (StarIOPortException e) {
					ports = new ArrayList<PortInfo>();
				}

				for (PortInfo port : ports) {
					callbackContext.success("printer : " + port.getMacAddress());
				}

				if (ports.size() != 0) {
					callbackContext.success("star printer found");
				}
				else {
					callbackContext.success("no star printer found");
				}
			}
		});
	}

	private String getPortSettings(String modelName) {
		// The model name is mapped to a ModelCapability index first; getModelEmulation uses the
		// same index to choose the emulation.
		int index = ModelCapability.getModelIndex(modelName);
		return ModelCapability.getPortSettings(index);
	}

	private StarIoExt.Emulation getModelEmulation(String modelName) {
		int index = ModelCapability.getModelIndex(modelName);
		return ModelCapability.getEmulation(index);
	}
}
