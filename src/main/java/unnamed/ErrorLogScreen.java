/*
 * Shows the error reports collected by Gmobi as one text block and can send them to a server as
 * XML. setErrors must run before the screen is used, because it both fills the text and keeps the
 * vector that buildReport walks later; Gmobi.showLog calls it right after construction. Back
 * returns through Gmobi.backScreen, and Exit ends the application.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import net.lorvezo.gmobi.Gmobi;

public final class ErrorLogScreen extends Form implements CommandListener {
	public Command backCommand = new Command("Back", Command.BACK, 1);
	public Command exitCommand = new Command("Exit", Command.EXIT, 3);
	public StringItem	logItem;
	private Command sendCommand=new Command("Send",Command.SCREEN,2);

	private Gmobi gmobi;
	/**
	 * Null until setErrors runs; buildErrorList reads it when Send is pressed.
	 */
	public Vector errors = null;

	public ErrorLogScreen(Gmobi gmobi) {
		super("Error log");

		this.gmobi = gmobi;

		this.addCommand(backCommand);
		this.addCommand(exitCommand);
		this.addCommand(sendCommand);

		logItem = new StringItem("Log:",null);
		this.append(logItem);

		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			gmobi.backScreen();
		}
		if (command == sendCommand) {
			gmobi.sendErrorXMLToServer(buildReport());
		}

		if (command==exitCommand){
			gmobi.exit();
		}
	}

	public void setErrors(Vector errors) {
		this.errors = errors;

		StringBuffer result=new StringBuffer();

		Enumeration elements=errors.elements();
		// Numbering counts down from the size because the vector is newest first: with two
		// reports, the newest is labelled #2 and the oldest #1.
		int seqNo=errors.size();


		while (elements.hasMoreElements()) {
			ErrorReport error=(ErrorReport)elements.nextElement();
			result.append("Error #");
			result.append(seqNo);
			result.append(" :");
			result.append("\n");
			result.append(error.toString());
			result.append("\n");
			result.append("   -------------------------- ");
			result.append("\n");
			seqNo--;
		}

		logItem.setText(result.toString());
	}

	/**
	 * Wraps the application name, version and the microedition.platform property around the flat
	 * error list; a null platform property is appended as the text null.
	 */
	private String buildReport() {
		StringBuffer xml=new StringBuffer();

		xml.append("<errorinfo>");

		xml.append("<application>");
		xml.append("Gmobi");
		xml.append("</application>");

		xml.append("<version>");
		xml.append("0.89.14");
		xml.append("</version>");

		xml.append("<platform>");
		xml.append(System.getProperty("microedition.platform"));
		xml.append("</platform>");

		xml.append("<errors>");
		xml.append(buildErrorList());
		xml.append("</errors>");

		xml.append("</errorinfo>");
		
		return xml.toString();
	}

	/**
	 * Uses the same countdown numbering as setErrors but on one line, with a comma separator after
	 * each report, the last one included.
	 */
	private String buildErrorList() {
		StringBuffer buffer=new StringBuffer();

		Enumeration errorEnum=errors.elements();
		
		int seqNo=errors.size();

		while (errorEnum.hasMoreElements()) {
			ErrorReport error=(ErrorReport)errorEnum.nextElement();
			buffer.append("Error #");
			buffer.append(seqNo);
			buffer.append(" :");
			buffer.append(error.toString());
			buffer.append(" , ");
			seqNo--;
		}

		return buffer.toString();
	}
}
