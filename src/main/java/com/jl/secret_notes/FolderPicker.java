/*
 * Builds a file-browser dialog entirely in code that lets the user walk directories from a
 * starting path and either confirm the folder on screen or pick a single file. The constructor
 * builds the comparator before the dialog, because setupDialog sorts the listing it loads. One
 * shared list_files backs the adapter: each later refresh clears it, refills it from listFiles,
 * sorts it and notifies the adapter. The adapter's path field holds the directory on screen and
 * feeds both the path label and the folder callback. Callers register listeners, then call
 * showDialog.
 */
package com.jl.secret_notes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderPicker {

	//Types of the file manager, make sure the fileType is written in lowercase
	public static final int TYPE_SELECT_FOLDER 	= 0;
	public static final int TYPE_SELECT_FILE 	= 1;
	
	public interface OnTouchListener {
		public void onTouchEvent(MotionEvent m);
	}
	private OnTouchListener onTouchListener = null;

	/**
	 * Gets the absolute path of the directory on screen when the confirm button is pressed; only
	 * folder mode calls it.
	 */
	public interface OnFolderSelectedListener {
		public void onFolderSelected(String path);
	}
	/**
	 * Gets the absolute path of a tapped file after the dialog is cancelled; only file mode calls
	 * it.
	 */
	public interface OnFileSelectedListener {
		public void onFileSelected(String path);
	}

	//Various objects
	private int type 			= TYPE_SELECT_FOLDER;	//The type of the file manager, defaults to TYPE_SELECT_FOLDER
	/**
	 * Compared with getFileExtension's result using case-sensitive equals, so it must match the
	 * extension exactly and carry no leading dot.
	 */
	private String fileType 	= "txt";				//The type of files to display, if type is FolderPicker.TYPE_SELECT_FILE
	private String rootPath 	= "";					//The starting directory of the browser

	private Context context 							= null;
	/**
	 * Handed to the adapter once; it is cleared and refilled in place rather than replaced, so the
	 * adapter keeps showing the same list object.
	 */
	private List<File> list_files 						= null;
	private AlertDialog.Builder dialogBuilder 			= null;
	private AlertDialog dialog 							= null;
	private FileAdapter fileAdapter 					= null;

	private TextView tv_path 							= null;
	private ListView list 								= null;

	private RelativeLayout relativeLayout 				= null;
	private LinearLayout frame = null;
	private ImageButton img_btn_up 						= null;
	private Button btn_new_folder						= null;
	private LinearLayout buttonRow 						= null;
	private LinearLayout placeholder					= null;

	/**
	 * Set by setupComparator, which must run before any call to sort.
	 */
	private Comparator comparator						= null;

	private OnFolderSelectedListener onFolderSelectedListener = null;
	private OnFileSelectedListener onFileSelectedListener = null;

	/**
	 * Builds a fresh icon-and-name row for every item without reusing convertView. Its path field
	 * stores the directory currently listed.
	 */
	public class FileAdapter extends ArrayAdapter<File> {

		private String path 	= "";
		private Context mContext 	= null;
		
		public FileAdapter(Context context, List<File> objects) {
			super(context, 0, objects);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File f = getItem(position);

			//create the view objects
			LinearLayout l 	= new LinearLayout(mContext);
			TextView t 			= new TextView(mContext);
			ImageView i 		= new ImageView(mContext);

			//keep one padding value for all views
			int padding = dpToPx(12);

			//set Layout Params
			l.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			l.setOrientation(LinearLayout.HORIZONTAL);
			l.setGravity(Gravity.CENTER_VERTICAL);

			l.setPadding(padding, padding, padding, padding);
			t.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			t.setPadding(padding, 0, 0, 0);

			//set text
			t.setText(f.getName());
			
			int size = dpToPx(30);
			i.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			// Directories get the folder drawable; every other entry gets the file drawable.
			if (f.isDirectory()) {
				i.setBackgroundResource(R.drawable.folder);
			}else {
				i.setBackgroundResource(R.drawable.file);
			}
			l.addView(i);
			l.addView(t);
			return l;
		}
		
		public void setPath(String path) {
			this.path = path;
		}
		
		public String getPath() {
			return path;
		}
	}

	/**
	 * rootPath is listed once by setupDialog here and again by setFileType.
	 */
	public FolderPicker(int type, String rootPath, Context context) {
		//set class values
		this.type = type;
		this.rootPath = rootPath;
		this.context = context;

		setupComparator();
		setupDialog();
	}

	/**
	 * Uses the system display density and truncates toward zero: 12 dp at 1.5 gives 18 px, while
	 * 10 dp at 2.625 gives 26 px (26.25 cut down).
	 */
	private int dpToPx(int n) {
		return (int) (n * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Shows the single dialog built by the constructor; reopening it keeps whatever directory was
	 * last listed.
	 */
	public void showDialog() {
		dialog.show();
	}
	
	/**
	 * Stores the extension, reloads the listing from rootPath with the new filter, sorts it and
	 * redraws. A null listFiles result leaves the list empty.
	 */
	public void setFileType(String fileType) {
		this.fileType = fileType;
		File f = new File(rootPath);
		File[] files = f.listFiles();
		
		//clear the list_files and show only files with the new file type
		list_files.clear();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					list_files.add(files[i]);
				}else {
					if (type == TYPE_SELECT_FOLDER) {
						list_files.add(files[i]);
					}else if (getFileExtension(files[i]).equals(fileType)) {
						list_files.add(files[i]);
					}
				}
			}
		}
		sort();
		fileAdapter.notifyDataSetChanged();
	}
	
	private void setupDialog() {
		//create Files object and dialog objects
		File f 		= new File(rootPath);
		File[] files 	= f.listFiles();
		
		//create layout objects
		dialogBuilder	= new AlertDialog.Builder(context);
		if (type == TYPE_SELECT_FOLDER) {
			dialogBuilder.setTitle(R.string.folder_picker_1);
		}else {
			dialogBuilder.setTitle(R.string.folder_picker_2);
		}

		relativeLayout = new RelativeLayout(context);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		frame = new LinearLayout(context);
		frame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.setWeightSum(1.0f);
		int padding = dpToPx(10);
		frame.setPadding(padding, padding, padding, padding);
		
		list = new ListView(context);
		// Zero height with weight 1 lets the list take all vertical space left after the label and
		// buttons, within the frame's weight sum of 1.
		list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		list.setVerticalFadingEdgeEnabled(true);
		list.setFadingEdgeLength(dpToPx(32));
		list.setClipToPadding(false);
		
		//Create the path text view
		tv_path = new TextView(context);
		tv_path.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv_path.setText("");
		frame.addView(tv_path);
		
		//create the up button
		img_btn_up = new ImageButton(context);
		int size = dpToPx(40);
		img_btn_up.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		img_btn_up.setBackgroundResource(android.R.drawable.ic_menu_revert);
		// Darkens the up button while it is pressed; that listener returns false, so the click
		// listener set further down still fires.
		img_btn_up.setOnTouchListener(new ImageButtonTouchListener());
		
		//create the new folder button and add the up and new folder buttons,
		//only add those buttons if type == TYPE_SELECT_FOLDER
		if (type == TYPE_SELECT_FOLDER) {
			btn_new_folder = new Button(context);
			btn_new_folder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			btn_new_folder.setText(R.string.folder_picker_3);
			btn_new_folder.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					newFolder();
				}
			});

			placeholder = new LinearLayout(context);
			// Zero width with weight 1 makes the placeholder absorb the row's spare width, which
			// pushes the new-folder button to the right edge.
			placeholder.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1.0f));
			placeholder.setOrientation(LinearLayout.VERTICAL);

			buttonRow = new LinearLayout(context);
			buttonRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonRow.setWeightSum(1.0f);
			buttonRow.setGravity(Gravity.CENTER_VERTICAL);

			buttonRow.addView(img_btn_up);
			buttonRow.addView(placeholder);
			buttonRow.addView(btn_new_folder);
			frame.addView(buttonRow);
		}else {
			//type == TYPE_SELECT_FILE, only add the up button
			frame.addView(img_btn_up);
		}
		
		//add the list
		frame.addView(list);
		
		relativeLayout.addView(frame);
		
		//Add everything to the dialog
		dialogBuilder.setView(relativeLayout);

		// Reports the adapter's path, which is the directory on screen, not any tapped row.
		if (type == TYPE_SELECT_FOLDER) {
			dialogBuilder.setPositiveButton(R.string.folder_picker_4, new DialogInterface.OnClickListener() {			
				public void onClick(DialogInterface dialog, int which) {
					if (onFolderSelectedListener != null) {
						onFolderSelectedListener.onFolderSelected(fileAdapter.getPath());
					}
				}
			});
		}
		
		// The handler is empty because an AlertDialog button already closes the dialog.
		dialogBuilder.setNegativeButton(R.string.folder_picker_5, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				//do nothing
			}
		});
		
		// The dialog is created before list_files exists; the list and adapter are attached to its
		// view below, before it can be shown.
		dialog = dialogBuilder.create();
		
		//add data to lists
		list_files 						= new ArrayList<File>();
		
		// Directories are always kept. In folder mode every file is kept too, but in file mode
		// only matching extensions are: with the default txt, notes.txt is listed and notes.TXT is
		// not.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					list_files.add(files[i]);
				}else {
					if (type == TYPE_SELECT_FOLDER) {
						list_files.add(files[i]);
					}else if (getFileExtension(files[i]).equals(fileType)) {
						list_files.add(files[i]);
					}
				}
			}
		}
		sort();
		
		// The adapter wraps list_files itself, so later clear and add calls on the field change
		// what it shows.
		fileAdapter 				= new FileAdapter(context, list_files);
		fileAdapter.setPath(f.getAbsolutePath());
		tv_path.setText(fileAdapter.getPath());
		
		list.setAdapter(fileAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// pos indexes list_files directly, since the adapter's rows are that same list.
				File f = list_files.get(pos);
				if (f.isDirectory()) {
					File[] files = f.listFiles();
					// An unreadable directory returns null, so the tap is ignored and the current
					// listing stays.
					if (files != null) {
						//move into the selected folder
						list_files.clear();
						for (int i = 0; i < files.length; i++) {
							if (files[i].isDirectory()) {
								list_files.add(files[i]);
							}else {
								if (type == TYPE_SELECT_FOLDER) {
									list_files.add(files[i]);
								}else if (getFileExtension(files[i]).equals(fileType)) {
									list_files.add(files[i]);
								}
							}
						}
						sort();
						fileAdapter.notifyDataSetChanged();
						// The path is updated so that the label and the confirm button both refer
						// to the folder just entered.
						fileAdapter.setPath(f.getAbsolutePath());
						tv_path.setText(fileAdapter.getPath());
					}
				}else {
					// In folder mode, tapping a file does nothing.
					if (type == TYPE_SELECT_FILE) {
						// The dialog is cancelled first, then the listener receives the file's
						// absolute path.
						dialog.cancel();
						if (onFileSelectedListener != null) {
							onFileSelectedListener.onFileSelected(f.getAbsolutePath());
						}
					}
				}		
			}
		});
		
		img_btn_up.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				File f 		= new File(fileAdapter.getPath());
				// At the filesystem root getParentFile returns null; an unreadable parent returns
				// null from listFiles. Either way the listing stays.
				File parent = f.getParentFile();
				if (parent != null) {
					//Only change the current directory if the parent exists
					File[] files = parent.listFiles();
					if (files != null) {
						//move up to the parent directory
						list_files.clear();
						for (int i = 0; i < files.length; i++) {
							if (files[i].isDirectory()) {
								list_files.add(files[i]);
							}else {
								if (type == TYPE_SELECT_FOLDER) {
									list_files.add(files[i]);
								}else if (getFileExtension(files[i]).equals(fileType)) {
									list_files.add(files[i]);
								}
							}
						}
						sort();
						fileAdapter.notifyDataSetChanged();
						fileAdapter.setPath(parent.getAbsolutePath());
						tv_path.setText(fileAdapter.getPath());
					}
				}
			}
		});
	}
	
	/**
	 * Returns the text after the last dot, with its case kept. For example, report.final.txt gives
	 * txt and .hidden gives hidden, while README and notes. both give an empty string.
	 */
	private String getFileExtension(File file) {
		String fileName = file.getName();
	    int lastIndexOf 	= fileName.lastIndexOf(".");
	    
	    if (lastIndexOf == -1) {
	    	//no extension, return ""
	        return "";
	    }else if (lastIndexOf == fileName.length() - 1) {
	    	//nothing after ".", return ""
	    	return "";
	    }
	    
	    return fileName.substring(lastIndexOf + 1);
	}
	
	/**
	 * Asks for a name in a second dialog and creates that folder under the directory on screen,
	 * then relists that directory.
	 */
	private void newFolder() {
		AlertDialog.Builder b	= new AlertDialog.Builder(context);
		b.setTitle(R.string.folder_picker_6);
		
		//set up EditText view
		final EditText enterFolderName = new EditText(context);
		enterFolderName.setSingleLine(true);
		enterFolderName.setText("");
		
		//add EditText view
		b.setView(enterFolderName);
		
		b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				String folderName = enterFolderName.getText().toString();
				// A name containing a slash is dropped silently, so only one level is created. An
				// empty name resolves to the current directory itself, which then fails the exists
				// check.
				if (folderName.contains("/")) {
					//invalid folder name
					return;
				}
				String path = fileAdapter.getPath() + File.separator + folderName;
				File newFolder = new File(path);
				if (newFolder.exists()) {
					//The folder already exists
					return;
				}
				newFolder.mkdirs();
				
				//Refresh the file list
				File f 		= new File(fileAdapter.getPath());
				if (f.isDirectory()) {
					File[] files = f.listFiles();
					if (files != null) {
						list_files.clear();
						for (int i = 0; i < files.length; i++) {
							list_files.add(files[i]);
						}
						sort();
						fileAdapter.notifyDataSetChanged();
						fileAdapter.setPath(f.getAbsolutePath());
						tv_path.setText(fileAdapter.getPath());
					}
				}
			}
		});
		
		b.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				//do nothing
			}
		});
		
		b.show();
		// Focus is requested after show so the text field is ready for typing.
		enterFolderName.requestFocus();
	}
	
	//sorts with folders in front, then files
	public void setupComparator() {
		comparator = new Comparator<File>() {
			
			@Override
			public int compare(File file1, File file2) {
				boolean file1IsDirectory 	= file1.isDirectory();
				boolean file2IsDirectory 	= file2.isDirectory();
				String file1Name 			= file1.getName();
				String file2Name 			= file2.getName();
				
				if (file1IsDirectory && !file2IsDirectory) {
					return -1;
				}else if (!file1IsDirectory && file2IsDirectory) {
					return 1;
				}else {
					return file1Name.compareToIgnoreCase(file2Name);
				}
			}
		};
	}
	
	/**
	 * Sorts list_files in place. The caller must notify the adapter afterward for the new order to
	 * appear.
	 */
	public void sort() {
		Collections.sort(list_files, comparator);
	}
	
	/**
	 * May be set any time before the confirm button is pressed. A null listener turns the callback
	 * into a no-op.
	 */
	public void setOnFolderSelectedListener(OnFolderSelectedListener onFolderSelectedListener) {
		this.onFolderSelectedListener = onFolderSelectedListener;
	}
	
	public void setOnFileSelectedListener(OnFileSelectedListener onFileSelectedListener) {
		this.onFileSelectedListener = onFileSelectedListener;
	}
}
