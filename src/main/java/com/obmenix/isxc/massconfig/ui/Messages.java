package com.obmenix.isxc.massconfig.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Holds every user-visible string of the mass configuration UI; NLS fills each public static field
 * from the bundle by matching its name to a key, so renaming a field without renaming its key
 * leaves it without its text.
 */
public final class Messages extends NLS {
	/**
	 * Base name of the properties bundle, resolved as messages.properties in this package plus
	 * locale variants; changing it detaches every field below.
	 */
	private static final String BUNDLE_NAME = "com.obmenix.isxc.massconfig.ui.messages"; //$NON-NLS-1$

	// WIZARD PAGES
	
	// Select Operation
	public static String deviceSettingsCfg;
	/**
	 * Each field stays null until the static initializer runs, and any field with no matching key
	 * gets a placeholder text from NLS instead of failing.
	 */
	public static String selectActionPageTitle;
	public static String selectActionPageMsg;
	public static String createNewCfg;
	public static String editSavedCfg;
	public static String pushDeviceCfg;
	public static String pushSavedCfg;
	public static String templateTitle; // (template config)
	public static String noSavedCfgsExistMsg;

	//Select Devices
	public static String selectedDevicesCount; // Selected XX Devices
	public static String selectDevicesPageTitle;
	public static String selectDevicesPageMsg;
	public static String userSelectDevicePageMsg;
	public static String dontChangeList;
	public static String missingCfgError;
	public static String hostname;
	public static String model;
	public static String type;
	public static String ipAddress;
	public static String groups;
	public static String label;
	public static String lastRetrieved;
	public static String selectAll;
	public static String unableToLoadCfgDevices;
	public static String advancedSettings;
	public static String commonSettingsOnly;
	public static String unableToStartMassCfg;

	//Retrieve Device Settings
	public static String fileTransferSettings;
	public static String failedToRetrieveCfg;
	public static String retrieveSettingsPageTitle;
	public static String retrieveSettingsPageMsg;
	public static String dontChangeSource;
	public static String notRetrievedWarning;
	public static String retrieveDeviceSettings;
	public static String retrievingCfgMsg;
	// Retrieve Device Settings section headers
	public static String cfgNotRetrieved;
	public static String cfgLastRetrieved;
	public static String cfgJustRetrieved;
	// Date and Time
	public static String years;
	public static String months;
	public static String weeks;
	public static String days;
	public static String hours;
	public static String minutes;
	public static String seconds;
	public static String unableToRetrieveSavedSettings;
	public static String unableToLoadDeviceSettings;
	/**
	 * Shown by MassCfgWizardHandler when the user holds the config permission on no device, so no
	 * wizard is opened.
	 */
	public static String noDevicesToCfg; //Displayed in error dialog BEFORE wizard opens
	
	//Select Settings
	public static String selectSettingsPageTitle;
	public static String selectSettingsPageMsg;
	public static String cfgSave;
	public static String cfgApply;
	public static String selectSettingsPageNotCommonMsg;
	public static String title;
	public static String value;
	public static String edit;
	public static String loadingDeviceSettings;
	public static String unableToLoadSettings;
	
	//Edit Settings dialog
	public static String editCfgSetting;
	public static String nullValuesErrorMsg;
	public static String stringTooShort;
	public static String stringTooLong;
	public static String unknownValue;
	public static String invalidFormat; // e.g. for IP address
	public static String invalidFormatMessage;
	public static String error;
	// DST Values
	public static String dst;
	public static String disableDST;
	public static String traditionalDST;
	public static String customDST;
	public static String start;
	public static String end;
	public static String date;
	public static String time;
	public static String of;
	public static String monday;
	public static String tuesday;
	public static String wednesday;
	public static String thursday;
	public static String friday;
	public static String saturday;
	public static String sunday;
	public static String first;
	public static String second;
	public static String third;
	public static String fourth;
	public static String fifth;
	public static String january;
	public static String february;
	public static String march;
	public static String april;
	public static String may;
	public static String june;
	public static String july;
	public static String august;
	public static String september;
	public static String october;
	public static String november;
	public static String december;
	public static String expandSubtrees; // Expand the selected subtrees
	public static String collapseSubtrees; // Collapse the selected subtrees
	public static String expandAll;
	public static String collapseAll;
	
	//Save Settings wizard page
	public static String saveSettingsPageTitle;
	public static String saveSettingsPageMsg;
	// Saved configuration list table
	public static String savedCfgs;
	// Dialogs
	public static String cfgSaveFailed;
	public static String cfgSaveSucceeded;
	public static String cfgDeleteFailed;
	public static String cfgRenameFailed;
	/**
	 * Confirmation prompts are phrased as questions the dialogs answer with yes or no.
	 */
	public static String overwriteExisting; // Overwrite existing configuration?
	public static String deleteCfg; // Are you sure you want to delete this configuration?
	public static String delete;
	public static String rename;
	public static String cfgName;
	public static String enterValidName; // Please enter a valid configuration name.
	public static String enterUniqueName; // Configuration name must be unique.
	
	// Push Settings Progress wizard page
	public static String pending;
	public static String cancelled;
	public static String transferringCfg;//Transferring configuration to device...
	public static String waitingToLoad; //Waiting to load configuration...
	public static String retrievingCfg; //Retrieving configuration from device...
	public static String cfgSuccessful; //Configuring succeeded!
	/**
	 * Separate from cfgSuccessful so a push that only partly took effect is reported apart from a
	 * full success.
	 */
	public static String cfgIncomplete; //Configuring succeeded, however some settings were not accepted.
	public static String failedToConnect; //Failed to connect to device.  Device not responding.
	public static String failedToLogin; //Failed to login. Incorrect username or password.
	public static String failedToTransfer; //Configuring failed.
	public static String failedToRetrieve; //Retrieving configuration failed.
	public static String connectionTimeout; //Failed to connect to device.  Connection timed out.
    /**
     * Catch-all texts for apply and retrieve failures that match none of the specific causes
     * above.
     */
    public static String generalApplyFailure; //An unknown error occurred while configuring the device.
    public static String generalRetrieveFailure; //An unknown error occurred while retrieving configuration from the device.
	public static String location;
	public static String applicationVersion;
	public static String aosVersion;
	public static String status;
	public static String timeCompleted;
	public static String cfgProgress;
	public static String inProgress;
	public static String completed;
	public static String successful;
	public static String cfgDetails; // details
	public static String showCfgDetails;
	public static String someSettingsFailed;
	public static String close;
	public static String sectionName;
	public static String keyName;
	public static String expectedValue;
	public static String actualValue;
	public static String settingsNotAccepted;
    public static String notSupported;
    public static String maintenanceMode;
	public static String yes;
	public static String no;

	
	// =========================== Mass Cfg Wizard Processing
	public static String useraccess;
	public static String name;
	public static String contact;
	public static String cardId;
	public static String accountAccess;
	public static String doorAccess;
	public static String enable;
	public static String disable;
	public static String frontdoor;
	public static String reardoor;
	public static String bothdoors;
	public static String to;
	public static String markForDeletion;
	public static String accessSchedule;
	public static String userAccessDialog;
	public static String userAccessMessage;
	public static String userTimeError;
	public static String nameTooLongError;
	public static String contactTooLongError;
	public static String cardTooLongError;
	public static String editSettingDirectly;
	/**
	 * Default file name offered when mass configuration output is saved.
	 */
	public static String massConfigDefaultFilename;
	
	// ===========================User Mass Config Commands===========================================//
	
	public static String exportLabel;
	
	// ===========================Config File Selection===========================================//
	
	public static String configTypeUser;
	/**
	 * Choice labels for SelectMassConfigType, which lets the user choose between ini configuration
	 * and user configuration.
	 */
	public static String configTypeIni;
	public static String configTypeMessage;
	public static String configTypeTitle;
	public static String configTypeUserMessage;
	
	// ===========================Config File Page===========================================//
	public static String addUserButton;
	public static String deleteUserButton;
	public static String modifySuperuserButton;
	public static String modifyDefaultUserSettingsButton;
	public static String advancedCommandButton;
	
	// ===========================Dialog Titles===========================================//
	
	 
	public static String addUser;		// Add User dialog title
	public static String modifySuperUserTitle;	//Modify Superuser dialog title
	public static String modifyUserDefaults;    // Modify User Defaults title
	public static String deleteUser;		//Delete User dialog title
	public static String customCommand;     // Custom Command dialog title 
	
	// ===========================User Action===========================================//
	
	public static String userAction;    // Select a user action for the selected user(s)
	public static String userParameters;// User Parameters
	public static String userPageTitle; // page title
	public static String userPageMessage; // page message 
	
	public static String addUserMessage;	// Add user messages
	public static String modifySuperUserMessage; // Modify superuser messages
	public static String deleteUserMessage; // Delete User message
	public static String modifyUserDefaultsMessage; //Modify user defaults message
	public static String customCommandMessage; //Custom Command Message
	
	
	// ===========================Remove===========================================//
	public static String removeActionButton; // Remove Action button
	
	
	public static String usernameLabel;
	public static String currentPasswordLabel;
	public static String passwordLabel;
	public static String newPasswordLabel;
	public static String confirmCurrentPasswordLabel;
	public static String confirmPasswordLabel;
	public static String confirmNewPasswordLabel;
	/**
	 * The text tells the user that an all-spaces password deletes the current password; keep it in
	 * step with how that input is handled.
	 */
	public static String passwordMessage; // Tip to have password ignored: A password containing all spaces can be used to delete the current password.
	public static String roleLabel;
	public static String descriptionLabel;
	public static String dateFormatLabel;
	public static String languageLabel;
	public static String languageMessage;
	public static String unitsLabel;
	public static String sessionTimeoutLabel;
	public static String logExportLabel;
	public static String enableUserLabel;
	public static String serialOverrideLabel;
	public static String logColorCodingLabel;
	public static String requiredErrorMessage; // This field is required.
	public static String logonAttempts;
	public static String strongPasswords;
	public static String passwordChangeDays;
	public static String advancedOptionsLabel;
	public static String passwordMatchErrorMessage; // Password and confirm password do not match.
	
	public static String descriptionTooLongError;
	public static String usernameTooLongError;
	public static String passwordTooLongError;
	
	//Roles
	public static String roleAdmin;
	public static String roleDevice;
	public static String roleReadOnly;
	public static String roleNetworkOnly;
	
	// Date Formats
	public static String dateFormat1;
	public static String dateFormat2;
	public static String dateFormat3;
	public static String dateFormat4;
	public static String dateFormat5;
	
	// Language
	public static String english;
	public static String chinese;
	public static String french;
	public static String german;
	public static String italian;
	public static String japanese;
	public static String korean;
	public static String portuguese;
	public static String russian;
	public static String spanish;
	public static String finnish;
	public static String norwegian;
	public static String swedish;
	public static String danish;
	public static String dutch;
	public static String greek;
	public static String turkish;
	public static String polish;
	public static String indonesian;
	public static String thai;
	
	//Units
	public static String unitsMetric;
	public static String unitsStandard;
	
	//Data Export formats
	public static String logExportCSV;
	public static String logExportTab;
	
	/**
	 * Title and body of the error shown when adding a user fails.
	 */
	public static String addUserErrorTitle;
	public static String addUserErrorMessage;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is never instantiated; all access goes through the static fields.
	 */
	private Messages() {}
}
