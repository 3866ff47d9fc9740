/*
 * Wizard page where the user names the configuration to save. A text field is checked on every
 * change against the ALLOWED_FILENAMES pattern. A filterable, sortable one-column tree lists the
 * saved configuration names passed in. Picking a tree row copies its name into the field when the
 * field is empty or already holds a listed name. Page completion follows the pattern check.
 * isSelectionOverwrite tells the wizard whether the chosen name is an existing saved
 * configuration. The page ends its branch: back goes to the select-settings page and there is no
 * next page.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages;

import com.obmenix.isxc.massconfig.settings.MassCfgSetting;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.obmenix.isxc.widgetutils.filters.TreeViewerPatternFilter;
import com.obmenix.isxc.widgetutils.sorters.GenericTextSorter;
import com.obmenix.isxc.widgetutils.sorters.TreeSortSelectionListener;
import com.obmenix.isxc.widgetutils.views.FilteredTreeWithFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The wizard page where the user selects a name for a new cfg or overwrite
 * select an existing cfg.
 */
public class MassCfgSaveSettingsPage extends ErrorMessagingWizardPage
{
   public static final String NAME = "massCfgSaveSettingsPage";
   public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SaveSettingsPage_ContextId";
   public static final String EMPTY_STRING = "";
   /**
    * The whole name must match, and '+' needs at least one character. For example "cfg_1.xml"
    * passes, while "my cfg" and the empty string fail.
    */
   public static final String ALLOWED_FILENAMES = "[a-zA-Z0-9-_\\.]+";
   /**
    * Turns a label text into "text:" for the field caption.
    */
   private static final String CTRL_TITLE = "%s:";

   private final Set<MassCfgSetting> savedSettings;
   /**
    * This list is held by reference and used both as the tree input and for the overwrite check,
    * so changes to it show up in both.
    */
   private final List<String> savedCfgs;

   private Set<MassCfgSetting> settings;
   private Composite pageArea;
   private TreeViewer treeViewer;
   private Text text;

   public MassCfgSaveSettingsPage(List<String> savedCfgs)
   {
      super(NAME);
      savedSettings = new HashSet<MassCfgSetting>();
      this.savedCfgs = savedCfgs;
   }

   /**
    * Needs createControl to have run first, since treeViewer is only assigned there.
    */
   public void initializePage()
   {
      treeViewer.refresh();
   }

   @Override
   public void createControl(Composite parent)
   {
      setTitle(Messages.saveSettingsPageTitle);
      setMessage(Messages.saveSettingsPageMsg);

      pageArea = new Composite(parent, SWT.NONE);
      pageArea.setLayout(new GridLayout(1, false));

      GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
      pageArea.setLayoutData(data);

      GridData centerCompGD = new GridData(SWT.CENTER, SWT.FILL, true, true);
      centerCompGD.widthHint = 400;
      Composite centerComp = new Composite(pageArea, SWT.NONE);
      centerComp.setLayout(new GridLayout(2, false));
      centerComp.setLayoutData(centerCompGD);

      Label label = new Label(centerComp, SWT.NONE);
      label.setText(String.format(CTRL_TITLE, Messages.cfgName));
      label
         .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

      text = new Text(centerComp, SWT.BORDER);
      text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      text.addModifyListener(new ModifyListener() {

         @Override
         public void modifyText(ModifyEvent e)
         {
            // The check runs on every change, including text set from a tree pick or from
            // setSelection. So a programmatic name is validated too.
            if (e.getSource() instanceof Text)
            {
               Text text = (Text)e.getSource();
               if (Pattern.matches(ALLOWED_FILENAMES, text.getText()))
               {
                  // The error is cleared only if one is shown, so a valid keystroke does not reset
                  // the message needlessly.
                  if (getErrorMessage() != null)
                     setErrorMessage(null);
                  setPageComplete(true);
               }
               else
               {
                  setErrorMessage(Messages.enterValidName);
                  setPageComplete(false);
               }
            }
         }
      });

      GridData tableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
      tableGD.verticalIndent = 30;
      tableGD.horizontalSpan = 2;
      FilteredTreeWithFilter tree = new FilteredTreeWithFilter(centerComp,
         SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION,
         new TreeViewerPatternFilter());
      tree.setLayoutData(tableGD);
      treeViewer = tree.getViewer();
      treeViewer.getTree().setHeaderVisible(true);
      treeViewer.getTree().addSelectionListener(new SelectionListener() {

         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // The tree is created with SWT.SINGLE, and this guard also skips events with nothing
            // selected.
            if (treeViewer.getTree().getSelectionCount() == 1)
            {
               // A typed name is replaced only when it equals one of the tree's top-level rows.
               // Example: text "cfgA" with cfgA listed, then picking cfgB, gives "cfgB". Text
               // "newCfg" that is not listed stays as it is.
               if (!text.getText().isEmpty())
               {
                  for (TreeItem item : treeViewer.getTree().getItems())
                  {
                     if (text.getText().equals(item.getText()))
                     {
                        text.setText((treeViewer.getTree().getSelection()[0].getText()));
                        break;
                     }
                  }

               }
               else
               {
                  text.setText((treeViewer.getTree().getSelection()[0].getText()));

               }
            }
         }

         @Override
         public void widgetDefaultSelected(SelectionEvent e)
         {
            //Unnecessary.
         }
      });

      // The name content and label providers are reused from the source-cfg selection page, so
      // both pages show saved names the same way.
      treeViewer.setContentProvider(new MassCfgSelectSrcCfgPage.SavedCfgNameContentProvider());
      final TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.NONE);
      ColumnLabelProvider labelProvider = new MassCfgSelectSrcCfgPage.SavedCfgNameLabelProvider();
      column.setLabelProvider(labelProvider);
      column.getColumn().setWidth(200);
      column.getColumn().setText(Messages.savedCfgs);

      // Connect up the facilities to enable sorting by column in the viewer.
      TreeSortSelectionListener tssl = new TreeSortSelectionListener(treeViewer,
         column.getColumn(), new GenericTextSorter(labelProvider), SWT.DOWN,
         false);
      // Applies the initial sort on the single column before the input is set.
      tssl.chooseColumnForSorting();

      treeViewer.setInput(savedCfgs);

      setControl(pageArea);
      // A newly created Text is empty, so the page starts incomplete until a valid name is typed
      // or picked.
      setPageComplete(!text.getText().isEmpty());
      text.setFocus();

   }

   /**
    * Create a button for the wizard. Add buttons using this method. This will
    * ensure button size is consistent.
    * 
    * @param parent
    *           parent for the button
    * @param style
    *           style for the button
    * @param text
    *           text of the button
    * @return Button
    */
   public Button createButton(Composite parent, int style, String text)
   {
      // Assumes the parent uses a GridLayout, otherwise the cast fails. Each call adds a column,
      // so the buttons line up in one row.
      GridLayout layout = (GridLayout)parent.getLayout();
      layout.numColumns++;

      Button button = new Button(parent, style);
      button.setText(text);
      GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
      Point minSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
      // The button is never narrower than its own text needs, nor than the standard dialog button
      // width.
      data.widthHint = Math.max(minSize.x, getButtonWidth(parent));
      button.setLayoutData(data);
      return button;
   }

   /**
    * @param parent
    *           parent of the button
    * @return width hint suggested
    */
   public static int getButtonWidth(Control parent)
   {
      // The GC is created only to read font metrics and is disposed at once, because it holds a
      // native resource.
      GC gc = new GC(parent);
      gc.setFont(JFaceResources.getDialogFont());
      FontMetrics fontMetrics = gc.getFontMetrics();
      gc.dispose();
      // The default button width, in dialog units of a quarter of an average character width,
      // rounded to nearest.
      return (fontMetrics.getAverageCharWidth() * IDialogConstants.BUTTON_WIDTH + 2) / 4;
   }

   /**
    * @return the selected cfg's name
    */
   public String getSelection()
   {
      return text.getText();
   }

   /**
    * @param cfgName -
    *           text to set as current selection
    * @return true if set - false otherwise
    */
   public boolean setSelection(String cfgName)
   {
      // Returns false before the control exists or after disposal. Setting the text fires the
      // validation listener, which updates the error and completion state.
      if (text != null && !text.isDisposed())
      {
         text.setText(cfgName);

         return true;
      }
      else
         return false;
   }

   /**
    * @return whether or not the name entered matches an existing saved cfg
    */
   public boolean isSelectionOverwrite()
   {
      // The comparison is exact and case-sensitive against the saved names passed to the
      // constructor.
      for (String name : savedCfgs)
      {
         if (name.equals(text.getText()))
         {
            return true;
         }
      }

      return false;
   }

   @Override
   public IWizardPage getPreviousPage()
   {
      return getWizard().getPage("massCfgSelectSettingsPage");
   }

   @Override
   public IWizardPage getNextPage()
   {
      return null;
   }

   /**
    * Sets the full set of selected settings.
    */
   public void setSettings(Set<MassCfgSetting> selectedSettings)
   {
      this.settings = selectedSettings;
      // savedSettings is emptied only when it holds something and differs from the newly given
      // set.
      if (!savedSettings.isEmpty() && !savedSettings.equals(settings))
         savedSettings.clear();
   }

   @Override
   public void setInitialFocus()
   {
      text.setFocus();
   }
}
