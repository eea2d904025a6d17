/*
 * Builds and shows alert dialogs with an OK button and an optional Cancel. A MessageDialogEvent
 * runs only when OK is pressed, since Cancel has no listener and just closes the dialog.
 */
package lornedor.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public  class MessageDialog { 
	
	/**
	 * Returns the dialog unshown; callback receives OK clicks only.
	 */
	public static AlertDialog confirmDialog(Context context, String sText, String sTitle, boolean bOnlyBtnOK, 
			DialogInterface.OnClickListener callback)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(sTitle);
		builder.setMessage(sText);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(android.R.string.yes, callback);
		if(bOnlyBtnOK == false)
			builder.setNegativeButton(android.R.string.cancel, null);
		  
		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}
	
	/**
	 * Returns 0 at once, before any button is pressed.
	 */
	public  static int MessageBox(Context context, String sText, String sTitle,   
			MessageDialogEvent runnable, boolean bOnlyBtnOK) {
		AlertDialog alertDialog = confirmDialog(context, sText, sTitle, bOnlyBtnOK, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{	
				if( runnable != null )
					runnable.run();
					 
			}
		});
		
		alertDialog.show();
		return 0;
	}
	
	/**
	 * Shows both OK and Cancel.
	 */
	public  static int MessageBox(Context context, String sText, String sTitle,   
			MessageDialogEvent runnable) {
		return MessageBox(context, sText,  sTitle,   
				runnable, false);
	}	
	
	/**
	 * Passes the object given at construction, or null, to run(user).
	 */
	abstract public static class MessageDialogEvent implements Runnable {
		private final Object user;
		public MessageDialogEvent() {
			user = null;
		}
		public MessageDialogEvent(Object o) {
			user = o;
		}

		public abstract void run(Object user);
		
		@Override
		public void run() {
			run(user);
		}
	} 	
}
