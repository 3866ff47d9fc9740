/*
 * Collects an ordered list of user actions for a mass configuration and shows them in a two-column
 * table, one row per action. Five buttons append actions: three open dialogs that return a
 * finished UserAction, and two ask for a single line of text and build the action here. A sixth
 * button removes the selected rows. Every change edits the one shared actionList, hands that list
 * to the table again, and asks the wizard container to refresh its buttons. The page is the
 * wizard's last one, its previous page is chosen by name, and getActionList gives the live list to
 * whoever finishes the wizard.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages.user;

import com.obmenix.isxc.massconfig.model.UserAction;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.wizards.pages.user.dialogs.AddUserDialog;
import com.obmenix.isxc.massconfig.ui.wizards.pages.user.dialogs.DefaultSettingsDialog;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class UserMassCfgSelectSettingsPage extends ErrorMessagingWizardPage {

	public static final String NAME = "userMassCfgSelectSettingsPage";
	public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.UserMassCfgWizard_UserSettingsPage_ContextId";

	private TableViewer userActionTable;
	/**
	 * The single list behind the table, the button handlers and getActionList. It is final, so
	 * every setInput call passes this same instance, and rows appear in the order actions were
	 * added.
	 */
	private final List<UserAction> actionList = new ArrayList<UserAction>();
	private Button addUserButton;
	private Button modifySuperUserButton;
	private Button modifyDefaultSettingsButton;
	private Button deleteUserButton;
	private Button advancedCommandButton;
	private Button removeCommandButton;

	public UserMassCfgSelectSettingsPage() {
		super(NAME);
	}

	@Override
	public void createControl(final Composite parent) {
		
		setTitle(Messages.userPageTitle);
		setMessage(Messages.userPageMessage);	
		
		Composite pageArea = new Composite(parent, SWT.NONE);
		// Two columns: the table on the left takes the extra space, and the buttons sit in a
		// narrow column on the right.
		GridLayout paGridLayout = new GridLayout(2, false);
		paGridLayout.marginWidth = 0;
		paGridLayout.marginHeight = 0;
		pageArea.setLayout(paGridLayout);
		pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite tableComp = new Composite(pageArea, SWT.NONE);
		GridLayout tableGL = new GridLayout(1, false);
		tableComp.setLayout(tableGL);
		tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createTable(tableComp);
		
		Composite buttonComp = new Composite(pageArea, SWT.NONE);
		GridLayout buttonGL = new GridLayout(1, false);
		buttonComp.setLayout(buttonGL);
		// The button column stays at its preferred width and keeps its buttons at the top, beside
		// the table.
		buttonComp.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, false, true));
		addUserButton = new Button(buttonComp, SWT.PUSH);
		addUserButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		addUserButton.setText(Messages.addUserButton);
		addUserButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				AddUserDialog addDialog = new AddUserDialog(
						PlatformUI.getWorkbench().getDisplay().getActiveShell());
				// The action is added only when the dialog is confirmed. Cancel leaves the list
				// unchanged.
				if(addDialog.open() == Window.OK) {
					UserAction newAction = addDialog.getUserAction();
					actionList.add(newAction);
					// The list object is the same one as before, so setInput is called again to
					// make the viewer read its rows again and show the new entry.
					userActionTable.setInput(actionList);
					
					getWizard().canFinish();
					// This makes the container ask the wizard and the page again, so the Finish
					// and Back buttons reflect the changed list.
					getWizard().getContainer().updateButtons();
				}
			}
		});
		
		
		modifySuperUserButton = new Button(buttonComp, SWT.PUSH);
		modifySuperUserButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		modifySuperUserButton.setText(Messages.modifySuperuserButton);
		modifySuperUserButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The extra true argument makes the same add-user dialog serve the superuser
				// button. Its result is appended exactly like a normal add.
				AddUserDialog superUserDialog = new AddUserDialog(
						PlatformUI.getWorkbench().getDisplay().getActiveShell(), true);
				if(superUserDialog.open() == Window.OK) {
					UserAction newAction = superUserDialog.getUserAction();
					actionList.add(newAction);
					userActionTable.setInput(actionList);
					
					getWizard().canFinish();
					getWizard().getContainer().updateButtons();
				}
			}
		});
		
		modifyDefaultSettingsButton = new Button(buttonComp, SWT.PUSH);
		modifyDefaultSettingsButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		modifyDefaultSettingsButton.setText(Messages.modifyDefaultUserSettingsButton);
		modifyDefaultSettingsButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				DefaultSettingsDialog settingsDialog = new DefaultSettingsDialog(
						PlatformUI.getWorkbench().getDisplay().getActiveShell());
				if(settingsDialog.open() == Window.OK) {
					// This dialog returns its action through getUserDefaultsAction rather than
					// getUserAction, and that action joins the same list.
					UserAction newAction = settingsDialog.getUserDefaultsAction();
					actionList.add(newAction);
					userActionTable.setInput(actionList);
					getWizard().canFinish();
					getWizard().getContainer().updateButtons();
				}
			}
		});
		
		deleteUserButton = new Button(buttonComp, SWT.PUSH);
		deleteUserButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		deleteUserButton.setText(Messages.deleteUserButton);
		deleteUserButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				InputDialog dialog = new InputDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
						Messages.deleteUser, 
						Messages.deleteUserMessage, "", new IInputValidator() {
							
							@Override
							public String isValid(String newText) {
								// A non-null result, even an empty string, makes InputDialog
								// disable OK. So a blank name cannot be confirmed, and no error
								// text is shown.
								if(newText.isEmpty()) return "";
								return null;
							}
						});
				if(dialog.open() == InputDialog.OK) {
					String username = dialog.getValue();
					// For the name guest the command text becomes "user -del guest". That text
					// goes into the DELETE action and shows in the parameters column.
					StringBuilder userStringBuilder = new StringBuilder("user");
					userStringBuilder.append(" -del ");
					userStringBuilder.append(username);
					List<String> commands = new ArrayList<String>();
					commands.add(userStringBuilder.toString());
					UserAction deleteAction = new UserAction(
						UserAction.Action.DELETE, userStringBuilder.toString(), new ArrayList<String>());
					
					actionList.add(deleteAction);
					userActionTable.setInput(actionList);
					
					getWizard().canFinish();
					getWizard().getContainer().updateButtons();
				}
				// Returns keyboard focus to this button after the dialog closes, on both OK and
				// Cancel.
				deleteUserButton.setFocus();
			}
		});
		
		
		advancedCommandButton = new Button(buttonComp, SWT.PUSH);
		advancedCommandButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		advancedCommandButton.setText(Messages.advancedCommandButton);
		advancedCommandButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				InputDialog dialog = new InputDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
						Messages.customCommand, 
						Messages.customCommandMessage, "",
						null);
				if(dialog.open() == InputDialog.OK) {
					String command = dialog.getValue();
					UserAction customAction = new UserAction(
						UserAction.Action.CUSTOM, command, new ArrayList<String>());
					
					actionList.add(customAction);
					userActionTable.setInput(actionList);
					
					getWizard().canFinish();
					getWizard().getContainer().updateButtons();
				}
				advancedCommandButton.setFocus();
			}
		});
		
		removeCommandButton = new Button(buttonComp, SWT.PUSH);
		removeCommandButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		removeCommandButton.setText(Messages.removeActionButton);
		removeCommandButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The table allows multiple selection, so this can hold several actions. With
				// nothing selected the list is empty and the removal changes nothing.
				List<UserAction> list = ((StructuredSelection)userActionTable.getSelection()).toList();
				// removeAll drops every entry in actionList that equals any selected element.
				actionList.removeAll(list);
				userActionTable.setInput(actionList);
				
				getWizard().canFinish();
				getWizard().getContainer().updateButtons();
			}
			
		});
		// The table is empty when the page is created, so this starts the button disabled. The
		// selection listener added in createTable keeps it in step afterwards.
		removeCommandButton.setEnabled(!userActionTable.getSelection().isEmpty()); 
		
		// The page starts incomplete, so the wizard container sees it as unfinished until that
		// state changes.
		setPageComplete(false);
		setControl(pageArea);
	}

	/**
	 * Returns the live list, not a copy, so the caller sees every later edit, and any change the
	 * caller makes shows up here too.
	 */
	public List<UserAction> getActionList() {
		return actionList;
	}

	@Override
	public IWizardPage getPreviousPage() {
		// Back always goes to the page registered under this name, whatever page came before. If
		// the wizard has no page by that name, the result is null.
		return getWizard().getPage("massCfgSelectDestinationPage");
	}

	@Override
	public IWizardPage getNextPage() {
		// Returning null marks this as the final page, so the wizard offers no Next step from
		// here.
		return null;
	}

	public void createTable(Composite owner){
			
		TableLayout layout = new TableLayout();
		// Equal weights of 50 split the table width in half between the two columns. Each column
		// is at least 100 pixels wide and can be resized.
		layout.addColumnData(new ColumnWeightData(50, 100, true));
		layout.addColumnData(new ColumnWeightData(50, 100, true));
		
		userActionTable = new TableViewer(owner, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		userActionTable.getTable().setLayout(layout);
		
		createTableColumns();
		
		userActionTable.getTable().setLinesVisible(true);
		userActionTable.getTable().setHeaderVisible(true);
		GridData tableGridData = new GridData(GridData.FILL_BOTH);
		tableGridData.verticalSpan = 4;
		userActionTable.getTable().setLayoutData(tableGridData);

		userActionTable.setContentProvider(new ActionsContentProvider());

		// The remove button is usable only while at least one row is selected. The buttons already
		// exist when this runs, because createTable is called only from createControl.
		userActionTable.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				removeCommandButton.setEnabled(!userActionTable.getSelection().isEmpty());
			}
		});
	}

	private static class ActionsContentProvider implements IStructuredContentProvider {

		@SuppressWarnings("rawtypes")
		@Override
		public Object[] getElements(Object inputElement) {
			// The input is expected to be a List, such as actionList, and its elements become the
			// table rows in list order.
			if(inputElement != null) {
				List list = (List) inputElement;
				return list.toArray();
			}
			return null;
		}
		
		@Override
		public void dispose() {
			
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Any change of input makes the viewer reload its rows at once.
			viewer.refresh();
		}
		
	}

	private void createTableColumns() {
		String[] titles = { Messages.userAction, Messages.userParameters };

		ColumnLabelProvider[] clps = {
			new ActionLabelProvider(), 
			new ParametersLabelProvider()};
		
		TableLayout layout = new TableLayout();
		int[] columnSizes = new int[] { 100, 200 };
		// Pairs each column title with the label provider at the same index. The first column
		// names the action type and the second shows its command text.
		for (int i = 0; i < clps.length; i++) {

			String title = titles[i];
			TableViewerColumn tvc = new TableViewerColumn(userActionTable, SWT.LEFT);
			tvc.setLabelProvider(clps[i]);
			tvc.getColumn().setText(title);
			layout.addColumnData(new ColumnWeightData(columnSizes[i], 10, true));
		}
	}

	private static class ActionLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			String text = "";
			if(element instanceof UserAction) {
				UserAction action = (UserAction) element;
				UserAction.Action actionType = action.getAction();
				
				// Maps each action type to its localized label. An element that is not a
				// UserAction, or a type with no case here, gets an empty label.
				switch(actionType) {
					case ADD: 
						text = Messages.addUser;
						break;
					case DELETE:
						text = Messages.deleteUser;
						break;
					case DEFAULTS:
						text = Messages.modifyUserDefaults;
						break;
					case CUSTOM:
						text = Messages.customCommand;
						break;
					default: break;
				}
			}
			return text;
		}
	}

	private static class ParametersLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			String text = "";
			if(element instanceof UserAction) {
				UserAction action = (UserAction) element;
				// The parameters column shows the text returned by getSecureFullCommand, not the
				// raw command string the action was built with.
				text = action.getSecureFullCommand();
			}
			return text;
		}

	}

	@Override
	public void setInitialFocus() {
		// Puts keyboard focus on the action table rather than on any of the buttons.
		userActionTable.getControl().setFocus();
	}

}
