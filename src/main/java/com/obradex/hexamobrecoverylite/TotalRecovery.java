/*
 * Drives a bulk file-recovery screen. On start it clears the previous recovery folder and asks
 * which file types to look for. Confirming resets the SQLite store and starts a background thread
 * that runs an architecture-specific helper binary through su, writing into the folder
 * recoverFilePath. A recursive FileWatcher on that folder records each new non-empty file in
 * RecoverableStore and posts to static Handlers, which refresh the count label and rebuild the
 * ListView using the sort order and check-all state held in static fields. When the helper exits,
 * the thread shows a summary, runs cleanup commands and kills leftover helper processes; the goto
 * button then moves the folder and opens SecureEraseFragment.
 */
package com.obradex.hexamobrecoverylite;

import android.app.ActionBar;
import android.app.Activity;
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

/**
 * Most state is static so that the static Handlers, SearchTask and the watcher callbacks, none of
 * which hold a fragment reference, can reach the views and the store. A new fragment instance
 * therefore starts with values such as currentSortOrder, allChecked and foundCount left by the
 * previous one.
 */
public class TotalRecovery extends ListFragment {

	/**
	 * Set by prepareAndRunRecovery. While it is non-null no new search thread is started, and only
	 * onDestroy sets it back to null.
	 */
	static Thread searchThread;

	static ProgressBar progressBar;
	public static ListView listView;

	/**
	 * Recursive watcher on recoverFilePath. It is created by the search thread after the helper is
	 * launched and stopped in onDestroy.
	 */
	static FileWatcher fileWatcher;
	static String cxpauxName = null;
	static String rxmauxName = null;
	/**
	 * Starts as watchedRecoverDir plus ".1". After the goto button moves the folder it becomes
	 * destinationDir/recovered-<fileStamp>, and it is stored under the "rutaacarregaraborratsegur"
	 * preference both times.
	 */
	public static String recoverFilePath = null;
	static DataOutputStream shellStream;

	static String inotifyEvents = " -e create -e moved_to ";
	public static String databaseDir = null;
	public static String sourceDevice = null;
	public static String sourceFolder = null;
	public static String sourceFilesystemType = null;
	public static String targetDevice = null;
	public static String targetFolder = null;
	public static String targetFilesystemType = null;

	/**
	 * destinationDir + "/recup_dir". It is passed to the helper after /d and is also used as a
	 * regular expression that an event path must match before the file is counted.
	 */
	public static String watchedRecoverDir = null;

	static String inotifyFormat = " '%e@%w%f@%T'";
	static String formatOption = " --format";
	static Thread interruptedThread;
	public static Spinner spinnerView = null;

	/**
	 * Read from the "destidarxius" preference in onActivityCreated, defaulting to targetFolder
	 * plus a fixed subfolder name; both the helper output and the moved results live under it.
	 */
	public static String destinationDir = null;
	static Button stopResumeButton;

	static Intent lastIntent = null;

	static String mrOption = " -mr";

	static String timefmtOption = " --timefmt";

	static boolean dialogShown = false;
	static Button gotoFolderButton = null;

	static String timeFormat = " '%Y-%m-%d_%H:%M:%S'";

	static DataOutputStream shellInput = null;
	static ProgressDialog progressDialog = null;
	static SQLiteDatabase dbHandle = null;

	static byte[] ioBuffer = new byte[1024];
	static Thread pendingThread = null;
	static String joinedTypes = null;
	private static int maxItems = 100;
	public static boolean visible = true;

	static TextView emptyCountView = null;
	static TextView countView = null;
	static String lastFoundName = null;

	/**
	 * Count of non-empty files recorded so far. Watcher callbacks increment it on the FileObserver
	 * thread; it is reset before each search and replaced by the list size when the user stops the
	 * search.
	 */
	static long foundCount = 0;
	/**
	 * When true, ObserverEntry ignores new files. The type dialog's OK button clears it; the stop
	 * button and searchDoneHandler set it.
	 */
	static boolean searchStopped = false;
	/**
	 * Cursor behind the current adapter. Every requery closes the previous one before replacing
	 * it, and onDestroy closes the last one.
	 */
	private static Cursor recoverableCursor = null;
	public static ListView listViewStatic = null;

	public static RecoverableListAdapter listAdapterCache = null;
	public static RecoverableAdapter recoverableAdapter = null;
	public static RecoverableStore recoveryDb = null;
	/**
	 * Rows read from the store for the adapter. They are replaced on each refresh and set to null
	 * when a new search is confirmed.
	 */
	static List<RecoverableFile> recoverableItems = new ArrayList<RecoverableFile>();

	static Context appContext = null;

	/**
	 * The six sort strings are ORDER BY clauses handed to RecoverableStore queries; the toggle
	 * methods compare against them ignoring case.
	 */
	static String sortTypeAsc = "type ASC";

	static String sortTypeDesc = "type DESC";

	static String sortPathAsc = "path ASC";

	static String sortPathDesc = "path DESC";

	static String sortSizeAsc = "size ASC";

	static String sortSizeDesc = "size DESC";

	/**
	 * Null until the first toggle. Because it is static, a recreated fragment keeps the previous
	 * column and direction.
	 */
	public static String currentSortOrder = null;

	public static ImageView typeSortIcon = null;

	public static ImageView nameSortIcon = null;

	public static ImageView sizeSortIcon = null;

	public static String sortKey = null;

	public static SparseBooleanArray checkedPositions = null;

	/**
	 * Read by the search thread to build the helper's type list, so it must be non-null before
	 * prepareAndRunRecovery's thread runs; an empty list selects every type.
	 */
	public static ArrayList<String> selectedFileTypes = null;

	public static int selectedPosition = -1;

	public static CheckBox checkAllBox = null;

	/**
	 * Mirrors the check-all box. toggleCheckAll flips it, and reloadHandler and listRefreshHandler
	 * copy it back onto the box.
	 */
	public static boolean allChecked = false;

	/**
	 * One-shot flag: when true, the next adapter rebuild saves the list's scroll state before
	 * setAdapter and restores it afterwards, then clears both fields.
	 */
	static boolean restoreListPosition = false;

	static Parcelable restoreListState = null;

	static boolean flagOne = false;

	static boolean flagTwo = false;

	static boolean flagThree = false;

	static ArrayList<HashMap<String, String>> recordMaps = new ArrayList<HashMap<String, String>>();

	static Bitmap thumbnail = null;

	static File lastRecoveredFile = null;
	static int adCounter = 0;

	/**
	 * Copies an asset recursively. AssetManager.list returns no children for a plain file, so that
	 * path goes to copyAssetFile; otherwise the matching directory is created and each child path
	 * "parent/child" is handled the same way. IOException ends the walk silently.
	 */
	private void copyAssetEntry(String assetPath) {
		AssetManager assetManager = getActivity().getAssets();
		try {
			String[] assetList = assetManager.list(assetPath);
			if (assetList.length == 0) {
				copyAssetFile(assetPath);
			} else {
				// Directories keep their asset path under the package's app_/... folder, while
				// files are renamed by copyAssetFile into dot-prefixed names without the
				// extension.
				String destinationPath = "/data/data/" + getActivity().getPackageName() + "/app_/.../" + assetPath;
				File destinationDirFile = new File(destinationPath);

				if (!destinationDirFile.exists()) {
					destinationDirFile.mkdir();
				}

				for (int i = 0; i < assetList.length; ++i) {
					copyAssetEntry(assetPath + "/" + assetList[i]);
				}
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * FileObserver only watches one directory, so this subclass expands its root into one
	 * ObserverEntry per directory in the tree. Each entry does the recovery bookkeeping and then
	 * forwards the event to this object's onEvent.
	 */
	public static class FileWatcher extends FileObserver {

		/**
		 * The only mask used in this file: passed as the watch mask for the recovery folder, so
		 * each entry gets create and moved-in events.
		 */
		public static int createOrMoveFlags = CREATE | MOVED_TO;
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
		public static int extraFlag = 131072;
		public static int closeFlags = closeWriteFlag | closeNoWriteFlag;
		public static int moveFlags = movedFromFlag | movedToFlag;
		public static int isDirFlag = 1073741824;
		public static int oneShotFlag = Integer.MIN_VALUE;
		static int unusedFlags;
		static String currentFileName = null;

		SharedPreferences prefs = null;

		String watchedPath;
		int eventMask;

		List<ObserverEntry> observers;

		/**
		 * Stores the root path and mask for startWatching. The overridden start and stop methods
		 * never call the superclass, so this object's own watch is not started and it receives
		 * events only by forwarding.
		 */
		public FileWatcher(String path, int mask) {
			super(path, mask);
			watchedPath = path;
			eventMask = mask;
		}

		@Override
		public void onEvent(int event, String path) {

		}

		@Override
		public void startWatching() {
			// Scans only when no observers exist, so a second call adds no duplicate watches.
			// stopWatching sets the list back to null so the next call scans again.
			if (observers == null) {
				observers = new ArrayList<ObserverEntry>();
				Stack<String> stack = new Stack<String>();
				stack.push(watchedPath);

				// Depth-first walk with an explicit stack. Every popped path, the root included,
				// gets an observer, and each subdirectory is pushed by canonical path.
				while (!stack.empty()) {
					String parent = stack.pop();
					observers.add(new ObserverEntry(parent, eventMask));
					File path = new File(parent);
					File[] files = path.listFiles();

					// listFiles returns null for a missing or unreadable path or a non-directory.
					// That entry stays registered, but nothing below it is pushed.
					if (files == null) {
						continue;
					}

					for (int i = 0; i < files.length; ++i) {
						if (files[i].isDirectory() && !files[i].getName().equals(".") && !files[i].getName().equals("..")) {
							try {
								stack.push(files[i].getCanonicalPath());
							} catch (IOException ioe) {
								ioe.printStackTrace();
							}
						}
					}
				}

				// Watching starts only after the whole tree is scanned. Directories created
				// afterwards get no observer, so files written into them are not seen.
				for (int i = 0; i < observers.size(); i++) {
					observers.get(i).startWatching();
				}
			}
		}

		@Override
		public void stopWatching() {
			// Stops every per-directory observer and drops the list, so a later startWatching
			// builds a fresh tree.
			if (observers != null) {
				for (int i = 0; i < observers.size(); ++i) {
					observers.get(i).stopWatching();
				}

				observers.clear();
				observers = null;
			}
		}

		/**
		 * Watches a single directory and remembers its path, because FileObserver passes only the
		 * name relative to that directory.
		 */
		private class ObserverEntry extends FileObserver {

			private String entryPath;

			public ObserverEntry(String entryPath, int eventMask) {
				super(entryPath, eventMask);

				this.entryPath = entryPath;
			}

			@Override
			public void onEvent(int event, String entry) {
				// Once searchStopped is set, events are ignored here but are still forwarded to
				// FileWatcher.onEvent below.
				if (!searchStopped) {

					String recoveredPath = entryPath + "/" + entry;

					String eventName = "";
					String eventPath = recoveredPath;
					String dateStamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
					String timeStamp = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis()));
					timeStamp = timeStamp.replaceAll(":", "_");
					// The stamp has the form yyyy-MM-dd-HH_mm_ss and contains neither '/' nor '@',
					// so the lastIndexOf calls below find separators inside the path.
					String watchValue = dateStamp + "-" + timeStamp;
					// CREATE is tested before MOVED_TO, so an event with both bits is labelled
					// CREATE. Other events get an empty name and fail the CREATE check below.
					if ((event & createFlag) != 0) {
						eventName = "CREATE";
					} else if ((event & movedToFlag) != 0) {
						eventName = "MOVED_TO";
					}
					// Builds "EVENT@path@stamp", e.g. "CREATE@<recovery folder>/f1.jpg@<stamp>".
					// It has the same shape as the output produced with inotifyFormat.
					String joinedValue = eventName + "@" + eventPath + "@" + watchValue;

					// Skips directories, so only files are counted.
					if (!new File(eventPath).isDirectory()) {
						// Paths inside the watched tree begin with recoverFilePath, which begins
						// with watchedRecoverDir, so they match. Paths outside it do not.
						if (joinedValue.matches(".*" + watchedRecoverDir + ".*")) {
							String segs[] = joinedValue.split("@");
							// segs[0] is the event name. Quotes are removed before comparing, and
							// only CREATE events are recorded; moved-in files are not.
							if (segs[0].replaceAll("'", "").matches("CREATE")) {
								try {

									// Takes the text between the last '/' and the last '@'. For
									// "CREATE@/x/recup_dir.1/f1.jpg@<stamp>" that gives "f1.jpg".
									lastFoundName = joinedValue.substring(joinedValue.lastIndexOf("/") + 1, joinedValue.lastIndexOf("@"));
									// Extension after the last dot: "f1.jpg" gives "jpg". A name
									// without a dot gives lastIndexOf -1, so the start is 0 and
									// the type is the whole name.
									String tipus = (String) lastFoundName.subSequence(lastFoundName.lastIndexOf(".") + 1, lastFoundName.length());
									lastRecoveredFile = null;
									// Looks the file up by name directly under recoverFilePath,
									// not under entryPath, then opens its permissions to all
									// users.
									lastRecoveredFile = new File(watchedRecoverDir + ".1/" + lastFoundName);
									lastRecoveredFile.setReadable(true, false);
									lastRecoveredFile.setWritable(true, false);
									lastRecoveredFile.setExecutable(true, false);
									long size = lastRecoveredFile.length();
									// Zero-length files are skipped. A file still empty when its
									// CREATE event is handled is not counted, even if data arrives
									// later.
									if (size > 0) {
										foundCount++;
										try {
											try {
												// The 500 ms pause runs on the observer's event
												// thread before the row is written, so later events
												// wait behind it.
												Thread.sleep(500);

												// Stores the bare file name, its size and its
												// extension, plus an empty string and 0 for the
												// remaining arguments.
												recoveryDb.insertRecovered(lastFoundName, size, tipus, "", 0);
												// updateCountHandler shows foundCount and then asks
												// listRefreshHandler to rebuild the list from the
												// store.
												updateCountHandler.sendMessage(updateCountHandler.obtainMessage());

											} catch (Exception ioe) {

												ioe.printStackTrace();
											}

										} catch (SQLiteException s) {

											s.printStackTrace();

										}
									}
								} catch (Exception ste) {

								}
							}
						}
					}
				}
				FileWatcher.this.onEvent(event, entry);
			}
		}
	}

	/**
	 * Implemented by the host activity; onAttach enforces this and onListItemClick forwards
	 * positions to it.
	 */
	public interface ListItemCallback {
		void onItemSelected(int position);
	}

	/**
	 * All three pref helpers use appContext, so they work only after onActivityCreated has set it;
	 * commit writes before returning.
	 */
	private static void putIntPref(String prefName, int prefValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt(prefName, prefValue);
		spe.commit();
	}

	private void putBooleanPref(String prefName, Boolean prefValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(prefName, prefValue);
		spe.commit();
	}

	/**
	 * Single-quotes a value for the su shell and replaces each embedded quote with '\'' (close,
	 * escaped quote, reopen). For example, a'b becomes 'a'\''b'. A null value becomes the text
	 * 'null'.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	private void putStringPref(String prefName, String prefValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(prefName, prefValue);
		spe.commit();
	}

	/**
	 * Streams one asset into the package's app_/... folder in 1 KB chunks, then sets read, write
	 * and execute permission for everyone on the copy so the shell commands can run it. Any
	 * failure is only logged.
	 */
	private void copyAssetFile(String assetPath) {
		AssetManager assetManager = getActivity().getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {

			in = assetManager.open(assetPath);
			// Drops the last four characters and adds a leading dot: "kill.png" becomes "<data
			// dir>/app_/.../.kill". This assumes a four-character extension.
			String destinationPath = "/data/data/" + getActivity().getPackageName() + "/app_/.../." + assetPath.substring(0, assetPath.length() - 4);
			out = new FileOutputStream(destinationPath);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			out.flush();
			out.close();
			out = null;

			File outFile = new File(destinationPath);
			outFile.setReadable(true, false);
			outFile.setWritable(true, false);
			outFile.setExecutable(true, false);

		} catch (Exception ex) {

			Log.e("tag", ex.getMessage());
		}
	}

	public TotalRecovery() {

	}

	/**
	 * Starts a thread whose run method returns at once. startEmptyThreadHandler calls it, and
	 * start failures are swallowed.
	 */
	public static void startIdleThread() {
		try {
			Thread echo = new Thread(new Runnable() {
				public void run() {

				}
			});
			echo.start();
		} catch (Exception e) {

		}
	}

	/**
	 * Reads the stored counter. When it is even, non-zero and the purchase flag is not true, it
	 * calls Llistat.showInterstitial; it then stores the counter plus one. A stored 2 shows it and
	 * saves 3; a stored 3 only saves 4.
	 */
	public static void incrementAdCounter() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		adCounter = sp.getInt("icontadorinter ", adCounter);

		if ((adCounter % 2 == 0) && (adCounter != 0) && (sp.getBoolean("removeAdsPurchse", false) != true)) {
			Llistat.showInterstitial();
		}
		adCounter = adCounter + 1;

		TotalRecovery.putIntPref("icontadorinter ", adCounter);
	}

	/**
	 * Lists processes with ps and, for each line mentioning "logpro" or "datdev", sends kill -9 to
	 * that line's second column through a root shell using the extracted kill helper. It runs
	 * after a search, from restartHandler and from onDestroy; I/O errors and interrupts end it
	 * silently.
	 */
	public void killStaleProcesses() {
		try {
			Thread.sleep(250);
		} catch (InterruptedException e1) {

		}
		Pattern datdev = Pattern.compile(".*datdev.*");
		Pattern logpro = Pattern.compile(".*logpro.*");
		String[] command = { "/system/bin/sh", "-c", "ps" };
		Process proc;
		try {
			proc = Runtime.getRuntime().exec(command);
			String pidstr = proc.toString();
			String pidstrp = pidstr.substring(pidstr.lastIndexOf("=") + 1, pidstr.length() - 1);
			int pid = android.os.Process.getUidForName(pidstrp);

			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = reader.readLine();

			while (line != null) {

				Matcher m = logpro.matcher(line);
				Matcher m2 = datdev.matcher(line);

				if (m.find() || m2.find()) {
					// Collapses runs of spaces to '@' so split gives fixed columns: "root   1234
					// 1 ... logpro-arm7" becomes "root@1234@1@...", and killline[1] is "1234".
					line = line.replaceAll("( )+", "@");
					String killline[] = line.split("\\@");
					String killpid = killline[1];
					pid = android.os.Process.getUidForName(killpid);
					String killname = killline[2];
					// The kill is guarded by a comparison between the value derived from that
					// column and this app's pid.
					if (pid != android.os.Process.myPid()) {

						// Extracts the kill helper again before each use, so it exists even if it
						// was deleted.
						copyAssetEntry("kill.png");
						String killCommand = Llistat.dataDirPath + "/app_/.../." + "kill" + " -9 " + killpid;
						// Each kill gets its own su process. The command and "exit" are written to
						// its stdin, and waitFor blocks until that shell has run both.
						shellProcess = Runtime.getRuntime().exec("su");
						shellStream = new DataOutputStream(shellProcess.getOutputStream());
						shellStream.writeBytes(killCommand + "\n");
						shellStream.flush();
						shellStream.writeBytes("exit\n");
						shellStream.flush();
						shellStream.close();
						shellProcess.waitFor();

					}
				}

				line = reader.readLine();
			}

			reader.close();
		} catch (IOException | InterruptedException e) {

		}
	}

	/**
	 * Shows the progress bar, picks the helper binaries for the CPU and starts the recovery; any
	 * exception is swallowed, which leaves the bar visible.
	 */
	public void startSearch() {
		progressBar.setVisibility(View.VISIBLE);

		try {
			String arch = Build.CPU_ABI;

			// ABIs such as "armeabi-v7a" match and get the -arm7 binaries. Every other value,
			// including non-ARM ABIs, gets the -arm6 set.
			if (arch.matches(".*arm.*v7.*") || arch.matches(".*arm.*7.*")) {
				datdevName = "datdev-arm7";
				libsosName = "libsos-arm7";

				logproName = "logpro-arm7";
				cxpauxName = "libcxpaux-arm7";
				rxmauxName = "librxmaux-arm7";
				comestalarxiuName = "comestalarxiu-arm7";
			} else {
				datdevName = "datdev-arm6";
				libsosName = "libsos-arm6";

				logproName = "logpro-arm6";
				cxpauxName = "libcxpaux-arm6";
				rxmauxName = "librxmaux-arm6";
				comestalarxiuName = "comestalarxiu-arm6";
			}
			selectedBinary = datdevName;
			prepareAndRunRecovery();
		} catch (Exception e) {

		}
	}

	/**
	 * Cycles the type column. From null it goes to ascending; from "type ASC" to descending; from
	 * anything else, including another column's order, back to ascending. For example, "path ASC"
	 * becomes "type ASC". The matching icon is updated and a reload is queued.
	 */
	public void toggleTypeSort() {
		try {
			if (currentSortOrder == null) {
				currentSortOrder = sortTypeAsc;
				typeSortIcon.setImageResource(R.drawable.disminuint);
			} else {
				if (currentSortOrder.equalsIgnoreCase(sortTypeAsc)) {
					currentSortOrder = sortTypeDesc;
					typeSortIcon.setImageResource(R.drawable.aumentant);
				} else {
					currentSortOrder = sortTypeAsc;
					typeSortIcon.setImageResource(R.drawable.disminuint);
				}
			}
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Same cycle as toggleTypeSort for the path column: null or any other order becomes "path
	 * ASC", and "path ASC" becomes "path DESC".
	 */
	public void toggleNameSort() {
		try {
			if (currentSortOrder == null) {
				currentSortOrder = sortPathAsc;
				nameSortIcon.setImageResource(R.drawable.disminuint);
			} else {
				if (currentSortOrder.equalsIgnoreCase(sortPathAsc)) {
					currentSortOrder = sortPathDesc;
					nameSortIcon.setImageResource(R.drawable.aumentant);
				} else {
					currentSortOrder = sortPathAsc;
					nameSortIcon.setImageResource(R.drawable.disminuint);
				}
			}
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Same cycle for the size column: null or any other order becomes "size ASC", and "size ASC"
	 * becomes "size DESC".
	 */
	public void toggleSizeSort() {
		try {
			if (currentSortOrder == null) {
				currentSortOrder = sortSizeAsc;
				sizeSortIcon.setImageResource(R.drawable.disminuint);
			} else {
				if (currentSortOrder.equalsIgnoreCase(sortSizeAsc)) {
					currentSortOrder = sortSizeDesc;
					sizeSortIcon.setImageResource(R.drawable.aumentant);
				} else {
					currentSortOrder = sortSizeAsc;
					sizeSortIcon.setImageResource(R.drawable.disminuint);
				}
			}
			reloadHandler.sendMessage(reloadHandler.obtainMessage());
		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Posted from toggleCheckAll's worker thread so the dialog is created on this handler's
	 * thread, not on the worker.
	 */
	Handler showCheckDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				checkAllBox.setChecked(true);
				// Indeterminate, non-cancelable dialog. Its reference is kept in the static
				// progressDialog so dismissDialogHandler can close it.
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
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Flips the selection of every stored row. The store update runs on a worker thread, and
	 * dialogs and list refresh go through handlers. With an empty list it unticks the box and
	 * shows a message instead.
	 */
	public void toggleCheckAll() {

		if (listView.getCount() > 0) {

			Thread cda = new Thread(new Runnable() {
				public void run() {
					try {

						if (allChecked) {

							showUncheckDialogHandler.sendMessage(showUncheckDialogHandler.obtainMessage());

							allChecked = false;
							recoveryDb.selectAll(0);
							// Messages to one handler run in the order sent, so the dismiss runs
							// after the show even when the worker finishes first.
							dismissUncheckHandler.sendMessage((dismissUncheckHandler.obtainMessage()));
						} else {
							showCheckDialogHandler.sendMessage(showCheckDialogHandler.obtainMessage());
							allChecked = true;
							recoveryDb.selectAll(1);
							dismissDialogHandler.sendMessage((dismissDialogHandler.obtainMessage()));
						}

						// Rebuilds the list so each row's checkbox reflects the new selected
						// column.
						reloadHandler.sendMessage(reloadHandler.obtainMessage());
					} catch (Exception ie) {
						ie.printStackTrace();
					}
				}
			});
			cda.start();

		} else {
			checkAllBox.setChecked(false);
			AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());
			dialogo1.setMessage(R.string.Nohiharesseleccionat).setCancelable(false).setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogo1, int id) {
					dialogo1.cancel();
				}
			});
			dialogo1.create().show();
		}
	}

	/**
	 * Starts a SearchTask, which requeries the store and then installs a new adapter, and syncs
	 * the check-all box with allChecked. The sort toggles, toggleCheckAll, restartHandler,
	 * refreshHandler and the broadcast receiver all come through here.
	 */
	public static Handler reloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {

				new SearchTask().execute();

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
	 * Does the same requery and adapter rebuild as SearchTask, but synchronously on the handler
	 * thread. updateCountHandler and restartHandler use it.
	 */
	public static Handler listRefreshHandler = new Handler() {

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
				recoverableItems = recoveryDb.queryRecovered(recoveryDb.dbHelper.selection, currentSortOrder);
				if (recoverableCursor != null) {
					recoverableCursor.close();
				}
				recoverableCursor = recoveryDb.queryRecoveredCursor(recoveryDb.dbHelper.selection, currentSortOrder);
				// A second query counts selected rows only to enable or disable the goto button;
				// its cursor is closed at once.
				Cursor selectedCursor = recoveryDb.queryRecoveredCursor("( selected = 1 )", currentSortOrder);
				if (selectedCursor.getCount() > 0) {
					gotoFolderButton.setEnabled(true);
				} else {
					gotoFolderButton.setEnabled(false);
				}
				selectedCursor.close();
				recoverableAdapter = new RecoverableAdapter(appContext, R.layout.filacero, recoverableItems, recoverableCursor);
				// Saving the scroll state before setAdapter and restoring it after keeps the list
				// position when restoreListPosition was set.
				if (restoreListPosition == true) {
					restoreListState = listView.onSaveInstanceState();
				}
				listView.setAdapter(recoverableAdapter);
				if (restoreListPosition == true) {
					listView.onRestoreInstanceState(restoreListState);
					restoreListPosition = false;
					restoreListState = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Closes the uncheck dialog but leaves progressDialog set, unlike dismissDialogHandler.
	 */
	Handler dismissUncheckHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Handler showUncheckDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				checkAllBox.setChecked(false);
				progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.uncheckingcheckboxes), true, false);
				progressDialog.setIcon(R.drawable.hrpro_launcher512);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Gives each search an empty store. It deletes every file in the .databases folder, recreates
	 * that folder with permissions for all users, closes any previous store, opens a new
	 * RecoverableStore there, and drops and recreates both tables with the same schema.
	 */
	public void resetDatabase() {

		databaseDir = Llistat.dataDirPath + "/.databases/";

		databasesFolder = new File(databaseDir);

		// Deletes only direct children; File.delete fails on a non-empty subdirectory, and that
		// failure is ignored.
		if (databasesFolder.exists() && databasesFolder.isDirectory()) {
			String[] children = databasesFolder.list();
			for (int i = 0; i < children.length; i++) {
				new File(databasesFolder, children[i]).delete();
			}
		}
		databasesFolder.mkdirs();
		databasesFolder.setExecutable(true, false);
		databasesFolder.setReadable(true, false);
		databasesFolder.setWritable(true, false);
		databasesFolder = null;

		dbFilePath = databaseDir + ".Recovery.db";

		// Closing the old helper before replacing it releases the database whose files were just
		// deleted.
		if (recoveryDb != null) {
			recoveryDb.dbHelper.close();
		}
		recoveryDb = null;

		recoveryDb = new RecoverableStore(getActivity(), databaseDir);

		// Opens the store when it has no database yet or when the database is closed.
		if (recoveryDb.database != null) {
			if (!recoveryDb.database.isOpen()) {
				recoveryDb.open();
			}
		} else {
			recoveryDb.open();
		}

		// Dropping before CREATE IF NOT EXISTS means both tables start empty even if the store
		// reopened an existing file.
		recoveryDb.database.execSQL("DROP TABLE IF EXISTS TableRecoverables");
		recoveryDb.database.execSQL("DROP TABLE IF EXISTS TableRecovered");
		recoveryDb.database.execSQL("CREATE TABLE IF NOT EXISTS TableRecoverables (_id INTEGER PRIMARY KEY, inode TEXT, path TEXT, pathtarget TEXT, type TEXT, whenwasdeleted TEXT, minsector INTEGER, maxsector INTEGER, estatdelarxiu INTEGER, size LONG, selected INTEGER);");
		recoveryDb.database.execSQL(" CREATE TABLE IF NOT EXISTS TableRecovered (_id INTEGER PRIMARY KEY, inode TEXT, path TEXT, pathtarget TEXT, type TEXT, whenwasdeleted TEXT, minsector INTEGER, maxsector INTEGER, estatdelarxiu INTEGER, size LONG, selected INTEGER);");
	}

	/**
	 * Posted by the search thread once the helper has exited. It hides the bar, sets searchStopped
	 * so the watcher ignores further files, and disables the stop button.
	 */
	static Handler searchDoneHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressBar.setVisibility(View.INVISIBLE);
			searchStopped = true;
			stopResumeButton.setText(appContext.getString(R.string.textestart));
			stopResumeButton.setEnabled(false);

		}
	};
	/**
	 * Shown when a search recorded nothing. The dialog uses appContext, which is the activity set
	 * in onActivityCreated; closing it enables the goto button.
	 */
	static Handler noResultsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			AlertDialog.Builder dialogo1 = new AlertDialog.Builder(appContext);
			dialogo1.setMessage(R.string.textenohihaarxiustrobats).setCancelable(false).setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogo1, int id) {
					gotoFolderButton.setEnabled(true);
					dialogo1.cancel();
				}
			});
			dialogo1.create().show();
		}
	};
	/**
	 * Shows foundCount in the summary; closing it enables the goto button.
	 */
	static Handler resultsFoundHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressBar.setVisibility(View.INVISIBLE);
			AlertDialog.Builder dialogo1 = new AlertDialog.Builder(appContext);
			dialogo1.setMessage(foundCount + " " + appContext.getString(R.string.items) + " " + appContext.getString(R.string.found)).setCancelable(false).setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogo1, int id) {
					gotoFolderButton.setEnabled(true);
					dialogo1.cancel();
				}
			});
			dialogo1.create().show();

		}
	};
	static Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			reloadHandler.sendMessage(reloadHandler.obtainMessage());

		}
	};
	/**
	 * Runs for every recorded file: it updates the count label, then chains to listRefreshHandler
	 * so the list shows the new row.
	 */
	static Handler updateCountHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			countView.setText(String.valueOf(foundCount));
			listRefreshHandler.sendMessage(listRefreshHandler.obtainMessage());

		}
	};
	DataOutputStream stream;
	String dateStamp;

	String timeStamp;
	String fileStamp;

	File recoverDirFile = null;
	TextView emptyLabel = null;
	Process shellProcess = null;
	String datdevName = null;
	String libsosName = null;
	String logproName = null;
	String comestalarxiuName = null;

	/**
	 * Default callback used before onAttach and after onDetach, so list clicks never reach a
	 * detached activity.
	 */
	private static ListItemCallback noopListener = new ListItemCallback() {

		public void onItemSelected(int position) {

		}
	};

	Intent pendingIntent = null;
	File pendingFile = null;
	InputStream pendingInput = null;
	FileOutputStream pendingOutput = null;
	byte[] pendingBytes = null;
	File fileSlotA = null;
	File fileSlotB = null;
	File databasesFolder = null;
	File fileSlotC = null;
	String pathBase = null;
	String dbFilePath = null;
	String shellCommand = null;
	String pathA = null;
	String pathB = null;
	String pathC = null;
	String pathD = null;
	String pathE = null;
	String pathF = null;
	String pathG = null;
	String pathH = null;
	String secureDeleteTag = "BorratSegur";
	String nameA = null;
	String nameB = null;
	String[] nameList = null;
	String nameC = null;
	String nameD = null;
	String selectedBinary = null;
	int countA = 0;
	int countB = 0;
	int countC = -1;
	int countD = 0;
	int countE = 0;
	int countF = 0;
	int timeoutMs = 45000;
	private int pendingFlags = 0;
	boolean searchRunning = false;
	ViewFlipper viewFlipper = null;
	String presetValue = "Nxs32lp9";
	String hintA = null;

	String hintB = null;
	String hintC = null;
	int[] selectedIndices = null;
	String[] selectedNames = null;
	boolean firstRun = true;
	MenuItem menuItem = null;
	Button typeSortButton = null;
	Button nameSortButton = null;
	Button sizeSortButton = null;
	BufferedReader outputReader = null;
	Process searchProcess = null;
	DataOutputStream inputStream = null;
	boolean searchEnabled = true;
	boolean cancelled = false;
	SharedPreferences prefs = null;
	String action = null;
	ScrollView scrollView = null;
	FragmentTransaction pendingTransaction = null;

	private ListItemCallback listener = noopListener;

	/**
	 * Posted by the stop button. It kills helper processes, then refreshes asynchronously through
	 * reloadHandler unless action is "total", in which case it uses listRefreshHandler directly.
	 */
	Handler restartHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			killStaleProcesses();
			if (!action.equalsIgnoreCase("total")) {
				reloadHandler.sendMessage(reloadHandler.obtainMessage());

			} else {
				listRefreshHandler.sendMessage(listRefreshHandler.obtainMessage());
			}

		}
	};

	/**
	 * Runs startIdleThread on this handler's thread; the search thread posts here just before
	 * launching the helper.
	 */
	Handler startEmptyThreadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				startIdleThread();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows the RecoveryThreadNotification string as a short toast using the fragment's
	 * application context.
	 */
	Handler toastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.RecoveryThreadNotification), Toast.LENGTH_SHORT).show();

		}
	};

	/**
	 * Query work happens in onPreExecute on the thread that calls execute; doInBackground returns
	 * null; onPostExecute installs the adapter. It is static, so it reaches the list only through
	 * the static fields.
	 */
	public static class SearchTask extends AsyncTask<String, Void, String> {

		public SearchTask() {
			super();
		}

		/**
		 * Builds a new RecoverableAdapter from the items and cursor loaded in onPreExecute and
		 * sets it on listView, preserving the scroll position when restoreListPosition is set. The
		 * searchResult argument is not read.
		 */
		protected void refreshRecoverables(String searchResult) {

			try {

				recoverableAdapter = new RecoverableAdapter(appContext, R.layout.filacero, recoverableItems, recoverableCursor);
				if (restoreListPosition == true) {
					restoreListState = listView.onSaveInstanceState();
				}
				listView.setAdapter(recoverableAdapter);
				if (restoreListPosition == true) {
					listView.onRestoreInstanceState(restoreListState);
					restoreListPosition = false;
					restoreListState = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(String searchResult) {
			refreshRecoverables(searchResult);
		}

		protected String searchInBackground(String... query) {

			return null;

		}

		@Override
		protected void onPreExecute() {

			try {
				recoverableItems = recoveryDb.queryRecovered(recoveryDb.dbHelper.selection, currentSortOrder);
				if (recoverableCursor != null) {
					recoverableCursor.close();
				}
				recoverableCursor = recoveryDb.queryRecoveredCursor(recoveryDb.dbHelper.selection, currentSortOrder);
				Cursor selectedCursor = recoveryDb.queryRecoveredCursor("( selected = 1 )", currentSortOrder);
				if (selectedCursor.getCount() > 0) {
					gotoFolderButton.setEnabled(true);
				} else {
					gotoFolderButton.setEnabled(false);
				}
				selectedCursor.close();

			} catch (Exception e) {

			}

		}

		@Override
		protected String doInBackground(String... params) {

			return searchInBackground(params);
		}

	}

	/**
	 * Any broadcast it receives only queues a reload.
	 */
	private final BroadcastReceiver completionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				reloadHandler.sendMessage(reloadHandler.obtainMessage());

				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Stamps this run, prepares destinationDir with permissions for all users, stores the watched
	 * and result paths in preferences, extracts the helper binaries, and starts the search thread
	 * unless one already exists. The thread builds the helper command, runs it through su, watches
	 * its output folder, reports the result and cleans up.
	 */
	public void prepareAndRunRecovery() {

		dateStamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));

		timeStamp = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis()));

		timeStamp = timeStamp.replaceAll(":", "_");

		// fileStamp has the form yyyy-MM-dd-HH_mm_ss; the goto button and the post-search move use
		// it in the "recovered-<fileStamp>" folder name.
		fileStamp = dateStamp + "-" + timeStamp;

		recoverDirFile = new File(Llistat.dataDirPath + "/app_/.../");

		if (!recoverDirFile.exists()) {

			recoverDirFile.mkdirs();
		}

		watchedRecoverDir = destinationDir + "/recup_dir";
		putStringPref("rutaaobservar", watchedRecoverDir);

		recoverFilePath = watchedRecoverDir + ".1";
		putStringPref("rutaacarregaraborratsegur", recoverFilePath);

		File destinationDirFile = new File(destinationDir);
		if (!destinationDirFile.exists()) {

			destinationDirFile.mkdirs();

		}
		destinationDirFile.setReadable(true, false);
		destinationDirFile.setWritable(true, false);
		destinationDirFile.setExecutable(true, false);

		// The helper names come from startSearch, so this method must run after it.
		copyAssetEntry(cxpauxName + ".png");
		copyAssetEntry(rxmauxName + ".png");
		copyAssetEntry(logproName + ".png");
		copyAssetEntry("kill.png");

		if (searchThread == null) {
			searchThread = new Thread(new Runnable() {

				public void run() {

					// Joins the selected types with commas, e.g. ["jpg","mp4"] gives "jpg,mp4".
					joinedTypes = selectedFileTypes.isEmpty() ? "" : selectedFileTypes.get(0);

					for (int i = 1; i < selectedFileTypes.size(); i++) {
						joinedTypes += "," + selectedFileTypes.get(i);
					}

					if (joinedTypes.length() != 0) {
						String selectedTypes[] = joinedTypes.split(",", 0);

						String watchValue = "";

						boolean firstDone = false;

						// Maps each type to a helper family: mp4, 3gp, 3g2, jp2, mov and mpg
						// become "mov"; asf, wma and wmv become "asf"; avi and riff become "riff".
						// Each type is then appended as "type,enable". ["jpg","mp4"] gives
						// "jpg,enable,mov,enable"; ["mp4","mov"] gives "mov,enable" twice.
						for (int i = 0; i < selectedTypes.length; i++) {
							if (selectedTypes[i].contains("mp4") || selectedTypes[i].contains("3gp") || selectedTypes[i].contains("3g2") || selectedTypes[i].contains("jp2") || selectedTypes[i].contains("mov") || selectedTypes[i].contains("mpg")) {
								selectedTypes[i] = "mov";

							} else if (selectedTypes[i].contains("asf") || selectedTypes[i].contains("wma") || selectedTypes[i].contains("wmv")) {
								selectedTypes[i] = "asf";

							} else if (selectedTypes[i].contains("avi") || selectedTypes[i].contains("avi") || selectedTypes[i].contains("riff")) {
								selectedTypes[i] = "riff";

							}
							if (firstDone == false) {
								firstDone = true;
								watchValue = selectedTypes[i] + "," + "enable";
							} else {
								watchValue = watchValue.concat("," + selectedTypes[i] + "," + "enable");
							}

						}

						startEmptyThreadHandler.sendMessage(startEmptyThreadHandler.obtainMessage());
						// Reset just before the helper starts so the watcher counts only this
						// run's files.
						foundCount = 0;
						if (firstDone) {

							// The result looks like ".../.logpro-arm7 /d
							// '<destinationDir>/recup_dir' /cmd '<sourceDevice>'
							// 'fileopt,everything,disable,jpg,enable,freespace,search'", with each
							// argument quoted by shellQuote.
							shellCommand = "/data/data/com.obradex.hexamobrecoverylite/app_/.../." + logproName + " /d " + shellQuote(watchedRecoverDir) + " /cmd " + shellQuote(sourceDevice) + " " + shellQuote("fileopt,everything,disable," + watchValue + ",freespace,search");
							try {
								shellProcess = Runtime.getRuntime().exec("su");
								shellStream = new DataOutputStream(shellProcess.getOutputStream());

								shellStream.writeBytes(shellCommand + " " + "\n");
								shellStream.flush();
								shellStream.writeBytes("exit\n");
								shellStream.flush();
								// Pauses 2 s after handing the command to su, then opens the
								// permissions of recoverFilePath if it exists and starts the
								// recursive watcher on it.
								Thread.sleep(2000);
								try {
									File recup = new File(recoverFilePath);
									if (recup.exists()) {
										recup.setReadable(true, false);
										recup.setWritable(true, false);
										recup.setExecutable(true, false);
									}

									fileWatcher = new FileWatcher(recoverFilePath, FileWatcher.createOrMoveFlags);
									fileWatcher.startWatching();

								} catch (Exception ste) {

									ste.printStackTrace();
								}
								// The shell runs the helper before the queued "exit", so waitFor
								// returns only when the helper has finished; the watcher records
								// files throughout.
								shellProcess.waitFor();

								shellStream.close();
								shellStream = null;
								shellProcess = null;

							} catch (Exception e) {
								shellProcess = null;
							}

						}
					} else {

						// With no types selected, the helper is told to search every type.
						shellCommand = "/data/data/com.obradex.hexamobrecoverylite/app_/.../." + logproName + " /d " + shellQuote(watchedRecoverDir) + " /cmd " + shellQuote(sourceDevice) + " fileopt,everything,enable,freespace,search";
						try {
							shellProcess = Runtime.getRuntime().exec("su");
							shellStream = new DataOutputStream(shellProcess.getOutputStream());

							shellStream.writeBytes(shellCommand + " " + "\n");
							shellStream.flush();
							shellStream.writeBytes("exit\n");
							shellStream.flush();
							Thread.sleep(2000);
							try {
								File recup = new File(recoverFilePath);
								if (recup.exists()) {
									recup.setReadable(true, false);
									recup.setWritable(true, false);
									recup.setExecutable(true, false);
								}

								fileWatcher = new FileWatcher(recoverFilePath, FileWatcher.createOrMoveFlags);
								fileWatcher.startWatching();

							} catch (Exception ste) {

								ste.printStackTrace();
							}
							shellProcess.waitFor();

							shellStream.close();
							shellStream = null;
							shellProcess = null;

						} catch (Exception e) {
							shellProcess = null;
						}

					}

					// Reports the outcome through Llistat.tracker, posts the matching dialog, and
					// records success in the "arxiusrecuperatsok" preference only when something
					// was found.
					if (foundCount > 0) {
						Llistat.tracker.a("TotalRecovery");
						Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("TotalRecovery").b("arxiustrobats >0").c("arxiustrobats >0").a());
						resultsFoundHandler.sendMessage(resultsFoundHandler.obtainMessage());
						putBooleanPref("arxiusrecuperatsok", true);
					} else {
						Llistat.tracker.a("TotalRecovery");
						Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("TotalRecovery").b("arxiustrobats = 0").c("arxiustrobats = 0").a());

						noResultsHandler.sendMessage(noResultsHandler.obtainMessage());
					}
					// Posted after the result dialog, so the count is final before searchStopped
					// makes the watcher ignore further events.
					searchDoneHandler.sendMessage(searchDoneHandler.obtainMessage());

					// The preference is set by prepareAndRunRecovery, so after a search this
					// branch runs with recoverFilePath's report.xml.
					if (!(prefs.getString("rutaacarregaraborratsegur", "none").equalsIgnoreCase("none"))) {
						try {

							File report = new File(prefs.getString("rutaacarregaraborratsegur", "none") + "/report.xml");
							report.delete();
							// Deletes report.xml, then runs the rxmaux helper with "-r" on it
							// without su, writing "exit" to its stdin and waiting for it.
							String reportCommand[] = new String[] { Llistat.dataDirPath + "/" + "app_/.../." + rxmauxName, "-r", report.getAbsolutePath() };
							System.out.println("TOTALRECOVERY TOTALRECOVERY OK BORRAR REPORT " + report.getAbsolutePath());
							Process reportProcess = Runtime.getRuntime().exec(reportCommand);
							shellStream = new DataOutputStream(reportProcess.getOutputStream());

							shellStream.writeBytes("exit\n");
							shellStream.flush();
							reportProcess.waitFor();
							shellStream.close();

							// Then runs a single "/system/bin/sh -c mv ..." command line naming
							// recoverFilePath and destinationDir/recovered-<fileStamp>. Failures
							// here are swallowed and do not stop the helper binary from being
							// deleted below.
							String foldermvCommand = "/system/bin/sh -c mv " + recoverFilePath + " " + destinationDir + "/recovered-" + fileStamp;
							Process moveProcess = Runtime.getRuntime().exec(foldermvCommand);
							shellStream = new DataOutputStream(moveProcess.getOutputStream());

							shellStream.writeBytes("exit\n");
							shellStream.flush();
							moveProcess.waitFor();
							shellStream.close();

						} catch (Exception e) {

						}
						File auxBinary = new File(Llistat.dataDirPath + "/" + "app_/.../." + rxmauxName);
						if (auxBinary.exists() && auxBinary != null) {

							auxBinary.delete();

						}

					}

					// Kills any logpro or datdev processes still listed after the search.
					killStaleProcesses();
				}

			});

			searchThread.start();
		}
	}

	/**
	 * Loads paths and devices from preferences, binds every view, extracts the cxpaux and rxmaux
	 * helpers and removes the previous recovery folder as root. It then shows the file-type dialog
	 * whose OK button starts a search, and wires the stop, goto, sort and check-all controls. Any
	 * exception ends setup silently.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set first because the pref helpers and static handlers read appContext.
		appContext = getActivity();

		// Cleared on every entry; only a search that finds files sets it back to true.
		putBooleanPref("arxiusrecuperatsok", false);
		ActionBar ab = getActivity().getActionBar();
		ab.setSubtitle(getString(R.string.Recuperaciomasiva));
		Llistat.tracker.a("TotalRecovery");
		Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("TotalRecovery").b("entra en TotalRecovery").c("entra en TotalRecovery").a());

		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Selects the refresh path in restartHandler and the stop button; the goto button
			// writes "total" here.
			action = prefs.getString("accio", "total");

			visible = true;
			searchEnabled = true;
			// Unset keys fall back to the key name itself for device and type values, and to
			// external storage for the folders.
			sourceFilesystemType = prefs.getString("sourcefilesystemtype", "sourcefilesystemtype");
			sourceFolder = prefs.getString("sourcefolder", Environment.getExternalStorageDirectory().getAbsolutePath());
			sourceDevice = prefs.getString("sourcedevice", "sourcedevice");
			targetFilesystemType = prefs.getString("targetfilesystemtype", "targetfilesystemtype");
			targetFolder = prefs.getString("targetfolder", Environment.getExternalStorageDirectory().getAbsolutePath());
			targetDevice = prefs.getString("targetdevice", "targetdevice");
			destinationDir = prefs.getString("destidarxius", targetFolder + "/" + "hexamobrecoverylite");
			listView = getListView();
			listView.setFastScrollEnabled(true);
			listView.setTextFilterEnabled(true);
			listView.setVisibility(View.VISIBLE);
			progressBar = (ProgressBar) getView().findViewById(R.id.progressbarmain);
			stopResumeButton = (Button) getView().findViewById(R.id.StopResumeButtonselective);
			gotoFolderButton = (Button) getView().findViewById(R.id.Gotorecoveredfolderbuttonselective);

			countView = (TextView) getView().findViewById(R.id.textnumdarxiustrobats);

			String arch = Build.CPU_ABI;

			if (arch.matches(".*arm.*v7.*") || arch.matches(".*arm.*7.*")) {

				cxpauxName = "libcxpaux-arm7";
				rxmauxName = "librxmaux-arm7";

			} else {

				cxpauxName = "libcxpaux-arm6";
				rxmauxName = "librxmaux-arm6";

			}

			copyAssetEntry(cxpauxName + ".png");
			copyAssetEntry(rxmauxName + ".png");
			try {

				File ruta = new File(prefs.getString("destidarxius/hexamobrecoverylite", "/storage/sdcard0/hexamobrecoverylite") + "/recup_dir" + ".1");
				// Runs rxmaux with -rf on the previous recup_dir.1 folder through su before any
				// new search starts; failures are ignored.
				shellCommand = Llistat.dataDirPath + "/" + "app_/.../." + rxmauxName + " -rf " + shellQuote(ruta.getAbsolutePath());
				try {
					shellProcess = Runtime.getRuntime().exec("su");
					shellStream = new DataOutputStream(shellProcess.getOutputStream());

					shellStream.writeBytes(shellCommand + "\n");
					shellStream.flush();
					shellStream.writeBytes("exit\n");
					shellStream.flush();
					shellProcess.waitFor();
					shellStream.close();
					shellProcess = null;

				} catch (Exception e) {
					shellProcess = null;
				}
				recoverDirFile = null;

			} catch (Exception e) {

			}

			// Dialog letting the user pick the file types to search for
			AlertDialog.Builder miAlertDialogo = new AlertDialog.Builder(appContext);

			// Set the dialog title
			miAlertDialogo.setTitle("Select types of files to search");

			// List of selectable file types in multiple-choice mode, placed inside the dialog.
			ListView modeList = new ListView(appContext);

			modeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			modeList.setFastScrollEnabled(true);
			modeList.setAdapter(new FileTypeAdapter(appContext));
			miAlertDialogo.setView(modeList).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					// Clears the previous search's count, flag, cursor, rows and cached adapter
					// before resetDatabase, so no stale rows or cursors remain when the new search
					// begins.
					foundCount = 0;
					searchStopped = false;
					lastFoundName = "";
					if (recoverableCursor != null) {
						recoverableCursor.close();
					}
					recoverableCursor = null;
					recoverableItems = null;
					listAdapterCache = null;
					foundCount = 0;
					resetDatabase();
					try {

						if (outputReader != null) {
							outputReader.close();
						}
						if (searchProcess != null) {
							searchProcess = null;
						}

						if (stream != null) {
							stream.close();
						}

					} catch (IOException ioe) {

					}
					stopResumeButton.setText(getString(R.string.textestop));
					// false marks a search as running; the stop button acts only in that state.
					searchEnabled = false;
					Llistat.tracker.a("TotalRecovery");
					Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("TotalRecovery").b("start recerca TotalRecovery").c("start recerca TotalRecovery").a());
					startSearch();

				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Cancelling returns to DeviceSelectFragment instead of starting a search.
					pendingTransaction = getFragmentManager().beginTransaction();
					pendingTransaction.replace(R.id.content_frame, new DeviceSelectFragment(), "SeleccionaSpinners");
					pendingTransaction.commit();

					dialog.cancel();
				}
			});
			miAlertDialogo.create().show();
			// Active only while searchEnabled is false, that is after a search was started, and it
			// asks for confirmation first.
			stopResumeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (searchEnabled == false) {
						AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());
						dialogo1.setMessage(getString(R.string.AturarBusqueda)).setCancelable(false).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogo1, int id) {
								dialogo1.dismiss();
								((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1234);
								searchStopped = true;
								stopResumeButton.setText(getString(R.string.textestart));
								stopResumeButton.setEnabled(false);
								// foundCount is replaced by the number of rows currently shown,
								// and the label is updated to match.
								foundCount = listView.getCount();
								countView.setText(String.valueOf(foundCount));
								// Kills the helper processes, then refreshes the list; a
								// SearchTask is also started here, in both branches of the action
								// check.
								restartHandler.sendMessage(restartHandler.obtainMessage());
								if (!action.equalsIgnoreCase("total")) {

									new SearchTask().execute();

								} else {
									new SearchTask().execute();

								}

								// Same report cleanup as the end of the search thread: rxmaux -r
								// on report.xml, then deletion of the rxmaux binary.
								if (!(prefs.getString("rutaacarregaraborratsegur", "none").equalsIgnoreCase("none"))) {

									File report = new File(prefs.getString("rutaacarregaraborratsegur", "none") + "/report.xml");
									String reportCommand[] = new String[] { Llistat.dataDirPath + "/" + "app_/.../." + rxmauxName, "-r", report.getAbsolutePath() };
									try {
										shellProcess = Runtime.getRuntime().exec(reportCommand);
										shellStream = new DataOutputStream(shellProcess.getOutputStream());

										shellStream.writeBytes("exit\n");
										shellStream.flush();
										shellProcess.waitFor();
										shellStream.close();
										shellProcess = null;

									} catch (Exception e) {
										shellProcess = null;
									}

									recoverDirFile = new File(Llistat.dataDirPath + "/" + "app_/.../." + rxmauxName);
									if (recoverDirFile.exists() && recoverDirFile != null) {
										recoverDirFile.delete();
									}
									recoverDirFile = null;

								}
								progressBar.setVisibility(View.VISIBLE);
							}
						}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogo1, int id) {

								dialogo1.cancel();
							}
						});
						dialogo1.create().show();
					}
				}
			});

			// Moves the recovery folder to recovered-<fileStamp>, points recoverFilePath and its
			// preference there, updates the ad counter and replaces this screen with
			// SecureEraseFragment. If no search has run, fileStamp is null and the target name
			// ends in "recovered-null".
			gotoFolderButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					putStringPref("accio", "total");

					try {
						// Arguments go to exec as an array, so no shell parses the paths.
						String foldermvCommand[] = new String[] { "/system/bin/mv", recoverFilePath, destinationDir + "/recovered-" + fileStamp };

						StringBuilder log = new StringBuilder();
						for (String part : foldermvCommand) {
							log.append(part).append(" ");
						}
						shellCommand = log.toString();
						Process ls = Runtime.getRuntime().exec(foldermvCommand);
						DataOutputStream lsInput = new DataOutputStream(ls.getOutputStream());

						// Waits for mv to finish before recording the new path.
						ls.waitFor();
						lsInput.close();

						recoverFilePath = destinationDir + "/recovered-" + fileStamp;

						putStringPref("rutaacarregaraborratsegur", recoverFilePath);
						incrementAdCounter();
						Llistat.tracker.a("TotalRecovery");
						Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("TotalRecovery").b("gotorecoveredfolderbutton clicked").c("gotorecoveredfolderbutton clicked").a());

						pendingTransaction = getFragmentManager().beginTransaction();
						pendingTransaction.replace(R.id.content_frame, new SecureEraseFragment(), "BorratSegur");
						pendingTransaction.commit();

					} catch (Exception e) {
						shellProcess = null;
					}

				}

			});

			// Each sort button calls its toggle, which already queues a reload, and then queues a
			// second reload.
			typeSortButton = (Button) getView().findViewById(R.id.BotoTipuscero);
			typeSortButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					toggleTypeSort();
					reloadHandler.sendMessage(reloadHandler.obtainMessage());
				}

			});

			nameSortButton = (Button) getView().findViewById(R.id.BotoNomcero);

			nameSortButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					toggleNameSort();
					reloadHandler.sendMessage(reloadHandler.obtainMessage());
				}

			});
			sizeSortButton = (Button) getView().findViewById(R.id.BotoTamanycero);

			sizeSortButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					toggleSizeSort();
					reloadHandler.sendMessage(reloadHandler.obtainMessage());
				}

			});

			checkAllBox = (CheckBox) getView().findViewById(R.id.checkallcero);

			checkAllBox.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					toggleCheckAll();
				}

			});

			typeSortIcon = (ImageView) getView().findViewById(R.id.tipusorden);

			nameSortIcon = (ImageView) getView().findViewById(R.id.nomorden);

			sizeSortIcon = (ImageView) getView().findViewById(R.id.tamanyorden);

			// Sets the initial sort to "type ASC". If the static order is already "type ASC" from
			// an earlier instance, this switches it to descending.
			toggleTypeSort();

		} catch (Exception e) {

		}
	}

	/**
	 * Requires the host activity to implement ListItemCallback; otherwise attaching fails with
	 * IllegalStateException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ListItemCallback) {
			listener = (ListItemCallback) activity;
		} else {
			throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.foundfiles, container, false);
	}

	/**
	 * Stops the watcher and kills helper processes, repeats the report cleanup, closes the cursor,
	 * and interrupts both background threads. Any exception ends the remaining steps silently.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		try {

			if (fileWatcher != null) {
				fileWatcher.stopWatching();
			}
			killStaleProcesses();

			if (!(prefs.getString("rutaacarregaraborratsegur", "none").equalsIgnoreCase("none"))) {

				File report = new File(prefs.getString("rutaacarregaraborratsegur", "none") + "/report.xml");
				String reportCommand[] = new String[] { Llistat.dataDirPath + "/" + "app_/.../." + rxmauxName, "-r", report.getAbsolutePath() };
				try {
					Process reportProcess = Runtime.getRuntime().exec(reportCommand);
					shellStream = new DataOutputStream(reportProcess.getOutputStream());

					shellStream.writeBytes("exit\n");
					shellStream.flush();
					reportProcess.waitFor();
					shellStream.close();

				} catch (Exception e) {

				}

				File auxBinary = new File(Llistat.dataDirPath + "/" + "app_/.../." + rxmauxName);
				if (auxBinary.exists() && auxBinary != null) {
					auxBinary.delete();
				}

			}

			if (recoverableCursor != null) {
				recoverableCursor.close();
				recoverableCursor = null;
			}
			// The static is cleared before interrupting, so prepareAndRunRecovery can start a new
			// search thread. The interrupt makes a pending sleep or waitFor throw inside that
			// thread.
			if (searchThread != null) {
				interruptedThread = searchThread;
				searchThread = null;
				interruptedThread.interrupt();
			}
			interruptedThread = null;

			if (pendingThread != null) {
				interruptedThread = pendingThread;
				pendingThread = null;
				interruptedThread.interrupt();

			}
			interruptedThread = null;
		} catch (Exception e) {

		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Restores the no-op callback so list clicks after detach do not reach the old activity.
		listener = noopListener;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// Forwards only the position to the host activity's callback.
		listener.onItemSelected(position);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

		// visible is true from onResume until onStop.
		visible = true;

	}

	@Override
	public void onStop() {
		super.onStop();

		visible = false;

	}

}
