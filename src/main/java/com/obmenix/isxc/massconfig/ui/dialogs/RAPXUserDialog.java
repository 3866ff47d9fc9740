/*
 * Edits one RAPX user entry in a modal dialog: name, contact, card ID, account status, door
 * access, and a start-to-end time window for each day of the week. createDialogArea fills every
 * widget from cfgValue and gives timeRanges one working TimeRange per day. DateTime selection
 * listeners update those entries after validateDate passes, and text modify listeners run
 * validateInput. Both checks record keyed errors in errorList through setError and removeError,
 * which refresh the title-area message and the OK button. okPressed builds a new
 * MassCfgValueRAPXUser and checks it with cfgValue.isValid; only if that passes does it write the
 * same values into cfgValue and close.
 */
package com.obmenix.isxc.massconfig.ui.dialogs;

import com.obmenix.isxc.massconfig.settings.MassCfgValue.ValidityCheckResult;
import com.obmenix.isxc.massconfig.settings.MassCfgValueRAPXUser;
import com.obmenix.isxc.massconfig.settings.MassCfgValueRAPXUser.AccessStatus;
import com.obmenix.isxc.massconfig.settings.MassCfgValueRAPXUser.DayOfTheWeek;
import com.obmenix.isxc.massconfig.settings.MassCfgValueRAPXUser.DoorAccess;
import com.obmenix.isxc.massconfig.settings.MassCfgValueRAPXUser.TimeRange;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.widgetutils.ObservableErrorList;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RAPXUserDialog extends TitleAreaDialog {
    /// This pattern looks for any string that doesn't contain ',', '<', '>' or '='
    private static final Pattern ALLOWED_CHARACTERS = Pattern.compile("[^,<>=]*");
    /**
     * The value being edited; the shown code changes it only in okPressed, after validation
     * passes, so Cancel leaves it as it was.
     */
    private final MassCfgValueRAPXUser cfgValue;
    /**
     * Assigned in createButtonsForButtonBar, which JFace runs after createDialogArea, so it is
     * null while the dialog area is being built.
     */
    private Button okButton;
    private Text nameText;
    private Text contactText;
    private Text cardIdText;
    /**
     * One working TimeRange per day, added Sunday to Saturday by createTimeRangeComposite; the
     * LinkedHashMap keeps that order when okPressed walks it, and each DateTime listener edits its
     * own day's entry in place.
     */
    private final Map<DayOfTheWeek, TimeRange> timeRanges = new LinkedHashMap<DayOfTheWeek, TimeRange>(7);
    /**
     * Radio buttons in one Group, so SWT lets at most one be selected; okPressed turns the
     * selected one into a DoorAccess.
     */
    private Button front;
    private Button rear;
    private Button both;
    /**
     * A check box independent of enablement; if both are checked, okPressed stores DELETE because
     * it tests deletion first.
     */
    private Button deletion;
    private Button enablement;
  
    /**
     * Keyed store of the current validation errors, shared by validateInput and validateDate
     * through setError and removeError; every path that enables OK requires it to be empty.
     */
    private final ObservableErrorList errorList = new ObservableErrorList();
  
    public RAPXUserDialog(Shell parentShell, MassCfgValueRAPXUser cfgValue) {
        super(parentShell);
        // Replaces the inherited shell style bits rather than adding to them, giving a modal,
        // maximizable, resizable shell.
        setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.RESIZE);
        this.cfgValue = cfgValue;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.userAccessDialog);
    }
    
    @Override
    public void create() {
        super.create();
        setTitle(Messages.userAccessDialog);
        setMessage(Messages.userAccessMessage);
    }
    
    @Override
    public boolean isHelpAvailable() {
        // Returning false keeps TrayDialog from adding a help control to the button bar.
        return false;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite contents = new Composite(parent, SWT.NONE);
        contents.setLayout(new GridLayout(1, false));
        contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Composite topComp = new Composite(contents, SWT.NONE);
        topComp.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
        final GridLayout topLayout = new GridLayout(2, false);
        topLayout.marginWidth = 0; 
        topLayout.marginHeight = 0;
        topLayout.marginTop = 5;
        topComp.setLayout(topLayout);
        
        final Label nameLabel = new Label(topComp, SWT.NONE);
        nameLabel.setText(Messages.name + ':');
        nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        // One listener is shared by the three text fields, so any edit re-runs every text check.
        final ModifyListener verifyListener = new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                validateInput();
            }
        };

        nameText = new Text(topComp, SWT.BORDER);
        nameText.setText(cfgValue.getName() != null ? cfgValue.getName() : EMPTY_STRING);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The listener is attached after setText, so filling in the field fires no validation; the
        // first check runs from createButtonsForButtonBar, once okButton exists for validateInput
        // to use.
        nameText.addModifyListener(verifyListener);
        // The text limit stops typing past 20 characters; validateInput checks the same bound.
        nameText.setTextLimit(20);

        final Label contactLabel = new Label(topComp, SWT.NONE);
        contactLabel.setText(Messages.contact + ':');
        contactLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        contactText = new Text(topComp, SWT.BORDER);
        contactText.setText(cfgValue.getContact() != null ? cfgValue.getContact() : EMPTY_STRING);
        contactText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        contactText.addModifyListener(verifyListener);
        contactText.setTextLimit(20);

        final Label cardIdLabel = new Label(topComp, SWT.NONE);
        cardIdLabel.setText(Messages.cardId + ':');
        cardIdLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        cardIdText = new Text(topComp, SWT.BORDER);
        cardIdText.setText(cfgValue.getCardId() != null ? cfgValue.getCardId() : EMPTY_STRING);
        // The card ID can be typed only while the value is not yet configured; okPressed likewise
        // writes the card ID only in that case.
        cardIdText.setEditable(!cfgValue.isConfigured());
        cardIdText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        cardIdText.addModifyListener(verifyListener);
        cardIdText.setTextLimit(16);

        final Composite accessComposite = new Composite(topComp, SWT.NONE);
        // Two equal-width columns put the account group and the door group side by side, and this
        // composite spans both columns of topComp.
        final GridLayout accessLayout = new GridLayout(2, true);
        accessLayout.marginHeight = 0; 
        accessLayout.marginWidth = 0;
        accessComposite.setLayout(accessLayout);
        accessComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        
        final Group accountComposite = new Group(accessComposite, SWT.NONE);
        accountComposite.setLayout(new GridLayout(1, false));
        accountComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        accountComposite.setText(Messages.accountAccess);
        enablement = new Button(accountComposite, SWT.CHECK);
        enablement.setText(Messages.enable);
        // A null status starts with Enable checked; okPressed turns an unchecked Enable into
        // DISABLED unless deletion is checked.
        enablement.setSelection(cfgValue.getAccessStatus() == AccessStatus.ENABLED || cfgValue.getAccessStatus() == null);
        deletion = new Button(accountComposite, SWT.CHECK);
        deletion.setText(Messages.markForDeletion);
        deletion.setSelection(cfgValue.getAccessStatus() == AccessStatus.DELETE);
        
        final Group doorComposite = new Group(accessComposite, SWT.NONE);
        doorComposite.setLayout(new GridLayout(1, false));
        doorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        doorComposite.setText(Messages.doorAccess);
        front = new Button(doorComposite, SWT.RADIO);
        front.setText(Messages.frontdoor);
        front.setSelection(cfgValue.getDoorAccess() == DoorAccess.FRONTDOOR);
        rear = new Button(doorComposite, SWT.RADIO);
        rear.setText(Messages.reardoor);
        rear.setSelection(cfgValue.getDoorAccess() == DoorAccess.REARDOOR);
        both = new Button(doorComposite, SWT.RADIO);
        both.setText(Messages.bothdoors);
        // A null door access preselects Both doors.
        both.setSelection(cfgValue.getDoorAccess() == DoorAccess.BOTHDOORS || cfgValue.getDoorAccess() == null);

        final Group scheduleComposite = new Group(contents, SWT.NONE);
        scheduleComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        // Two columns: each createTimeRangeComposite call adds a day-label cell and a time-picker
        // cell, which gives one row per day.
        scheduleComposite.setLayout(new GridLayout(2, false));
        scheduleComposite.setText(Messages.accessSchedule);
        
        // Each day composite gets its own copy of one GridData: GridLayout caches sizes per GridData.
        final GridData trcGD = new GridData(SWT.FILL, SWT.BOTTOM, true, true);
        createTimeRangeComposite(scheduleComposite, DayOfTheWeek.SUNDAY).setLayoutData(trcGD);
        createTimeRangeComposite(scheduleComposite, DayOfTheWeek.MONDAY).setLayoutData(GridDataFactory.copyData(trcGD));
        createTimeRangeComposite(scheduleComposite, DayOfTheWeek.TUESDAY).setLayoutData(GridDataFactory.copyData(trcGD));
        createTimeRangeComposite(scheduleComposite, DayOfTheWeek.WEDNESDAY).setLayoutData(GridDataFactory.copyData(trcGD));
        createTimeRangeComposite(scheduleComposite, DayOfTheWeek.THURSDAY).setLayoutData(GridDataFactory.copyData(trcGD));
        createTimeRangeComposite(scheduleComposite, DayOfTheWeek.FRIDAY).setLayoutData(GridDataFactory.copyData(trcGD));
        createTimeRangeComposite(scheduleComposite, DayOfTheWeek.SATURDAY).setLayoutData(GridDataFactory.copyData(trcGD));
        
        return contents;
    }
    
    /**
     * Adds two cells to parent for one day, a label composite and a row of start and end pickers,
     * and registers that day's working TimeRange. It returns only the label composite, so the
     * caller's layout data applies to that cell.
     */
    private Composite createTimeRangeComposite(Composite parent, final DayOfTheWeek day) {
        TimeRange range = cfgValue.getTimeRange(day);
        if (range != null) {
            // The listeners below mutate this stored object through setStart and setEnd, and
            // okPressed later passes it to cfgValue.
            timeRanges.put(day, range.clone());
        } else {
            // With no stored range, the day gets a whole-day window from 00:00 to 23:59, built
            // with the same toMillis conversion the listeners use.
            final long start = MassCfgValueRAPXUser.TimeRange.toMillis(0, 0, 0);
            final long end = MassCfgValueRAPXUser.TimeRange.toMillis(23, 59, 0);
            timeRanges.put(day, new MassCfgValueRAPXUser.TimeRange(start, end));
        }
        
        final Composite dayComposite = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        dayComposite.setLayout(layout);
        // The caller replaces this by setting its own GridData on the returned composite.
        dayComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Tags the composite with its day under the enum's class name; the listener reads the day
        // back from this tag to find its timeRanges entry.
        dayComposite.setData(DayOfTheWeek.class.getName(), day);

        String dayText = "";
        switch (day) {
        case SUNDAY: dayText = Messages.sunday; break;
        case MONDAY: dayText = Messages.monday; break;
        case TUESDAY: dayText = Messages.tuesday; break;
        case WEDNESDAY: dayText = Messages.wednesday; break;
        case THURSDAY: dayText = Messages.thursday; break;
        case FRIDAY: dayText = Messages.friday; break;
        case SATURDAY: dayText = Messages.saturday; break;
        }
        
        final Label dayLabel = new Label(dayComposite, SWT.CHECK);
        dayLabel.setText(dayText + ':');
        dayLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        // Created in parent, not in dayComposite, so it takes the second grid column beside the
        // day label.
        final Composite calendarComposite = new Composite(parent, SWT.NONE);
        final GridLayout calendarLayout = new GridLayout(3, false);
        calendarLayout.marginHeight = 0;
        calendarComposite.setLayout(calendarLayout);
        calendarComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // Init with default values for 24 hr period
        int startHrs = 0;
        int startMins = 0;
        int endHrs = 23;
        int endMins = 59;
        // A stored range overrides the defaults, so the pickers show the same times that
        // timeRanges holds.
        if (range != null) {
            startHrs = MassCfgValueRAPXUser.TimeRange.getHour(range.getStart());
            startMins = MassCfgValueRAPXUser.TimeRange.getMin(range.getStart());
            endHrs = MassCfgValueRAPXUser.TimeRange.getHour(range.getEnd());
            endMins = MassCfgValueRAPXUser.TimeRange.getMin(range.getEnd());
        }
        
        // SWT.SHORT shows hours and minutes; seconds are set to 0 here and read back in the
        // listener.
        final DateTime fromDateTime = new DateTime(calendarComposite, SWT.TIME | SWT.SHORT | SWT.BORDER);
        fromDateTime.setTime(startHrs, startMins, 0);
        fromDateTime.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
        
        final Label toLabel = new Label(calendarComposite, SWT.NONE);
        toLabel.setText(Messages.to);
        toLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        
        final DateTime toDateTime = new DateTime(calendarComposite, SWT.TIME | SWT.SHORT | SWT.BORDER);
        toDateTime.setTime(endHrs, endMins, 0);
        toDateTime.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
        
        // Shared by both pickers, so changing either end re-checks the pair and, if it is valid,
        // rewrites both ends of the day's range.
        final SelectionListener listener = new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                // An inverted range leaves timeRanges unchanged (and OK disabled); a valid one
                // stores both ends, as a start rejected before may have become valid.
                if (!validateDate(fromDateTime, toDateTime, day)) {
                    return; // will return when invalid
                }
                // Converts the picker's fields with toMillis; a start of 08:30 passes hours 8 and
                // minutes 30.
                long start = MassCfgValueRAPXUser.TimeRange.toMillis(fromDateTime.getHours(), fromDateTime.getMinutes(), fromDateTime.getSeconds());
                timeRanges.get(dayComposite.getData(DayOfTheWeek.class.getName())).setStart(start);
                long end = MassCfgValueRAPXUser.TimeRange.toMillis(toDateTime.getHours(), toDateTime.getMinutes(), toDateTime.getSeconds());
                timeRanges.get(dayComposite.getData(DayOfTheWeek.class.getName())).setEnd(end);
            }
        };
        
        fromDateTime.addSelectionListener(listener);
        toDateTime.addSelectionListener(listener);
        
        return dayComposite;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, and it is kept so validateInput and enableOkButton can turn it
        // on and off.
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // Runs the text checks once now that okButton exists, so OK starts disabled if the initial
        // values already break a rule.
        validateInput();
    }
    
    @Override
    protected void okPressed() {
        // Create a temp copy of the config
        final MassCfgValueRAPXUser temp = new MassCfgValueRAPXUser();

        temp.setName(nameText.getText().trim());
        temp.setContact(contactText.getText().trim());
        // The card ID goes into temp only when its isConfigured reports false.
        if (!temp.isConfigured()) {
            temp.setCardId(cardIdText.getText().trim());
            temp.setConfigured(true);
        }
        // Door access is left unset when no radio is selected.
        if (front.getSelection()) {
            temp.setDoorAccess(DoorAccess.FRONTDOOR);
        } else if (rear.getSelection()) {
            temp.setDoorAccess(DoorAccess.REARDOOR);
        } else if (both.getSelection()) {
            temp.setDoorAccess(DoorAccess.BOTHDOORS);
        }

        // Deletion overrides the Enable box; otherwise Enable maps to ENABLED or DISABLED.
        if (deletion.getSelection()) {
            temp.setAccessStatus(AccessStatus.DELETE);
        } else {
            temp.setAccessStatus(enablement.getSelection() ? AccessStatus.ENABLED : AccessStatus.DISABLED);
        }
        
        for (Map.Entry<DayOfTheWeek, TimeRange> entry : timeRanges.entrySet()) {
            temp.setTimeRange(entry.getKey(), entry.getValue());
        }
        
        // Validate
        if (cfgValue.isValid(temp.get()) == ValidityCheckResult.VALID_VALUE) {
            // Validation passed, so the same values given to temp are written into cfgValue field
            // by field, with the card ID gated on cfgValue's own isConfigured flag.
            cfgValue.setName(nameText.getText().trim());
            cfgValue.setContact(contactText.getText().trim());
            if (!cfgValue.isConfigured()) {
                cfgValue.setCardId(cardIdText.getText().trim());
                cfgValue.setConfigured(true);
            }
            if (front.getSelection()) {
                cfgValue.setDoorAccess(DoorAccess.FRONTDOOR);
            } else if (rear.getSelection()) {
                cfgValue.setDoorAccess(DoorAccess.REARDOOR);
            } else if (both.getSelection()) {
                cfgValue.setDoorAccess(DoorAccess.BOTHDOORS);
            }

            if (deletion.getSelection()) {
                cfgValue.setAccessStatus(AccessStatus.DELETE);
            } else {
                cfgValue.setAccessStatus(enablement.getSelection() ? AccessStatus.ENABLED : AccessStatus.DISABLED);
            }

            // The same TimeRange objects from timeRanges go to both temp and cfgValue.
            for (Map.Entry<DayOfTheWeek, TimeRange> entry : timeRanges.entrySet()) {
                cfgValue.setTimeRange(entry.getKey(), entry.getValue());
            }
            
            // The dialog closes with OK only here; on invalid input it stays open behind the error
            // box.
            super.okPressed();
        } else {
            MessageDialog.openError(getShell(), Messages.invalidFormat, Messages.invalidFormatMessage);
        }
    }

    /**
     * Re-runs every text check on each keystroke and enables OK only if this pass found no error
     * and errorList holds none raised elsewhere, such as time-range errors.
     */
    private void validateInput() {
        // Holds the message of the last check that failed in this pass; each check also adds or
        // removes its own keyed entry so the title-area message matches the current state.
        String errorMessage = null;
        
        // The character check runs on trimmed text, and the length checks below measure the raw
        // text.
        if (!ALLOWED_CHARACTERS.matcher(nameText.getText().trim()).matches() 
                || !ALLOWED_CHARACTERS.matcher(contactText.getText().trim()).matches()) {
            errorMessage = Messages.invalidFormat;
            setError(errorMessage, errorMessage);
        } else {
            removeError(Messages.invalidFormat);
        }
        
        // setTextLimit on each field caps typing at the same bound tested here.
        if (nameText.getText().length() > 20) {
            errorMessage = Messages.nameTooLongError;
            setError(errorMessage, errorMessage);            
        } else {
            removeError(Messages.nameTooLongError);
        }

        if (contactText.getText().length() > 20) {
            errorMessage = Messages.nameTooLongError;
            setError(errorMessage, errorMessage);            
        } else {
            removeError(Messages.nameTooLongError);
        }

        if (cardIdText.getText().length() > 16) {
            errorMessage = Messages.cardTooLongError;
            setError(errorMessage, errorMessage);            
        } else {
            removeError(Messages.cardTooLongError);
        }
        
        // Overrides the enable state set by setError and removeError during this pass, and also
        // requires that no check in this pass failed.
        okButton.setEnabled(null == errorMessage && errorList.getErrors().isEmpty());
    }
    
    /**
     * Invalid means start is later than end; equal times are accepted, e.g. 09:30 to 09:30.
     */
    private boolean validateDate(DateTime from, DateTime to, DayOfTheWeek day) {
        // Only hours and minutes are compared: 10:15 to 09:45 fails on hours, and 09:30 to 09:15
        // fails on minutes. A null picker counts as valid.
        String errorMessage = null;
        if (from != null && to != null && ((from.getHours() > to.getHours())
                || (from.getHours() == to.getHours() && from.getMinutes() > to.getMinutes()))) {
            errorMessage = Messages.userTimeError;
            // The id appends the day, so each day has its own error entry and a valid change on
            // one day does not clear another day's error.
            setError(errorMessage + day, errorMessage);
        }
        if (errorMessage == null) {
            removeError(Messages.userTimeError + day);
        }
        return errorMessage == null;
    }
    
    /**
     * Records error under id, then shows whatever errorList.getErrorMessage() returns in the title
     * area and re-evaluates OK.
     */
    public void setError(String id, String error) {
        errorList.addError(id, error);
        setErrorMessage(errorList.getErrorMessage());
        enableOkButton();
    }
  
    /**
     * Drops the entry for id; the title-area message and OK state are recomputed from what remains
     * in errorList.
     */
    public void removeError(String id) {
        errorList.remove(id);
        setErrorMessage(errorList.getErrorMessage());
        enableOkButton();
    }
  
    public void enableOkButton() {
        // okButton is null until createButtonsForButtonBar runs, so earlier calls only update
        // errorList and the message.
        if (okButton != null) {
            okButton.setEnabled(errorList.getErrors().isEmpty());
        }
    }

    private static final String EMPTY_STRING = "";
}
