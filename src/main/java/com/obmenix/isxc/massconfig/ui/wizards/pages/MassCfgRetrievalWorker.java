/*
 * Loads the configuration of one device through the workbench's mass-config service and waits for
 * that transfer to finish, as a progress-monitor runnable. While running it registers itself as an
 * observer, and updates for its device are queued by massCfgRetrievalUpdate. run polls that queue
 * until a failure status, SUCCESS_TRANSFER or cancellation. On success it asks the service to fill
 * the configurable-device map, which callers read afterwards. Error dialogs and the optional
 * completion callback are posted to the UI thread with asyncExec. The observer is always removed
 * in the finally block.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages;

import com.obmenix.isxc.fileTransferClient.FileTransferStatus;
import com.obmenix.isxc.massconfig.MassCfgRetrievalObserver;
import com.obmenix.isxc.massconfig.model.IMassCfgService;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.varlib.model.devices.Device;
import com.netbotz.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Retrieves cfg from a source device and relevant targets.
 */
public class MassCfgRetrievalWorker implements IRunnableWithProgress,
   MassCfgRetrievalObserver
{
   /**
    * Filled by the service after a successful transfer, in the order the service supplies devices.
    * The getter hands out this same map, so callers see it only after run has finished.
    */
   private final Map<Device, Pair<Long, Boolean>> configableDevices = new LinkedHashMap<>();
   private IMassCfgService massCfgService;
   private Device device;
   /**
    * Unbounded: every status update is kept in order until polled, so a final status that
    * follows a progress update at once is not dropped.
    */
   private BlockingQueue<FileTransferStatus> queue = new LinkedBlockingQueue<>();
   /**
    * This is the last status taken from the queue. It stays null if loading was refused, or if the
    * user cancelled before any status arrived.
    */
   private FileTransferStatus transferResult;
   private Runnable onComplete;

   public MassCfgRetrievalWorker(Device device)
   {
      this.device = device;
      this.massCfgService = PlatformUI.getWorkbench().getService(
         IMassCfgService.class);
   }

   /**
    * The callback is optional. run posts it only after a final status has been received.
    */
   public MassCfgRetrievalWorker(Device device, Runnable onComplete)
   {
      this(device);
      this.onComplete = onComplete;
   }

   public void setOnComplete(Runnable onComplete)
   {
      this.onComplete = onComplete;
   }

   @Override
   public void run(IProgressMonitor monitor)
      throws InvocationTargetException, InterruptedException
   {
      try
      {
         // The worker registers before loadConfiguration is called, so statuses raised while the
         // load is starting are already queued.
         massCfgService.addMassCfgObserver(this);
         monitor.beginTask(Messages.retrievingCfgMsg, IProgressMonitor.UNKNOWN);
         // A false return means no transfer was started, so the generic error is shown and
         // onComplete is not posted.
         if (massCfgService.loadConfiguration(device))
         {
            do
            {
               // The poll returns null after 500 ms with nothing queued, so cancellation is
               // noticed within about half a second. On cancel the method returns without dialogs
               // or callback, and the finally block still unregisters the worker.
               transferResult = queue.poll(500, TimeUnit.MILLISECONDS);
               if (monitor.isCanceled())
                  return;
            }
            // The loop keeps waiting on timeouts and on statuses that are neither failures nor
            // success. Example: for a queue of progress, progress, SUCCESS_TRANSFER, the first two
            // polls continue the loop and the third ends it.
            while (transferResult == null
               || (!transferResult.isFailure() && !FileTransferStatus.SUCCESS_TRANSFER
                  .equals(transferResult)));
            if (FileTransferStatus.SUCCESS_TRANSFER.equals(transferResult))
            {
               // The service fills configableDevices in place. A false result only adds a dialog,
               // and onComplete still runs below.
               if (!massCfgService.getConfigurableDevices(configableDevices))
                  showUnableToLoadDevices();
            }
            else
               showUnableToLoadCfg(transferResult);
            // This is reached after a success or a failure status, so the callback runs in both
            // cases, on the UI thread.
            if (onComplete != null)
               Display.getDefault().asyncExec(onComplete);
         }
         else
            showUnableToLoadCfg();
      }
      finally
      {
         massCfgService.removeMassCfgObserver(this);
         monitor.done();
      }
   }

   @Override
   public void massCfgRetrievalUpdate(Device device,
      FileTransferStatus fileTransferStatus, float percentComplete)
   {
      // Matching is by device id, so updates for other devices served by the same service are
      // ignored.
      if (this.device.getId().equals(device.getId()))
      {
         queue.offer(fileTransferStatus);
      }
   }

   public Device getDevice()
   {
      return device;
   }

   public FileTransferStatus getTransferResult()
   {
      return transferResult;
   }


   public Map<Device, Pair<Long, Boolean>> getConfigableDevices()
   {
      return configableDevices;
   }

   /** Presents an error dialog telling the user that a cfg could not be loaded. */
   private void showUnableToLoadCfg()
   {
      // The dialog is posted asynchronously so it opens on the UI thread whichever thread run is
      // executing on, and run does not wait for it.
      Display.getDefault().asyncExec(new Runnable() {
         @Override
         public void run()
         {
            MessageDialog.openError(Display.getDefault().getActiveShell(),
               Messages.deviceSettingsCfg, Messages.unableToLoadDeviceSettings);
         }
      });
   }

   /**
    * Presents an error dialog telling the user that the configurable devices
    * could not be loaded.
    */
   private void showUnableToLoadDevices()
   {
      Display.getDefault().asyncExec(new Runnable() {
         @Override
         public void run()
         {
            MessageDialog.openError(Display.getDefault().getActiveShell(),
               Messages.deviceSettingsCfg, Messages.unableToLoadCfgDevices);
         }
      });
   }

   /**
    * Presents an error dialog telling the user the specific reason why a cfg
    * could not be loaded.
    */
   private void showUnableToLoadCfg(final FileTransferStatus status)
   {
      Display.getDefault().asyncExec(new Runnable() {
         @Override
         public void run()
         {
            String msg = null;
            // Connect and timeout failures share one reason text. Any status not listed falls back
            // to the general reason, and each reason is substituted into the same
            // failedToRetrieveCfg pattern.
            switch (status)
            {
               case TRANSFER_FAILURE_CONNECT:
               case TRANSFER_FAILURE_TIMEOUT:
                  msg = MessageFormat.format(Messages.failedToRetrieveCfg,
                     Messages.failedToConnect);
                  break;
               case TRANSFER_FAILURE_LOGIN:
                  msg = MessageFormat.format(Messages.failedToRetrieveCfg,
                     Messages.failedToLogin);
                  break;
               case TRANSFER_FAILURE_TRANSFER:
                  msg = MessageFormat.format(Messages.failedToRetrieveCfg,
                     Messages.failedToTransfer);
                  break;
               default:
                  msg = MessageFormat.format(Messages.failedToRetrieveCfg,
                     Messages.generalRetrieveFailure);
                  break;
            }
            MessageDialog.openError(Display.getDefault().getActiveShell(),
               Messages.deviceSettingsCfg, msg);
         }
      });
   }
}
