/*
 * Shows a prompt with a text field in an AlertDialog and reports the typed text to an
 * InputBoxDialogEvent. NewInputBoxDialog builds the dialog and hands its EditText to the event.
 * Show adds one listener for both buttons; it sets the event's cancel flag and calls run(), which
 * reads the field at that moment and passes the user object, text and flag to the abstract run.
 * Show returns before any button is pressed.
 */
package lornedor.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import lornedor.common.util.Util;

public class InputBoxDialog { 
	
	/**
	 * Both buttons share callback, which tells them apart by the button code.
	 */
	private AlertDialog NewInputBoxDialog(Context context, String sText, String sTitle, String sDefault, 
			InputBoxDialogEvent runnable, DialogInterface.OnClickListener callback)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(context)  
        .setTitle(sTitle)  
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton(android.R.string.yes, callback)  
        .setNegativeButton(android.R.string.cancel, callback)
        .create();
		
		int id_dialog_item = Util.generateViewId();
		int id_textview_title = Util.generateViewId();
		int id_textedit_text = Util.generateViewId(); 
		
		LinearLayout llayout_inputbox_dialog;
		TextView dialogitem_title ;
		EditText dialogitem_edit;
		
        LinearLayout.LayoutParams layoutParamsLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llayout_inputbox_dialog = new  LinearLayout(context);
		llayout_inputbox_dialog.setId(id_dialog_item);
		llayout_inputbox_dialog.setLayoutParams(layoutParamsLinearLayout);
		llayout_inputbox_dialog.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParamsTextTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialogitem_title = new TextView(context);
		dialogitem_title.setId(id_textview_title);
		dialogitem_title.setLayoutParams(layoutParamsTextTitle);
		dialogitem_title.setText(sText);
		llayout_inputbox_dialog.addView(dialogitem_title, layoutParamsTextTitle);
        LinearLayout.LayoutParams layoutParamsTextEdit = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialogitem_edit = new EditText(context);
		dialogitem_edit.setId(id_textedit_text);
		dialogitem_edit.setLayoutParams(layoutParamsTextEdit);
		dialogitem_edit.setText(sDefault);
		llayout_inputbox_dialog.addView(dialogitem_edit, layoutParamsTextEdit);
	   
        // get ref
		alertDialog.setView(llayout_inputbox_dialog);
		// The event needs the field to read the text at click time; with a null runnable the input
		// is simply lost.
		if( runnable != null )
			runnable.dialogitem_edit =  dialogitem_edit;
		 
		return alertDialog;
	}

	/**
	 * Non-blocking and always returns 0; the result arrives later through runnable.
	 */
	public  int Show(Context context, String sText, String sTitle, String sDefault, InputBoxDialogEvent runnable) {
		 
			AlertDialog alertDialog = NewInputBoxDialog(context, sText, sTitle, sDefault, runnable, new DialogInterface.OnClickListener() 
			{
			    @Override
			    public void onClick(DialogInterface dialog, int whichButton)
			    {
			    	// Cancel empties the field first, so the handler gets "" along with fCancel
			    	// true; closing the dialog any way other than a button calls no listener, so
			    	// run is never called.
			    	if(whichButton == AlertDialog.BUTTON_NEGATIVE)
			    	{
			    		if( runnable != null ) {
				    		runnable.FCancel = true;
				    		runnable.dialogitem_edit.setText(""); 
				        	runnable.run();
			    		}
			    	}
			    	else
			    	{
			    		if( runnable != null ) {
				    		runnable.FCancel = false;
				        	runnable.run();
			    		}
			    	}
			    }
			});
			alertDialog.show();
		
		return 0;
	}
	
	/**
	 * A subclass implements run(user, text, cancel); the dialog fills the private edit and cancel
	 * fields, which the enclosing class can reach.
	 */
	abstract public static class InputBoxDialogEvent implements Runnable {
		private final Object user;
		private EditText dialogitem_edit;
		private boolean FCancel;
		public InputBoxDialogEvent() {
			user = null;
		}
		public InputBoxDialogEvent(Object o) {
			user = o;
		}

		public abstract void run(Object user, String sResult, boolean fCancel);
		
		@Override
		public void run() {
			String sText = "";
			if( dialogitem_edit != null )
				sText = dialogitem_edit.getText().toString();
			run(user, sText, FCancel);
		}
	}	
	
}
