package com.rj.common.io;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;

/**
 * Adapts files under a root directory to this installation, e.g. after
 * DownloadGUIFilesFromServerUtility copied the server's GUI files in. The XML file lists the changes:
 *
 *   <ChangeDynamicParms>
 *     <Change><File>conf/ConfigGUI.xml</File><From>/opt/server/</From><To>$RootDir$</To></Change>
 *   </ChangeDynamicParms>
 *
 * Each Change replaces every From text in File (relative to the root directory) by To, where
 * $RootDir$ stands for the root directory.
 */
public class ChangeDynamicParms {
	public static void main(String[] args) {
		if (args.length != 2) {
			System.out.println("Format:ChangeDynamicParms ChangeDynamicParms.xml RootDir");
			return;
		}
		Document changes = new Document(new File(args[0]));
		for (XmlElement change : changes.getElements("Change")) {
			String file = PathUtil.normalize(args[1] + "/" + change.getText(changes, "File", null));
			String to = change.getText(changes, "To", "").replace("$RootDir$", args[1]);
			FileUtil.writeFile(file, FileUtil.readFile(file).replace(change.getText(changes, "From", null), to));
		}
	}
}
