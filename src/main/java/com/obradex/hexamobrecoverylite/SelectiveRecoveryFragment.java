/*
 * Scans a source block device for deleted files through root shell commands, keeps what it finds
 * in SQLite tables through RecoverableStore, and lets the user sort, select and restore entries
 * into a timestamped folder. onActivityCreated reads device and folder settings from shared
 * preferences, empties the database, and calls checkFilesystem, which picks per-ABI tool names and
 * starts a background search only for VFAT sources. Background threads never touch views; they
 * post to Handlers that update the counter, show or dismiss dialogs and rebuild the list adapter
 * through the loader tasks. prepareAndRunRecovery walks the selected rows, calls recoverEntry for
 * each one, and records every non-empty output file before removing the tool copies and showing a
 * result dialog. Most state sits in static fields shared by the fragment, its Handlers, its
 * threads and the nested watcher.
 */
package com.obradex.hexamobrecoverylite;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectiveRecoveryFragment extends ListFragment {

	// VARIABLES

	public static ListView listView;
	/**
	 * Standard input of the most recent su process opened by killStaleProcesses or by the cleanup
	 * steps of the recovery thread; each use reassigns and closes it.
	 */
	static DataOutputStream shellStream;
	/**
	 * Set from recoveryOutputDir when a recovery starts; each output path in the recovery loop is
	 * this folder plus the row's base file name.
	 */
	public static String recoveredDir = null;
	/**
	 * Created by startWatchHandler over destinationDir and stopped in onDestroy.
	 */
	static DirectoryWatcher directoryWatcher;
	static String rxmauxName = null;
	static String cxpauxName = null;
	static String inotifyArgs = " -e create -e moved_to ";
	public static String databasePath = null;

	public static String sourceDevice = null;
	public static String sourceFolder = null;
	public static String sourceFilesystemType = null;

	public static String targetDevice = null;
	public static String targetFolder = null;
	public static String targetFilesystemType = null;

	static String currentOutputPath;

	/**
	 * Column indexes of the selected-rows cursor, looked up once per recovery run before the row
	 * loop and reused for every row.
	 */
	static int colInode = 0;
	static int colPath = 0;
	static int spareColumn = 0;
	static int colType = 0;
	static int colWhenDeleted = 0;
	static int colSize = 0;
	static int colMinSector = 0;
	static int colMaxSector = 0;

	/**
	 * Per-row values read in the recovery loop: inode, path, type and deletion time are wrapped in
	 * double quotes, while size and sector values stay bare text.
	 */
	static String inodeValue = new String();
	static String pathValue = new String();
	static String spareValue = new String();
	static String typeValue = new String();
	static String whenDeletedValue = new String();
	static String sizeValue = new String();
	static String minSectorValue = new String();
	static String maxSectorValue = new String();

	/**
	 * Built on each recover click as destinationDir + "/recovered-" + yyyy-MM-dd + "-" + HH_mm_ss;
	 * FileEventObserver records only CREATE events whose line contains this path.
	 */
	public static String recoveryOutputDir = null;
	static String inotifyFormatArg = " '%e@%w%f@%T'";
	static String formatArg = " --format";
	public static Spinner filesystemSpinner = null;
	/**
	 * Preference "destidarxius", falling back to targetFolder + "/hexamobrecoverylite"; parent of
	 * every recovered-* folder and root of the directory watcher.
	 */
	public static String destinationDir = null;
	/**
	 * Parsed from the row's size text in recoverEntry; text that is not a whole number throws
	 * NumberFormatException there before any command runs.
	 */
	static long expectedSize = 0;
	static Intent launchIntent = null;
	static String mrArg = " -mr";
	static String timefmtArg = " --timefmt";
	static boolean spareFlag = false;
	static Button stopResumeButton;
	static Button recoveryButton = null;
	static String timeFormatArg = " '%Y-%m-%d_%H:%M:%S'";
	static DataOutputStream spareOutput = null;
	static ProgressDialog progressDialog = null;

	static String libsosName = null;
	static String logproName = null;
	static SQLiteDatabase databaseHandle = null;
	static byte[] copyBuffer = new byte[1024];
	static Thread idleThread = null;
	String fileType = null;
	String dbFilePath = null;
	String spareStringA = null;
	String searchCommand = null;
	String outputLine = null;
	String lastName = null;
	String inodeText = null;
	String spareStringC = null;
	String fileName = null;
	String extension = null;
	String spareStringD = null;
	String secureEraseTag = "BorratSegur";
	String insertSql = null;
	String currentLine = null;
	String[] lineFields = null;

	String spareStringE = null;
	static String spareName = null;

	static int spareCount = 0;
	static int insertCount = 0;
	/**
	 * Set to the number of selected rows when a recovery run starts.
	 */
	private static int expectedCount = 100;
	/**
	 * Set true by onActivityCreated and onResume and false by onStop.
	 */
	public static boolean isVisible = true;

	static ProgressBar progressBar;
	static TextView emptyCountView = null;
	static TextView countView = null;
	static String lastFoundName = null;

	/**
	 * Incremented once per row the search inserts and shown by both count Handlers; the stop
	 * dialog resets it to the number of rows the list view holds.
	 */
	static long foundCount;
	/**
	 * Reset at the start of each recovery thread and incremented for every non-empty output file
	 * by recoverEntry and by FileEventObserver; a value above zero selects the success dialog and
	 * the secure-erase screen.
	 */
	static long recoveredTotal = 0;
	/**
	 * Checked by the search loop after each line is read, so setting it ends the scan at the next
	 * line; set by the stop dialog and by searchDoneHandler.
	 */
	static boolean searchStopped = false;

	static int inodeNumber;

	/**
	 * The one cursor backing the current adapter; every reload closes the old cursor before
	 * replacing it, so at most one stays open through this field.
	 */
	private static Cursor recordCursor = null;
	public static ListView listViewStatic = null;
	public static RecoverableListAdapter recoverableListAdapter = null;
	public static RecoverableAdapter recoverableAdapter = null;
	public static RecoverableStore recoveryStore = null;
	static List<RecoverableFile> recordList = new ArrayList<RecoverableFile>();
	static Context appContext = null;
	static Llistat mainActivity;


	static String sortTypeAsc = "type ASC";
	static String sortTypeDesc = "type DESC";
	static String sortPathAsc = "path ASC";
	static String sortPathDesc = "path DESC";
	static String sortSizeAsc = "size ASC";
	static String sortSizeDesc = "size DESC";

	/**
	 * ORDER BY text passed to every list query, one of the six strings above; null until a sort
	 * toggle runs, and the toggleTypeSort call at the end of onActivityCreated sets it when it is
	 * still null.
	 */
	public static String currentSortOrder = null;

	public static ImageView typeSortIcon = null;
	public static ImageView nameSortIcon = null;
	public static ImageView sizeSortIcon = null;

	public static String spareText = null;

	public static SparseBooleanArray checkedPositions = null;
	public static ArrayList<String> selectedNames = null;
	public static  int selectedPosition = -1;

	public static CheckBox checkAllBox = null;
	/**
	 * Flipped by toggleCheckAll; both reload Handlers copy it into checkAllBox so the box matches
	 * the table after a rebuild.
	 */
	public static boolean allChecked = false;

	/**
	 * When true, the next adapter swap saves the list's scroll state before setAdapter and
	 * restores it afterwards, then both fields are cleared.
	 */
	static boolean restoreListPosition = false;
	static Parcelable savedListState = null;

	static boolean spareFlagD = false;
	static boolean spareFlagE = false;
	static boolean spareFlagF = false;
	static ArrayList<HashMap<String, String>> entryMaps = new ArrayList<HashMap<String, String>>();

	String spareKey = "Nxs32lp9";
	String fsType = null;
	String sectorLabel = null;
	String spareStringF = null;
	String spareStringG = null;
	String currentBinary = null;

	/**
	 * Worker threads that killStaleProcesses interrupts; recoveryThread and idleThread are cleared
	 * there, assetCopyThread is interrupted but kept.
	 */
	static Thread recoveryThread;
	DataOutputStream shellOutput;
	static Thread assetCopyThread;
	static Thread threadToInterrupt;

	static Thread pendingThread;
	File spareFile = null;
	TextView spareView = null;
	Process shellProcess2 = null;
	private int spareCounter = 0;

	/**
	 * FileObserver for a whole directory tree: its own onEvent does nothing, and the per-directory
	 * FileEventObserver instances it creates do the work and then forward to it.
	 */
	public static class DirectoryWatcher extends FileObserver {

		/**
		 * Mask used by startWatchHandler, so only file creation and move-in events arrive.
		 */
		public static int defaultMask = CREATE | MOVED_TO;
		public static int accessFlag = ACCESS;
		public static int modifyFlag = MODIFY;
		public static int attribFlag = ATTRIB;
		public static int closeWriteFlag = CLOSE_WRITE;
		public static int closeNoWriteFlag = CLOSE_NOWRITE;
		public static int openFlag = OPEN;
		public static int movedFromFlag = MOVED_FROM;
		public static int movedToFlag = MOVED_TO;
		public static int createFlag = CREATE;
		public static int deleteFlag = DELETE;
		public static int deleteSelfFlag = DELETE_SELF;
		public static int moveSelfFlag = MOVE_SELF;
		public static int unmountFlag = 8192;
		public static int queueOverflowFlag = 16384;
		public static int ignoredFlag = 32768;
		public static int extendedFlag = 131072;
		/**
		 * Combined masks built from the flags above for callers that want either close or either
		 * move event.
		 */
		public static int closeFlags = DirectoryWatcher.closeWriteFlag | DirectoryWatcher.closeNoWriteFlag;
		public static int moveFlags = DirectoryWatcher.movedFromFlag | DirectoryWatcher.movedToFlag;
		public static int isDirFlag = 1073741824;
		public static int oneShotFlag = Integer.MIN_VALUE;

		static String spareString = null;
		String watchPath;
		int eventMask;
		/**
		 * Null while not watching; startWatching and stopWatching use that to ignore repeated
		 * calls.
		 */
		List<FileEventObserver> observers;
		SharedPreferences prefs = null;

		public DirectoryWatcher(String path, int mask) {
			super(path, mask);
			watchPath = path;
			eventMask = mask;
		}

		@Override
		public void onEvent(int event, String path) {

		}

		// Watches the whole directory tree by attaching one observer per subdirectory
		@Override
		public void startWatching() {
			// A second start without a stop returns here, so no directory gets two observers.
			if (observers != null)
				return;

			observers = new ArrayList<FileEventObserver>();
			// Depth-first walk with an explicit stack: each popped path gets an observer, then its
			// subdirectories are pushed. For watchPath /a holding b and c, the order is /a, then
			// c, then b.
			Stack<String> stack = new Stack<String>();
			stack.push(watchPath);

			while (!stack.empty()) {
				String parent = stack.pop();
				observers.add(new FileEventObserver(parent, eventMask));

				File parentDir = new File(parent);
				File[] filesList = parentDir.listFiles();

				// listFiles gives null for a path it cannot list; the observer for it was already
				// added, only its children are skipped.
				if (filesList == null) continue;

				for (int i = 0; i < filesList.length; i++) {
					if (filesList[i].isDirectory() &&
							!filesList[i].getName().equals(".") &&
							!filesList[i].getName().equals("..")) {
						try {
							// Children are pushed by canonical path; one that fails to resolve is
							// skipped with its whole subtree.
							String childPath = filesList[i].getCanonicalPath();
							stack.push(childPath);
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}
			}

			// Observers start only after the whole tree is collected; directories created after
			// this call get no observer.
			for (int i = 0; i < observers.size(); i++)
				observers.get(i).startWatching();
		}

		@Override
		public void stopWatching() {
			if (observers == null)
				return;

			for (int i = 0; i < observers.size(); i++)
				observers.get(i).stopWatching();

			// Dropping the list lets a later startWatching rebuild the tree from scratch.
			observers.clear();
			observers = null;
		}

		/**
		 * Observer for one directory; it turns an event into the line EVENT@path@timestamp and
		 * records created recovered files.
		 */
		private class FileEventObserver extends FileObserver {
			private String watchDir;

			public FileEventObserver(String path, int mask) {
				super(path, mask);
				watchDir = path;
			}

			@Override
			public void onEvent(int event, String path) {

				try {

					// FileObserver reports a name relative to the watched directory, so the
					// directory is prepended to get a full path.
					String filePath = watchDir + "/" + path;
					String eventName = "";

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String currentDate = sdf.format(new Date(System.currentTimeMillis()));
					sdf = new SimpleDateFormat("HH:mm:ss");
					String timeFilePart = sdf.format(new Date(System.currentTimeMillis())).replaceAll(":", "_");

					// Timestamp in the form yyyy-MM-dd-HH_mm_ss; it holds no '/' or '@', so the
					// name parsing below finds its markers inside the path.
					String nomOut = currentDate + "-" + timeFilePart;

					// CREATE is tested first; an event with neither flag leaves the name empty and
					// fails the CREATE test below, so nothing is recorded.
					if ((DirectoryWatcher.createFlag & event) != 0) {
						eventName = "CREATE";
					}
					else if ((DirectoryWatcher.movedToFlag & event) != 0){
						eventName = "MOVED_TO";
					}

					String eventLine = eventName + "@" +
							filePath + "@" + nomOut;

					// Opens the current recovered folder to read, write and execute for every user
					// on each event.
					recoverDirFile = null;
					recoverDirFile = new File(recoveryOutputDir);
					recoverDirFile.setReadable(true, false);
					recoverDirFile.setWritable(true, false);
					recoverDirFile.setExecutable(true, false);

					// Only creations under the current recovery folder count; MOVED_TO events
					// carry that name and are not recorded.
					if (eventLine.matches(".*" + recoveryOutputDir + ".*")
							&& (eventLine.substring(0, eventLine.indexOf("@")).replaceAll("'", "").matches("CREATE"))) {
						// Takes the text between the last '/' and the last '@', which is the file
						// name: "CREATE@/sd/out/recovered-X/a.jpg@T" gives "a.jpg".
						lastFoundName = eventLine.substring(eventLine.lastIndexOf("/") + 1,
								eventLine.lastIndexOf("@"));

						// Text after the last dot; a name with no dot yields the whole name,
						// because lastIndexOf gives -1 and the start becomes 0.
						String extension = (String) lastFoundName.subSequence(lastFoundName.lastIndexOf(".") + 1,
								lastFoundName.length());

						currentFile = null;
						currentFile = new File(recoveryOutputDir + "/" + lastFoundName);
						currentFile.setReadable(true, false);
						currentFile.setWritable(true, false);
						currentFile.setExecutable(true, false);

						// Waits two seconds so the writer can finish before the length is read;
						// FileObserver delivers events on one thread, so later events wait behind
						// this sleep.
						Thread.sleep(2000);

						long dataLength = currentFile.length();
						// Empty files are neither counted nor inserted.
						if (dataLength > 0) {
							try {
								recoveredTotal++;
								recoveryStore.insertRecovered(lastFoundName, dataLength, extension, "", 0);
								updateCountPlainHandler.sendMessage(updateCountPlainHandler.obtainMessage());
							} catch (SQLiteException e) {
								e.printStackTrace();
							}
						}
					}

				} catch (Exception e) {

				}
				// Every event, recorded or not, and even after an exception, is passed to the
				// outer watcher's onEvent.
				DirectoryWatcher.this.onEvent(event, path);
			}
		}
	}

	/**
	 * Selects or clears every row in one store call on a worker thread, with a modal dialog shown
	 * and dismissed through Handlers, because dialogs and views must be touched on the main
	 * thread. An empty list just unticks the box and shows a notice.
	 */
	public void toggleCheckAll() {

		if (listView.getCount() > 0 ) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (allChecked) {

							showUncheckDialogHandler.sendMessage(showUncheckDialogHandler.obtainMessage());

							// The flag flips before the store update, so the reload posted
							// afterwards ticks or unticks checkAllBox to match.
							allChecked = false;

							recoveryStore.selectAll(0);

							dismissUncheckHandler.sendMessage(dismissUncheckHandler.obtainMessage());

						}
						else {

							showCheckDialogHandler.sendMessage(showCheckDialogHandler.obtainMessage());

							allChecked = true;

							recoveryStore.selectAll(1);

							dismissDialogHandler.sendMessage(dismissDialogHandler.obtainMessage());
						}

						reloadSelectiveHandler.sendMessage(reloadSelectiveHandler.obtainMessage());

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			thread.start();
		} else {
			// The click has already ticked the box, so it is unticked here because there is
			// nothing to select.
			checkAllBox.setChecked(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.Nohiharesseleccionat)
				.setCancelable(false)
				.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/**
	 * Cycles the type sort: null or any other column's order gives type ASC, type ASC gives type
	 * DESC. From "size DESC" one click gives "type ASC" and a second gives "type DESC". The click
	 * listeners post one more reload after calling this.
	 */
	public void toggleTypeSort() {

		try {

			if (currentSortOrder == null) {
				currentSortOrder = sortTypeAsc;
				typeSortIcon.setImageResource(R.drawable.disminuint);
			}
			else if (currentSortOrder.equalsIgnoreCase(sortTypeAsc)) {
				currentSortOrder = sortTypeDesc;
				typeSortIcon.setImageResource(R.drawable.aumentant);
			}
			else {
				currentSortOrder = sortTypeAsc;
				typeSortIcon.setImageResource(R.drawable.disminuint);
			}

			reloadSelectiveHandler.sendMessage(reloadSelectiveHandler.obtainMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same cycle as toggleTypeSort over the path column and its icon.
	 */
	public void toggleNameSort() {

		try {

			if (currentSortOrder == null) {
				currentSortOrder = sortPathAsc;
				nameSortIcon.setImageResource(R.drawable.disminuint);
			}
			else if (currentSortOrder.equalsIgnoreCase(sortPathAsc)) {
				currentSortOrder = sortPathDesc;
				nameSortIcon.setImageResource(R.drawable.aumentant);
			}
			else {
				currentSortOrder = sortPathAsc;
				nameSortIcon.setImageResource(R.drawable.disminuint);
			}

			reloadSelectiveHandler.sendMessage(reloadSelectiveHandler.obtainMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same cycle as toggleTypeSort over the size column and its icon.
	 */
	public void toggleSizeSort() {

		try {

			if (currentSortOrder == null) {
				currentSortOrder = sortSizeAsc;
				sizeSortIcon.setImageResource(R.drawable.disminuint);
			}
			else if (currentSortOrder.equalsIgnoreCase(sortSizeAsc)) {
				currentSortOrder = sortSizeDesc;
				sizeSortIcon.setImageResource(R.drawable.aumentant);
			}
			else {
				currentSortOrder = sortSizeAsc;
				sizeSortIcon.setImageResource(R.drawable.disminuint);
			}

			reloadSelectiveHandler.sendMessage(reloadSelectiveHandler.obtainMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the adapter for TableRecoverables: both queries run in onPreExecute on the main
	 * thread, doInBackground does nothing, and onPostExecute installs the adapter.
	 */
	public static class SelectiveListLoaderTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			try {
				recordList = recoveryStore.queryRecoverables(recoveryStore.dbHelper.selection, currentSortOrder);
				// Closes the previous cursor before taking the new one, so reloads do not leave
				// cursors open.
				if (recordCursor != null)
					recordCursor.close();
				recordCursor = recoveryStore.queryRecoverableCursor(recoveryStore.dbHelper.selection, currentSortOrder);
				// Queries the selected rows and closes that cursor at once; nothing from it is
				// kept.
				recoveryStore.queryRecoverableCursor("( selected = 1 )", currentSortOrder).close();
			} catch (Exception e) {
				// IGNORE
			}
		}

		protected String loadInBackground(String... args) {
			return null;
		}

		protected void displayRecords(String result) {


			try {

				recoverableListAdapter =
						new RecoverableListAdapter(appContext, R.layout.mainselective, recordList, recordCursor);
				// setAdapter resets the scroll position, so the state is saved first when a
				// restore is requested.
				if (restoreListPosition)
					savedListState = listView.onSaveInstanceState();

				listView.setAdapter(recoverableListAdapter);

				if (restoreListPosition) {
					listView.onRestoreInstanceState(savedListState);
					restoreListPosition = false;
					savedListState = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}


		}

		@Override
		protected String doInBackground(String... args) {
			return loadInBackground(args);
		}

		@Override
		protected void onPostExecute(String result) {
			displayRecords(result);
		}

	}

	/**
	 * Same reload as SelectiveListLoaderTask, but over TableRecovered with the filacero row layout
	 * and RecoverableAdapter.
	 */
	public static class PlainListLoaderTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			try {
				recordList = recoveryStore.queryRecovered(recoveryStore.dbHelper.selection, currentSortOrder);
				if (recordCursor != null)
					recordCursor.close();
				recordCursor = recoveryStore.queryRecoveredCursor(recoveryStore.dbHelper.selection, currentSortOrder);
				recoveryStore.queryRecoveredCursor("( selected = 1 )", currentSortOrder).close();
			} catch (Exception e) {
				// IGNORE
			}
		}

		protected String loadInBackground(String... args) {
			return null;
		}

		protected void displayRecords(String result) {

			try {

				recoverableAdapter =
						new RecoverableAdapter(appContext, R.layout.filacero, recordList, recordCursor);

				if (restoreListPosition)
					savedListState = listView.onSaveInstanceState();

				listView.setAdapter(recoverableAdapter);

				if (restoreListPosition) {
					listView.onRestoreInstanceState(savedListState);
					restoreListPosition = false;
					savedListState = null;

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected String doInBackground(String... args) {
			return loadInBackground(args);
		}

		@Override
		protected void onPostExecute(String result) {
			displayRecords(result);

		}

	}

	/**
	 * Deletes every file in <dataDirPath>/.databases/, recreates that folder open to all users,
	 * reopens the store, then drops and recreates both tables empty. It must run before a search,
	 * since the search inserts into these tables. Only files are removed; a subdirectory that is
	 * not empty stays.
	 */
	public void resetDatabase() {

		databasePath = Llistat.dataDirPath + "/.databases/";
		databaseDirFile = new File(databasePath);

		if (databaseDirFile.exists() && databaseDirFile.isDirectory()) {
			String[] children = databaseDirFile.list();
			for (int i = 0; i < children.length; i++) {
				new File(databaseDirFile, children[i]).delete();
			}
		}

		databaseDirFile.mkdirs();
		databaseDirFile.setExecutable(true, false);
		databaseDirFile.setReadable(true, false);
		databaseDirFile.setWritable(true, false);

		databaseDirFile = null;

		dbFilePath = databasePath + ".Recovery.db";
		// Closes the old store's helper so its connection is released before a new store is opened
		// on the same folder.
		if (recoveryStore != null)
			recoveryStore.dbHelper.close();
		recoveryStore = null;

		recoveryStore = new RecoverableStore(getActivity(), databasePath);
		// Opens the new store when it has no database yet or the one it holds is closed.
		if (recoveryStore.database != null) {
			if (!recoveryStore.database.isOpen())
				recoveryStore.open();
		}
		else {
			recoveryStore.open();
		}

		// Dropping first means rows from an earlier run never survive, even if the table shape is
		// unchanged.
		recoveryStore.database.execSQL("DROP TABLE IF EXISTS TableRecoverables");
		recoveryStore.database.execSQL("DROP TABLE IF EXISTS TableRecovered");

		recoveryStore.database.execSQL("CREATE TABLE IF NOT EXISTS TableRecoverables (_id INTEGER PRIMARY KEY, inode TEXT, path TEXT, pathtarget TEXT, type TEXT, whenwasdeleted TEXT, minsector INTEGER, maxsector INTEGER, estatdelarxiu INTEGER, size LONG, selected INTEGER);");
		recoveryStore.database.execSQL(" CREATE TABLE IF NOT EXISTS TableRecovered (_id INTEGER PRIMARY KEY, inode TEXT, path TEXT, pathtarget TEXT, type TEXT, whenwasdeleted TEXT, minsector INTEGER, maxsector INTEGER, estatdelarxiu INTEGER, size LONG, selected INTEGER);");

	}

	/**
	 * Runs on the main thread: shows foundCount and starts a selective reload, so every row the
	 * search inserts rebuilds the adapter.
	 */
	static Handler updateCountHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			countView.setText(String.valueOf(foundCount));

			reloadSelectiveHandler.sendMessage(reloadSelectiveHandler.obtainMessage());

		}

	};

	/**
	 * Same counter update followed by reloadPlainHandler; recoverEntry and the directory watcher
	 * post this one.
	 */
	static Handler updateCountPlainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			countView.setText(String.valueOf(foundCount));

			reloadPlainHandler.sendMessage(reloadPlainHandler.obtainMessage());
		}

	};

	/**
	 * Starts a SelectiveListLoaderTask and mirrors allChecked into checkAllBox.
	 */
	public static Handler reloadSelectiveHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				SelectiveListLoaderTask llt = new SelectiveListLoaderTask();
				llt.execute();

				if (checkAllBox != null) {
					if (allChecked) {
						checkAllBox.setChecked(true);
					} else {
						checkAllBox.setChecked(false);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * Does the work of PlainListLoaderTask inline on the main thread instead of through the task,
	 * then installs the adapter.
	 */
	public static Handler reloadPlainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {

				if (checkAllBox != null) {
					if (allChecked) {
						checkAllBox.setChecked(true);
					} else {
						checkAllBox.setChecked(false);
					}
				}

				recordList = recoveryStore.queryRecovered(recoveryStore.dbHelper.selection, currentSortOrder);
				if (recordCursor != null)
					recordCursor.close();
				recordCursor = recoveryStore.queryRecoveredCursor(recoveryStore.dbHelper.selection, currentSortOrder);
				recoveryStore.queryRecoveredCursor("( selected = 1 )", currentSortOrder).close();

				recoverableAdapter =
						new RecoverableAdapter(appContext, R.layout.filacero, recordList, recordCursor);

				if (restoreListPosition)
					savedListState = listView.onSaveInstanceState();

				listView.setAdapter(recoverableAdapter);

				if (restoreListPosition) {
					listView.onRestoreInstanceState(savedListState);
					restoreListPosition = false;
					savedListState = null;

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	static Bitmap thumbnail = null;
	static File recoverDirFile = null;

	/**
	 * Posted at the end of the recovery thread: hides the progress bar, marks the search stopped
	 * and disables the stop/resume button.
	 */
	static Handler searchDoneHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			SelectiveRecoveryFragment.progressBar.setVisibility(View.INVISIBLE);
			searchStopped = true;

			SelectiveRecoveryFragment.stopResumeButton.setText(appContext.getString(R.string.textestart));
			SelectiveRecoveryFragment.stopResumeButton.setEnabled(false);

		}

	};

	static Handler noResultsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setMessage(R.string.textenohihaarxiusrecuperats)
					.setCancelable(false)
					.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		}

	};

	/**
	 * The message is recoveredTotal followed by two string resources, so three recovered files
	 * give text starting with "3 ".
	 */
	static Handler resultsFoundHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

			builder.setMessage(recoveredTotal + " " + appContext.getString(R.string.items) + " " +
					appContext.getString(R.string.Folder)).setCancelable(false).setNegativeButton(R.string.Close,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

						}
					});

			AlertDialog alert = builder.create();

			alert.show();

		}

	};

	/**
	 * Kills the tool processes, which sleeps 250 ms on the main thread, then reloads the list that
	 * matches the current action.
	 */
	Handler restartHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			killStaleProcesses();

			if (action.equalsIgnoreCase("selective")) {
				reloadSelectiveHandler.sendMessage(reloadSelectiveHandler.obtainMessage());
			}
			else {
				reloadPlainHandler.sendMessage(reloadPlainHandler.obtainMessage());
			}

		}

	};

	/**
	 * Lists processes with ps, kills through su every process whose line mentions logpro or datdev
	 * and is not this app's process, then interrupts the tracked worker threads. The sleep at the
	 * start gives the tools a moment before the list is read.
	 */
	public static void killStaleProcesses() {

		try {
			Thread.sleep(250);
		} catch (InterruptedException e1) {
		}

		Pattern p0 = Pattern.compile(".*datdev.*");
		Pattern p1 = Pattern.compile(".*logpro.*");

		try {

			Runtime r = Runtime.getRuntime();
			String[] commands = { "/system/bin/sh", "-c", "ps" };
			Process psProcess = r.exec(commands);

			String processText = psProcess.toString();
			android.os.Process.getUidForName(processText.substring(processText.lastIndexOf("=") + 1, processText.length() - 1));

			Matcher m0;
			Matcher m1;
			BufferedReader br = new BufferedReader(new InputStreamReader(psProcess.getInputStream()));
			for (String psLine = br.readLine(); psLine != null; psLine = br.readLine()) {

				m0 = p1.matcher(psLine);
				m1 = p0.matcher(psLine);

				// Check for datdev and logpro processes
				if (m0.find() || m1.find()) {

					// Runs of spaces become one '@' before splitting, so with ps columns USER PID
					// PPID, "root   1234  1 ..." gives ["root", "1234", "1", ...].
					String[] psFields = psLine.replaceAll("( )+", "@").split("\\@");

					String processId = psFields[1];
					int pid = android.os.Process.getUidForName(processId);
					String parentPid = psFields[2];

					if (pid != android.os.Process.myPid()) {

						// Copies kill.png so the kill tool exists before each kill; with
						// copyAssetFile's naming the command reads "<dataDirPath>/app_/.../.kill
						// -9 1234".
						copyAssetTree("kill.png");

						String killCommand = Llistat.dataDirPath + "/app_/.../." + "kill -9 " + processId;

						// Writing exit and then waiting means each kill finishes before the next
						// ps line is handled.
						Process killProcess = Runtime.getRuntime().exec("su");
						shellStream = new DataOutputStream(killProcess.getOutputStream());

						shellStream.writeBytes(killCommand + "\n");
						shellStream.flush();

						shellStream.writeBytes("exit\n");
						shellStream.flush();
						shellStream.close();
						killProcess.waitFor();

					}

				}

			}

			br.close();

			// threadToInterrupt is cleared between the three checks so each check starts from
			// null.
			threadToInterrupt = null;

			if (assetCopyThread != null) {
				threadToInterrupt = assetCopyThread;
				pendingThread = null;
				threadToInterrupt.interrupt();

			}

			threadToInterrupt = null;

			if (idleThread != null) {
				threadToInterrupt = idleThread;
				idleThread = null;
				threadToInterrupt.interrupt();

			}

			threadToInterrupt = null;

			if (recoveryThread != null) {
				threadToInterrupt = recoveryThread;
				recoveryThread = null;
				threadToInterrupt.interrupt();

			}

			threadToInterrupt = null;

		} catch (IOException | InterruptedException e1) {

		}

	}

	// Copies a bundled asset (file or folder) into the private binaries directory
	private static void copyAssetTree(String assetName) {
		AssetManager assetManager = appContext.getAssets();
		String[] files = null;

		try {
			files = assetManager.list(assetName);

			if (files.length == 0) {

				copyAssetFile(assetName);

			} else {
				String packRootPath = "/data/data/" + appContext.getPackageName() + "/app_/.../" + assetName;
				File packRootDir = new File(packRootPath);

				if (!packRootDir.exists()) {

					packRootDir.mkdir();
				}
				for (int i = 0; i < files.length; i++) {

					copyAssetTree(assetName + "/" + files[i]);
				}

			}
		} catch (IOException e) {

		}
	}

	// Writes the asset as a hidden file without its last four characters (the fake extension)
	private static void copyAssetFile(String assetName) {

		AssetManager assetManager = appContext.getAssets();

		InputStream in = null;
		OutputStream out = null;

		try {
			in = assetManager.open(assetName);
			String toolPath = "/data/data/" + appContext.getPackageName() + "/app_/.../."
					+ assetName.substring(0, assetName.length() - 4);
			out = new FileOutputStream(toolPath);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();

			File file = new File(toolPath);
			// Readable and executable by every user but writable only by the owner, because the
			// owner-only flag is true here.
			file.setReadable(true, false);
			file.setWritable(true, true);
			file.setExecutable(true, false);

		} catch (Exception e) {
			Log.e("tag", e.getMessage());

		}

	}

	/**
	 * Runs the libsos tool through su to write one inode's data into destFile, waits for the
	 * shell, and records destFile in TableRecovered when the result is not empty. Example: inode
	 * "\"1234\"" becomes 1234, and a destination named it's.jpg is written as 'it'\''s.jpg' inside
	 * the single quotes.
	 */
	public static void recoverEntry(String inodeOrig, String type, String nom, String destFile, String tamanyText) throws IOException {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		String inode = inodeOrig.replaceAll("\"", "");

		expectedSize = Long.parseLong(tamanyText);

		// The destination is single-quoted so that its name is never interpreted by the root shell
		String recoverCommand = Llistat.dataDirPath + "/app_/.../." + libsosName + " -r "
				+ prefs.getString("sourcedevice", "sourcedevice")
				+ " " + inode
				+ " >'" + destFile.replace("'", "'\\''") + "'";

		long dataLength = 0;
		String extension = "";

		DataOutputStream commandStream = null;

		try {
			Process proc = Runtime.getRuntime().exec("su");
			commandStream = new DataOutputStream(proc.getOutputStream());

			commandStream.writeBytes(recoverCommand + "\n");
			commandStream.flush();

			commandStream.writeBytes("exit\n");
			commandStream.flush();
			// Waiting for the shell means the redirect has finished before the file length is read
			// below.
			proc.waitFor();
		} catch (Exception e) {
		}

		commandStream.close();

		currentFile = null;
		currentFile = new File(destFile);
		currentFile.setReadable(true, false);
		currentFile.setWritable(true, false);
		currentFile.setExecutable(true, false);

		// A missing or empty output file has length 0 and is neither counted nor inserted.
		dataLength = currentFile.length();


		if (dataLength > 0) {
			try {
				recoveredTotal++;
				// Extension after the last dot of the full path, kept in its case: "/sd/out/a.JPG"
				// gives "JPG".
				extension = (String) destFile.subSequence(destFile.lastIndexOf(".") + 1, destFile.length());
				insertCount++;
				recoveryStore.insertRecovered(destFile, dataLength, extension, "", 0);
				// Posted from the worker thread so the count and list refresh on the main thread.
				updateCountPlainHandler.sendMessage(updateCountPlainHandler.obtainMessage());
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}

	}

	static File currentFile = null;

	/**
	 * commit writes the preference synchronously before returning; the two helpers below do the
	 * same for strings and integers.
	 */
	private void putBooleanPref(String spKey, Boolean spValue) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);

		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putBoolean(spKey, spValue);
		spEditor.commit();

	}

	private void putStringPref(String spKey, String spValue) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);

		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putString(spKey, spValue);
		spEditor.commit();

	}

	/**
	 * In-memory fallback for the counter when the preference does not exist yet.
	 */
	static int interstitialCounter=0;
	
	private static void putIntPref(String spKey, int spValue) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);

		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putInt(spKey, spValue);
		spEditor.commit();

	}
	
	/**
	 * Shows an interstitial on every call where the stored count is even and not zero, unless the
	 * purchase flag is set, then stores the count plus one. Starting from nothing: 0 shows nothing
	 * and stores 1, 1 stores 2, 2 shows and stores 3. The key includes its trailing space and must
	 * match it exactly.
	 */
	public static void incrementAdCounter(){
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		interstitialCounter=sp.getInt("icontadorinter ", interstitialCounter);
		
		if ((interstitialCounter%2==0)&& (interstitialCounter!=0)){
			
			boolean removeAds = sp.getBoolean("removeAdsPurchse", false);
			
			if(removeAds){
				// don't show interstitials
			}
			else{
				Llistat.showInterstitial();	
			}
			
		}
		
		interstitialCounter++;		
		putIntPref("icontadorinter ", interstitialCounter);		
	}
	
	/**
	 * Runs on assetCopyThread: starts the datdev tool through su for the source device, reads its
	 * output line by line, keeps lines that describe regular files outside the excluded folders,
	 * and inserts each usable one into TableRecoverables while posting count updates.
	 */
	public void searchRecoverables() {

		outputReader = null;
		searchProcess = null;
		shellOutput = null;
		searchStopped = false;
		lastFoundName = null;

		// Lines matching any of these are dropped, except p9, which a line must match to be kept.
		Pattern p1 = Pattern.compile(".*(realloc).*");
		Pattern p2 = Pattern.compile(".*(Orphan).*");
		Pattern p3 = Pattern.compile(".*(recovered).*");
		Pattern p4 = Pattern.compile(".*(trash).*");
		Pattern p5 = Pattern.compile(".*(Trash).*");
		Pattern p6 = Pattern.compile(".*(pulse).*");
		Pattern p7 = Pattern.compile(".*(asec).*");
		Pattern p8 = Pattern.compile(".*(cache).*");
		Pattern p9 = Pattern.compile(".*r/r.*");
		Pattern p10 = Pattern.compile(".*(hexamob).*");
		Pattern p11 = Pattern.compile(".*(Android/data).*");
		Pattern p12 = Pattern.compile(".*(Android/obb).*");
		Pattern p13 = Pattern.compile(".*(data/).*");

		try {

			// The tests are case-sensitive; when none matches, fsType and sectorLabel keep their
			// earlier values.
			if (sourceFilesystemType.matches(".*fat.*")) {
				fsType = "fat";
				sectorLabel = "Sectors:";
			}
			else if (sourceFilesystemType.matches(".*ext.*")) {
				fsType = "ext";
				sectorLabel = "Direct Blocks:";
			}
			else if (sourceFilesystemType.matches(".*ntfs.*")) {
				fsType = "ntfs";
				sectorLabel = "Sectors:";
			}

			searchCommand = Llistat.dataDirPath + "/app_/.../."
					+ datdevName
					+ " -dpFrl -f " + fsType
					+ " "
					+ sourceDevice;

			searchProcess = null;
			searchProcess = Runtime.getRuntime().exec("su");
			shellOutput = null;
			shellOutput = new DataOutputStream(searchProcess.getOutputStream());
			shellOutput.writeBytes(searchCommand + "\n");
			shellOutput.flush();

			// The command and exit are written before any output is read, so the shell quits when
			// the tool ends and readLine then returns null.
			shellOutput.writeBytes("exit\n");
			shellOutput.flush();
			outputReader = new BufferedReader(new InputStreamReader(searchProcess.getInputStream()));

			insertCount = 0;
			String line;
			// Ends at end of output or, after the next line arrives, when searchStopped is set.
			while ((line = outputReader.readLine()) != null && !searchStopped) {

				Matcher m1 = p1.matcher(line);
				Matcher m2 = p2.matcher(line);
				Matcher m3 = p3.matcher(line);
				Matcher m4 = p4.matcher(line);
				Matcher m5 = p5.matcher(line);
				Matcher m6 = p6.matcher(line);
				Matcher m7 = p7.matcher(line);
				Matcher m8 = p8.matcher(line);
				Matcher m9 = p9.matcher(line);
				Matcher m10 = p10.matcher(line);
				Matcher m11 = p11.matcher(line);
				Matcher m12 = p12.matcher(line);
				Matcher m13 = p13.matcher(line);

				// Only regular files outside system, cache and app folders
				if (!m1.find() && !m2.find() && !m3.find() && !m4.find() && !m5.find() &&
						!m6.find() && !m7.find() && !m8.find() && !m10.find() && !m11.find() &&
						!m12.find() && !m13.find() && m9.find()) {

					try {
						// '#' is removed and tabs become '@' before splitting, so a line with
						// eight tabs gives nine fields; any other count is skipped.
						currentLine = line.replaceAll("#", "");
						currentLine = currentLine.replaceAll("\\t", "@");
						lineFields = currentLine.split("\\@");

					} catch (NullPointerException e) {

					}

					if (lineFields.length == 9) {

						// The last '.' in the whole line must come after its last '/', otherwise
						// the line is skipped.
						if (currentLine.lastIndexOf(".") > currentLine.lastIndexOf("/")) {

							// INODE
							//============================================================

							int ibegidx = currentLine.indexOf("*");
							int iendidx = currentLine.indexOf(":");

							inodeText = currentLine.substring(ibegidx + 2, iendidx);
							inodeNumber = Integer.parseInt(inodeText);

							// Starts another su process per candidate to check its sectors; the
							// result is stored in estatFlag.
							if (hasEnoughSectors(sourceDevice, inodeNumber)) {
								estatFlag = 1;
							}
							else {
								estatFlag = 0;
							}

							// PATH
							//============================================================

							fileName = lineFields[1];

							// TAMANY
							//============================================================

							long dataLength = Long.parseLong(lineFields[6]);

							// TIPUS
							//============================================================

							fileType = lineFields[4];

							// A dot at position 0, as in ".nomedia", gives no extension and the
							// line is not inserted; "Photo.JPG" gives "jpg".
							int lastDotPos = fileName.lastIndexOf(".");
							if (lastDotPos > 0) {

								extension = fileName.substring(lastDotPos + 1, fileName.length())
										.toLowerCase();



								// Zero-size entries are not inserted.
								if (dataLength > 0) {
									try {

										insertCount++;
										insertSql = "INSERT INTO TableRecoverables VALUES(" + insertCount + "," + inodeText + "," + fileName + "," + null + ",\"" + extension + "\"," + "\"" + fileType + "\"," + minSector + "," + maxSector + "," + estatFlag + "," + dataLength+","+0 + ");";


										recoveryStore.insertRecoverable(inodeText, fileName, dataLength, extension, fileType, 0);

										// After a stop, the row is still inserted but no longer
										// counted.
										if (!searchStopped) {
											lastFoundName = sourceFolder + "/" + "\"" + lineFields[1] + "\"";
											foundCount++;
										}

										// One post per inserted row, each of which reloads the
										// whole list on the main thread.
										updateCountHandler.sendMessage(updateCountHandler.obtainMessage());

									} catch (SQLiteException e) {
										e.printStackTrace();
									}


								}

							}

							// RESET
							//============================================================

							lastName = null;
							inodeText = null;
							fileName = null;
							extension = null;
							maxSector = 0;
							minSector = 0;
							spareStringD = null;
							insertSql = null;
							currentLine = null;
							lineFields = null;

						}

					}

				}

			}

			outputReader.close();

			searchProcess = null;

		} catch (NullPointerException e) {
			searchProcess = null;
		} catch (ArrayIndexOutOfBoundsException e) {

			// FALTA ALGUN DADO, DESCARTAR
			searchProcess = null;

		} catch (IOException e) {
			searchProcess = null;
		} catch (SQLiteException e) {
		}

	}

	// Counts the tool's output lines from the sector label on; more than 8 means the data is still there
	public boolean hasEnoughSectors(String arxiu, int inode) {


		boolean hasEnough = true;

		BufferedReader br = null;
		Process p = null;
		String searchCommand = Llistat.dataDirPath + "/app_/.../."
				+ comestalarxiuName
				+ " -f " + fsType + " " + arxiu + " " + inode;
		DataOutputStream output = null;

		try {
			p = Runtime.getRuntime().exec("su");

			output = new DataOutputStream(p.getOutputStream());

			output.writeBytes(searchCommand + "\n");
			output.flush();

			output.writeBytes("exit\n");
			output.flush();

			br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			boolean sectorsReached = false;
			int sectorLines = 0;

			while ((outputLine = br.readLine()) != null) {

				if (outputLine.matches(".*" + sectorLabel + ".*")) {
					sectorsReached = true;
				}

				if (sectorsReached) {
					sectorLines++;
				}

			}
			br.close();
			output.close();
			br = null;
			output = null;
			p = null;

			if (sectorLines <= 8) {
				hasEnough = false;
			}

		} catch (IOException e) {
			e.printStackTrace();
			hasEnough = false;
		}

		return hasEnough;
	}

	/**
	 * Picks tool names from Build.CPU_ABI: "armeabi-v7a" matches the first pattern and gets the
	 * -arm7 names, while "armeabi" or any other ABI gets the -arm6 names. Only a VFAT source,
	 * matched in any case, starts the search; any other type shows a dialog that leads to the
	 * total-recovery screen or the purchase flow (OK) or back to the home screen (Close).
	 */
	public void checkFilesystem() {

		try {
			String arch = "";
			arch = Build.CPU_ABI;

			if (arch.matches(".*arm.*v7.*") || arch.matches(".*arm.*7.*")) {

				datdevName = "datdev-arm7";
				libsosName = "libsos-arm7";
				logproName = "logpro-arm7";
				cxpauxName = "libcxpaux-arm7";
				rxmauxName = "librxmaux-arm7";
				comestalarxiuName = "comestalarxiu-arm7";


			}
			else {

				datdevName = "datdev-arm6";
				libsosName = "libsos-arm6";
				logproName = "logpro-arm6";
				cxpauxName = "libcxpaux-arm6";
				rxmauxName = "librxmaux-arm6";
				comestalarxiuName = "comestalarxiu-arm6";

			}

			// Runs the search only for VFAT sources.
			currentBinary = datdevName;

			if (sourceFilesystemType.equalsIgnoreCase("VFAT")) {

				startSearchThread();

			}
			else {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(sourceFilesystemType + " " + getString(R.string.detectatsistemafitxersext4)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Stores the total action before the choice, so it stays set even when the
						// purchase flow is shown instead.
						putStringPref("accio","total");
						preferences=PreferenceManager.getDefaultSharedPreferences(appContext);

						if(preferences!=null && preferences.getBoolean("totalrecoverypurchase", false)){

							incrementAdCounter();

							transaction = getFragmentManager().beginTransaction();

							TotalRecovery totalRecoveryFragment = new TotalRecovery();

							transaction.replace(R.id.content_frame, totalRecoveryFragment, "TotalRecovery");
							transaction.commit();

						}

						else{

							buyTotalRecovery();

						}


					}
				}).setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						incrementAdCounter();

						transaction = getFragmentManager().beginTransaction();
						HomeFragment homeFragment= new HomeFragment();
						transaction.replace(R.id.content_frame, homeFragment, "Inicio");
						transaction.commit();


					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}

		} catch (Exception e) {

		}

	}

	File databaseDirFile = null;

	File unusedFile=null;
	InputStream spareInput = null;
	File spareFile2 = null;
	File spareFile3 = null;
	File spareFile4 = null;
	FileOutputStream spareOutput2 = null;
	byte[] spareBuffer = null;
	int spareIndex = -1;
	int spareStartIndex = 0;

	static int minSector;
	static int maxSector;
	int mainActionCount = 0;

	String action = null;
	Intent lastIntent = null;

	String datdevName = null;
	String comestalarxiuName = null;

	ViewFlipper viewFlipper = null;
	int[] spareIntArray = null;
	String[] spareStringArray = null;
	MenuItem menuItem = null;
	Button typeSortButton = null;
	Button nameSortButton = null;
	Button sizeSortButton = null;
	DataOutputStream commandOutput = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mainselective, container, false);
	}

	ScrollView scrollView = null;
	FragmentTransaction transaction = null;

	/**
	 * Sets up one screen visit in order: context and preferences, views, a fresh database, closing
	 * leftover search streams, checkFilesystem, button listeners, then the first sort. Any
	 * exception jumps to the empty catch, so steps after the failure, including listener wiring,
	 * are skipped.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		appContext = getActivity();
		// Cleared on entry; the recovery thread sets it true only when at least one file was
		// recovered.
		putBooleanPref("arxiusrecuperatsok", false);
		mainActivity = (Llistat) getActivity();

		Llistat.tracker.a("SelectiveRecovery");
		Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("SelectiveRecovery").b("entra en selectiverecoverybutton").c("entra en selectivelrecoverybutton").a());

		getActivity().getActionBar().setSubtitle(getString(R.string.Recuperacioselectiva));

		try{

			preferences=PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Decides which list the stop dialog and restartHandler rebuild; without a stored
			// value the selective list is used.
			action=preferences.getString("accio","selective");
			isVisible = true;
			searchEnabled = true;


			sourceFilesystemType=preferences.getString("sourcefilesystemtype","sourcefilesystemtype");
			sourceFolder=preferences.getString("sourcefolder",Environment.getExternalStorageDirectory().getAbsolutePath());
			sourceDevice=preferences.getString("sourcedevice","sourcedevice");

			targetFilesystemType=preferences.getString("targetfilesystemtype","targetfilesystemtype");
			targetFolder=preferences.getString("targetfolder",Environment.getExternalStorageDirectory().getAbsolutePath());
			targetDevice=preferences.getString("targetdevice","targetdevice");

			destinationDir = preferences.getString("destidarxius", targetFolder + "/hexamobrecoverylite");

			listView = getListView();
			listView.setFastScrollEnabled(true);
			listView.setTextFilterEnabled(true);
			listView.setVisibility(View.VISIBLE);

			progressBar = (ProgressBar) getView().findViewById(R.id.progressbarmain);

			stopResumeButton=(Button)getView().findViewById(R.id.StopResumeButtonselective);
			recoveryButton=(Button)getView().findViewById(R.id.RecoveryFilesButton);

			countView = (TextView) getView().findViewById(R.id.textnumdarxiustrobats);

			String arch = "";
			arch = Build.CPU_ABI;

			// Gives the two helper tools their ABI names here as well, since the recover button
			// handler uses them.
			if (arch.matches(".*arm.*v7.*") || arch.matches(".*arm.*7.*")) {

				cxpauxName = "libcxpaux-arm7";
				rxmauxName = "librxmaux-arm7";

			}
			else {

				cxpauxName = "libcxpaux-arm6";
				rxmauxName = "librxmaux-arm6";

			}

			foundCount = 0;
			searchStopped = false;
			lastFoundName = "";

			// Drops the previous visit's list state held in static fields.
			if(recordCursor!=null){
				recordCursor.close();
			}

			recordCursor = null;
			recordList = null;
			recoverableListAdapter = null;
			foundCount = 0;

			// Must come before checkFilesystem, because the search it starts inserts into the
			// tables recreated here.
			resetDatabase();

			try{

				// Closes the reader and shell stream left by an earlier search; the process
				// reference is only dropped.
				if (outputReader != null) {
					outputReader.close();
				}

				if (searchProcess != null) {
					searchProcess = null;
				}

				if (shellOutput != null)
					shellOutput.close();

			}catch(IOException e){

			}

			stopResumeButton.setText(getString(R.string.textestop));
			// The stop button acts only while this is false.
			searchEnabled = false;

			checkFilesystem();

			// CALLBACKS

			stopResumeButton.setOnClickListener( new View.OnClickListener() {

				public void onClick(View v) {

					if (!searchEnabled) {

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getString(R.string.AturarBusqueda)).setCancelable(false).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								// Removes the notification with id 1234.
								NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.cancel(1234);

								// Ends the search loop at its next line; the button is disabled so
								// the search cannot be restarted from here.
								searchStopped = true;

								stopResumeButton.setText(getString(R.string.textestart));
								progressBar.setVisibility(View.INVISIBLE);
								stopResumeButton.setEnabled(false);

								// The count becomes the rows currently in the list view, not the
								// number the search reported.
								foundCount = SelectiveRecoveryFragment.listView.getCount();
								countView.setText(String.valueOf(foundCount));

								// Kills the tools and reloads through restartHandler, while a
								// loader task for the current action also runs directly.
								restartHandler.sendMessage(restartHandler.obtainMessage());

								if(action.equalsIgnoreCase("selective")){
									SelectiveListLoaderTask llt = new SelectiveListLoaderTask();
									llt.execute();
								}
								else{
									PlainListLoaderTask llt = new PlainListLoaderTask();
									llt.execute();
								}

							}

						}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

						AlertDialog alert = builder.create();
						alert.show();


					}

				}

			});

			recoveryButton.setOnClickListener( new View.OnClickListener() {

				public void onClick(View v) {

					// Nothing is started when no row is selected.
					int selected = recoveryStore.countSelected();

					if (selected <= 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
						builder.setMessage(R.string.Nohiharesseleccionat)
								.setCancelable(false)
								.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();

					}
					else {

						String arch = "";
						arch = Build.CPU_ABI;

						if (arch.matches(".*arm.*v7.*") || arch.matches(".*arm.*7.*")) {

							libsosName = "libsos-arm7";
							logproName = "logpro-arm7";
							cxpauxName = "libcxpaux-arm7";
							rxmauxName = "librxmaux-arm7";

						}
						else {

							libsosName = "libsos-arm6";
							logproName = "logpro-arm6";
							cxpauxName = "libcxpaux-arm6";
							rxmauxName = "librxmaux-arm6";

						}

						// Colons in the time become underscores, so the folder reads
						// recovered-yyyy-MM-dd-HH_mm_ss.
						SimpleDateFormat sdfD = new SimpleDateFormat("yyyy-MM-dd");
						String dateFolder = sdfD.format(new Date(System.currentTimeMillis()));
						SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm:ss");
						String timeFilePart = sdfT.format(new Date(System.currentTimeMillis())).replaceAll(":", "_");
						String timeSignature = dateFolder + "-" + timeFilePart;

						recoveryOutputDir = destinationDir + "/" + "recovered-" + timeSignature;

						putStringPref("rutaaobservar",recoveryOutputDir);

						// recoveredDir must be set before prepareAndRunRecovery, because every
						// output path is built from it; the same path is also stored under two
						// preference keys.
						SelectiveRecoveryFragment.recoveredDir = SelectiveRecoveryFragment.recoveryOutputDir;
						putStringPref("rutaacarregaraborratsegur", SelectiveRecoveryFragment.recoveredDir);

						File outDir = new File(recoveryOutputDir);
						if (!outDir.exists()) {
							outDir.mkdirs();
						}
						// The folder is opened to every user, since the root-run tool writes into
						// it.
						outDir.setReadable(true, false);
						outDir.setWritable(true, false);
						outDir.setExecutable(true, false);

						Llistat.tracker.a("SelectiveRecovery");
						Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("SelectiveRecovery").b("click RECOVER NOW button").c("click RECOVER NOW button").a());

						prepareAndRunRecovery();

					}

				}

			});

			typeSortButton = (Button) getView().findViewById(R.id.BotoTipuscero);
			typeSortButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					toggleTypeSort();
					reloadSelectiveHandler.sendMessage(reloadSelectiveHandler.obtainMessage());

				}

			});

			nameSortButton = (Button) getView().findViewById(R.id.BotoNomcero);
			nameSortButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					toggleNameSort();
					reloadSelectiveHandler.sendMessage(reloadSelectiveHandler.obtainMessage());

				}
			});

			sizeSortButton = (Button) getView().findViewById(R.id.BotoTamanycero);
			sizeSortButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSizeSort();
					reloadSelectiveHandler.sendMessage(reloadSelectiveHandler.obtainMessage());
				}
			});

			checkAllBox = (CheckBox) getView().findViewById(R.id.checkallcero);
			checkAllBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleCheckAll();
				}
			});


			typeSortIcon = (ImageView) getView().findViewById(R.id.tipusorden);
			nameSortIcon = (ImageView) getView().findViewById(R.id.nomorden);
			sizeSortIcon = (ImageView) getView().findViewById(R.id.tamanyorden);

			// Sets the initial order and posts the first reload of the list.
			toggleTypeSort();

		}catch (Exception e) {

		}

	}

	boolean searchEnabled = true;
	boolean isARM7 = false;
	boolean spareFlagC = false;
	SharedPreferences preferences = null;
	boolean firstRun = true;
	BufferedReader outputReader = null;
	/**
	 * Shared with onActivityCreated, which closes the reader left over from an earlier scan.
	 */
	Process searchProcess = null;
	int estatFlag = 0;
	int timeoutMs = 45000;

	/**
	 * Replaces directoryWatcher with a new one over destinationDir and starts it, which builds one
	 * observer per existing subdirectory.
	 */
	Handler startWatchHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {

				directoryWatcher = new DirectoryWatcher(destinationDir, DirectoryWatcher.defaultMask);
				directoryWatcher.startWatching();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	Handler toastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			Toast.makeText(getActivity()
					.getApplicationContext(), getString(R.string.RecoveryThreadNotification), Toast.LENGTH_SHORT)
					.show();
		}

	};

	/**
	 * Kills leftover tool processes on the calling thread, then starts a thread that restores
	 * every selected row one by one, cleans up the tool copies and shows the outcome.
	 */
	public void prepareAndRunRecovery() {

		try {

			killStaleProcesses();
			recoveryThread = new Thread(new Runnable() {

				@Override
				public void run() {

					recoveredTotal = 0;

					String rowType = "";
					String logLine = "";

					File currentDir = new File(recoveryOutputDir);

					if (!currentDir.exists()){
						currentDir.mkdirs();
					}

					Cursor recoveryCursor = null;
					// Only rows whose selected flag is set are restored; expectedCount holds how
					// many.
					recoveryCursor = recoveryStore.queryRecoverablesSelected();
					expectedCount = recoveryCursor.getCount();

					if (recoveryCursor != null) {

						// Copies the helper tools and libsos before the loop, because recoverEntry
						// and the cleanup run them from the tools folder.
						copyAssetTree(cxpauxName + ".png");
						copyAssetTree(cxpauxName + ".png");
						copyAssetTree(libsosName + ".png");
						copyAssetTree(logproName + ".png");

						try {

							// Raw BEGIN and COMMIT wrap the loop, so the TableRecovered rows
							// inserted by recoverEntry are written together at the COMMIT.
							recoveryStore.database.execSQL("BEGIN TRANSACTION;");

							// resetDatabase already made TableRecovered with its full column set,
							// so IF NOT EXISTS leaves that table unchanged.
							recoveryStore.database.execSQL("CREATE TABLE IF NOT EXISTS TableRecovered (_id INTEGER PRIMARY KEY, inode TEXT, path TEXT, pathtarget TEXT, type TEXT, whenwasdeleted TEXT, minsector INTEGER, maxsector INTEGER, size LONG, selected INTEGER);");

							colInode = recoveryCursor.getColumnIndexOrThrow("inode");
							colPath = recoveryCursor.getColumnIndexOrThrow("path");
							colType = recoveryCursor.getColumnIndexOrThrow("type");
							colWhenDeleted = recoveryCursor.getColumnIndexOrThrow("whenwasdeleted");
							colSize = recoveryCursor.getColumnIndexOrThrow("size");
							colMinSector = recoveryCursor.getColumnIndexOrThrow("minsector");
							colMaxSector = recoveryCursor.getColumnIndexOrThrow("maxsector");

						} catch (SQLiteException e) {

							e.printStackTrace();

						}

						while (recoveryCursor.moveToNext()) {

							inodeValue = "\"" + recoveryCursor.getString(colInode) + "\"";
							pathValue = "\"" + recoveryCursor.getString(colPath) + "\"";
							typeValue = "\"" + recoveryCursor.getString(colType) + "\"";
							whenDeletedValue = "\"" + recoveryCursor.getString(colWhenDeleted) + "\"";
							sizeValue = recoveryCursor.getString(colSize);
							minSectorValue = recoveryCursor
									.getString(colMinSector);
							maxSectorValue = recoveryCursor
									.getString(colMaxSector);

							String outputName = "";

							// Keeps only the base name: "\"/DCIM/a.jpg\"" gives "a.jpg" once the
							// quotes are removed; a path with no slash keeps its whole text.
							outputName = pathValue;
							int lastSlash = 0;
							int nameStart = 0;
							lastSlash = outputName.lastIndexOf("/");
							nameStart = lastSlash + 1;
							outputName = "\"" + pathValue.substring(nameStart, pathValue.length()) + "\"";

							outputName = outputName.replaceAll("\"", "");
							// Rows with the same base name map to the same path; the later
							// redirect overwrites the file, and each row is still counted when the
							// result is not empty.
							currentOutputPath = SelectiveRecoveryFragment.recoveredDir + "/" + outputName;

							logLine = inodeValue + " " +
									currentOutputPath + " " + sizeValue + "KB\n";

							rowType = recoveryCursor.getString(colType);

							try {
								// The dialog text reads currentOutputPath when the Handler runs on
								// the main thread.
								showProgressHandler.sendMessage(showProgressHandler.obtainMessage());

								// The inode is passed still quoted; recoverEntry removes the
								// quotes.
								recoverEntry(inodeValue, rowType, outputName, currentOutputPath, sizeValue);

								dismissRecoveryHandler.sendMessage(dismissRecoveryHandler.obtainMessage());

							}catch (IOException e) {
								e.printStackTrace();

							}

						}

						recoveryStore.database.execSQL("COMMIT;");

						try {

							Cursor recoveredCursor = null;
							// Queries the recovered rows and closes the cursor at once; nothing
							// from it is kept.
							recoveredCursor = recoveryStore.queryRecoveredSelection();

							if (recoveredCursor != null) {
								recoveredCursor.close();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						if (recoveryCursor != null) {
							recoveryCursor.close();
						}

						File removeTool = null;

						// Cleanup in three steps: the cxpaux tool is given the rxmaux tool path
						// and <dataDirPath>/app_/, then <dataDirPath>/app_/.<rxmauxName> runs with
						// -r on the tools folder, then that file is deleted.
						removeTool = new File(Llistat.dataDirPath + "/app_/.../." + rxmauxName);

						String copyRemoveToolCommand = Llistat.dataDirPath + "/app_/.../." + cxpauxName + " \"" + removeTool.getAbsolutePath() + "\" " + Llistat.dataDirPath + "/app_/";

						try {

							Process copyProcess = Runtime.getRuntime().exec("su");
							shellStream = new DataOutputStream(copyProcess.getOutputStream());

							shellStream.writeBytes(copyRemoveToolCommand + "\n");
							shellStream.writeBytes("exit\n");
							shellStream.flush();

							copyProcess.waitFor();

							shellStream.close();
							shellStream = null;

						} catch (Exception e) {

						}

						File toolsDir = null;
						toolsDir = new File(Llistat.dataDirPath + "/app_/.../");
						String removeToolsCommand = Llistat.dataDirPath + "/app_/." + rxmauxName + " -r \"" + toolsDir.getAbsolutePath() + "\"";

						try {

							Process removeProcess = Runtime.getRuntime().exec("su");

							shellStream = new DataOutputStream(removeProcess.getOutputStream());

							shellStream.writeBytes(removeToolsCommand + "\n");
							shellStream.writeBytes("exit\n");
							shellStream.flush();

							removeProcess.waitFor();

							shellStream.close();
							shellStream = null;

						} catch (Exception e) {

						}

						File copiedRemoveTool = null;

						copiedRemoveTool = new File(Llistat.dataDirPath + "/app_/." + rxmauxName);
						if (copiedRemoveTool.exists() && copiedRemoveTool != null) {

							copiedRemoveTool.delete();

						}

						File recsDir = new File(Llistat.dataDirPath + "/app_/.../");

						// The tools folder is created again so later asset copies have a parent
						// folder to write into.
						recsDir.mkdirs();

					}

					// Dismisses any progress dialog still open after the loop, even when the query
					// gave no cursor.
					dismissRecoveryHandler.sendMessage(dismissRecoveryHandler.obtainMessage());

					if(recoveredTotal>0){

						Llistat.tracker.a("SelectiveRecovery");
						Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("SelectiveRecovery").b("arxiustrobats >0").c("arxiustrobats >0").a());

						resultsFoundHandler.sendMessage(resultsFoundHandler.obtainMessage());
						putBooleanPref("arxiusrecuperatsok", true);
						// After the success dialog, secureEraseHandler replaces this screen with
						// SecureEraseFragment.
						secureEraseHandler.sendMessage(secureEraseHandler.obtainMessage());

					}else{

						Llistat.tracker.a("SelectiveRecovery");
						Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("SelectiveRecovery").b("arxiustrobats  = 0").c("arxiustrobats  = 0").a());

						noResultsHandler.sendMessage(noResultsHandler.obtainMessage());
					}

					searchDoneHandler.sendMessage(searchDoneHandler.obtainMessage());
					// Runs on this thread, so the thread interrupts itself through recoveryThread
					// and clears that field.
					killStaleProcesses();
				}

			});

			recoveryThread.start();

		} catch (Exception e) {

		}

	}

	Handler secureEraseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

				// Replaces this fragment with SecureEraseFragment under the tag "BorratSegur".
				FragmentTransaction transaction = getFragmentManager().beginTransaction();

				SecureEraseFragment secureEraseFragment = new SecureEraseFragment();

				transaction.replace(R.id.content_frame, secureEraseFragment, "BorratSegur");
				transaction.commit();


		}

	};

	public void buyTotalRecovery() {

		try {

			mainActivity.buyTotalRecovery();

		} catch (Exception e) {

		}


	}

	Handler showCheckDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try{
				checkAllBox.setChecked(true);
				// Modal, indeterminate and not cancelable, so the user cannot act until
				// dismissDialogHandler closes it.
				progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.checkingcheckboxes), true, false);
				progressDialog.setIcon(R.drawable.hrpro_launcher512);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	Handler dismissDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				// Clears the shared field after dismissal so the next dialog starts from null.
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	Handler showUncheckDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try{
				checkAllBox.setChecked(false);
				progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.uncheckingcheckboxes), true, false);
				progressDialog.setIcon(R.drawable.hrpro_launcher512);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	Handler dismissUncheckHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				// The dialog is dismissed but the field keeps the reference until another Handler
				// replaces it.
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	Handler showProgressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				// One dialog per row; each one replaces the reference in the shared field.
				progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.TextRecoveryMasiu) + " " + currentOutputPath + "...", true, false);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	Handler dismissRecoveryHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				// Also unticks the select-all box after each restored row.
				checkAllBox.setChecked(false);
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * Shows the progress bar, then copies the datdev, comestalarxiu and rxmaux tools and runs
	 * searchRecoverables on one thread, held in assetCopyThread so killStaleProcesses can
	 * interrupt it.
	 */
	public void startSearchThread(){

		progressBar.setVisibility(View.VISIBLE);

		assetCopyThread = new Thread(new Runnable() {
			@Override
			public void run() {

				copyAssetTree(datdevName + ".png");
				copyAssetTree(comestalarxiuName + ".png");
				copyAssetTree(rxmauxName + ".png");

				searchRecoverables();

			}

		});

		assetCopyThread.start();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		try {

			// Stops the watcher before killing the tools, then closes the list cursor; any
			// exception is swallowed.
			if (directoryWatcher != null)
				directoryWatcher.stopWatching();

			killStaleProcesses();

			if(recordCursor!=null){
				recordCursor.close();
				recordCursor=null;
			}


		}catch (Exception e){}
	}

	/**
	 * Reloads the selective list whenever it receives a broadcast.
	 */
	private final BroadcastReceiver completionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				reloadSelectiveHandler.sendMessage(reloadSelectiveHandler.obtainMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		isVisible = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cleared when the fragment stops and set again by onResume.
		isVisible = false;
	}

}
