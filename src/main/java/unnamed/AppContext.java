/*
 * Central controller of the application: it receives request arrays through dispatch, whose
 * element 0 is a Short code, and turns each into screen changes, sign-in, reconnect or session
 * calls on the Session held in connectionManager. The static state value chooses which screen
 * getScreen builds, and handleCommand reads it to decide what each command means. Call order
 * matters: the constructor registers the object as AppBase.current and instance, getStateCode
 * seeds startArgs, and initialize must create connectionManager before loadScreen, dismiss or the
 * login paths use it. Form-factor changes from the system listener swap the static screen
 * dimensions and navigation mode.
 */
package unnamed;

import com.sprintpcs.util.SystemEventListener;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Acts as the listener and callback for every form it creates with this, so commands from the
 * login, progress, dialog and idle forms all arrive in handleCommand.
 */
public final class AppContext extends AppBase implements ScreenCallback, CommandListener, Runnable, SystemEventListener
{
    /**
     * Starts as the closed layout; getNextState and systemEvent overwrite it with the reported
     * form factor.
     */
    public static String formFactor = "CLOSED";
    public static boolean openFormFactor = false;
    /**
     * 220 by 176 in the closed layout, swapped to 176 by 220 when the form factor is OPEN.
     */
    public static int screenWidth = 220;
    public static int screenHeight = 176;
    private FormScreen progressForm;
    public static String title;
    public FolderListScreen mainScreen;
    private FormItem progressItem;
    private FormItem progressField;
    public ScreenManager screenManager;
    public SharedState launchMode;
    /**
     * Set in the constructor; the static helpers showDialog and showTimedAlert go through it, so
     * they need an AppContext to exist first.
     */
    public static AppContext instance;
    /**
     * These commands are null until initialize(true) runs; setIdle later replaces confirmCommand
     * with a new instance each time.
     */
    private static Command closeCommand;
    private static Command helpCommand;
    public static Command exitCommand;
    public static Command confirmCommand;
    public static Command cancelCommand;
    public Session connectionManager;
    public FlagFormat flagFormat;
    private ServerChoiceScreen serverChoice;
    public Command nextCommand;
    public Command refreshCommand;
    private Hashtable properties;
    /**
     * The sign-in request stored by dispatch for codes 1 and 16388, or the dialog request rebuilt
     * in the code 2/10 branch; resetScreen reads element 5 and the cancel command reads element 6.
     */
    private Object[] savedArgs;
    /**
     * The startup request of code 6; element 1 is dispatched when a saved session is restored and
     * element 2 when it is not.
     */
    private Object[] lastMessage;
    /**
     * Set by onResume for network type 1 when no auto sign-in happens; the next code 5 request
     * consumes it once to show a status dialog instead of the login screen.
     */
    private boolean pendingReload;
    /**
     * Screen selector shared by getScreen, dismiss and handleCommand: 1 login, 2 and 4 progress, 7
     * server choice, 6 text dialog, 10 sign-in prompt, 11 history, 12 main form; any value
     * getScreen does not match is forced to 3, the folder list.
     */
    public static int state = 0;
    public static int pendingFlag = 0;
    
    /**
     * Registers this object as both instance and AppBase.current, so later
     * AppBase.current.dispatch and switchTo calls route back here; the Session is not created here
     * but in initialize.
     */
    public AppContext( final Display display, final MIDlet midlet ) {
        mainScreen = null;
        screenManager = null;
        launchMode = null;
        flagFormat = null;
        serverChoice = null;
        pendingReload = false;

        super.display = display;
        AppContext.instance = this;
        AppBase.midlet = midlet;
        AppBase.current = this;
        this.screenManager = new ScreenManager();
        this.launchMode = AppConfig.getInstance();
        this.properties = new Hashtable();
    }

    /**
     * Requires connectionManager and lastMessage to be set, which dispatch code 6 does before
     * calling. With startup true it shows the base form and answers by dispatching lastMessage
     * entries; with startup false a missing session falls back to tryAutoSignIn.
     */
    public final void loadScreen( final boolean startup ) {
        if ( startup ) {
            AppConfig.isNetworkType2();
            StringUtil.clearCache();
            final FormScreen baseForm = createBaseForm( this );
            AppBase.current.switchTo( baseForm, this );
        }
        // A restored session moves to the main state 3; setting 132 then chooses between
        // reconnecting now and dispatching lastMessage[1].
        if ( this.connectionManager.restoreSession()) {
            AppContext.state = 3;
            if ( AppConfig.getBoolSetting( (short)132 )) {
                this.connectionManager.reconnecting = true;
                this.startReconnect();
                if ( startup ) {
                    // dismiss compares the stored last-activity time with the clock, so it may
                    // clear reconnecting again and replace the progress screen with getScreen().
                    this.dismiss();
                }
            }
            else {
                this.connectionManager.reconnecting = false;
                if ( startup ) {
                    AppBase.current.dispatch( (Object[])this.lastMessage[1] );
                }
            }
        }
        else {
            this.connectionManager.reconnecting = false;
            // Clearing setting 3 means the next code 6 startup finds it empty and dispatches its
            // element 2 instead of loading a session.
            AppConfig.setSetting( (short)3, null );
            if ( startup ) {
                AppBase.current.dispatch( (Object[])this.lastMessage[2] );
            }
            else {
                this.tryAutoSignIn();
            }
        }
        this.refreshState();
    }

    /**
     * Reads the saved user data and determines if the user should be signed in automatically.
     * The stored credentials and the auto-signin requirements
     * must all be satisfied.
     * @return true if the sign-on process has been initiated.
     */
    private boolean tryAutoSignIn() {
        boolean initiated = false;
        // All four checks must hold: setting 124 on, settings 101 and 102 non-empty, and setting
        // 127 not 1; choosing the refresh command stores 1 there, which blocks auto sign-in until
        // the next command stores 2.
        if (AppConfig.getBoolSetting((short)124) && !StringUtil.isEmpty(AppConfig.getSetting((short)101)) &&
                !StringUtil.isEmpty(AppConfig.getSetting((short)102)) && AppConfig.getIntSetting((short)127) != 1) {
            this.connectionManager.login(AppConfig.getSetting((short)102));
            initiated = true;
        }
        return initiated;
    }

    /**
     * The progress screen must be built before updateProgress, because updateProgress does nothing
     * while progressItem is null; the roster request is tagged 673 and its results come back
     * through the callback methods.
     */
    private void startReconnect() {
        final InfoScreen progressScreen = createProgressScreen( Strings.get( 1096 ), false );
        this.updateProgress( 50, Strings.get( 1095 ));
        AppBase.current.switchTo( progressScreen, this );
        this.connectionManager.requestRosterFor( null, this.connectionManager, 673 );
    }
    
    public final void onPause() {
        // A resident launch keeps the connection and the application running when paused.
        if ( this.launchMode.isResident()) {
            return;
        }
        if ( AppBase.midlet != null ) {
            // Disconnects when the session is either not signed in or still active, then
            // terminates the application.
            if ( this.connectionManager != null && ( !this.connectionManager.isSignedIn() || this.connectionManager.isActive())) {
                this.connectionManager.disconnect();
            }
            AppBase.current.terminate();
        }
    }

    /**
     * Clearing mainScreen makes the next getScreen or dispatch branch build a fresh
     * FolderListScreen.
     */
    public final void releaseMainScreen() {
        if ( this.mainScreen != null ) {
            Prefs.release( this.mainScreen );
            if ( this.screenManager != null ) {
                this.screenManager.reset();
            }
            this.mainScreen = null;
        }
    }
    
    /**
     * The argument is not consulted; only the launch mode decides.
     */
    public final boolean isSwitchAllowed( final AppBase appBase ) {
        return this.launchMode.allowsSwitch();
    }
    
    public final void refreshState() {
        if ( !this.launchMode.isResident()) {
            return;
        }
        final int intSetting;
        // Maps setting 7 to a code: 0 gives 0, 1 gives 1, 2 gives 3, 3 gives 4, anything else
        // gives -1; for example setting 7 equal to 2 yields 3.
        int n = (intSetting = AppConfig.getIntSetting( (short)7)) != 0 ? ( (intSetting == 1) ? 1 : ( (intSetting == 2) ? 3 : ( (intSetting == 3) ? 4 : -1))) : 0;
        // Without a signed-in session the code is forced to -1 whatever setting 7 holds.
        if ( this.connectionManager == null ||  !this.connectionManager.isSignedIn() ) {
            n = -1;
        }
        if ( n >= 0 ) {
            AppConfig.getIntSetting( (short)106 );
        }
        if ( ConversationStore.getUnreadCount() > 0 || ConversationStore.getPendingCount() > 0 ) {
            AppConfig.getIntSetting( (short)106 );
            return;
        }
        AppConfig.getIntSetting( (short)106 );
    }
    
    public final void redraw() {
        try {
			// Stores the last activity time as text in setting 41, which dismiss parses to decide
			// on reconnecting; any exception leaves the previous value in place.
			AppConfig.setSetting( (short) 41, String.valueOf( AppBase.current.getLastActivity()));
		}
		catch (final Exception ex) {
        	return;
		}
    }
    
    /**
     * Ignores the second argument and shows the screen through ScreenRenderer directly.
     */
    public final void switchTo( final InfoScreen infoScreen, final AppBase appBase ) {
        ScreenRenderer.show( infoScreen );
    }
    
    public final void handleCommand( final Command command, final Item item, final FormScreen formScreen ) {
        // exitCommand is only added by showDialog, which also sets the static title used here to
        // look up the display name.
        if ( command == AppContext.exitCommand ) {
            AppBase.current.dispatch( AppBase.packTextRequest( title, this.connectionManager.buddyList.getDisplayName( title ), false, false, AppBase.packDisplayRequest(this )));
            return;
        }
        // Outside state 6 these commands simply re-show the current screen; in the dialog state
        // the request saved in the form's tag becomes startArgs again before the exit request.
        if ( command == AppContext.closeCommand || command == AppContext.helpCommand || command == FormScreen.closeCommand) {
            if ( AppContext.state != 6 ) {
                this.dismiss();
                return;
            }
            final Object[] args;
            if ((args = (Object[])formScreen.tag) != null ) {
                this.startArgs = args;
            }
            AppBase.current.requestExit();
        }
        else {
            // The select command appears on progress screens built with their flag set, as in
            // state 2, so pressing it cancels the sign-in through a logout request.
            if ( command == FormScreen.selectCommand ) {
                this.connectionManager.requestLogout();
                return;
            }
            // In state 12 the dismiss command belongs to the main form built for code 12, and
            // element 1 of that request says where to go next.
            if ( AppContext.state == 12 && command == FormScreen.dismissCommand ) {
                AppBase.current.dispatch( (Object[])super.startArgs[1] );
            }
            else if ( command == FormScreen.dismissCommand ) {
                if ( AppContext.state == 1 ) {
                    AppBase.current.dispatch( AppBase.packCloseRequest());
                    return;
                }
                // getScreen has side effects in its default branch (state 3 and a new main
                // screen), and dismiss calls it again before showing the result.
                instance.getScreen();
                this.dismiss();
            }
            else if ( command == AppContext.cancelCommand ) {
                // cancelCommand is attached by showAlert; element 6 of the saved sign-in request
                // is the follow-up after the user acknowledges a failure.
                AppBase.current.dispatch( (Object[])this.savedArgs[6] );
            }
            else if ( command == this.nextCommand ) {
                AppConfig.setIntSetting( (short)127, 2 );
                final String setting = AppConfig.getSetting( (short)101 );
                final String s = AppConfig.networkNames[AppConfig.getIntSetting( (short)106 )];
                final Object[] emptyRequest = AppBase.packEmptyRequest();
                final String localize = Strings.format( 1006, new String[] { setting } );
                final AlertType confirmation = AlertType.CONFIRMATION;
                final Object[] packDisplayRequest = AppBase.packDisplayRequest( DialogScreen.createListAlert( null, localize, confirmation, 1500, this, emptyRequest ));
                final Object[] packCloseRequest = AppBase.packCloseRequest();
                AppBase.current.dispatch(AppBase.packDialogRequest((short)1, setting, AppConfig.getSetting((short)102), s, AppConfig.getBoolSetting((short)118), packDisplayRequest, packCloseRequest));
            }
            else if ( command == this.refreshCommand ) {
                AppConfig.setIntSetting( (short)127, 1 );
                AppContext.state = 1;
                this.dismiss();
            }
            else if ( command == AppContext.confirmCommand ) {
                AppBase.current.setPaused( false );
                this.dismiss();
            }
            else {
                this.dismiss();
            }
        }
    }
    
    public final Command[] itemCommands( final Item item, final FormScreen formScreen ) {
        return null;
    }
    
    public final void onItemChanged( final Item item, final FormScreen formScreen ) {
    }
    
    /**
     * The short argument is ignored.
     */
    public final void setDisplayable(final Displayable current, final short n) {
    	super.display.setCurrent(current);
    }
    
    /**
     * Re-shows the screen for the current state; the reconnect check runs only for a known user
     * while reconnecting is set.
     */
    public final void dismiss() {
        // Nothing happens while bit 0x4000 of startArgs[0] is set, the same test used by
        // isInteractive, showAlert, updateProgress and resetScreen.
        if ((((Short)super.startArgs[0]).shortValue() & 0x4000 ) == 0x0 ) {
            if ( this.connectionManager != null && !StringUtil.isEmpty( this.connectionManager.getUserName() ) && this.connectionManager.reconnecting ) {
                final String setting = AppConfig.getSetting( (short)41 );
                // -1 marks a missing or unparsable timestamp, and the check below never reconnects
                // on it.
                long long1 = -1L;
                if ( !StringUtil.isEmpty( setting )) {
                    try {
                        long1 = Long.parseLong( setting );
                    }
                    catch ( NumberFormatException ex ) {}
                }
                // Reconnect only when the last activity is more than eight hours old.
                if ( long1 != -1L && System.currentTimeMillis() - long1 > 28800000L) {
                    this.connectionManager.reconnecting = true;
                    this.startReconnect();
                }
                else {
                    this.connectionManager.reconnecting = false;
                }
            }
            // The normal screen is only shown when no reconnect is in progress. During a
            // reconnect, startReconnect has already put up the progress screen.
            if ( this.connectionManager == null || StringUtil.isEmpty( this.connectionManager.getUserName() ) || !this.connectionManager.reconnecting ) {
                AppBase.current.switchTo( this.getScreen(), this );
            }
        }
    }
    
    /**
     * Builds a new screen each call except for the server choice and main screens, which are
     * cached in fields.
     */
    public final InfoScreen getScreen() {
        final int state = AppContext.state;
        switch (state) {
        case 1: {
        	return new LoginScreen( this, this ).getScreen();
        }
        case 2: {
            String text;
            // Network type 0 names the account from setting 142, other networks from setting 101.
            if ( AppConfig.isNetworkType0()) {
                text = Strings.format( 1026, new String[] { AppConfig.getSetting((short)142) } );
            }
            else {
                text = Strings.format( 1026, new String[] { AppConfig.getSetting((short)101) } );
            }
            // State 2 gets the select command, so the sign-in can be cancelled; state 4 below does
            // not.
            return this.createProgressScreen( text, true );
        }
        case 4: {
            return this.createProgressScreen( Strings.format( 1027, new String[] { AppConfig.getSetting((short)101)} ), false );
        }
        case 7: {
            return this.getConnectionScreen();
        }
        // Every state other than 1, 2, 4 and 7 lands here and is reset to 3.
        default: {
            AppContext.state = 3;
            if ( this.mainScreen == null ) {
                this.mainScreen = new FolderListScreen( this, this );
            }
            this.screenManager.activeScreen = this.mainScreen;
            return this.mainScreen.getScreen();
        }
        }
    }
    
    /**
     * Each call creates a new form and replaces progressForm, progressField and progressItem, so
     * updateProgress always writes to the latest progress screen.
     */
    public final InfoScreen createProgressScreen( final String s, final boolean b ) {
        this.progressForm = new FormScreen( this );
        this.progressField = DialogScreen.addCenteredField( this.progressForm, s, "", b ? FormScreen.selectCommand : null );
        if ( this.progressItem != null ) {
            this.progressForm.removeItem( this.progressItem );
        }
        // The progress starts at 0 with an empty label.
        this.progressItem = FormItem.createProgress( this.progressForm, (short)0, "" );
        this.progressForm.appendItem( this.progressItem );
        return this.progressForm;
    }
    
    /**
     * Ends the session through a quiet handleResult, which sets state 1. If n is not -1 and the
     * state before the call differed from n, the login screen is shown without the message; for
     * example showError(s, 2) while in state 3 shows the login screen.
     */
    public final void showError( final String s, final int n ) {
        final int state = AppContext.state;
        this.handleResult( false, true, null, null, null );
        if ( n != -1 && state != n) {
            AppBase.current.switchTo( this.getScreen(), this );
            return;
        }
        final FormScreen formScreen = DialogScreen.buildTextForm( null, s, FormScreen.dismissCommand, this );
        AppBase.current.switchTo( formScreen, this );
    }
    
    public final synchronized void showAlert( final String s, final String s2 ) {
        // On network type 2 the remembered password is cleared both in LoginScreen and in setting
        // 145.
        if ( AppConfig.isNetworkType2()) {
            final String savedPassword = "";
            LoginScreen.savedPassword = savedPassword;
            AppConfig.setSetting( (short)145, savedPassword );
        }
        if ((((Short)super.startArgs[0]).shortValue() & 0x4000 ) == 0x0 ) {
            AppContext.state = 1;
            FormScreen formScreen;
            // A non-empty detail is appended in parentheses, so "Error" with "12" becomes "Error
            // (12)".
            if (!StringUtil.isEmpty( s2 )) {
                formScreen = DialogScreen.buildTextForm( null, s + " (" + s2 + ")", cancelCommand, this );
            }
            else {
                formScreen = DialogScreen.buildTextForm( null, s, cancelCommand, this );
            }
            // Shown as a popup through dispatch; its cancel command is handled in handleCommand.
            formScreen.isPopup = true;
            AppBase.current.dispatch( AppBase.packFormRequest( formScreen ) );
        }
    }
    
    public final void onProgress( final String s, final int n, final ServerResponse callback, final Object o ) {
        this.updateProgress( n, s );
    }
    
    /**
     * Synchronized because progress can arrive from the session while screens are being rebuilt.
     * progressField is non-null whenever progressItem is, since createProgressScreen sets both.
     */
    public final synchronized void updateProgress( final int n, final String s ) {
        if ((((Short)super.startArgs[0]).shortValue() & 0x4000 ) == 0x0  && this.progressItem != null) {
            this.progressItem.setProgress( (short)n, s );
            // Any value of 100 or more marks the field complete, and the value is cast to short.
            if ( n >= 100) {
                this.progressField.setComplete(true);
            }
        }
    }

    /**
     * An empty text returns without changing title or state. uiArgs is the previous request from
     * dispatch code 15.
     */
    public static final void showDialog( final String t, final String s, final Object[] uiArgs ) {
        if ( StringUtil.isEmpty( s )) {
            return;
        }
        AppContext.title = t;
        AppContext.state = 6;
        FormScreen formScreen = new FormScreen( AppContext.instance );

        String s2;
        // Except on network type 1, the text is shortened by fitText to the form's width, with 8
        // as its last argument.
        if ( !AppConfig.isNetworkType1()) {
            s2 = DialogScreen.fitText( s, formScreen.getWidth2(), 8 );
        }
        else {
            s2 = s;
        }
        formScreen.appendItem( FormItem.createLabel( formScreen, Strings.format( 1091, new String[] { s2 } )));
        formScreen.appendItem( FormItem.createImageItem(formScreen, 512, "", true));
        formScreen.addItems( FormItem.createTextItems(formScreen, Strings.format( 32, new String[] { s2 } ), StringUtil.getFont(), false, false, -1, false, false, false), true );
        formScreen.clearImage();
        formScreen.addCommand( AppContext.exitCommand );
        // closeCommand as default means selecting the dialog takes the state 6 path in
        // handleCommand.
        formScreen.setDefaultCommand( FormScreen.closeCommand );
        // Kept here so the close command in handleCommand can restore this request.
        formScreen.tag = uiArgs;
        AppBase.current.switchTo( formScreen, AppContext.instance );
    }
    
    public static final void showTypedAlert(final String s, final AlertType alertType ) {
        // Always uses a 1500 ms timeout.
        showTimedAlert( null, s, alertType, 1500 );
    }

    public static final void showTimedAlert( final String s, final String s2, final AlertType alertType, final int n ) {
        // The first string is not used; only the message and type reach the alert.
        AppBase.current.dispatch( AppBase.packDisplayRequest( DialogScreen.createAlert( null, s2, alertType, n, AppContext.instance )));
    }
    
    /**
     * Any value is accepted; dismiss then shows whatever getScreen builds for it.
     */
    public final void setState( final int state ) {
        AppContext.state = state;
        this.dismiss();
    }
    
    public final void onResult( final String s, final int n, final int n2, final boolean b ) {
        // Only a successful result tagged 333 is stored, in setting 125.
        if ( b && n2 == 333) {
            AppConfig.setIntSetting( (short)125, n );
            this.dismiss();
        }
    }
    
    public final void onComplete( final int n, final String s, final ServerResponse callback, final Object o) {
    }

    /**
     * Always releases the main screen, ends the session and returns to state 1. A false b shows
     * the confirmation text 1007 for 1500 ms; a true b while reconnecting clears the flag and
     * dispatches array without an alert; otherwise an error alert with timeout -2 shows the
     * session's text for s and s2. Dispatch code 9 passes a non-empty s as b.
     */
    public final void handleResult( final boolean b, boolean quiet, final String s, final String s2, final Object[] array ) {
        this.releaseMainScreen();
        this.connectionManager.endSession( true );
        AppContext.state = 1;
        int n = 0;
        AppConfig.getInstance();
        AppConfig.getIntSetting((short)106);
        AppConfig.getInstance();
        AppConfig.getIntSetting((short)106);
        String localize = Strings.get( 1007 );
        AlertType alertType = AlertType.CONFIRMATION;
        int n2 = 1500;
        if ( !b) {
            n = 1;
        }
        else if ( this.connectionManager.reconnecting ) {
            this.connectionManager.reconnecting = false;
            if ( !quiet ) {
                AppBase.current.dispatch( array );
            }
        }
        else {
            n = 1;
            alertType = AlertType.ERROR;
            n2 = -2;
            localize = this.connectionManager.getErrorText( s, s2, (short)999 );
        }
        // quiet suppresses both the alert and its record in screenManager.
        if ( !quiet && n != 0) {
            AppBase.current.dispatch( AppBase.packDisplayRequest( DialogScreen.createListAlert( null, localize, alertType, n2, this, array )));
            this.screenManager.recordAlert( localize, alertType, n2, array );
        }
    }
    
    /**
     * Returns null for a null listener instead of building a form.
     */
    public static final FormScreen createBaseForm( final CommandListener commandListener ) {
        if ( commandListener == null ) {
            return null;
        }
        final FormScreen formScreen = new FormScreen( commandListener );
        formScreen.clear();
        formScreen.drawOverlays = false;
        formScreen.appendItem( FormItem.createImageItem( formScreen, 256, "", true));
        return formScreen;
    }
    
    /**
     * Switches to the network in setting 0 before building. b chooses the images, b2 adds the
     * dismiss command that handleCommand treats specially in state 12.
     */
    public static final FormScreen createMainForm( final CommandListener commandListener, final boolean b, final boolean b2 ) {
        AppConfig.changeNetwork( AppConfig.getSetting( (short)0 ));
        final FormScreen formScreen = new FormScreen( commandListener );
        formScreen.clear();
        formScreen.drawOverlays = false;
        if ( !b ) {
    	    formScreen.appendItem( FormItem.createImageItem( formScreen, 67584, "", true));
        }
        if ( b ) {
            formScreen.appendItem( FormItem.createImageItem( formScreen, 256, "", true));
        }
        else {
            formScreen.appendItem( FormItem.createImageItem( formScreen, 68608, "", true));
        }
        if ( AppConfig.isNetworkType1() && b ) {
            formScreen.appendItem( FormItem.createImageItem( formScreen, 68096, "", true));
        }
        else {
            formScreen.appendItem( FormItem.createImageItem( formScreen, 67328, "", true));
        }
        formScreen.appendItem( FormItem.createSpacer( formScreen, 10, true ));
        final StringBuffer sb = new StringBuffer( Strings.get( 87 ) );
        sb.append( " " );
    	final String appProperty;
        // The version text prefers the IM-Version application property and falls back to
        // MIDlet-Display-Version.
        if (!StringUtil.isEmpty((appProperty = AppBase.midlet.getAppProperty( "IM-Version" )))) {
            sb.append( appProperty );
        }
        else {
            sb.append( AppBase.midlet.getAppProperty( "MIDlet-Display-Version" ));
        }
		formScreen.addItems(FormItem.createTextItems(formScreen, sb.toString(), StringUtil.getFont(), false, true, -1, false, false, false), true);
        if ( b2 ) {
            formScreen.addCommand( FormScreen.dismissCommand );
        }
        formScreen.isPopup = true;
        return formScreen;
    }
    
    /**
     * b true loads the full configuration, creates the static commands and opens the history log;
     * b false skips those and reuses what already exists. The Session is created once and
     * registered with the platform as a listener; ConversationStore.load runs on every call.
     */
    public final void initialize( final boolean b ) {
        if ( b ) {
            AppConfig.initialize( 2 );
        }
        if ( this.connectionManager == null) {
            this.connectionManager = new Session(this, AppBase.platform);
            AppBase.platform.addListener( this.connectionManager );
        }
        if ( b ) {
        	AppContext.closeCommand = FormScreen.closeCommand;
			AppContext.helpCommand  = new Command( Strings.get(33), Command.SCREEN, 2);
			AppContext.exitCommand  = new Command( Strings.get(37), Command.OK, 2);
			AppContext.confirmCommand = new Command( Strings.get(36), Command.SCREEN, 1 );
			AppContext.cancelCommand  = new Command( Strings.get(36), Command.OK, 1 );
            HistoryScreen.log = new HistoryLog( "HST", AppConfig.getIntSetting( (short)18 ), AppConfig.getIntSetting( (short)20 ), false );
        }
        ConversationStore.load();
    }

    public final void onResume( final String s ) {
        try {
            // Waits for the session's worker thread to finish before the network is changed; an
            // interrupt just ends the wait.
            if (connectionManager != null
                    && connectionManager.worker != null) {
                connectionManager.worker.join();
            }
        }
        catch ( InterruptedException ex ) {}
        AppConfig.changeNetwork( s );
        StringUtil.clearCache();
        // Setting 124 must be on and a user name stored in setting 101 for any sign-in attempt.
        if (AppConfig.getBoolSetting((short) 124)
                && !StringUtil.isEmpty(AppConfig.getSetting((short) 101))) {
            // By Java precedence this reads as (network type 2 and a saved password in setting 145
            // or LoginScreen) or a password in setting 102.
            if (AppConfig.isNetworkType2()
                    && (!StringUtil.isEmpty(AppConfig.getSetting((short) 145))
                            || !StringUtil.isEmpty(LoginScreen.savedPassword))
                    || !StringUtil.isEmpty(AppConfig.getSetting((short) 102))) {
                // On network type 1 with setting 127 at 1 the user is asked first; the next and
                // refresh commands are handled in handleCommand, and state 10 marks the prompt.
                if (AppConfig.isNetworkType1()
                        && AppConfig.getIntSetting((short) 127) == 1) {
                    FormScreen formScreen = new FormScreen(this);
                    formScreen.isPopup = true;
                    formScreen.appendItem(FormItem.createLabel(formScreen, Strings
                            .get(71)));
                    Item[] array = FormItem.createTextItems(formScreen, Strings
                            .get(1079), StringUtil
                            .getFont(), false, false, -1, false,
                            false, false);
                    if (array != null) {
                        for (int n = 0; n < array.length; ++n) {
                            formScreen.appendItem(array[n]);
                        }
                    }
                    formScreen.appendItem(FormItem.createSpacer(formScreen, 4, true));
                    this.nextCommand = formScreen.addCommand(formScreen
                            .addIdCommand(1080));
                    this.refreshCommand = formScreen
                            .setDefaultCommand(formScreen
                                    .addPrimaryIdCommand(1081));
                    AppContext.state = 10;
                    AppBase.current.switchTo(formScreen, this);
                    return;
                }
                // Builds a sign-in request whose fields follow the order dispatch hands to
                // saveSettings: user, password, network name and the flag from setting 118, with a
                // confirmation alert and a close request as follow-ups.
                final String setting = AppConfig.getSetting((short) 101);
                final String setting2 = AppConfig.getSetting((short) 0);
                final Object[] emptyRequest = AppBase.packEmptyRequest();
                final String localize = Strings.format(1006,
                        new String[] { setting });
                final AlertType confirmation = AlertType.CONFIRMATION;
                ScreenCallback listAlert = DialogScreen
                        .createListAlert(null, localize, confirmation, 1500,
                                this, emptyRequest);
                final Object[] packDisplayRequest = AppBase
                        .packDisplayRequest(listAlert);
                final Object[] packCloseRequest = AppBase.packCloseRequest();
                AppBase
                        .current
                        .dispatch(AppBase
                                .packDialogRequest(
                                        (short) 1,
                                        setting,
                                        AppConfig.getSetting((short) 102),
                                        setting2,
                                        AppConfig
                                                .getBoolSetting((short) 118),
                                        packDisplayRequest,
                                        packCloseRequest));
                return;
            }
            // Auto sign-in is on but no password is available, so the close request is sent.
            AppBase.current.dispatch(AppBase.packCloseRequest());
            return;
        }
        // Without auto sign-in, network type 1 arms pendingReload for the next code 5 request.
        if (AppConfig.isNetworkType1()) {
            this.pendingReload = true;
        }
        else {
            this.pendingReload = false;
        }
        AppBase.current.dispatch( AppBase.packCloseRequest());
    }
    
    /**
     * The server choice screen is built once and its selection starts at the index of the network
     * in setting 0.
     */
    public final InfoScreen getConnectionScreen() {
        if ( this.serverChoice == null ) {
            try {
                this.serverChoice = new ServerChoiceScreen( this );
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }
            this.serverChoice.selectedIndex = AppConfig.indexOfNetwork( AppConfig.getSetting((short)0 ));
        }
        return this.serverChoice.screen;
    }
    
    /**
     * Builds the status list for parent. When only two status icons exist and n is 2 or more, n
     * collapses to 0 if setting 116 is 2 and to 1 otherwise; for example n 3 with setting 116 at 5
     * becomes 1. The initial selection is n's position in the allowed types.
     */
    public final ScreenCallback createList( final ScreenCallback parent, int n, final int n2, final boolean b, final boolean b2 ) {
    	
    	final DialogScreen dialogScreen = new DialogScreen( this, parent );
        final String[] labels = Prefs.getStatusLabels();
        final int intSetting = AppConfig.getIntSetting( (short)116 );
        short[] array;
        if ( (array = Prefs.getStatusIcons()).length == 2 && n >= 2 ) {
            if ( intSetting == 2 ) {
                n = 0;
            }
            else {
                n = 1;
            }
        }
        dialogScreen.initList( Strings.get( 1092 ), labels, array, indexOf( AppConfig.getAllowedTypes(), n ), b, n2, b2, (short)(-1) );
        return dialogScreen;
    }

    /**
     * Returns the first matching index; an empty array or a missing value gives 0, the same as a
     * match at position 0.
     */
    public static final int indexOf( final int[] array, final int n ) {
        for ( int i = 0; i < array.length; ++i ) {
            if ( array[i] == n ) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Seeds startArgs with a display request so the bit tests on startArgs[0] have a Short to
     * read; always returns 0.
     */
    public final int getStateCode() {
		AppConfig.initialize( 1 );
		super.startArgs = AppBase.packDisplayRequest( this );
		return 0;
    }

	/**
	 * Reads the form factor once, sets navigation mode and screen size from it, then registers for
	 * later changes in systemEvent. Finally it dispatches a pair of an empty request and a ping
	 * request; it always returns 0.
	 */
	public final int getNextState()
	{
		AppContext.formFactor = com.sprintpcs.util.System.getSystemState(
				"sprint.device.formfactor" );
				
		AppContext.openFormFactor = 
				AppContext.formFactor.equals( "OPEN" );
				
		if ( AppContext.openFormFactor )
		{
			FormItem.navigationMode = 1;
			
			AppContext.screenWidth = 176;
			AppContext.screenHeight = 220;
		}
		else
		{
			FormItem.navigationMode = 0;
			
			AppContext.screenWidth = 220;
			AppContext.screenHeight = 176;
		}
		
		com.sprintpcs.util.System.addSystemListener( this );
		
		AppBase.current.dispatch( AppBase.packPairRequest( AppBase.packEmptyRequest(), AppBase.packPingRequest()));

		return 0;
	}
	
	/**
	 * After this, connectionManager and screenManager are null, so the methods that use them must
	 * not run. ConversationStore is closed only when the history log exists.
	 */
	public final int shutdown(final boolean b) throws MIDletStateChangeException {
		this.releaseMainScreen();
		this.screenManager = null;
		this.connectionManager = null;
		if (HistoryScreen.log != null) {
			HistoryScreen.log.close();
			ConversationStore.close();
		}
		return 0;
	}
	
	/**
	 * Reports false before startArgs is set, otherwise true only while bit 0x4000 of element 0 is
	 * clear.
	 */
	public final boolean isInteractive() {
		if (this.startArgs != null) {
			return (((Short)this.startArgs[0]).shortValue() & 0x4000) == 0x0;
		}
		return false;
	}

	/**
	 * Routes a request by the Short in element 0. The previous startArgs is kept in startArgs3
	 * because code 15 stores it as the dialog's tag and the code 2/10 branch may rebuild it.
	 * Unknown codes do nothing; the method returns -2 only when code 2 or 10 arrives before the
	 * session reaches state 30, and 0 otherwise.
	 */
	public final int dispatch(final Object[] startArgs2) {
		if (startArgs2 == null) {
			return 0;
		}
		final Object[] startArgs3 = this.startArgs;
		this.startArgs = startArgs2;
		final short shortValue;
		// Code 0 just re-shows the callback in element 1.
		if ((shortValue = ((Short) startArgs2[0]).shortValue()) == 0) {
			((ScreenCallback) startArgs2[1]).dismiss();
		} else if (shortValue == 15) {
			showDialog((String) startArgs2[1], (String) startArgs2[2],
					startArgs3);
		} else if (shortValue == 16) {
			final FormScreen formScreen = (FormScreen) startArgs2[1];
			AppBase.current.switchTo(formScreen, this);
		} else if (shortValue == 14) {
			// Code 14 needs mainScreen to exist already.
			this.mainScreen.confirmExit();
		} else if (shortValue == 11) {
			AppContext.state = 11;
			new HistoryScreen(startArgs2).dismiss();
		} else if (shortValue == 12) {
			AppContext.state = 12;
			final FormScreen formScreen2 = createMainForm(this, true, true);
			AppBase.current.switchTo(formScreen2, this);
		} else if (shortValue == 5) {
			AppContext.state = 1;
			// pendingReload is cleared before use, so the status dialog appears only once per
			// onResume.
			if (this.pendingReload) {
				this.pendingReload = false;
				DialogScreen.showStatus(2000, this);
			} else {
				this.dismiss();
			}
		} else if (shortValue == 1) {
			// Code 1 saves the fields, then dismiss shows the state 2 progress screen before the
			// login starts with the password in element 2.
			AppContext.state = 2;
			this.savedArgs = startArgs2;
			this.saveSettings((String) startArgs2[1], (String) startArgs2[2],
					(String) startArgs2[3],
					((Boolean) startArgs2[4]).booleanValue());
			this.dismiss();
			if (this.connectionManager == null) {
				this.initialize(true);
			}
			this.connectionManager.login((String) startArgs2[2]);
		} else if (shortValue == 16388) {
			AppContext.state = 2;
			this.savedArgs = startArgs2;
			this.saveSettings((String) startArgs2[1], (String) startArgs2[2],
					(String) startArgs2[3],
					((Boolean) startArgs2[4]).booleanValue());
			if (this.connectionManager == null) {
				this.initialize(false);
			}
			this.connectionManager.login((String) startArgs2[2]);
		} else if (shortValue == 2 || shortValue == 10) {
			// With no active session, codes 2 and 10 do nothing.
			if (this.connectionManager != null
					&& this.connectionManager.isActive()) {
				if (this.connectionManager.isInState(30)) {
					if (this.mainScreen == null) {
						this.mainScreen = new FolderListScreen(this, this);
						this.screenManager.activeScreen = this.mainScreen;
					}
					if (shortValue == 2) {
						AppContext.state = 3;
						this.mainScreen.requestRefresh();
						this.mainScreen.dismiss();
					} else {
						if (shortValue == 10) {
							// These checks repeat conditions already met above, so this branch
							// always takes the showWithArgs path.
							if (this.connectionManager != null
									&& this.connectionManager.isActive()
									&& this.mainScreen != null) {
								final ScreenCallback showWithArgs =
										this.mainScreen.showWithArgs(
												(Object[]) startArgs2[1]);
								AppBase.current.switchTo(showWithArgs
										.getScreen(), this);
							} else {
								AppBase.current
										.dispatch((Object[]) startArgs2[1]);
							}
						}
					}
				} else {
					synchronized (this) {
						// When the session is not ready and the previous request was 16388, its
						// fields are repacked into a sign-in dialog request with this request as a
						// follow-up, so the navigation can be replayed after sign-in.
						if (((Short) startArgs3[0]).shortValue() == 16388) {
							final Object[] dialogRequest;
							this.savedArgs = (dialogRequest = AppBase
									.packDialogRequest((short) 1,
									(String) startArgs3[1],
											(String) startArgs3[2],
											(String) startArgs3[3],
											((Boolean) startArgs3[4]).booleanValue(),
											startArgs2, (Object[]) startArgs3[5]));
							this.startArgs = dialogRequest;
						}
					}
					if (AppContext.state == 2) {
						AppBase.current.switchTo(this.getScreen(), this);
					}
					return -2;
				}
			}
		} else if (shortValue == 3) {
			new ConversationScreen(startArgs2).dismiss();
		} else if (shortValue == 6) {
			try {
				// Setting 14 forces a fresh start by clearing the stored session marker in setting
				// 3.
				if (AppConfig.getBoolSetting((short) 14)) {
					AppConfig.setSetting((short) 3, null);
				}
				final String setting = AppConfig.getSetting((short) 3);
				// A resident auto-launch resumes only when setting 3 is non-empty and otherwise
				// does nothing; other launches either load with full setup or dispatch element 2.
				if (this.launchMode.isResident() && this.launchMode.isAutoLaunch()) {
					if (!StringUtil.isEmpty(setting)) {
						AppConfig.changeNetwork(AppConfig.getSetting((short) 0));
						this.lastMessage = startArgs2;
						this.initialize(false);
						this.loadScreen(false);
					}
				} else {
					if (!StringUtil.isEmpty(setting)) {
						this.lastMessage = startArgs2;
						this.initialize(true);
						this.loadScreen(true);
					} else {
						AppBase.current.dispatch((Object[]) startArgs2[2]);
					}
				}
			} catch (final Exception ex) {
			}
		} else {
			if (shortValue == 7) {
				AppContext.state = 7;
				this.dismiss();
			} else if (shortValue == 8) {
				final Object[] array;
				// The follow-up in element 1 is dispatched only when logout returns true.
				if (this.connectionManager.logout(false,
						array = (Object[]) startArgs2[1])) {
					AppBase.current.dispatch(array);
				}
			} else if (shortValue == 9) {
				final String s = (String) startArgs2[1];
				// A non-empty element 1 marks failure, so handleResult receives b true and, unless
				// reconnecting, shows an error.
				this.handleResult(!StringUtil.isEmpty(s), false, s,
						(String) startArgs2[2], (Object[]) startArgs2[3]);
			} else if (shortValue == 13) {
				if (this.mainScreen == null) {
					this.mainScreen = new FolderListScreen(this, this);
					this.screenManager.activeScreen = this.mainScreen;
				}
				this.mainScreen.createScreen(startArgs2);
			}
		}
		return 0;
	}

	/**
	 * A network name that matches no entry leaves setting 106 unchanged.
	 */
	private void saveSettings(final String s, final String s2, final String s3,
			final boolean boolSetting) {
		for (int i = 0; i < AppConfig.networkNames.length; ++i) {
			if (s3.equals(AppConfig.networkNames[i])) {
				AppConfig.setIntSetting((short) 106, i);
				AppConfig.commitNetworkChange();
				break;
			}
		}
		int n = 0;
		// A changed user name is also written to setting 138.
		if (!AppConfig.getSetting((short) 101).equals(s)) {
			n = 1;
		}
		AppConfig.setSetting((short) 101, s);
		AppConfig.setBoolSetting((short) 118, boolSetting);
		// The password is kept only when the flag is true; with false, setting 102 becomes empty
		// and tryAutoSignIn's check fails on the next run.
		final String setting = boolSetting ? s2 : "";
		AppConfig.setSetting((short) 102, setting);
		if (n != 0) {
			AppConfig.setSetting((short) 138, s);
		}
	}

	/**
	 * Both arguments are ignored; the call only asks the session to poll now.
	 */
	public final void logMessage(final String s, final String s2) {
		if (this.connectionManager != null ) {
			this.connectionManager.pollNow();
		}
	}

	public final Object[] dispatchRequest(final boolean b, final String s,
			final String s2, final Object[] array) {
		Object[] array2;
		// b true gives an open request followed by a close request; b false wraps the same open
		// request in a select request.
		if (b) {
			array2 = AppBase.packOpenRequest(s, s2,
					AppBase.packCloseRequest());
		} else {
			array2 = AppBase.packSelectRequest(AppBase.packOpenRequest(s, s2,
					AppBase.packCloseRequest()));
		}
		return array2;
	}

	/**
	 * n indexes the allowed types and the method always returns allowedTypes[n]. With setting 116
	 * at 10 the status is sent by name and the three-name table is skipped; otherwise the allowed
	 * type itself indexes the table, so it must be 0, 1 or 2, for example 1 gives "DISCREET".
	 */
	public final int applyStatus(final int n, final String s, final boolean b,
			final ResultListener displayListener, final int n2) {
		final int intSetting = AppConfig.getIntSetting((short) 116);
		final String[] array = { "AVAILABLE",
				"DISCREET", "NOT_AVAILABLE" };
		final int[] allowedTypes = AppConfig.getAllowedTypes();
		String s2 = "";
		final int n3 = allowedTypes[n];
		int n4;
		if (intSetting == 10) {
			s2 = AppConfig.getStatusName(allowedTypes[n]);
			n4 = -1;
		} else {
			n4 = n3;
		}
		String s3 = "";
		if (n4 != -1) {
			s3 = array[n4];
		}
		String s4 = "";
		// Network type 2 also sends "F" for n equal to 2 and "T" for any other index.
		if (AppConfig.isNetworkType2()) {
			String s5;
			if (n == 2) {
				s5 = "F";
			} else {
				s5 = "T";
			}
			s4 = s5;
		}
		// Only with b true is the update sent, setting 7 stored and the connection closed.
		if (b) {
			this.connectionManager.sendProfileUpdate(s4, s3, s, s2,
					null, false, null, false, false, false,
					displayListener, n2, displayListener != null);
			AppConfig.setIntSetting((short) 7, allowedTypes[n]);
			this.connectionManager.disconnect();
		}
		return allowedTypes[n];
	}

	public final void onChar(final char c) {
		AppConfig.pendingText = this.moveCharToEnd(
				AppConfig.pendingText, c);
		// Persisted in setting 46 so getTitle can reload it.
		AppConfig.setSetting((short) 46,
				AppConfig.pendingText);
	}

	/**
	 * An empty cached value is reloaded from setting 46.
	 */
	public final String getTitle() {
		if (StringUtil.isEmpty(AppConfig.pendingText)) {
			AppConfig.pendingText = AppConfig.getSetting((short) 46);
		}
		return AppConfig.pendingText;
	}

    /**
     * Only the form-factor event is handled; other events are ignored. The layout values change
     * exactly as in getNextState.
     */
    public final void systemEvent(final String s, final String formFactor) {
        if (s.equals("sprint.device.formfactor")) {
            AppContext.formFactor = formFactor;
            AppContext.openFormFactor = AppContext.formFactor
                    .equals("OPEN");
            if (AppContext.openFormFactor) {
                FormItem.navigationMode = 1;
                AppContext.screenWidth = 176;
                AppContext.screenHeight = 220;
            } else {
                FormItem.navigationMode = 0;
                AppContext.screenWidth = 220;
                AppContext.screenHeight = 176;
            }
            // The redraw runs on a separate thread after a 10 ms sleep, so this listener call
            // returns before the screen is refreshed; in state 14 the symbol overlay is hidden
            // first, and exceptions are ignored.
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(10L);
                        if (AppContext.state == 14) {
                            FormScreen.hideSymbolOverlay();
                        }
                        ScreenRenderer.getInstance().refresh();
                    } catch (Exception ex) {

                    }
                }
            }.start();
        }
    }

    /**
     * Continues with the arguments stored by the last startup message:
     * keeps them as the pending arguments when switching is not allowed,
     * otherwise dispatches them.
     */
    public final synchronized void restoreState() {
        if (launchMode.isResident()
                && !AppBase.current.isSwitchAllowed(this)) {
            // Requires lastMessage from a code 6 startup; the arguments are kept and not shown.
            super.startArgs = (Object[]) this.lastMessage[1];
        } else {
            AppBase.current.dispatch((Object[]) this.lastMessage[1]);
        }
        this.connectionManager.reconnecting = false;
    }

    /**
     * Dropping the progress references makes later updateProgress calls do nothing. Element 5 of
     * the saved sign-in request is dispatched at once when switching is allowed and bit 0x4000 is
     * clear; otherwise it waits in startArgs.
     */
    public final synchronized void resetScreen() {
        if (this.progressForm != null) {
            this.progressForm = null;
            this.progressItem = null;
        }
        if (AppBase.current
                .isSwitchAllowed(this)
                && (((Short) super.startArgs[0]).shortValue() & 0x4000) == 0x0) {
            AppBase.current.dispatch((Object[]) this.savedArgs[5]);
            return;
        }
        this.refreshState();
        this.startArgs = (Object[]) this.savedArgs[5];
    }

    public final void setIdle(final boolean b) {
		if (b) {
            // b true shows the idle prompt; b false pauses through onPause.
            final String idleMessage = Strings.get(64);
			// A new confirm command is built on every idle prompt. In handleCommand it clears the
			// pause and shows the current screen.
			AppContext.confirmCommand = new Command(Strings.get(36),
                    Command.SCREEN, 1);
            final FormScreen formScreen = DialogScreen.buildTextForm(
                    null, idleMessage, AppContext.confirmCommand, this);
			AppBase.current.switchTo(formScreen, this);
		} else {
			this.onPause();
		}
	}

	/**
	 * Always false.
	 */
	public final boolean needsTick() {
		return false;
	}

    /**
     * properties is created in the constructor, and Hashtable rejects null keys and values with a
     * NullPointerException.
     */
    public final void putProperty(final String s, final String s2) {
        if (this.properties != null) {
            this.properties.put(s, s2);
        }
    }

    /**
     * Returns null for keys that were never stored.
     */
    public final String getProperty(final String s) {
    	if (this.properties != null) {
            return (String) this.properties.get(s);    		
    	}
    	return null;
    }

	/**
	 * The idle timeout comes from setting 16, widened to long.
	 */
	public final long getIdleTimeout() {
		return AppConfig.getIntSetting((short) 16);
	}

}
