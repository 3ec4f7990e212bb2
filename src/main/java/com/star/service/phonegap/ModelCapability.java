package com.star.service.phonegap;

import com.starmicronics.starioextension.StarIoExt;

public class ModelCapability {

	public static final int SM_T300I_T300_STARPRNT = 17;
	public static final int SM_T400I_STARPRNT = 18;
	public static final int SM_S210I_STARPRNT = 19;
	public static final int SM_S220I_STARPRNT = 20;
	public static final int SM_S230I_STARPRNT = 21;

	// The model's index; any other name is taken as the three-inch SM-T300i
	public static int getModelIndex(String modelName) {
		switch (modelName) {
			case "SM-T400I":
			case "SM_T400I":
				return SM_T400I_STARPRNT;
			case "SM-S210I":
			case "SM_S210I":
				return SM_S210I_STARPRNT;
			case "SM-S220I":
			case "SM_S220I":
				return SM_S220I_STARPRNT;
			case "SM-S230I":
			case "SM_S230I":
				return SM_S230I_STARPRNT;
			default:
				return SM_T300I_T300_STARPRNT;
		}
	}

	public static String getPortSettings(int model) {
		return isStarPrntPortable(model) ? "Portable" : "";
	}

	public static StarIoExt.Emulation getEmulation(int model) {
		return isStarPrntPortable(model) ? StarIoExt.Emulation.StarPRNT : StarIoExt.Emulation.None;
	}

	private static boolean isStarPrntPortable(int model) {
		return model >= SM_T300I_T300_STARPRNT && model <= SM_S230I_STARPRNT;
	}
}
