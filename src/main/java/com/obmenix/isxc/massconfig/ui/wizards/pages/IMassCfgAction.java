package com.obmenix.isxc.massconfig.ui.wizards.pages;

/**
 * Interface for the select action page.
 */
public interface IMassCfgAction
{
   /**
    * Values returned by the select action page; each one picks the next wizard page.
    */
   public enum MassCfgAction {
      CREATE_CFG, EDIT_CFG, PUSH_DEVICE_CFG, PUSH_SAVED_CFG
   }

   public MassCfgAction getSelection();
}
