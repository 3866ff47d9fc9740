/*
 * Lets the user pick one of three daylight-saving modes for a MassCfgValueDST, and writes the
 * choice back into that same object when OK is pressed. createDialogArea builds three radio
 * buttons and, for both the start and the end, a row of order, day and month combos plus a time
 * picker. It then fills these from the value and adds listeners that enable the custom widgets and
 * re-check the OK button. JFace calls createDialogArea before createButtonsForButtonBar, so the
 * widget fields already exist when updateOkBtn first runs there. The combos show localized text,
 * but okPressed stores the English string at the same index, and indexOf maps stored strings back
 * to indexes when the dialog opens. Times pass through one shared Calendar, and only the hour and
 * minute are kept.
 */
package com.obmenix.isxc.massconfig.ui.dialogs;

import com.obmenix.isxc.massconfig.settings.MassCfgValueDST;
import com.obmenix.isxc.massconfig.settings.MassCfgValueDST.CustomDSTElement;
import com.obmenix.isxc.massconfig.settings.MassCfgValueDST.DSTTypes;
import com.obmenix.isxc.massconfig.ui.Messages;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for editing a Daylight Savings Time configuration setting.
 *
 * When "OK" is pressed the value is set to disabled, traditional or a
 * custom start/end pair, depending on which option is selected.
 */
public class DSTDialog extends Dialog
{
	/**
	 * Format that adds a colon to a localized caption, so String.format(TITLE, "Time") gives
	 * "Time:".
	 */
	private static final String TITLE = "%s:";

	/**
	 * Day strings written into the setting. Index i matches entry i of DAY_DISPLAYS, and indexOf
	 * returns the first match, so a stored "Sunday" selects index 0.
	 */
	private final static String[] DAY_VALUES =
		new String[]
			   	   {
						"Sunday",
						"Monday",
						"Tuesday",
						"Wednesday",
						"Thursday",
						"Friday",
						"Saturday",
						"Sunday"
			   	   };
	
	/**
	 * Month strings written into the setting, matched by index to MONTH_DISPLAYS; combo index 2
	 * stores "March".
	 */
	private final static String[] MONTH_VALUES =
		new String[]
			   	   {
						"January",
						"February",
						"March",
						"April",
						"May",
						"June",
						"July",
						"August",
						"September",
						"October",
						"November",
						"December"
			   	   };
	
	/**
	 * Week-of-month order strings written into the setting, matched by index to ORDER_DISPLAYS.
	 */
	private final static String[] ORDER_VALUES =
		new String[]
			   	   {
						"First",
						"Second",
						"Third",
						"Fourth",
						"Fifth"
			   	   };
	
	/**
	 * Localized day names shown in both day combos. Only their positions link them to DAY_VALUES,
	 * so reordering one array without the other changes what gets saved.
	 */
	private final static String[] DAY_DISPLAYS =
		new String[]
			   	   {
						Messages.sunday,
						Messages.monday,
						Messages.tuesday,
						Messages.wednesday,
						Messages.thursday,
						Messages.friday,
						Messages.saturday
			   	   };
	
	private final static String[] MONTH_DISPLAYS =
		new String[]
			   	   {
						Messages.january,
						Messages.february,
						Messages.march,
						Messages.april,
						Messages.may,
						Messages.june,
						Messages.july,
						Messages.august,
						Messages.september,
						Messages.october,
						Messages.november,
						Messages.december
			   	   };
	
	private final static String[] ORDER_DISPLAYS =
		new String[]
			   	   {
						Messages.first,
						Messages.second,
						Messages.third,
						Messages.fourth,
						Messages.fifth
			   	   };
	
	/**
	 * One Calendar shared by every dialog instance. getTime and setTime overwrite its fields on
	 * each call and read the result back right away.
	 */
	private final static Calendar CALENDAR = Calendar.getInstance();

	/**
	 * The setting is edited in place. It is read to fill the widgets and changed only in
	 * okPressed, so Cancel leaves it as it was.
	 */
	private final MassCfgValueDST value;

	/**
	 * Null until createButtonsForButtonBar runs, so updateOkBtn must not be called before then.
	 */
	private Button okButton;
	
	private Button disableDSTButton;
	private Button traditionalDSTButton;
	private Button customDSTButton;
	
	/**
	 * Start-of-DST widgets. Their selections are read by index, and they only matter while the
	 * custom radio is selected.
	 */
	private Combo startOrderCombo;
	private Combo startDayCombo;
	private Combo startMonthCombo;
	private DateTime startDateTime;
	
	private Combo endOrderCombo;
	private Combo endDayCombo;
	private Combo endMonthCombo;
	private DateTime endDateTime;

	public DSTDialog(Shell parentShell, MassCfgValueDST value)
	{
		super(parentShell);
		// Resizable and maximizable, and modal to the whole application rather than only to the
		// parent shell.
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE | SWT.MAX);
		this.value = value;
	}

	@Override
	protected void okPressed()
	{
		// The three radios exclude each other, so the first selected branch decides. The custom
		// branch is the fallback when neither of the other two is selected.
		if (disableDSTButton.getSelection()) {
			value.set(DSTTypes.DISABLED);
		} else if (traditionalDSTButton.getSelection()) {
			value.set(DSTTypes.TRADITIONAL);
		} else {
			// Each combo index can be used as an array index here because updateOkBtn keeps OK
			// disabled in custom mode until all six combos have a selection. For example, order
			// index 1, day index 0 and month index 2 store Second, Sunday, March.
			CustomDSTElement start =
				new CustomDSTElement(
					ORDER_VALUES[startOrderCombo.getSelectionIndex()],
					DAY_VALUES[startDayCombo.getSelectionIndex()],
					MONTH_VALUES[startMonthCombo.getSelectionIndex()],
					getTime(startDateTime));
			CustomDSTElement end =
				new CustomDSTElement(
					ORDER_VALUES[endOrderCombo.getSelectionIndex()],
					DAY_VALUES[endDayCombo.getSelectionIndex()],
					MONTH_VALUES[endMonthCombo.getSelectionIndex()],
					getTime(endDateTime));
			value.set(start, end);
		}
		
		// Runs last, so the dialog closes with OK only after the value has been updated.
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(Messages.editCfgSetting);	
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Kept in a field so updateOkBtn can enable or disable it.
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// Runs after createDialogArea has built and filled the radios and combos, so the first OK
		// state matches the loaded value.
		updateOkBtn();
		disableDSTButton.setFocus();
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The superclass returns a composite that already has a GridLayout and GridData, which is
		// why both casts hold. Five columns, with every child spanning all five, put one control
		// on each row.
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 5;
		GridData gridData = (GridData) composite.getLayoutData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		
		Label label = new Label(composite, SWT.WRAP);
		label.setText(Messages.dst);
		GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
				| GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		data.horizontalSpan = 5;
		label.setLayoutData(data);
		label.setFont(parent.getFont());
		
		GridData btnTraditionalGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		btnTraditionalGD.horizontalSpan = 5;
		
		GridData btnCustomGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		btnCustomGD.horizontalSpan = 5;
		
		GridData btnDisableGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		btnDisableGD.horizontalSpan = 5;
		// Small gap that separates the radio group from the caption above it.
		btnDisableGD.verticalIndent = 3;
		disableDSTButton = new Button(composite, SWT.RADIO);
		disableDSTButton.setLayoutData(btnDisableGD);
		disableDSTButton.setText(Messages.disableDST);
		
		traditionalDSTButton = new Button(composite, SWT.RADIO);
		traditionalDSTButton.setLayoutData(btnTraditionalGD);
		traditionalDSTButton.setText(Messages.traditionalDST);
		customDSTButton = new Button(composite, SWT.RADIO);
		customDSTButton.setLayoutData(btnCustomGD);
		customDSTButton.setText(Messages.customDST);
		
		GridData lblGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
		lblGD.horizontalSpan = 5;
		lblGD.verticalIndent = 3;
		Label startLabel = new Label(composite, SWT.NONE);
		startLabel.setLayoutData(lblGD);
		startLabel.setText(Messages.start);
		
		Composite startDateComp = new Composite(composite, SWT.NONE);
		RowLayout startDateRL = new RowLayout();
		startDateRL.center = true;
		startDateComp.setLayout(startDateRL);
		startDateComp.setLayoutData(getCenteredFilledGridData());
		
		Label startDateLabel = new Label(startDateComp, SWT.NONE);
		startDateLabel.setLayoutData(new RowData());
		startDateLabel.setText(String.format(TITLE, Messages.date));
		
		startOrderCombo = new Combo(startDateComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		startOrderCombo.setLayoutData(new RowData());
		startOrderCombo.setItems(ORDER_DISPLAYS);
		
		startDayCombo = new Combo(startDateComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		startDayCombo.setLayoutData(new RowData());
		startDayCombo.setItems(DAY_DISPLAYS);
		
		Label startOfLabel = new Label(startDateComp, SWT.NONE);
		startOfLabel.setLayoutData(new RowData());
		startOfLabel.setText(Messages.of);
		
		startMonthCombo = new Combo(startDateComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		startMonthCombo.setLayoutData(new RowData());
		startMonthCombo.setItems(MONTH_DISPLAYS);
		
		Composite startTimeComp = new Composite(composite, SWT.NONE);
		RowLayout startTimeRL = new RowLayout();
		startTimeRL.center = true;
		startTimeComp.setLayout(startTimeRL);
		startTimeComp.setLayoutData(getCenteredFilledGridData());
		
		Label startTimeLabel = new Label(startTimeComp, SWT.NONE);
		startTimeLabel.setLayoutData(new RowData());
		startTimeLabel.setText(String.format(TITLE, Messages.time));
		// SWT.TIME with SWT.SHORT shows only hours and minutes, the same fields getTime reads.
		startDateTime = new DateTime(startTimeComp, SWT.BORDER | SWT.TIME | SWT.SHORT);
		startDateTime.setLayoutData(new RowData());
		
		Label endLabel = new Label(composite, SWT.NONE);
		GridData endLblGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
		endLblGD.horizontalSpan = 5;
		endLblGD.verticalIndent = 3;
		endLabel.setLayoutData(endLblGD);
		endLabel.setText(Messages.end);
		
		Composite endDateComp = new Composite(composite, SWT.NONE);
		RowLayout endDateRL = new RowLayout();
		endDateRL.center = true;
		endDateComp.setLayout(endDateRL);
		endDateComp.setLayoutData(getCenteredFilledGridData());
		
		Label endDateLabel = new Label(endDateComp, SWT.NONE);
		endDateLabel.setLayoutData(new RowData());
		endDateLabel.setText(String.format(TITLE, Messages.date));
		
		endOrderCombo = new Combo(endDateComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		endOrderCombo.setLayoutData(new RowData());
		endOrderCombo.setItems(ORDER_DISPLAYS);
		
		endDayCombo = new Combo(endDateComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		endDayCombo.setLayoutData(new RowData());
		endDayCombo.setItems(DAY_DISPLAYS);
		
		Label endOfLabel = new Label(endDateComp, SWT.NONE);
		endOfLabel.setLayoutData(new RowData());
		endOfLabel.setText(Messages.of);
		
		endMonthCombo = new Combo(endDateComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		endMonthCombo.setLayoutData(new RowData());
		endMonthCombo.setItems(MONTH_DISPLAYS);
		
		Composite endTimeComp = new Composite(composite, SWT.NONE);
		RowLayout endTimeRL = new RowLayout();
		endTimeRL.center = true;
		endTimeComp.setLayout(endTimeRL);
		endTimeComp.setLayoutData(getCenteredFilledGridData());
		
		Label endTimeLabel = new Label(endTimeComp, SWT.NONE);
		endTimeLabel.setLayoutData(new RowData());
		endTimeLabel.setText(String.format(TITLE, Messages.time));
		endDateTime = new DateTime(endTimeComp, SWT.BORDER | SWT.TIME | SWT.SHORT);
		endDateTime.setLayoutData(new RowData());
		
		// Stays false unless the stored type is CUSTOM. It decides both the enabled state below
		// and whether the stored start and end are loaded.
		boolean isCustom = false;
		if (value.isNull())
		{
			// Disable DST radio button selected for null values
			disableDSTButton.setSelection(true);
		}
		else
		{
			// A type not handled here leaves all radios unselected, and updateOkBtn then keeps OK
			// disabled until the user picks one.
			switch (value.getType())
			{
			case DISABLED:
				disableDSTButton.setSelection(true);
				break;
				
			case TRADITIONAL:
				traditionalDSTButton.setSelection(true);
				break;
				
			case CUSTOM:
				customDSTButton.setSelection(true);
				isCustom = true;
				break;
			}
		}
		// Disable each item for custom unless custom DST radio button selected
		startOrderCombo.setEnabled(isCustom);
		endOrderCombo.setEnabled(isCustom);
		startDayCombo.setEnabled(isCustom);
		endDayCombo.setEnabled(isCustom);
		startMonthCombo.setEnabled(isCustom);
		endMonthCombo.setEnabled(isCustom);
		startDateTime.setEnabled(isCustom);
		endDateTime.setEnabled(isCustom);
		
		if (isCustom)
		{
			CustomDSTElement start = value.getCustomStart();
			// indexOf gives -1 for a string not in the array. SWT ignores a select outside the
			// item range, so that combo stays empty and OK stays disabled until the user picks an
			// entry.
			startOrderCombo.select(indexOf(start.order(), ORDER_VALUES));
			startDayCombo.select(indexOf(start.day(), DAY_VALUES));
			startMonthCombo.select(indexOf(start.month(), MONTH_VALUES));
			// Only the hour and minute of the stored time are copied into the picker.
			setTime(startDateTime, start.time());
			CustomDSTElement end = value.getCustomEnd();
			endOrderCombo.select(indexOf(end.order(), ORDER_VALUES));
			endDayCombo.select(indexOf(end.day(), DAY_VALUES));
			endMonthCombo.select(indexOf(end.month(), MONTH_VALUES));
			setTime(endDateTime, end.time());
		}
		
		// When custom radio button clicked - enable custom combos
		SelectionListener customListener = new SelectionListener()
			{
				@Override
				public void widgetDefaultSelected(SelectionEvent e)
				{
				}

				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// Reads the custom radio directly instead of the event source, because
					// choosing a radio fires events on both the newly selected and the deselected
					// button.
					startOrderCombo.setEnabled(customDSTButton.getSelection());
					endOrderCombo.setEnabled(customDSTButton.getSelection());
					startDayCombo.setEnabled(customDSTButton.getSelection());
					endDayCombo.setEnabled(customDSTButton.getSelection());
					startMonthCombo.setEnabled(customDSTButton.getSelection());
					endMonthCombo.setEnabled(customDSTButton.getSelection());
					startDateTime.setEnabled(customDSTButton.getSelection());
					endDateTime.setEnabled(customDSTButton.getSelection());
				}
			};
			
		// Added to all three radios because choosing disable or traditional must also grey out the
		// custom widgets.
		disableDSTButton.addSelectionListener(customListener);
		traditionalDSTButton.addSelectionListener(customListener);
		customDSTButton.addSelectionListener(customListener);
		
		// Add the listener that will determine if the "OK" button is enabled when a radio button is selected
		SelectionListener okListener = new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				updateOkBtn();
			}
		};
		
		// Added to the radios after customListener, and also to every combo and time picker, so OK
		// is checked again after each radio, combo or time change.
		disableDSTButton.addSelectionListener(okListener);
		traditionalDSTButton.addSelectionListener(okListener);
		customDSTButton.addSelectionListener(okListener);
		startOrderCombo.addSelectionListener(okListener);
		endOrderCombo.addSelectionListener(okListener);
		startDayCombo.addSelectionListener(okListener);
		endDayCombo.addSelectionListener(okListener);
		startMonthCombo.addSelectionListener(okListener);
		endMonthCombo.addSelectionListener(okListener);
		startDateTime.addSelectionListener(okListener);
		endDateTime.addSelectionListener(okListener);
		
		applyDialogFont(composite);
		return composite;
	}
	
	/**
	 * Builds layout data for the four indented rows. Each call makes a new instance because SWT
	 * controls must not share layout data, and the 20-pixel indent sets the rows in under their
	 * Start or End label.
	 */
	private GridData getCenteredFilledGridData()
	{
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = 5;
		gd.horizontalIndent = 20;
		
		return gd;
	}

	/**
	 * Lets subclasses reach the OK button; it is null until the button bar is built.
	 */
	protected Button getOkButton()
	{
		return okButton;
	}
	
	/**
	 * Linear search using equals. It returns the first matching index, or -1 when the value is
	 * absent or null; for example, "March" in MONTH_VALUES gives 2.
	 */
	private int indexOf(String value, String[] array)
	{
		for (int i = 0; i < array.length; ++i)
		{
			if (array[i].equals(value))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Packs the picker's hour and minute into a Date with seconds set to zero. Year and
	 * day-of-year are fixed at 0 so the date part does not vary, and setTime reads back only hour
	 * and minute; a picker at 02:30 gives hour-of-day 2 and minute 30 in the default time zone.
	 */
	private Date getTime(DateTime dateTime)
	{
		CALENDAR.set(Calendar.YEAR, 0);
		CALENDAR.set(Calendar.DAY_OF_YEAR, 0);
		CALENDAR.set(Calendar.HOUR_OF_DAY, dateTime.getHours());
		CALENDAR.set(Calendar.MINUTE, dateTime.getMinutes());
		CALENDAR.set(Calendar.SECOND, 0);
		
		return CALENDAR.getTime();
	}
	
	/**
	 * Inverse of getTime: reads hour-of-day and minute from the Date in the default time zone and
	 * ignores the rest.
	 */
	private void setTime(DateTime dateTime, Date time)
	{
		CALENDAR.setTime(time);
		
		dateTime.setHours(CALENDAR.get(Calendar.HOUR_OF_DAY));
		dateTime.setMinutes(CALENDAR.get(Calendar.MINUTE));
	}
	
	/**
	 * OK is allowed at once for disable or traditional, but for custom only when all six combos
	 * have a selection. The time pickers always hold a value, so they are not checked.
	 */
	private void updateOkBtn()
	{
		boolean enableOk = false;
		if (disableDSTButton.getSelection()) {
			enableOk = true;
		}
		else if (traditionalDSTButton.getSelection()) {
			enableOk = true;
		}
		else if (customDSTButton.getSelection() &&
				 (startOrderCombo.getSelectionIndex() >= 0) &&
				 (startDayCombo.getSelectionIndex() >= 0) &&
				 (startMonthCombo.getSelectionIndex() >= 0) &&
				 (endOrderCombo.getSelectionIndex() >= 0) &&
				 (endDayCombo.getSelectionIndex() >= 0) &&
				 (endMonthCombo.getSelectionIndex() >= 0)) {
			enableOk = true;
		}
		okButton.setEnabled(enableOk);
	}
}
