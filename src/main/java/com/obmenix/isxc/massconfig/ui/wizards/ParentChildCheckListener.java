package com.obmenix.isxc.massconfig.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A {@link Listener} handler of a widget event that will ensure
 * required state of checkbox items is met: selecting a parent selects ALL
 * children, and selecting any children of a parent selects that parent.
 */
public class ParentChildCheckListener implements Listener
{
    /** The parent WizardPage that will have this handler attached. */
    private final WizardPage wizardPage;
    /** Select all checkbox button control visible to user. */
    private final Button selectAllButton;

    public ParentChildCheckListener(WizardPage wizardPage, Button selectAllButton)
    {
        this.wizardPage = wizardPage;
        this.selectAllButton = selectAllButton;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event event)
    {
        switch (event.type)
        {
            case SWT.MouseDown:

                // We get mouse events for all controls, so first ensure Tree control.
                if (event.widget instanceof Tree)
                {
                    Tree tree = (Tree) event.widget;

                    // Only check box trees are expected, so a click on an item is taken as a check or uncheck.
                    TreeItem item = tree.getItem(new Point(event.x, event.y));

                    if (item != null)
                    {
                        // Update the dependent check states of the tree items
                        updateItemsCheckedState(item);
                        // and the wizard page next button state.
                        updatePageState(tree);
                    }
                }
            // Execution falls through from the MouseDown case into default, where the break ends
            // the switch.
            default:
                break;
        }
    }

    /**
     * This function ensures parent-children selection dependencies are observed.
     * @param item The tree item that was checked or unchecked.
     */
    private void updateItemsCheckedState(TreeItem item)
    {
        // check if the item has a parent, meaning it is a child node
        if(null != item.getParentItem())
        {
            boolean anyChildChecked = false;
            boolean anyChildNotChecked = false;

            // logic to automatically check the parent if any children were checked
            for (TreeItem i : item.getParentItem().getItems())
            {
                if (i.getChecked())
                {
                    anyChildChecked = true;
                    if (anyChildNotChecked)
                    {
                        break;
                    }
                }
                else
                {
                    anyChildNotChecked = true;
                    if (anyChildChecked)
                    {
                        break;
                    }
                }
            }

            // if any of a parent's children are checked then check the parent, grayed when only some are
            if (anyChildChecked)
            {
                // Mixed children give a checked parent that is grayed; all children checked gives
                // a plain checked parent; no children checked clears the parent.
                if (anyChildNotChecked)
                {
                    item.getParentItem().setChecked(true);
                    item.getParentItem().setGrayed(true);
                }
                else
                {
                    item.getParentItem().setGrayed(false);
                    item.getParentItem().setChecked(true);
                }
            }
            else
            {
                item.getParentItem().setGrayed(false);
                item.getParentItem().setChecked(false);
            }
        }
        else
        {
            // The item has no parent.  Therefore it is a device.  Ensure children are set to device value.
            for (TreeItem i : item.getItems())
            {
                // A parent click sets every child to the parent's state, so a grayed parent never
                // stays grayed after a click.
                i.setChecked(item.getChecked());
            }
            item.setGrayed(false);
        }
    }

    /**
     * Updates the page completion state and the select all button from the
     * check states of the children in the tree.
     * @param tree The tree whose items are inspected.
     */
    private void updatePageState(Tree tree)
    {
        // Only the children count; top-level items are ignored. A tree with no children gives an
        // incomplete page and a selected "select all" button.
        boolean oneChecked = false;
        boolean allChecked = true;

        // now enable next if any child is selected and update the select all widget value
        for (TreeItem i : tree.getItems())
        {
            // Search across the children of every parent.
            for(TreeItem cfg : i.getItems())
            {
                if(cfg.getChecked() && !oneChecked)
                {
                    oneChecked = true;
                    if(!allChecked)
                    {
                        // Escape early if both conditions are now known.
                        break;
                    }
                }
                else if(!cfg.getChecked() && allChecked)
                {
                    // Every child of every parent must be selected for the "select all" button to be checked.
                    allChecked = false;
                    if(oneChecked)
                    {
                        // Escape early if both conditions are now known.
                        break;
                    }
                }
            }
        }

        this.wizardPage.setPageComplete(oneChecked);
        this.selectAllButton.setSelection(allChecked);
    }
}
