/*
 * Shows a file picker as an AlertDialog whose content is a FileSelectView list of the folders and
 * files under a chosen root. createDialog stores the root, callback and cleared selection in
 * static fields, then builds the view, which reads those fields while listing. A click on a
 * folder, the root entry or the parent entry changes the listed directory and calls
 * OnChangeDirectory; a click on a file records it and calls OnSelectedFile. OK dismisses and
 * passes the static directory and selection to OnConfirmBtnClick. Because this state is static, a
 * newer dialog overwrites it for an older one.
 */
package lornedor.common.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lornedor.common.util.Util;

@SuppressLint({ "DefaultLocale", "NewApi" })
public class BrowserFileDialog extends BaseFileDialog {
	// Log tag for the item-click tracing in FileSelectView.
	public static final String TAG = "BrowserFileDialog";
	public static String tag = "BrowserFileDialog";

	// Default root, and one of the two trailing separators createDialog strips from a root path.
	public static final String sRoot = "/";
	// Name given to the parent-directory entry and its key in the icon map; onItemClick matches on
	// it to tell that entry from a real folder.
	public static final String sParent = "..";
	// Icon-map key used for every folder entry.
	public static final String sFolder = ".";
	public static final String sEmpty = "";
	
	// Toasted when a directory cannot be listed.
	private static final String sOnErrorMsg = "No rights to access!";
	
	public static final String color_black1 = "#0f0f0f";
	// Highlight color for the clicked row and for selected or focused rows.
	public static final String color_orange = "#ffbb33";
	
	// Passed to the subclass hooks so they can reach the dialog's buttons.
	private Dialog mDialog;
	// Static state shared with the nested FileSelectView and the subclasses; createDialog resets
	// the selection fields each time it builds a dialog.
	public static int dialogid; 
	public static FileDialogCallback mCallback;
	// Root path without a trailing separator; rows and paths are compared to it as plain strings
	// to detect the root.
	public static String mRootPath; 
	// Directory currently listed, set by the view and handed to the hooks.
	public static String mCurrentDir; 
	// Last clicked file or folder entry, null until one is clicked.
	public static String mSelectPath; 
	public static String mSelectName; 
	// When true, files are left out and only folders are listed; subclasses set it in
	// OnInitParams.
	public static boolean mOnlyDir = false;

	// OnInitParams is dispatched dynamically, so a subclass override runs here before the subclass
	// constructor body.
	public BrowserFileDialog() {
		OnInitParams();
	}
	public void OnInitParams() {
		mOnlyDir = false;
	}
	// Browses from the file system root.
	public Dialog createDialog(int id, Context context, String title, FileDialogCallback callback, String suffix, Map<String, Integer> images ) {
		return createDialog(id, context, title,  sRoot, callback, suffix, images);
	}	
	
	// rootpath must be non-null. suffix lists extensions each followed by a semicolon, such as
	// ".txt;.log;"; ".*;" alone, null or empty shows all files. images maps lowercase extensions,
	// "." for folders, ".." for the parent entry and the root path for the root entry to drawable
	// ids, with "" as fallback.
	public Dialog createDialog(int id, Context context, String title, String rootpath, FileDialogCallback callback, String suffix, Map<String, Integer> images ) {
		OnInitParams();
		mSelectPath = null;
		mSelectName = null;
		dialogid = id;
		// Example: "/sdcard/" becomes "/sdcard", the form File.getPath and getParent return and
		// refreshFileList compares against; "/" is left as is.
		mRootPath = rootpath; 
		// strip a trailing separator, but keep the file system root itself
		if ( mRootPath.length() > 1 && ( mRootPath.endsWith(sRoot) || mRootPath.endsWith("\\") ) ) mRootPath = mRootPath.substring(0, mRootPath.length()-1 );
		mCallback = callback;
		// mRootPath must be set before this line, since the view's path field and its first
		// listing read it during construction.
		FileSelectView mView = new FileSelectView(context, this, suffix, images );
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(mView);
		// Confirm routes through ClickOKListener to the overridable OnConfirmBtnClick.
		builder.setPositiveButton(android.R.string.yes, ClickOKListener);
		builder.setNegativeButton(android.R.string.cancel, ClickCancelListener);
		Dialog dialog = builder.create();
		mDialog = dialog;
		dialog.setTitle(title);

	    // Hooks run only once the dialog is shown, when AlertDialog has created the buttons that
	    // subclasses such as OpenFileDialog toggle.
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	    		OnCreateDialog(mDialog);
	        }
	    });		
		
		return dialog;
	}
	
	// Non-static so the call dispatches to this instance's subclass override.
	private DialogInterface.OnClickListener ClickOKListener = new DialogInterface.OnClickListener() 
	{
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton)
	    {
	        dialog.dismiss();
			// Passes the static selection fields, which createDialog clears, so they hold only
			// what was picked in the latest dialog built by this class.
			OnConfirmBtnClick(mCurrentDir, mSelectPath, mSelectName);
	    }
	};
	   
	// Cancel just dismisses; no hook runs, so the callback hears nothing.
	private static DialogInterface.OnClickListener ClickCancelListener = new DialogInterface.OnClickListener() 
	{
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton)
	    {
	        dialog.dismiss();
	    }
	};
	   

	// List of entries for the current directory; each entry is a map with name, display text, path
	// and icon id, and the view handles its own item clicks.
	static class FileSelectView extends ListView implements AdapterView.OnItemClickListener
	{
		private BrowserFileViewAdapter mViewAdapter ;
		/**
		 * Directory being listed; taken from the static root when the view is built.
		 */
		private String path = mRootPath ;
		/**
		 * Stays null until the first successful listing, so the adapter reports zero rows; later
		 * listings refill this same list.
		 */
		private List<Map<String, Object>> list = null;
		/**
		 * Position and row view painted as highlighted, -1 and null when there is none.
		 */
		private int mLastPosition = -1;
		private View mLastView = null;

		private BrowserFileDialog mBrowser;
		private String suffix = null;
		private Map<String, Integer> imagemap = null;

		public FileSelectView(Context context, BrowserFileDialog browser, String suffix, Map<String, Integer> imagemap)
		{
			super(context); 
			this.imagemap = imagemap;
			// Lowercased to match extensions, which are lowercased before comparison.
			this.suffix = (suffix == null) ? "" : suffix.toLowerCase();
			mBrowser = browser;
			mViewAdapter = new BrowserFileViewAdapter(this.getContext());
			this.setCacheColorHint(0); 
			this.setAdapter(mViewAdapter);
			setOnItemClickListener( this );
			//set cur dir now
			mCurrentDir = mRootPath;
			// Lists the root at once; if it cannot be read a toast appears and the list stays
			// empty.
			refreshFileList();
		}
		
		/**
		 * Returns the text after the last dot: "a.tar.gz" gives "gz", "README" gives "", and
		 * "name." gives "".
		 */
		private String getSuffix(String filename)
		{ 
			int dix = filename.lastIndexOf('.');
			if( dix < 0 )
			{
				return "";
			}
			else
			{
					return filename.substring(dix+1);
			}
		} 
		
		/**
		 * Looks up the exact key, then the "" fallback, and returns 0 when the map is absent or
		 * neither key is present.
		 */
		private int getImageId(String s)
		{
			if (imagemap == null) return 0;
			if (imagemap.containsKey(s))
				return imagemap.get(s);					
			else if (imagemap.containsKey(""))				
				return imagemap.get("") ;
			else 
				return 0;
		}

		/**
		 * Rounds to the nearest pixel: 4dp at density 2.0 gives 4*2+0.5 = 8.5, truncated to 8.
		 */
		public static int dip2px(Context context, float dpValue) {
		    final float scale = context.getResources().getDisplayMetrics().density;
		    return (int) (dpValue * scale + 0.5f);
		}

		/**
		 * Inverse of dip2px: 9px at density 2.0 gives 4.5+0.5 = 5.
		 */
		public static int px2dip(Context context, float pxValue) {
		    final float scale = context.getResources().getDisplayMetrics().density;
		    return (int) (pxValue / scale + 0.5f);
		}


		
		/**
		 * Replaces a solid highlight with the row's normal state list, orange only while selected
		 * or focused, undoing setBackgroundColor from a click.
		 */
		public void setListItemDefaultDraw(View listItem)
		{
			if ( listItem != null ) {
				StateListDrawable background = new StateListDrawable();
				ColorDrawable drawable_selected = new ColorDrawable();
				drawable_selected.setColor(Color.parseColor(color_orange));
				ColorDrawable  drawable_focused = new ColorDrawable();
				drawable_focused.setColor(Color.parseColor(color_orange));
				background.addState(new int[] { android.R.attr.state_selected }, drawable_selected);
				background.addState(new int[] { android.R.attr.state_focused }, drawable_focused);
				listItem.setBackground(background);
			}
		}
		
		/**
		 * Rebuilds list from the files in path and returns how many entries the directory holds,
		 * counting those filtered out; on a listing failure it toasts and returns -1, leaving the
		 * previous rows shown.
		 */
		private int refreshFileList()
		{
			// Highlight state is dropped first because positions are about to point at new
			// entries.
			mLastView = null;
			mLastPosition = -1;
			for(int nIdx=0;nIdx < getChildCount();nIdx++)
			{
				View v = getChildAt(nIdx);
				setListItemDefaultDraw(v);
			}
			File[] files = null;
			// listFiles gives null for a non-directory or an unreadable one, and a thrown
			// exception is caught; both end in the failure branch.
			try {
				files = new File(path).listFiles();
			} catch (Exception e) {
				files = null;
			}			
			if( files == null )
			{
				Toast.makeText(getContext(), sOnErrorMsg, Toast.LENGTH_SHORT).show();
				return -1;
			}
			if( list != null ) {
				list.clear();
			} else {
				list = new ArrayList<Map<String,Object>>(files.length);
			}
			// Collected apart so all folders come before all files; within each group the order is
			// whatever listFiles returns.
			ArrayList<Map<String, Object>> lfolders = new ArrayList<Map<String, Object>>(); 
			ArrayList<Map<String, Object>> lfiles  = new ArrayList<Map<String, Object>>(); 
			Map<String, Object> map;
			// Below the root, a root entry comes first, then a parent entry unless the parent is
			// the root. With root "/sdcard", path "/sdcard/a/b" gets both, the parent pointing at
			// "/sdcard/a", while "/sdcard/a" gets only the root entry.
			if( !path.equals(mRootPath) )
			{
				map = new HashMap<String, Object>();
				map.put("name", mRootPath);
				map.put("display", "根目录");
				map.put("path", mRootPath);
				map.put("img", getImageId(mRootPath) );
				list.add(map);	
				File fl = new File(path);
				String ppt = fl.getParent(); //上一级目录
				if(!ppt.equals(mRootPath))
				{
					map = new HashMap<String, Object>();
					map.put("name", sParent);
					map.put("display", "返回上一层");
					map.put("path", ppt);
					map.put("img", getImageId(sParent) );
					list.add(map);	
				}
			}
			for(File file : files )
			{ 
				// Folders whose contents cannot be listed are dropped, and since they are not
				// files either they never appear.
				if(file.isDirectory() && file.listFiles() != null  )
				{
					map = new HashMap<String, Object>();
					map.put("name", file.getName());
					map.put("display", file.getName());
					map.put("path", file.getPath());
					map.put("img", getImageId(sFolder) );
					lfolders.add(map);
				}
				else if( ! mOnlyDir )
				{
					if(file.isFile())
					{
						String sf = getSuffix(file.getName() ).toLowerCase();
						// Example with suffix ".txt;.log;": "a.TXT" gives ".txt;", which is found,
						// so it is shown; "b.tx" gives ".tx;", not found. Files without an
						// extension show only when the filter is empty or exactly ".*;".
						if(suffix == null || suffix.length() == 0 || 
							( suffix.length() == 3 && suffix.indexOf(".*;") >= 0 )
							|| ( sf.length() > 0 && suffix.indexOf("."+sf+";") >= 0 ) )
						{ 
							map = new HashMap<String, Object>();
							map.put("name", file.getName());
							map.put("display", file.getName());
							map.put("path", file.getPath());
							map.put("img", getImageId(sf) );
							lfiles.add(map);	
						}
					}
				} 
			}
			list.addAll(lfolders);
			list.addAll(lfiles);
        	// Tells the ListView to redraw from the refilled list.
        	mViewAdapter.notifyDataSetChanged();
			return files.length;
		}
		
		/**
		 * ListView reuses row views while scrolling, so a highlight painted on a view would follow
		 * it onto other items. This repaints the child now showing mLastPosition, for example
		 * child 2 when mLastPosition is 12 and the first visible position is 10, or restores the
		 * old view once that position scrolls out.
		 */
		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) 
		{ 
			super.onScrollChanged(l, t, oldl, oldt);
			if( mLastView != null )
			{
				if( ( mLastPosition >= getFirstVisiblePosition() ) 
					&& ( mLastPosition <= getLastVisiblePosition() ) )
				{
					View item = getChildAt( mLastPosition - getFirstVisiblePosition() ); 
					if ( item != null ) {
						item.setBackgroundColor(Color.parseColor(color_orange));
					}
					mLastView = item;						
				}
				else
				{
					setListItemDefaultDraw(mLastView);
				}
			} 
		}		
		
		/**
		 * Moves the highlight to the clicked row, then either records a file and stops, or changes
		 * directory and relists.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Log.d(TAG, "onItemClick: mLastPosition = " + mLastPosition );
		
			// Clears the previous highlight only when that row is still among the visible
			// children.
			if ( mLastPosition >=0 && mLastPosition < parent.getCount()) {
				Log.d(TAG, "onItemClick: mLastPosition in range");
				if ( ( mLastPosition >= parent.getFirstVisiblePosition() ) 
						&& ( mLastPosition <= parent.getLastVisiblePosition() ) ) {
					Log.d(TAG, "onItemClick: mLastPosition in viewgroup");
					View item = parent.getChildAt( mLastPosition - parent.getFirstVisiblePosition() ); 
					if ( item != null ) {
						Log.d(TAG, "onItemClick: set last view color");
						setListItemDefaultDraw(item);
					}
				}		
			}
			Log.d(TAG, "onItemClick: set current view color");
			v.setBackgroundColor(Color.parseColor(color_orange));
			mLastPosition = position;
			mLastView = v;
			String pt = (String) list.get(position).get("path");
			String fn = (String) list.get(position).get("name");
			// Real folders and files; the root and parent entries are told apart by their name
			// values.
			if( ! fn.equals(mRootPath)
					&& ! fn.equals(sParent) ) {
				File fl = new File(pt);
				// Checked on disk at click time, so an entry that has since vanished matches
				// neither branch and only the current directory is relisted.
				if(fl.isFile() )
				{
					mSelectPath = pt;
					mSelectName = fn;
					
					// Returns before relisting so the file row keeps its highlight.
					mBrowser.OnSelectedFile(mBrowser.mDialog, mSelectPath);
					return;
				}
				else if( fl.isDirectory() )
				{
					path = pt;
					// A folder also becomes the selection, so a confirm right after passes that
					// folder as the path.
					mSelectPath = pt;
					mSelectName = fn;
					mCurrentDir = path;
				}
			} 
			else 
			{
				// Jumps to root or parent without touching the selection.
				if(fn.equals(mRootPath))
				{
					path = mRootPath;
					mCurrentDir = path;
				}
				else
				{
					path = pt;
					mCurrentDir = path;
				}
			}
			// Relisting comes before the hook so OnChangeDirectory sees the new listing and the
			// cleared highlight.
			refreshFileList();
			mBrowser.OnChangeDirectory(mBrowser.mDialog, mCurrentDir); 
		}
		

        /**
         * Serves rows straight from the enclosing view's list, using the position as id.
         */
        public class BrowserFileViewAdapter extends BaseAdapter {
        	private Context mContext;
        	public Context getContext() { return mContext; }
        	
            public BrowserFileViewAdapter(Context Ctx) {
                mContext = Ctx;
            }
        	
			@Override
			public int getCount() {
				if( FileSelectView.this.list  != null )
					return FileSelectView.this.list.size();
				else 
					return 0;
			}

			@Override
			public Object getItem(int position) {
				return FileSelectView.this.list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * Builds a row once per new view and keeps its holder in the tag; reused views only
			 * get text and icon rebound.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				String path = "(NULL)";
				String name = "(NULL)";
				int image_id = 0;
				// A null entry shows "(NULL)" texts with icon id 0.
				if( FileSelectView.this.list.get(position) != null )
				{
					path = (String) FileSelectView.this.list.get(position).get("path");
					// The first line shows the display text, so root and parent entries read as
					// labels rather than paths.
					name = (String) FileSelectView.this.list.get(position).get("display");
					if( FileSelectView.this.list.get(position).get("img") != null )
					{
						// Unboxes the Integer stored by getImageId.
						image_id = (int) FileSelectView.this.list.get(position).get("img");
					}
				}
				FileViewHolder holder;
				if (v == null) 
				{
					holder = new FileViewHolder(getContext());
					FrameLayout view = new FrameLayout(getContext());
					view.setLayoutParams( new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.MATCH_PARENT ));
					view.addView(holder.layout);
					v = view;
					holder.name.setSelected(true);
					v.setTag(holder);
				}
				else 
				{
					holder = (FileViewHolder) v.getTag();
				}			       
			
				holder.name.setText(name);
				holder.path.setText(path);
				holder.icon.setImageResource(image_id);	
 
				return v;
			}
        	
        }	
   		
		
		/**
		 * Builds one row in code: a horizontal layout holding a 32dp icon and a column with the
		 * name in 18sp bold white and the path in 14sp bold grey, indented 10dp.
		 */
		static class FileViewHolder
		{
			ImageView icon; 
			TextView name;
			TextView path;
			View layout;
			private Context mContext;
        	public Context getContext() { return mContext; }
			
			private FileViewHolder(Context ctx) {
				mContext = ctx;
				int id_file_dialog_item = Util.generateViewId();
				int id_filedialogitem_img = Util.generateViewId();
				int id_filedialogitem_name = Util.generateViewId();
				int id_filedialogitem_path = Util.generateViewId();
				
				LinearLayout llayout_file_dialog_item;
				ImageView filedialogitem_img;
				LinearLayout llayout_view_text;
				TextView filedialogitem_name;
				TextView filedialogitem_path;
				
		        LinearLayout.LayoutParams layoutParamsLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		 
				llayout_file_dialog_item = new LinearLayout(getContext());
				llayout_file_dialog_item.setId(id_file_dialog_item);
				llayout_file_dialog_item.setLayoutParams(layoutParamsLinearLayout);
				llayout_file_dialog_item.setOrientation(LinearLayout.HORIZONTAL);
		        int padding = dip2px(ctx,4);
				llayout_file_dialog_item.setPadding(padding, padding, padding, padding);
				// Same state-list background that setListItemDefaultDraw restores after a click
				// highlight.
				StateListDrawable background = new StateListDrawable();
				ColorDrawable drawable_selected = new ColorDrawable();
				drawable_selected.setColor(Color.parseColor(color_orange));
				ColorDrawable  drawable_focused = new ColorDrawable();
				drawable_focused.setColor(Color.parseColor(color_orange));
				background.addState(new int[] { android.R.attr.state_selected }, drawable_selected);
				background.addState(new int[] { android.R.attr.state_focused }, drawable_focused);
				llayout_file_dialog_item.setBackground(background);
		        int dpImageView = dip2px(ctx, 4);
		        LinearLayout.LayoutParams layoutParamsImageView = new LinearLayout.LayoutParams(dip2px(ctx, 32), dip2px(ctx, 32));
		        layoutParamsImageView.topMargin = dpImageView;
		        layoutParamsImageView.bottomMargin = dpImageView;
		        layoutParamsImageView.leftMargin = dpImageView;
		        layoutParamsImageView.rightMargin = dpImageView;
				filedialogitem_img = new ImageView(getContext());
				filedialogitem_img.setId(id_filedialogitem_img);
				filedialogitem_img.setLayoutParams(layoutParamsImageView);
				llayout_file_dialog_item.addView(filedialogitem_img, layoutParamsImageView);
				llayout_view_text = new LinearLayout(getContext());
				llayout_view_text.setOrientation(LinearLayout.VERTICAL);
				layoutParamsLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llayout_view_text.setLayoutParams(layoutParamsLinearLayout);
				llayout_file_dialog_item.addView(llayout_view_text, layoutParamsLinearLayout);
				
		        LinearLayout.LayoutParams layoutParamsTextName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				filedialogitem_name = new TextView(getContext());
				filedialogitem_name.setId(id_filedialogitem_name);
				filedialogitem_name.setTextSize(18);
		        filedialogitem_name.setTextColor(Color.parseColor("#FFFFFF"));
		        TextPaint tp = filedialogitem_name.getPaint();
		        tp.setFakeBoldText(true);  //设置为粗体字显示	        
				filedialogitem_name.setLayoutParams(layoutParamsTextName);
				llayout_view_text.addView(filedialogitem_name, layoutParamsTextName);
			    int dpTextView_path = dip2px(ctx, 10);
			    LinearLayout.LayoutParams layoutParamsTextPath = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				filedialogitem_path = new TextView(getContext());
				filedialogitem_path.setId(id_filedialogitem_path);
				filedialogitem_path.setPadding(dpTextView_path, 0, 0, 0);
				filedialogitem_path.setTextSize(14);
				filedialogitem_path.setTextColor(Color.parseColor("#ffa0a0a0"));
				TextPaint tp_path = filedialogitem_path.getPaint();
				tp_path.setFakeBoldText(true);  //设置为粗体字显示					
				filedialogitem_path.setLayoutParams(layoutParamsTextPath);
				llayout_view_text.addView(filedialogitem_path, layoutParamsTextPath);

		        //  get ref
	        	layout = llayout_file_dialog_item;
	        	icon = filedialogitem_img;
	        	name = filedialogitem_name;
	        	path = filedialogitem_path;
			}
		}

	}
	
	
}
