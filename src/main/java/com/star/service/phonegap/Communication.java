package com.star.service.phonegap;

import android.content.Context;

import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.nio.charset.Charset;

public class Communication {

	public enum Result {
		Success,
		ErrorUnknown,
		ErrorOpenPort,
		ErrorBeginCheckedBlock,
		ErrorEndCheckedBlock,
		ErrorReadPort,
		ErrorWritePort,
	}

	// Builds the receipt: the text in the code page of its language ("el" is Greek), then a cut
	public static byte[] createData(StarIoExt.Emulation emulation, Context context, String data, String language) {
		ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);

		builder.beginDocument();

		if ("el".equals(language)) {
			builder.appendCodePage(ICommandBuilder.CodePageType.CP928);
			builder.append(data.getBytes(Charset.forName("ISO-8859-7")));
		} else {
			builder.appendCodePage(ICommandBuilder.CodePageType.CP1252);
			builder.append(data.getBytes(Charset.forName("windows-1252")));
		}

		builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);

		builder.endDocument();

		return builder.getCommands();
	}
}
