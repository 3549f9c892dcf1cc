/*
 * Acts as the application's MIDlet and central controller: screens call back into it to switch the
 * display, and it holds the screens it creates. Startup checks a fixed expiry time, then shows the
 * login form. doLogin builds and connects the XMPP session on a background thread, and later calls
 * such as setOnlineStatus and checkEmails use that session. Error reports passed to setResponse
 * sit newest first in a shared vector that showLog hands to the error-log screen. The errorShow
 * flag stops a second error screen from replacing the first until the response screen clears it,
 * and previousScreen records where backScreen returns.
 */
package net.lorvezo.gmobi;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppResources;
import unnamed.ContactsForm;
import unnamed.DataStore;
import unnamed.EntryRegistry;
import unnamed.ErrorLogScreen;
import unnamed.ErrorPoster;
import unnamed.ErrorReport;
import unnamed.LoginForm;
import unnamed.OldChatForm;
import unnamed.OldChatsList;
import unnamed.ChatForm;
import unnamed.ResponseScreen;
import unnamed.RosterItem;
import unnamed.MailForm;
import unnamed.RosterScreen;
import unnamed.SaveChatForm;
import unnamed.SettingsScreen;
import unnamed.StatusForm;
import unnamed.SubscriptionRequestForm;
import unnamed.WaitScreen;
import unnamed.XmppConnection;

public class Gmobi extends MIDlet {
	/**
	 * Null from the start of doLogin until the login thread builds the connection; destroyApp
	 * checks for null before closing it.
	 */
	public XmppConnection session;

	public String username = null;
	public String password = null;

	/**
	 * Set by showSubscribeAlert; while it is true, showRosterList leaves the subscription request
	 * on screen.
	 */
	public boolean subscribeAlert = false;
	/**
	 * Cleared by the Send and Back commands of ResponseScreen; while it is set, showError does
	 * nothing beyond hiding the wait screen.
	 */
	public boolean errorShow = false;

	/**
	 * Error reports, newest at index 0; the vector is created in startApp after the expiry check,
	 * so setResponse relies on startApp having passed that check.
	 */
	private Vector responses;

	private LoginForm loginScreen;
	private RosterScreen rosterScreen;
	private ChatForm chatScreen;
	private StatusForm statusScreen;
	private MailForm emailListScreen;
	private ContactsForm inviteScreen;

	private SubscriptionRequestForm subscribeScreen;
	private ResponseScreen alertScreen;
	private ErrorLogScreen errorLogScreen;
	private SettingsScreen settingsScreen;

	private SaveChatForm saveChatScreen;
	private OldChatsList oldChatsScreen;
	private OldChatForm oldChatScreen;

	/**
	 * Target for backScreen, which casts it to Form or List, so it must be one of the two.
	 */
	private Object previousScreen;

	private WaitScreen waitScreen=null;
	private static Gmobi instance = null;

	public static long startTime;

	public final void startApp() throws MIDletStateChangeException {

		instance= this;
		startTime=System.currentTimeMillis();
		//check if lisenced expired
		if (isExpired()){
			final String warningMessage="Your beta version 0.89.14 has expired. Please check new version from www.app-updates.example.";
			// The expiry path returns before responses is created and before the login form,
			// leaving only this message screen with its Exit command.
			showError(warningMessage,"Expiration");
			return;
		}

		responses = new Vector();

		getLoginUI();
	}

	public void getLoginUI() {
		loginScreen = new LoginForm(this);
		getDisplay().setCurrent(loginScreen);
	}

	public static Gmobi getInstance() {
		return instance;
	}

	public Display getDisplay(){
		return Display.getDisplay(this);
	}

	/**
	 * Compares the current clock with a fixed millisecond timestamp; true only once the clock is
	 * strictly past it.
	 */
	private static boolean isExpired() {
		Date now=new Date();
		long nowTime=now.getTime();

		Date expiry=new Date(1228048135421L);
		long expiryTime=expiry.getTime();

		boolean result=false;

		if (nowTime>expiryTime) result = true;

		return result;
	}

	/**
	 * Stores the credentials on the instance so the anonymous thread can read them, shows a wait
	 * screen, and connects on a separate thread instead of blocking the caller.
	 */
	public void doLogin(String username, String password) {

		this.username = username;
		this.password = password;

		waitScreen = new WaitScreen("Login", "Please wait ...");
		getDisplay().setCurrent(waitScreen);

		session = null;

		new Thread() {
			public void run() {
				try {
					session = new XmppConnection(Gmobi.getGmobi(), Gmobi.this.username, Gmobi.this.password);
					session.connect();
				} catch (Exception e) {
					// Any failure while building or connecting the session is added to the log
					// first, so it shows up in the error log, and then displayed; showError also
					// hides the wait screen.
					ErrorReport error = new ErrorReport("Fatal error! Please close application and try again. Problems with login. ", "Gmobi.doLogin():Exception", e);
					setResponse(error);
					showError(error);
				}
			}
		}.start();
	}

	/**
	 * Records the calling screen so Back from settings returns there.
	 */
	public void settings(Object caller) {
		previousScreen = caller;

		settingsScreen = new SettingsScreen(this);
		getDisplay().setCurrent(settingsScreen);
	}

	/**
	 * Expects waitScreen to have been created already, since its showing flag is read directly.
	 */
	public void showError(final ErrorReport error) {
		if (waitScreen.showing) {
			waitScreen.hide();
		}

		// Only the first error since errorShow was last cleared gets a screen; later reports are
		// not displayed, though callers that also call setResponse keep them in the log.
		if (!errorShow) {
			errorShow = true;
			alertScreen = new ResponseScreen(error);
			AlertType.INFO.playSound(getDisplay());
			getDisplay().setCurrent(alertScreen);
		}
	}

	public void showError(String errorMessage) {
		if (waitScreen != null && waitScreen.showing) {
			waitScreen.hide();
		}

		if (!errorShow) {
			errorShow = true;
			alertScreen = new ResponseScreen(errorMessage);
			AlertType.INFO.playSound(getDisplay());
			getDisplay().setCurrent(alertScreen);
		}
	}
	public void showError(String errorMessage,String title) {
		if (waitScreen != null && waitScreen.showing) {
			waitScreen.hide();
		}

		if (!errorShow) {
			errorShow = true;
			alertScreen = new ResponseScreen(errorMessage,title);
			AlertType.INFO.playSound(getDisplay());
			getDisplay().setCurrent(alertScreen);
		}
	}

	/**
	 * Builds a fresh RosterScreen on each call, but skips it while a subscription request is
	 * showing so that request is not covered.
	 */
	public void showRosterList(){
		if (waitScreen.showing){ waitScreen.hide(); }

		if (!subscribeAlert){
			rosterScreen=new RosterScreen(this);
			getDisplay().setCurrent(rosterScreen);
		}

	}

	public void doChat(String jid){

		chatScreen=ChatForm.open(jid);
		chatScreen.showMessages(false,jid);
		getDisplay().setCurrent(chatScreen);
	}

	/**
	 * Marks the jid's roster entry pending (display code 4) and stores it back in the registry;
	 * expects the registry to hold an entry for jid, since the item is used directly.
	 */
	public void showConversation(String jid,boolean newMessage) {

		chatScreen=ChatForm.open(jid);
		chatScreen.showMessages(newMessage, jid);

		RosterItem item = EntryRegistry.getInstance().getEntry(jid);
		item.markPending();
		EntryRegistry.getInstance().putEntry(jid, item);

		//play a sound when the flag is not set and sound is switched on
		if (!newMessage) {
			if (AppResources.getInstance().getSound().equals("true")) {
				AlertType.INFO.playSound(getDisplay());
			}
		}

		getDisplay().setCurrent(chatScreen);
		// Comes after setCurrent so the focus lands on the input field of the chat form now shown.
		getDisplay().setCurrentItem(chatScreen.inputField);

	}

	public void showStatusUI() {
		if (statusScreen == null) {
			statusScreen = new StatusForm(this);
		}
		getDisplay().setCurrent(statusScreen);
	}

	/**
	 * Sends presence over the session, so it needs a completed login, then returns to the roster
	 * screen.
	 */
	public void setOnlineStatus(String presence, String status) {
		session.sendPresence(presence, status);
		getDisplay().setCurrent(rosterScreen);
	}

	public void checkEmails() {
		session.sendDiscoInfo();
	}

	/**
	 * Builds a modal alert with icon index 5 from the app resources; the FOREVER timeout keeps it
	 * up until the user dismisses it, and the vibration lasts 1000 ms.
	 */
	public void showEmailAlert(int alerts) {
		Image ico = AppResources.getInstance().getIcon(5);

		String text = "You have " + alerts + " unread emails!";
		Alert alert = new Alert("New email", text, ico, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);

		AlertType.INFO.playSound(getDisplay());
		getDisplay().vibrate(1000);
		getDisplay().setCurrent(alert);
	}

	public void showInviteUI() {
		if (inviteScreen == null) {
			inviteScreen = new ContactsForm(this);
		}

		getDisplay().setCurrent(inviteScreen);
	}

	/**
	 * Sets subscribeAlert before showing the request, which from then on stops showRosterList from
	 * replacing the display.
	 */
	public void showSubscribeAlert(String fromStr) {
		subscribeAlert = true;
		subscribeScreen = new SubscriptionRequestForm(this, fromStr);

		AlertType.INFO.playSound(getDisplay());
		getDisplay().setCurrent(subscribeScreen);
	}

	/**
	 * The mail list opens only when the stored alert count is positive; otherwise an alert reports
	 * that count instead.
	 */
	public void showEmails(){
		if (DataStore.getInstance().getAlertCount()>0){
			emailListScreen=MailForm.getInstance();
			getDisplay().setCurrent(emailListScreen);
		}else{
			showEmailAlert(DataStore.getInstance().getAlertCount());
		}

	}

	public void exit() {
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserting at index 0 keeps the log newest first: with three reports, ErrorLogScreen labels
	 * them #3, #2, #1 from top to bottom, #3 being the newest.
	 */
	public void setResponse(ErrorReport error) {
		responses.insertElementAt(error, 0);
	}

	/**
	 * Back from the save screen returns to the current chat form.
	 */
	public void saveChat(String chatName) {
		previousScreen = chatScreen;

		saveChatScreen = new SaveChatForm(this, chatName);
		getDisplay().setCurrent(saveChatScreen);
	}

	public void saveChatToDB(String chatName, String chatContent) {
		DataStore.getInstance().setSetting(chatName, chatContent);
	}

	public void showOldChats() {
		previousScreen = rosterScreen;

		oldChatsScreen = new OldChatsList(this);
		getDisplay().setCurrent(oldChatsScreen);
	}

	/**
	 * Back from a stored chat returns to the list of stored chats.
	 */
	public void readOldChat(String chatName) {
		previousScreen = oldChatsScreen;

		oldChatScreen = new OldChatForm(chatName, this);
		getDisplay().setCurrent(oldChatScreen);
	}

	public void showLog(Object caller) {
		previousScreen = caller;

		errorLogScreen = new ErrorLogScreen(this);
		errorLogScreen.setErrors(responses);
		getDisplay().setCurrent(errorLogScreen);
	}

	/**
	 * Persists preferences and settings first, so they are written even if closing the session or
	 * shutting down the error poster throws afterward; notifyDestroyed then tells the platform the
	 * MIDlet has finished.
	 */
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		AppResources.getInstance().savePrefs();
		DataStore.getInstance().saveSettings();

		if (waitScreen != null && waitScreen.showing){
			waitScreen.hide();
		}

		if (session != null) {
			session.close();
		}
		ErrorPoster.getInstance().shutdown();
		notifyDestroyed();
	}

	public final void pauseApp() {}

	/**
	 * A LoginForm is rebuilt through getLoginUI rather than reshown, any other Form is reshown as
	 * it is, and anything that is not a Form is cast to List.
	 */
	public void backScreen() {
		if (previousScreen instanceof Form) {
			if (previousScreen instanceof LoginForm) {
				getLoginUI();
			} else {
				getDisplay().setCurrent((Form) previousScreen);
			}
		} else {
			getDisplay().setCurrent((List) previousScreen);
		}
	}
	/**
	 * Shows a wait screen and hands the XML to ErrorPoster; a failure here is shown through
	 * showError but not added to the log.
	 */
	public void sendErrorXMLToServer(final String xml) {
		try {
			waitScreen = new WaitScreen("Sending data", "Please wait ...");
			getDisplay().setCurrent(waitScreen);

			ErrorPoster.getInstance().post(xml);
		}
		catch (Exception e) {
			System.out.println("sendErrorXMLToServer():Exception=" + e);
			final String warningMessage = "Fatal error! Please close application and try again. Problems with sending error to server. ";
			showError(new ErrorReport(warningMessage, "Gmobi.sendErrorXMLToServer():Exception", e));
		}
	}

	/**
	 * Same as getInstance; null until startApp runs.
	 */
	public static Gmobi getGmobi(){
		return instance;
	}
}
