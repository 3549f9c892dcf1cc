/*
 * Displays either an error report or a plain message and handles its commands through Gmobi's
 * singleton. Only the ErrorReport constructor adds Send or Back, chosen by the report's sendHint,
 * so error is non-null whenever Send is pressed. Send and Back clear Gmobi.errorShow so that a
 * later error can be shown again. The two string constructors offer only Exit, which leaves
 * errorShow set.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import net.lorvezo.gmobi.Gmobi;

public final class ResponseScreen extends Form implements CommandListener {
	public StringItem messageItem;
	public ErrorReport error = null;

	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private Command backCommand = new Command("Back", Command.BACK, 2);
	private Command sendCommand = new Command("Send",Command.SCREEN,2);

	public ResponseScreen(ErrorReport error) 
	{

		super("Error information");

		this.error = error;
		
		messageItem = new StringItem("","");
		messageItem.setText("Error has occured: " + error.toString());

		//reports flagged for sending get a Send command, others a Back command
		if (error.sendHint){
			this.addCommand(sendCommand);
		}else{
			this.addCommand(backCommand);
		}

		this.addCommand(exitCommand);

		this.append(messageItem);

		this.setCommandListener(this);
	}

	public ResponseScreen(String servermessage) 
	{
		super("Response from server");

		messageItem = new StringItem("","");
		messageItem.setText("Server response: " + servermessage);

		this.addCommand(exitCommand);

		this.append(messageItem);

		this.setCommandListener(this);
	}

	public ResponseScreen(String servermessage,String title) 
	{
		super(title);

		messageItem = new StringItem("","");
		messageItem.setText(servermessage);

		this.addCommand(exitCommand);

		this.append(messageItem);

		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command==sendCommand){
			Gmobi.getInstance().errorShow=false;
			Gmobi.getInstance().sendErrorXMLToServer(error.toXml());
		}else if (command == backCommand) {
			Gmobi.getInstance().errorShow = false;
			// Back restarts from a new login form rather than the screen shown before the error.
			Gmobi.getInstance().getLoginUI();
		} else if (command == exitCommand) {
			Gmobi.getInstance().exit();
		}
	}
}
