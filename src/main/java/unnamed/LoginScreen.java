/*
 * Builds and drives a login form. buildLayout reads stored settings through AppConfig to prefill
 * the name and password fields and the checkboxes, and onShow re-syncs the checkboxes whenever the
 * form becomes the active screen. Edits arrive in onItemChanged and onSelectionChanged: changing
 * the account or member choice clears the password and sets setting 127 to 1. handleCommand routes
 * every command and persists the fields through saveFields before acting; a login command ends in
 * attemptLogin, which dispatches a packed request to AppBase. The static savedPassword is shared
 * by all instances and written together with settings 145 and 148.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class LoginScreen	extends BaseScreen {
	/**
	 * Holds every item of the screen. buildLayout replaces it on each run, so the item fields
	 * below always refer to the latest build.
	 */
	private FormScreen form;

	/**
	 * Created only when isNetworkType1 holds; otherwise it stays null.
	 */
	private FormItem accountChoice;

	private static final int STR_OZ_ACCOUNT_NAME =					1023; 
	private static final int STR_OZ_PASSWORD =						1071; 
	private static final int STR_OZ_MSG_PW_DONT_SAVE_SIMPLE =		41; 
	private static final int STR_OZ_MSG_PW_DONT_SAVE =				60; 
	private static final int STR_OZ_MSG_PW_NOT_SHOWN =				61; 
	private static final int STR_OZ_HISTORY_BUTTON =				85; 
	private static final int STR_OZ_SETUP_BUTTON =					13; 
	private static final int STR_OZ_LOGIN_BUTTON =					1030; 
	private static final int STR_OZ_HELP_BUTTON =					1088; 
	private static final int STR_OZ_LOGIN_CLOSE =					4; 
	private static final int STR_OZ_LOGIN_NEW_USER =				1006; 
	private static final int STR_OZ_MEMBERS =						67; 
	private static final int STR_OZ_WITHOUT_LOGIN =					72; 

	private static final int STR_OZ_REMEMBER_PWD =					97; 
	private static final int STR_OZ_CANCEL_PASSWORD_PROMPT =		1081; 
	private static final int STR_OZ_PASSWORD_PROMPT_CANCEL_MODE =	1080; 
	private static final int STR_OZ_PASSWORD_PROMPT_MESSAGE =		1079; 
	private static final int STR_OZ_MOBILE_ACCOUNT =				1066; 
	private static final int STR_OZ_MSG_CLEAR_PW =					1012; 
	private static final int STR_UI_BUTTON_SHOWPASSWORD =			1002; 

	/**
	 * Field initializers run before the constructor body, so this is false during the first
	 * buildLayout.
	 */
	public boolean remember = false;

	private FormItem nameField;
	/**
	 * Last name text seen by onItemChanged, used to tell a real edit from a repeated change event.
	 */
	private String previousName;
	/**
	 * Member index from the last build or change, compared with the current selection to detect a
	 * switch.
	 */
	private int selectedIndex;
	private FormItem passwordField;
	private FormItem saveCheck;
	private FormItem autoLoginCheck;
	/**
	 * Set when ticking show-password forces the save box on under type 1. The dismiss command
	 * consumes it once to show the don't-save notice.
	 */
	private boolean warnOnSave;
	private FormItem loginButtonItem;
	private FormItem showPasswordCheck;

	/**
	 * Filled by saveFields from the field text, read by attemptLogin and blanked after dispatch.
	 */
	private String password;
	/**
	 * Prefill value kept so a type 2 login can tell whether the user typed over it.
	 */
	private String initialPassword;
	/**
	 * The asterisk string shown in place of a remembered token, or empty when none is shown.
	 */
	private String maskedPassword;
	public static String savedPassword = "";

	private Command cancelCommand;
	private Command settingsCommand;
	private Command historyCommand;
	private Command helpCommand;
	private Command loginCommand;

	/**
	 * Both are created only when the confirmation popup is built in handleCommand, and are null
	 * until then.
	 */
	public Command retryCommand;
	public Command cancelAlertCommand;

	/**
	 * The form is built at once, but it becomes the active screen only in onShow.
	 */
	public LoginScreen(AppContext app, ScreenCallback callback) {
		super(app, callback);
		buildLayout();
	}

	private void buildLayout() {
		form = new FormScreen(this);
		form.setCenterLayout( false );
		form.inverted = true;
		form.clearImage();
		// addIdCommand creates a command and addCommand registers it. The settings command is
		// always created but registered only conditionally, so handleCommand can still compare
		// against it.
		loginCommand = form.addCommand( form.addIdCommand( STR_OZ_LOGIN_BUTTON ) );
		historyCommand = form.addCommand( form.addIdCommand( STR_OZ_HISTORY_BUTTON ) );
		settingsCommand = form.addIdCommand( STR_OZ_SETUP_BUTTON );
		if( AppConfig.getIntSetting( (short) 107 ) != 2 || remember )
			settingsCommand = form.addCommand( settingsCommand );
		helpCommand = form.addCommand( form.addIdCommand( STR_OZ_HELP_BUTTON ) );
		// The form's close command becomes cancelCommand, which handleCommand treats like an item
		// command.
		cancelCommand = form.setDefaultCommand( FormScreen.closeCommand );
		String name;
		int nameInputStyle = 1;
		if( AppConfig.isNetworkType0() )
			name = AppConfig.getSetting( (short) 142 );
		else
			name = AppConfig.getSetting( (short) 101 );
		if( AppConfig.isNetworkType3() )
			nameInputStyle |= 0x40000;
		String[] memberNames = null;
		int nameAppend = -1;
		if( AppConfig.isNetworkType1() ) {
			memberNames = StringUtil.splitList( Strings.get(STR_OZ_MEMBERS) );
			nameAppend = AppConfig.getIntSetting( (short) 125 );
			// The last member entry is the without-login choice, so only indexes 0 to length-2
			// carry a suffix. The name is cut at the first occurrence of the suffix text: with
			// suffix "b", "userb" is shown as "user".
			if( nameAppend > -1 && nameAppend < memberNames.length - 1 ) {
				int suffixIndex = name.indexOf(memberNames[nameAppend]);
				if( suffixIndex != -1 )
					name = name.substring( 0, suffixIndex );
			} else if( nameAppend < 0 ) {
				// A negative stored index is replaced by 0 and written back, so later reads of 125
				// are in range.
				nameAppend = 0;
				AppConfig.setIntSetting( (short) 125, nameAppend );
			}
		}
		String password = "";
		maskedPassword = "";
		// The stored password 102 is prefilled only when 117 is off and 118 is on; otherwise the
		// remembered-token path below applies.
		if( !AppConfig.getBoolSetting( (short) 117 ) &&
		AppConfig.getBoolSetting( (short) 118 ) ) {
			password = AppConfig.getSetting( (short) 102 );
		} else {
			if( !StringUtil.isEmpty(AppConfig.getSetting( (short) 145 )) ) {
				if( AppConfig.getBoolSetting( (short) 147 ) ) {
					// one '*' per character of the remembered password
					for( int index = 0; index < AppConfig.getIntSetting( (short) 148 ); index++ )
						password = password + "*";
					maskedPassword = password;
				}
			}
			// When 147 is on and no token is stored, the field gets the static savedPassword in
			// clear text. When 147 is off, both the token and the static copy are wiped.
			if( AppConfig.getBoolSetting( (short) 147 ) ) {
				// a remembered token stays for the sign-in, behind the asterisks above
				if( StringUtil.isEmpty(AppConfig.getSetting( (short) 145 )) )
					password = savedPassword;
			} else {
				AppConfig.setSetting( (short) 145,"" );
				savedPassword = "";
			}
		}

		// Must be taken after all the branches above, because the type 2 login compares the field
		// against exactly this prefill.
		initialPassword = password;
		int nameHeight = 50;
		if( AppConfig.isNetworkType1() )
			nameHeight = 47;
		// The password style gets the extra 0x80000 bit only while setting 143 is off.
		int passwordInputStyle = 65536;
		if( !AppConfig.getBoolSetting( (short) 143 ) )
			passwordInputStyle |= 0x80000;
		nameField = FormItem.createTextField( form,
			Strings.get( STR_OZ_ACCOUNT_NAME ), name,
			nameInputStyle, nameHeight, true );
		// Seeds the edit detection in onItemChanged with the prefilled name.
		previousName = nameField.getText();
		passwordField = FormItem.createTextField( form,
			Strings.get( STR_OZ_PASSWORD ), password,
			passwordInputStyle, 50, true );
		loginButtonItem = FormItem.createButton( form,
			this, loginCommand, 68352,
			Strings.get( STR_OZ_LOGIN_BUTTON ), 1, true );
		form.appendItem( nameField );
		// The suffix is displayed beside the field instead of in its text; the last entry swaps
		// the label instead.
		if( AppConfig.isNetworkType1() ) {
			if( nameAppend > -1 && nameAppend < memberNames.length - 1 )
				nameField.suffix =  memberNames[nameAppend];
			else if( nameAppend == memberNames.length - 1 )
				nameField.label = Strings.get( STR_OZ_WITHOUT_LOGIN );
			int[] appendStyle = {
				68864,
				69120
			};
			accountChoice = FormItem.createChoice( form,
			null, 1, memberNames, appendStyle );
			accountChoice.setSelected( nameAppend, true );
			form.appendItem( accountChoice );
			selectedIndex = accountChoice.getSelectedIndex();
		}
		if( AppConfig.isNetworkType3() )
			nameField.setAutoComplete( true );
		form.appendItem( passwordField );
		form.appendItem( loginButtonItem );
		int[] checkStyle = {
			66560,
			66304
		};
		// Each build creates at most one of saveCheck or autoLoginCheck: the save box when 117 is
		// off, the remember box when 117 and 146 are both on.
		if( !AppConfig.getBoolSetting( (short) 117 ) ) {
		saveCheck = FormItem.createChoice( form,
			null, 2,
			new String[]{ Strings.get(STR_OZ_MSG_PW_DONT_SAVE_SIMPLE) },
			checkStyle );
		if( AppConfig.getBoolSetting( (short) 118 ) )
			saveCheck.setSelected( 0, true );
		form.appendItem( saveCheck );
		} else if( AppConfig.getBoolSetting( (short) 146 ) ) {
		autoLoginCheck = FormItem.createChoice( form,
			null, 2,
			new String[]{ Strings.get(STR_OZ_REMEMBER_PWD) },
			checkStyle );
		if( AppConfig.getBoolSetting( (short) 118 ) )
			autoLoginCheck.setSelected( 0, true );
		form.appendItem( autoLoginCheck );
		}
		// The show-password box exists when 117 is off, or under network type 2 even when 117 is
		// on.
		if( !AppConfig.getBoolSetting( (short) 117 ) || AppConfig.isNetworkType2() ) {
		showPasswordCheck = FormItem.createChoice( form,
			null, 2,
			new String[]{ Strings.get(STR_UI_BUTTON_SHOWPASSWORD) },
			checkStyle );
		if( AppConfig.getBoolSetting( (short) 124 ) )
			showPasswordCheck.setSelected( 0, true );
		form.appendItem( showPasswordCheck );
		}
		// Focus goes to the first empty field, or to the login button when both are filled.
		if( nameField.getText().length() == 0 )
			form.focusItem( nameField );
		else if( passwordField.getText().length() == 0 )
			form.focusItem( passwordField );
		else
			form.focusItem( loginButtonItem );
	}

	/**
	 * Re-reads settings each time the form is shown, so the boxes match what saveFields last
	 * wrote. autoLoginCheck reads 147 here, while buildLayout preselects it from 118.
	 */
	public final void onShow() {
		screen = form;
		if( saveCheck != null )
			saveCheck.setSelected( 0, AppConfig.getBoolSetting( (short) 118 ) );
		if( autoLoginCheck != null )
			autoLoginCheck.setSelected( 0, AppConfig.getBoolSetting( (short) 147 ) );
		if( showPasswordCheck != null )
			showPasswordCheck.setSelected( 0, AppConfig.getBoolSetting( (short) 124 ) );
	}

	public final void onSelectionChanged( String string, int commandType, int index, boolean hasItem ) {
		// Only commandType 321 is handled. When the chosen index differs from setting 125, the
		// stored name and password are erased and the layout is rebuilt; dismiss runs in either
		// case.
		if( commandType == 321 ) {
			if( hasItem && index != AppConfig.getIntSetting( (short) 125 ) ) {

				AppConfig.setIntSetting( (short) 125, index );
				AppConfig.setSetting( (short) 101, "" );
				nameField.setText( "" );
				AppConfig.setSetting( (short) 102, "" );
				passwordField.setText( "" );

				// buildLayout replaces form and every item, so the flag resets and saveFields
				// below act on the new items.
				buildLayout();
				if( !AppConfig.getBoolSetting( (short) 117 ) ) {
					saveCheck.setSelectedFlags( new boolean[]{false} );
					showPasswordCheck.setSelectedFlags( new boolean[]{false} );
				}
				saveFields();
			}
			dismiss();
		}
	}

	private void showNotice(String msg) {
		// The popup's dismiss command comes back to handleCommand as FormScreen.dismissCommand,
		// which switches back to getScreen().
		FormScreen screen = DialogScreen.buildTextForm( "", msg, FormScreen.dismissCommand, this );
		screen.isPopup = true;
		AppBase.current.switchTo( screen, AppContext.instance );
	}

	/**
	 * Writes the field values into AppConfig and saves them. attemptLogin reads the name back from
	 * setting 101, so this must run before any login.
	 */
	private void saveFields() {
		String name = AppConfig.getNormalizedName( nameField.getText().trim() );
		if( AppConfig.isNetworkType0() )
			AppConfig.setSetting( (short) 142, name );
		name = StringUtil.normalizeInput(name);
		if( AppConfig.isNetworkType1() ) {
			int nameAppend = AppConfig.getIntSetting( (short) 125 );
			String[] memberNames = StringUtil.splitList( Strings.get(STR_OZ_MEMBERS) );
			// The suffix is appended only to a non-empty name that does not already contain it:
			// "user" with suffix "b" is stored as "userb", which buildLayout strips again.
			if( nameAppend > -1 &&
			nameAppend < memberNames.length - 1 &&
			name.indexOf(memberNames[nameAppend]) == -1 && name.length() != 0 )
				name = name + memberNames[nameAppend];
		}
		AppConfig.setSetting( (short) 101, name );
		password = passwordField.getText();
		if( !AppConfig.getBoolSetting( (short) 117 ) ) {
			boolean flag = saveCheck.isSelected( 0 );
			AppConfig.setBoolSetting( (short) 118, flag );
			// The password is stored only while the save box is ticked, and show-password is
			// stored only together with save.
			AppConfig.setSetting( (short) 102, flag ? password : "" );
			AppConfig.setBoolSetting( (short) 124, showPasswordCheck.isSelected( 0 ) && flag );
		} else if( AppConfig.getBoolSetting( (short) 146 ) ) {
			boolean flag = autoLoginCheck.isSelected( 0 );
			AppConfig.setBoolSetting( (short) 147, flag );
			// Unticking remember wipes the stored password, the token and the static copy; 148
			// then becomes 0.
			if( !flag ) {
				AppConfig.setSetting( (short) 102, "" );
				AppConfig.setSetting( (short) 145, "" );
				savedPassword = "";
				AppConfig.setIntSetting( (short) 148, savedPassword.length() );
			}
			// The static copy takes the typed text when the name is valid or no token is stored,
			// and 148 records its length for the asterisk prefill.
			if( AppConfig.isValidName(name) || StringUtil.isEmpty(AppConfig.getSetting( (short) 145 )) ) {
				savedPassword = password;
				AppConfig.setIntSetting( (short) 148, savedPassword.length() );
			}
			AppConfig.setBoolSetting( (short) 124, showPasswordCheck != null && showPasswordCheck.isSelected(0) );
		}
		// 138 is filled only when empty; handleCommand empties it for a different user, so it is
		// rewritten then.
		if( StringUtil.isEmpty(AppConfig.getSetting( (short) 138 )) )
			AppConfig.setSetting( (short) 138, name );
		AppConfig.saveSettings();
	}

	public final void handleCommand( Command cmd, Item item, FormScreen screen ) {
		// Computed before any saveFields call, so the typed name is compared with the values
		// stored before this command.
		boolean differentUser =
		AppConfig.isDifferentUser( nameField.getText().trim() );
		if( differentUser ) {
			AppConfig.setSetting( (short) 138, "" );
			AppConfig.setIntSetting( (short) 127, 1 );
		}
		if( AppConfig.isNetworkType1() ) {
			// Under type 1, a login with both fields filled opens a confirmation popup instead,
			// when the user differs or 127 is 1. It returns without saving; the popup's commands
			// come back here as retryCommand or cancelAlertCommand.
			if( cmd == loginCommand
			&& !StringUtil.isEmpty( nameField.getText().trim() )
			&& !StringUtil.isEmpty( passwordField.getText().trim() )
			&& ( differentUser || AppConfig.getIntSetting( (short) 127 ) == 1 ) ) {
				FormScreen screen1 = new FormScreen( this );
				screen1.scrollbarReserved = true;
				screen1.isPopup = true;
				screen1.appendItem(
				FormItem.createLabel( screen1, Strings.get( 71 ) ) );
				Item[] items = FormItem.createTextItems( screen1,
				Strings.get( STR_OZ_PASSWORD_PROMPT_MESSAGE ),
				StringUtil.getFont(),
				false, false, -1, false, false, false );
				if( items != null ) {
					for( int i = 0; i < items.length; i++ )
						screen1.appendItem( items[i] );
				}
				screen1.appendItem(
				FormItem.createSpacer( screen1, STR_OZ_LOGIN_CLOSE, true ) );
				retryCommand = screen1.addCommand(
				screen1.addIdCommand( STR_OZ_PASSWORD_PROMPT_CANCEL_MODE ) );
				cancelAlertCommand = screen1.setDefaultCommand(
				screen1.addPrimaryIdCommand( STR_OZ_CANCEL_PASSWORD_PROMPT ) );
				AppBase.current.switchTo( screen1, AppContext.instance );
				return;
			}
		}

		// Cancel and item commands save once here and again after the mode-specific handling
		// below.
		if( cmd == cancelCommand || cmd == FormScreen.itemCommand) {
			if( AppConfig.isDifferentUser(StringUtil.normalizeInput(nameField.getText())) )
				AppConfig.setIntSetting( (short) 127, 1 );
			saveFields();
		}

		if( AppConfig.isNetworkType2() && cmd == loginCommand ) {
			if( !StringUtil.isEmpty( nameField.getText().trim() ) && (!StringUtil.isEmpty( passwordField.getText().trim() ) || !StringUtil.isEmpty(AppConfig.getSetting( (short) 145 ))) ) {
				// Under type 2, a new user with a typed password drops the token. If the field
				// still holds only the asterisks, they are not a real password, so the field is
				// emptied and a notice is shown.
				if( differentUser && !StringUtil.isEmpty( passwordField.getText().trim() ) ) {
					AppConfig.setSetting( (short) 145, "" );
					AppConfig.setIntSetting( (short) 148, 0 );
					if( maskedPassword.equals( passwordField.getText() ) ) {
						passwordField.setText( "" );
						showNotice( Strings.get(STR_OZ_MSG_CLEAR_PW) );
						return;
					}
				} else if( !StringUtil.isEmpty(AppConfig.getSetting( (short) 145 )) )
					if( !initialPassword.equals( passwordField.getText() ) )
						AppConfig.setSetting( (short) 145, "" );
			}
		}

		// Runs for every command that reaches this point, so password and setting 101 hold the
		// current text before any branch acts.
		saveFields();
		if( cmd == settingsCommand ) {
			(new ConnectionSettingsForm(AppContext.instance, this)).dismiss();
		} else if( cmd == historyCommand ) {
			AppBase.current.dispatch( AppBase.packListRequest( AppBase.packCloseRequest() ) );
		} else if( cmd == loginCommand ) {
			attemptLogin();
		} else if( cmd == FormScreen.dismissCommand ) {
			// The warning set by onItemChanged is shown once, and the flag is cleared so the next
			// dismiss returns to this screen.
			if( warnOnSave && AppConfig.isNetworkType1() ) {
				warnOnSave = false;
				showNotice( Strings.get(STR_OZ_MSG_PW_DONT_SAVE) );
			} else {
				AppBase.current.switchTo( getScreen(), AppContext.instance );
			}
		} else if( cmd == cancelCommand || cmd == FormScreen.itemCommand ) {
			password = "";
			saveFields();
			// State 7 is set before the app instance is dismissed.
			AppContext.state = 7;
			AppContext.instance.dismiss();
		} else if( cmd == helpCommand ) {
			AppBase.current.dispatch( AppBase.packRequest(
			(short) 12, AppBase.packCloseRequest()) );
		} else if( cmd ==  retryCommand) {
			// Retry sets 127 to 2 and logs in directly, without passing the prompt condition
			// again.
			AppConfig.setIntSetting( (short) 127, 2 );
			attemptLogin();
		} else if( cmd ==  cancelAlertCommand ) {
			// Cancel restores 127 to 1, so the next login press shows the prompt again.
			AppConfig.setIntSetting( (short) 127, 1 );
			dismiss();
		}
	}

	private void attemptLogin() {
		String name = AppConfig.getSetting( (short) 101 );
		// An empty name sets suppressClose and moves focus to the name field instead of
		// dispatching.
		if( StringUtil.isEmpty( AppConfig.getSetting( (short) 101 ) ) ) {
			FormScreen.suppressClose = true;
			form.focusItem( nameField );
			return;
		}
		// An empty password is accepted only under type 2 with a stored token; otherwise focus
		// moves to the password field.
		if( StringUtil.isEmpty(password)
		&& (!AppConfig.isNetworkType2() || StringUtil.isEmpty(AppConfig.getSetting( (short) 145 ))) ) {
			FormScreen.suppressClose = true;
			form.focusItem( passwordField );
			return;
		}

		// A name containing a space is refused with a notice before anything is dispatched.
		if( name.indexOf(' ') != -1) {
			form.focusItem( nameField );
			showNotice( Strings.get(STR_OZ_MOBILE_ACCOUNT) );
			return;
		}

		// A single dispatch carries the login request with name, password, setting 0 and flag 118,
		// together with a confirmation alert shown for 1500 and a close request.
		AppBase.current.dispatch( AppBase.packDialogRequest( (short) 1, name, password, AppConfig.getSetting( (short) 0 ), AppConfig.getBoolSetting( (short) 118 ),
		AppBase.packDisplayRequest( DialogScreen.createListAlert( null,
			Strings.format( STR_OZ_LOGIN_NEW_USER, new String[]{name} ),
			AlertType.CONFIRMATION, 1500, this,
			AppBase.packEmptyRequest() ) ),
		AppBase.packCloseRequest() ) );
		// Cleared right after dispatch, so the plain text is not kept in this field.
		password = "";
	}

	public final Command[] getMenuCommands( Item item, FormScreen screen ) {
		return null;
	}

	public final boolean canGoBack() {
		return false;
	}

	/**
	 * Under type 1, a changed member choice or name clears the password, sets 127 to 1 and unticks
	 * the save and show boxes. The save/show coupling below runs only when both boxes exist.
	 */
	public final void onItemChanged(Item item, FormScreen screen) {
		if( AppConfig.isNetworkType1() ) {
			if( item == accountChoice ) {
				int memberIndex = accountChoice.getSelectedIndex();
				AppConfig.setIntSetting( (short) 125, memberIndex );
				// Choosing the last entry switches to the without-login label and removes the
				// suffix.
				if( memberIndex == accountChoice.getItemCount() - 1 )
					nameField.label = Strings.get( STR_OZ_WITHOUT_LOGIN );
				else
					nameField.label = Strings.get( STR_OZ_ACCOUNT_NAME );
				String[] memberNames = StringUtil.splitList( Strings.get(STR_OZ_MEMBERS) );
				if( memberIndex > -1 && memberIndex < memberNames.length - 1 )
					nameField.suffix = memberNames[memberIndex];
				else if( memberIndex == memberNames.length - 1 )
					nameField.suffix = null;
				// Compared with the index stored at the last event, so reselecting the same member
				// keeps the password.
				if( selectedIndex != accountChoice.getSelectedIndex() ) {
					passwordField.setText( "" );
					AppConfig.setIntSetting( (short) 127, 1 );
					if( !AppConfig.getBoolSetting( (short) 117 ) ) {
						saveCheck.setSelectedFlags( new boolean[]{false} );
						showPasswordCheck.setSelectedFlags( new boolean[]{false} );
					}
				}
				selectedIndex = accountChoice.getSelectedIndex();
			} else if( item == nameField ) {
				if( !previousName.equals( nameField.getText() ) ) {
					passwordField.setText( "" );
					AppConfig.setIntSetting( (short) 127, 1 );
					if( !AppConfig.getBoolSetting( (short) 117 ) ) {
						saveCheck.setSelectedFlags( new boolean[]{false} );
						showPasswordCheck.setSelectedFlags( new boolean[]{false} );
					}
				}
				previousName = nameField.getText();
			}
		}
		if( saveCheck != null && showPasswordCheck != null ) {
			if( AppConfig.isNetworkType1() ) {
				if( item == saveCheck && saveCheck.isSelected( 0 ) )
					showNotice( Strings.get(STR_OZ_MSG_PW_DONT_SAVE) );
				if( item == showPasswordCheck && showPasswordCheck.isSelected( 0 ) )
					showNotice( Strings.get(STR_OZ_MSG_PW_NOT_SHOWN) );
			}
			// Unticking save also unticks show, and ticking show forces save on. For example,
			// ticking show while save is off leaves both ticked and arms warnOnSave under type 1.
			if( item == saveCheck && !saveCheck.isSelected(0) && showPasswordCheck.isSelected(0))
				showPasswordCheck.setSelected(0, false);
			else if( item == showPasswordCheck && showPasswordCheck.isSelected( 0 ) && !saveCheck.isSelected( 0 ) ) {
				saveCheck.setSelected( 0, true );
				if( AppConfig.isNetworkType1() ) {
					warnOnSave = true;
				}
			}
			// Each box change is persisted at once, so onShow later reads the same state back.
			if( item == saveCheck || item == showPasswordCheck )
				saveFields();
			if( item == autoLoginCheck )
				saveFields();
			return;
		}
	}
}
