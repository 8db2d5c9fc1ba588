/*
 * Lets the user pick a source and a target storage mount for a recovery step. loadMountPoints
 * first runs su, then runs the shell mount command. It drops lines that match a list of system
 * mount points and keywords, and fills two parallel static lists that back two spinners. Each
 * spinner's adapter draws rows with the filesystem type and the total and free size from StatFs.
 * The selection listeners and adapters store the chosen device, folder and filesystem type in the
 * default shared preferences under source and target keys. The next button is enabled once both
 * sides are chosen; clicking it replaces the content frame with a total or selective recovery
 * fragment, chosen by the stored "accio" preference.
 */
package com.obradex.hexamobrecoverylite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceSelectFragment extends Fragment {

  StorageEntry currentSource;
  MountEntry currentTarget;
  FragmentTransaction transaction = null;
  StorageEntry newSource = null;
  MountEntry newTarget = null;
  InputStream processInput = null;
  File cacheFile = null;
  String prefix = null;
  String suffix = null;
  boolean hasPendingNav = false;
  SharedPreferences preferences = null;
  String actionMode = null;
  /**
   * Hold the most recent results of getTotalSize and getFreeSize, in units of 1024 bytes. They are
   * static, so every adapter call overwrites the same two values.
   */
  static long totalBytes;
  static long freeBytes;
  public static String lastDeviceName = null;
  public static String lastDeviceType = null;
  /**
   * sourceEntries and targetEntries are filled in step by loadMountPoints, so index i in both
   * lists describes the same mount line. They are static, so a later fragment instance replaces
   * what an earlier one built.
   */
  public static ArrayList <StorageEntry> sourceEntries = null;
  public static Spinner sourceSpinner = null;
  /**
   * sourceSelected and targetSelected are set by the touch and selection listeners and read by the
   * adapters and the next button. While one is false, its spinner shows a prompt instead of mount
   * data.
   */
  public static boolean sourceSelected = false;
  public static ArrayList <MountEntry> targetEntries = null;
  public static Spinner targetSpinner = null;
  public static boolean targetSelected = false;
  public static String mountOutput = null;
  static Intent launchIntent = null;
  /**
   * Turns StatFs byte counts into units of 1024 bytes. Squared, it turns those units into the GB
   * figures shown in the rows.
   */
  static int unitDivisor = 1024;
  /**
   * Looked up and disabled in onActivityCreated, then enabled by whichever selection listener
   * completes the pair.
   */
  static Button nextButton = null;
  public static boolean isResumed = true;

  public static RecoverableStore recoveryStore = null;

  public static LayoutInflater layoutInflater; 
  
  /**
   * Set in onActivityCreated. The preference helpers and incrementAdCounter read it, so they need
   * that method to have run first.
   */
  static Context appContext = null;
  public static String appLabel = null;
  static ArrayList<HashMap<String, String>> recordList = new ArrayList<HashMap<String, String>>();
  
  // Contados para anuncios
  static int interstitialCounter = 1;
  
  /**
   * Returns the size of the filesystem holding the path in units of 1024 bytes. The block size is
   * divided by 1024 before multiplying by the block count, so 4096-byte blocks times 1,000,000
   * blocks give 4 * 1,000,000 = 4,000,000. The result is also kept in the static totalBytes.
   */
  public static long getTotalSize(String device) {
    try {
      StatFs stats = new StatFs(device);
      int blockCount = stats.getBlockCount();
      int blockSize = stats.getBlockSize();
      totalBytes = blockSize / unitDivisor * blockCount;
    } catch (Exception e) {
      e.printStackTrace();
      totalBytes = 0;
    }
    // If StatFs throws, for example on a path it cannot read, the exception is only printed and 0
    // is returned.
    return totalBytes;
  }

  /**
   * Writes one int to the default shared preferences. commit writes synchronously and its success
   * result is ignored; appContext must already be set.
   */
  private static void saveIntPreference(String prefName, int prefValue) {
    SharedPreferences sharedPref = PreferenceManager
        .getDefaultSharedPreferences(appContext);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putInt(prefName, prefValue);
    editor.commit();
  }

  /**
   * String version of saveIntPreference. The adapters call it while drawing rows, so redrawing a
   * row can rewrite the source or target keys.
   */
  private void saveStringPreference(String prefName, String prefValue) {
    SharedPreferences sharedPref = PreferenceManager
        .getDefaultSharedPreferences(appContext);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString(prefName, prefValue);
    editor.commit();
  }

  /**
   * Counts available blocks, the free blocks open to applications, rather than every free block.
   */
  public static long getFreeSize(String device) {
    try {
      StatFs stats = new StatFs(device);
      int availableBlocks = stats.getAvailableBlocks();
      int blockSize = stats.getBlockSize();
      freeBytes = blockSize / unitDivisor * availableBlocks;
    } catch (Exception e) {
      e.printStackTrace();
      freeBytes = 0;
    }
    // Same rule as getTotalSize: in units of 1024 bytes, and 0 on failure.
    return freeBytes;
  }

  /**
   * Reads the counter from preferences, with the in-memory value as the default when the key is
   * absent. An ad is shown when the counter is even and nonzero and removeAdsPurchse is false; the
   * counter is then incremented and saved. Starting from 1, the first call shows nothing and
   * stores 2, the second shows an ad and stores 3.
   */
  public static void incrementAdCounter() {	  
	// Mostrar un Ad Interstitial cada 2 acciones del usuario.
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);      
    // The read and the save below use the same key string, trailing space included, so a change to
    // one must be made to both.
    interstitialCounter = settings.getInt("icontadorinter ", interstitialCounter);

    boolean removeAdsPurchse = settings.getBoolean("removeAdsPurchse", false);
    
    if (((interstitialCounter % 2) == 0) && interstitialCounter != 0){
    	if (!removeAdsPurchse)
    		Llistat.showInterstitial();
    }
     
    interstitialCounter=interstitialCounter+1;
    
    saveIntPreference("icontadorinter ", interstitialCounter);    
  }  

  /**
   * Rebuilds both entry lists from the mount table and then attaches the adapters and listeners to
   * the two spinners. It looks the spinners up through getView(), so it can only run once the
   * fragment's view exists.
   */
  public void loadMountPoints() {
	
    // cria instrucció shell
    String mountLine = "";
    String[] cmd = {
        "/system/bin/sh", "-c", "mount" };
    try {
		
      // otorgar permisos root
      Process suProcess = Runtime.getRuntime().exec("su");
      DataOutputStream outputStream = new DataOutputStream(suProcess.getOutputStream());
      outputStream.writeBytes("exit\n");
      outputStream.flush();
      suProcess.waitFor();
      outputStream.close();

      // procesar instrucciones en mounts
      Process mountProcess = Runtime.getRuntime().exec(cmd);
      InputStreamReader streamReader = new InputStreamReader(mountProcess.getInputStream());
      BufferedReader bufferedReader = new BufferedReader(streamReader, 8192);

      // Cargar listado de montajes
      int entries = 0;
      mountLine = bufferedReader.readLine();
      // The lists are replaced only after su and the mount command have started. If either throws
      // first, the lists from a previous call stay in place, or null on the first call.
      sourceEntries = null;
      sourceEntries = new ArrayList<StorageEntry>();
      targetEntries = null;
      targetEntries = new ArrayList<MountEntry>();

      while (mountLine != null) {
		// Spaces become @ and the line is split on @, so field 0 is the device, 1 the mount point
		// and 2 the filesystem type. A line with too few fields can throw; the catch below then
		// ends the loop, and entries added so far are kept.
		mountLine = mountLine.replaceAll(" ", "@");
		String[] splitString = mountLine.split("\\@");
		
      // Filtrar directorios no deseados
      if (splitString [1].equals("/acct")         ||
          splitString [1].equals("/bin")          ||
          splitString [1].equals("/cache")        ||
          splitString [1].equals("/config")       ||
          splitString [1].equals("/d")            ||
          splitString [1].equals("/dev")          ||
          splitString [1].equals("/etc")          ||
          splitString [1].equals("/proc")         ||
          splitString [1].equals("/efs")          ||
          splitString [1].equals("/root")         ||
          splitString [1].equals("/sbin")         ||
          splitString [1].equals("/sys")          ||
          splitString [1].equals("/system")       ||
          mountLine.matches(".*fuse.*")            ||          
          mountLine.matches(".*secure.*")          ||
          mountLine.matches(".*asec.*")            ||
          mountLine.matches(".*tmp.*")             ||
          mountLine.matches(".*protect.*")         ||
          mountLine.matches(".*system.*")          ||
          mountLine.matches(".*cache.*")           ||
          mountLine.matches(".*firmware.*")        ||
          mountLine.matches(".*obb.*")             ||
          mountLine.matches(".*cd-rom.*")          ||
          mountLine.matches(".*selinux.*")         ||
          mountLine.matches(".*debug.*")           ||
          mountLine.matches(".*acct.*")            ||
          mountLine.matches(".*pds.*")             ||
          mountLine.matches(".*fsg.*")             ||
          mountLine.matches(".*sys.*memory.*")     ||
          mountLine.matches(".*cpuctl.*")             ||
          mountLine.matches(".*memcg.*")           ||
          mountLine.matches(".*rootfs.*")          ||
          mountLine.matches(".*devpts.*")          ||
          mountLine.matches(".*sysfs.*")           ||
          mountLine.matches(".*dev/cpuctl.*")      ||
          mountLine.matches(".*\\/proc.*")         ||
          mountLine.matches(".*ro,.*")) {
          
        // Las particiones data en f2fs o ext4 se conservan
        if( !(  (splitString [0].matches(".*data.*") && splitString [2].matches(".*f2fs.*")) ||
            ( splitString [0].matches(".*data.*") && splitString [2].matches(".*ext4.*")) ) ){
        // A line is skipped when its mount point is one of the listed system paths, or when the
        // whole line contains any listed keyword, including "ro," for read-only mounts. The inner
        // test keeps the line anyway when the device field contains data and the type contains
        // f2fs or ext4. For example, "/dev/x /mnt/usb vfat ro,relatime" is skipped.
        mountLine = bufferedReader.readLine();
        continue;
        }
      }

      // Llenar listas apiladas
      currentSource = null;
      // A fresh pair of entries is made for each kept line, since the lists store references and a
      // reused object would make every row show the last mount.
      currentSource = new StorageEntry();
      currentTarget = null;
      currentTarget = new MountEntry();

      newSource = null;
      newSource = new StorageEntry();
      newTarget = null;
      newTarget = new MountEntry();

      currentSource.setDevice (splitString [0]);
      currentTarget.setDevice (splitString [0]);

      // Paths under /mnt/media_rw are moved to /storage and then made canonical, so symbolic links
      // resolve. For example, "/mnt/media_rw/sdcard1" becomes the canonical form of
      // "/storage/sdcard1". getCanonicalPath can throw IOException, which also ends the loop
      // through the catch.
      File file = new File(splitString[1].replace("/mnt/media_rw", "/storage"));
      String directory = file.getCanonicalPath();
      currentSource.setFolder(directory);
      currentTarget.setFolder(directory);

      // f2fs, and sdcardfs below, are reported as ext4. A /data mount on f2fs is therefore shown
      // as (EXT4) and can get the recommended label.
      currentSource.setFsType(splitString[2].replace("f2fs", "ext4"));
      currentTarget.setFsType(splitString[2].replace("f2fs", "ext4"));

      currentSource.setFsType(currentSource.getFsType().replace("sdcardfs", "ext4"));
      currentTarget.setFsType(currentTarget.getFsType().replace("sdcardfs", "ext4"));

      // Both entries go in at the same index, which keeps the two lists parallel.
      sourceEntries.add(entries, currentSource);
      targetEntries.add(entries, currentTarget);

      entries += 1;
      currentSource = null;
      currentTarget = null;
      mountLine = bufferedReader.readLine();
      }

      bufferedReader.close();
      streamReader.close();

    } catch (Exception e1) {
    	e1.printStackTrace();
    }       
    
    // Each adapter is set before its listeners. The adapters inflate rows through the static
    // layoutInflater, which is assigned at the end of this method.
    sourceSpinner = (Spinner) getView().findViewById(R.id.sourcespinner);            
    sourceSpinner.setAdapter(sourceAdapter);
    sourceSpinner.setOnTouchListener(sourceTouchListener);
    sourceSpinner.setOnItemSelectedListener(sourceSelectionListener);

    targetSpinner = (Spinner) getView().findViewById(R.id.targetspinner);
    targetSpinner.setOnTouchListener(targetTouchListener);
    targetSpinner.setAdapter(targetAdapter);
    targetSpinner.setOnItemSelectedListener(targetSelectionListener);

    layoutInflater = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);      
  }

  /**
   * Handles a picked source row. It updates the recommended label, stores the entry's type, folder
   * and device under the source keys and marks the source chosen.
   */
  private AdapterView.OnItemSelectedListener sourceSelectionListener = new AdapterView.OnItemSelectedListener() {            
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { 		        
		    TextView recomanatSource = (TextView) parent.findViewById(R.id.directorirecomanat);		    
		    // A data folder on ext4, or an sdcard folder on vfat or ext4, gets the recommended
		    // text. Any other row has the label hidden.
		    if ( (sourceEntries.get(pos).getFolder().toLowerCase().matches(".*data.*") && sourceEntries.get(pos).getFsType().toLowerCase().matches(".*ext4.*"))
		    	|| (sourceEntries.get(pos).getFolder().toLowerCase().matches(".*sdcard.*") && sourceEntries.get(pos).getFsType().toLowerCase().matches(".*vfat.*"))
		    	|| (sourceEntries.get(pos).getFolder().toLowerCase().matches(".*sdcard.*") && sourceEntries.get(pos).getFsType().toLowerCase().matches(".*ext4.*"))){ 		        	
		    	recomanatSource.setText(getString(R.string.recomanat));
		        recomanatSource.setVisibility(View.VISIBLE);		           
		    }else{
		    	recomanatSource.setVisibility(View.INVISIBLE);
		    } 	     		    
		    // A folder of exactly /data, in any case, is rewritten to /storage/sdcard0 in this
		    // source entry only. The target entry at the same index keeps /data until the target
		    // side rewrites it.
		    if(sourceEntries.get(pos).getFolder().equalsIgnoreCase("/data")){
		    	sourceEntries.get(pos).setFolder("/storage/sdcard0");
		    }		                 		    
		    saveStringPreference("sourcefilesystemtype", sourceEntries.get(pos).getFsType());				        
		    saveStringPreference("sourcefolder", sourceEntries.get(pos).getFolder());
		    saveStringPreference("sourcedevice", sourceEntries.get(pos).getDevice());				    
		    sourceSelected = true;	
		    // Whichever side is picked second enables the button; the first only sets its own
		    // flag.
		    if(sourceEntries.size() != 0 && targetEntries.size() != 0 && sourceSelected && targetSelected)
		    	nextButton.setEnabled(true);
	          
	    } 		    
	    // With no row picked, the first source entry is stored and the source still counts as
	    // chosen.
	    public void onNothingSelected(AdapterView<?> parent) {			    					    		
		    TextView recomanatSource = (TextView) parent.findViewById(R.id.directorirecomanat);		    
		    if(sourceEntries.get(0).getFolder().equalsIgnoreCase("/data")){			    	
			    sourceEntries.get(0).setFolder("/storage/sdcard0");			                
		    }			             		    
		    saveStringPreference("sourcefilesystemtype", sourceEntries.get(0).getFsType());				        
		    saveStringPreference("sourcefolder", sourceEntries.get(0).getFolder());
		    saveStringPreference("sourcedevice", sourceEntries.get(0).getDevice());				                    		            
		    sourceSelected = true;
		    if(sourceEntries.size() != 0 && targetEntries.size() != 0 && sourceSelected && targetSelected)
			    nextButton.setEnabled(true);            
	    } 		
  }; 		
  /**
   * Any touch marks the source chosen and refreshes the adapter, so rows switch from the
   * SelectSource prompt to mount data. Returning false lets the spinner still handle the touch and
   * open its list.
   */
  private View.OnTouchListener sourceTouchListener = new View.OnTouchListener() 
  {
      public boolean onTouch(View v, MotionEvent event)
      {
    	  sourceSelected = true;
          ((BaseAdapter) sourceAdapter).notifyDataSetChanged();          
          return false;
      }
  };

  /**
   * Draws source rows from sourceEntries. The view fields below are shared by all calls and
   * re-pointed at the row being drawn, so they refer to the right views only during a single
   * drawing call.
   */
  public SpinnerAdapter sourceAdapter = new BaseAdapter() {  
    String selectedPath = null;
    long itemTotal = 0;
    long itemFree = 0;
    String sizeLabel;
    String freeLabel;
    private TextView folder; // Especificamos los items dentro del archivo .xml de dropdown		
    private TextView device;		
    private TextView recomanat;		
    private TextView tamnyTotal;		    
    private TextView tamnyLliure;		    
    ImageView sdcardIcon;      
    
    @Override
    public int getCount() { 
      // Zero rows until loadMountPoints has built the list.
      return (sourceEntries != null) ? sourceEntries.size() : 0;
    }      
    @Override
    public Object getItem(int i) {
      // The item is the folder string, not the entry object.
      return sourceEntries.get(i).getFolder();
    }      
    @Override
    public long getItemId(int i) {
      return i;
    }      

    // Draws one row of the open source list, reusing convertView when given and otherwise
    // inflating dropdown_item.
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {      
		      
      View row = convertView;
	  if (row == null) {			
	  try{
			 row = layoutInflater.inflate(R.layout.dropdown_item, null);
			  }catch(NullPointerException npe){
	              return row;
			  }
	  }	 	      
	  try{
		  
		folder = (TextView) row.findViewById(R.id.folder); // Especificamos los items dentro del archivo .xml de dropdown		
		device = (TextView) row.findViewById(R.id.device);		
		recomanat = (TextView) row.findViewById(R.id.directorirecomanat);		
		tamnyTotal = (TextView) row.findViewById(R.id.devicesize);
		tamnyLliure= (TextView) row.findViewById(R.id.devicesizeavail);
		sdcardIcon = (ImageView) row.findViewById(R.id.dropdowniconlist);
		// Until the source is chosen, every row shows the SelectSource prompt with the icon and
		// type hidden.
		if(!DeviceSelectFragment.sourceSelected){
			sdcardIcon.setVisibility(View.INVISIBLE);
			device.setVisibility(View.INVISIBLE);
			folder.setText(getString(R.string.SelectSource));
		}else{		
			sdcardIcon.setVisibility(View.VISIBLE);
			device.setVisibility(View.VISIBLE);
		                                 
		    if ( (sourceEntries.get(position).getFolder().toLowerCase().matches(".*data.*") && sourceEntries.get(position).getFsType().toLowerCase().matches(".*ext4.*")) 
		    	|| (sourceEntries.get(position).getFolder().toLowerCase().matches(".*sdcard.*") && sourceEntries.get(position).getFsType().toLowerCase().matches(".*vfat.*"))
		    	|| (sourceEntries.get(position).getFolder().toLowerCase().matches(".*sdcard.*") && sourceEntries.get(position).getFsType().toLowerCase().matches(".*ext4.*"))){ 		        	
		    	recomanat.setText(getString(R.string.recomanat));
		    	recomanat.setVisibility(View.VISIBLE);		           
		    }else{
		    	recomanat.setVisibility(View.INVISIBLE);		    	
		    }
		    if(sourceEntries.get(position).getFolder().equalsIgnoreCase("/data")){
		    	sourceEntries.get(position).setFolder("/storage/sdcard0");
		    }      		                 		    
		    // Only the chosen row is saved, not every row that the open list draws.
		    if (position == sourceSpinner.getSelectedItemPosition()) {
		    	saveStringPreference("sourcefilesystemtype", sourceEntries.get(position).getFsType());				        
		    	saveStringPreference("sourcefolder", sourceEntries.get(position).getFolder());
		    	saveStringPreference("sourcedevice", sourceEntries.get(position).getDevice());
		    }
		    
		    // The bold copy of the folder is used only for USB rows; other rows get plain text.
		    SpannableString directori = new SpannableString(sourceEntries.get(position).getFolder());
			directori.setSpan(new StyleSpan(Typeface.BOLD), 0, directori.length(), 0);		    
		    folder.setText(sourceEntries.get(position).getFolder());    
			sdcardIcon.setImageResource(R.drawable.sdcardicon);			
			// A USB row needs a filesystem type containing fat, matched case-sensitively, and a
			// folder containing usb. For example, "/storage/usbdisk" on vfat gets the USB icon and
			// a bold name.
			if((sourceEntries.get(position).getFsType().matches(".*fat.*") &&
					sourceEntries.get(position).getFolder().matches(".*usb.*"))){			
					folder.setText(directori);			    	
					sdcardIcon.setImageResource(R.drawable.usbicon);
			} 		    
		    if(sourceEntries.get(position).getFolder() != null && sourceEntries.get(position).getFolder() != ""){
		      // Sizes come from StatFs on the folder and are read again on every draw.
		      itemTotal = getTotalSize (sourceEntries.get(position).getFolder());
		      itemFree = getFreeSize (sourceEntries.get(position).getFolder());              
		    } else{
		      itemTotal = 0;
		      itemFree = 0;                
		    }	                          
		    // itemTotal is in units of 1024 bytes, so dividing by 1024 * 1024 gives GB. For
		    // example, 4,000,000 / 1,048,576 formats as " 3.81 GB ", with the decimal mark of the
		    // default locale.
		    sizeLabel = String.format(" %.2f" + " GB ", (double) itemTotal / (unitDivisor * unitDivisor));
		    freeLabel = String.format(" %.2f" + " GB ", (double) itemFree / (unitDivisor * unitDivisor));
		    tamnyTotal.setText(sizeLabel);		    
		    tamnyLliure.setText("/ Free: " + freeLabel);
		    // The type is shown in capitals in brackets, such as "(VFAT)".
		    device.setText("("+sourceEntries.get(position).getFsType().toUpperCase()+")");
		}
	  }catch(NullPointerException npe){
          
      }
      // A NullPointerException from a lookup or an entry is swallowed, and the row is returned as
      // far as it was filled.
      return row;
              
    }

    // Draws the closed spinner's row for the given position. Unlike getDropDownView, it saves the
    // source preferences for every position it draws.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {     		      
	      
      View view = convertView;
	  if (view == null) {			
	  try{
			 view = layoutInflater.inflate(R.layout.dropdown_item, null);
			  }catch(NullPointerException npe){
	              return view;
			  }
	  }
	  try{                            
		folder = (TextView) view.findViewById(R.id.folder); // Especificamos los items dentro del archivo .xml
		device = (TextView) view.findViewById(R.id.device);
		recomanat = (TextView) view.findViewById(R.id.directorirecomanat);
		tamnyTotal = (TextView) view.findViewById(R.id.devicesize);
		tamnyLliure = (TextView) view.findViewById(R.id.devicesizeavail);
		sdcardIcon = (ImageView) view.findViewById(R.id.dropdowniconlist);

		if(!DeviceSelectFragment.sourceSelected){
			sdcardIcon.setVisibility(View.INVISIBLE);
			device.setVisibility(View.INVISIBLE);
			folder.setText(getString(R.string.SelectSource));
		}else{
			sdcardIcon.setVisibility(View.VISIBLE);
			device.setVisibility(View.VISIBLE);
          
          if ( (sourceEntries.get(position).getFolder().toLowerCase().matches(".*data.*") && sourceEntries.get(position).getFsType().toLowerCase().matches(".*ext4.*")) 
		    	|| (sourceEntries.get(position).getFolder().toLowerCase().matches(".*sdcard.*") && sourceEntries.get(position).getFsType().toLowerCase().matches(".*vfat.*"))
		    	|| (sourceEntries.get(position).getFolder().toLowerCase().matches(".*sdcard.*") && sourceEntries.get(position).getFsType().toLowerCase().matches(".*ext4.*"))){
			recomanat.setText(getString(R.string.recomanat));
			recomanat.setVisibility(View.VISIBLE);
		}else{
			recomanat.setVisibility(View.INVISIBLE);
		}
          
          if(sourceEntries.get(position).getFolder().equalsIgnoreCase("/data")){
              sourceEntries.get(position).setFolder("/storage/sdcard0");
          }
		              
		// Saved on each draw of the closed spinner, which shows the current choice.
		saveStringPreference("sourcefilesystemtype", sourceEntries.get(position).getFsType());				        
		saveStringPreference("sourcefolder", sourceEntries.get(position).getFolder());
		saveStringPreference("sourcedevice", sourceEntries.get(position).getDevice());

		SpannableString directori = new SpannableString(sourceEntries.get(position).getFolder());       
          
		directori.setSpan(new StyleSpan(Typeface.BOLD), 0, directori.length(), 0);
		folder.setText(sourceEntries.get(position).getFolder());
		sdcardIcon.setImageResource(R.drawable.sdcardicon);
		if((sourceEntries.get(position).getFsType().matches(".*fat.*") && sourceEntries.get(position).getFolder().matches(".*usb.*"))){
			folder.setText(directori);
			sdcardIcon.setImageResource(R.drawable.usbicon);      
		}            
          
		if(sourceEntries.get(position).getFolder() != null && sourceEntries.get(position).getFolder() != ""){
			itemTotal = getTotalSize (sourceEntries.get(position).getFolder());
			itemFree = getFreeSize (sourceEntries.get(position).getFolder());
		} else{
			itemTotal = 0;
			itemFree = 0;
		}                            
            
		sizeLabel = String.format(" %.2f" + " GB ", (double) itemTotal / (unitDivisor * unitDivisor));
		freeLabel = String.format(" %.2f" + " GB ", (double) itemFree / (unitDivisor * unitDivisor));
		tamnyTotal.setText(sizeLabel);
		tamnyLliure.setText("/ Free: " + freeLabel);
		device.setText("("+sourceEntries.get(position).getFsType().toUpperCase()+")");            
        }
	}catch(NullPointerException npe){
          
      }
      return view;
    }
  }; 	  
      
  /**
   * Target side of sourceSelectionListener. It writes the target keys, and its /data rewrite
   * changes only the target list entry.
   */
  public AdapterView.OnItemSelectedListener targetSelectionListener = new AdapterView.OnItemSelectedListener() {
	
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    
      TextView recomanatTarget = (TextView) parent.findViewById(R.id.directorirecomanat);
	    
	  if ( (targetEntries.get(pos).getFolder().toLowerCase().matches(".*data.*") && targetEntries.get(pos).getFsType().toLowerCase().matches(".*ext4.*")) 
	    	|| (targetEntries.get(pos).getFolder().toLowerCase().matches(".*sdcard.*") && targetEntries.get(pos).getFsType().toLowerCase().matches(".*vfat.*"))
	    	|| (targetEntries.get(pos).getFolder().toLowerCase().matches(".*sdcard.*") && targetEntries.get(pos).getFsType().toLowerCase().matches(".*ext4.*"))){ 		        	
		    	recomanatTarget.setText(getString(R.string.recomanat));        
		        recomanatTarget.setVisibility(View.VISIBLE);		           
		    }else{
		    	recomanatTarget.setVisibility(View.INVISIBLE);
		    }	    	
	    if(targetEntries.get(pos).getFolder().equalsIgnoreCase("/data")){
	    	targetEntries.get(pos).setFolder("/storage/sdcard0");
	    }     	         		    
        saveStringPreference("targetfilesystemtype", targetEntries.get(pos).getFsType());				        
	    saveStringPreference("targetfolder", targetEntries.get(pos).getFolder());
	    saveStringPreference("targetdevice", targetEntries.get(pos).getDevice());
	    targetSelected = true;
	    // The same guard as the source side, so the second side picked enables the button.
	    if(sourceEntries.size() != 0 && targetEntries.size() != 0 && sourceSelected && targetSelected)
		    nextButton.setEnabled(true);                     
	} 	 
    // Falls back to the first target entry. Unlike the source side's fallback, it leaves the
    // recommended label as it is.
    public void onNothingSelected(AdapterView<?> parent) {			    	      		     	   
    	TextView recomanatTarget = (TextView) parent.findViewById(R.id.directorirecomanat);		     	        	    		     	     		     	    
    	if(targetEntries.get(0).getFolder().equalsIgnoreCase("/data")){
		    targetEntries.get(0).setFolder("/storage/sdcard0");
		}         	             		    
		saveStringPreference("targetfilesystemtype", targetEntries.get(0).getFsType());				        
		saveStringPreference("targetfolder", targetEntries.get(0).getFolder());
		saveStringPreference("targetdevice", targetEntries.get(0).getDevice());				                    		            
		targetSelected = true;			
	    if(sourceEntries.size() != 0 && targetEntries.size() != 0 && sourceSelected && targetSelected)
		    nextButton.setEnabled(true);
    } 		
  };
  
  /**
   * Marks the target chosen on any touch and refreshes rows away from the SelectTarget prompt.
   * Returning false keeps the spinner's own touch handling.
   */
  private View.OnTouchListener targetTouchListener = new View.OnTouchListener() 
  {
      public boolean onTouch(View v, MotionEvent event)
      {
    	  targetSelected = true;   	    	    	    	    	    	  
          ((BaseAdapter) targetAdapter).notifyDataSetChanged();          
          return false;
      }
      
  };  
  
  /**
   * Target version of sourceAdapter. It reads targetEntries and targetSelected and writes the
   * target preference keys.
   */
  public SpinnerAdapter targetAdapter = new BaseAdapter() {  

    String selectedPath = null;
    long itemTotal = 0;
    long itemFree = 0;
    String sizeLabel;
    String freeLabel;  
    private TextView folder; // Especificamos los items dentro del archivo .xml		
    private TextView device;		
    private TextView recomanat;		
    private TextView tamnyTotal;		    
    private TextView tamnyLliure;		    
    ImageView sdcardIcon;
    
    @Override
    public int getCount() {
	    
      return (targetEntries != null) ? targetEntries.size() : 0;
    }    

    @Override
    public Object getItem(int i) {
      return targetEntries.get(i).getFolder();
    }    
    @Override
    public long getItemId(int i) {
      return i;
    }    
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {      
	      
      View row = convertView;
	  if (row == null) {			
	  try{
			 row = layoutInflater.inflate(R.layout.dropdown_item, null);
			  }catch(NullPointerException npe){
	              return row;
			  }
	  }	  
	  try{  
		folder = (TextView) row.findViewById(R.id.folder); // Especificamos los items dentro del archivo .xml		
		device = (TextView) row.findViewById(R.id.device);		
		recomanat = (TextView) row.findViewById(R.id.directorirecomanat);		
		tamnyTotal = (TextView) row.findViewById(R.id.devicesize);
		tamnyLliure= (TextView) row.findViewById(R.id.devicesizeavail);
		sdcardIcon = (ImageView) row.findViewById(R.id.dropdowniconlist);
		if(!DeviceSelectFragment.targetSelected){
			sdcardIcon.setVisibility(View.INVISIBLE);
			device.setVisibility(View.INVISIBLE);
			folder.setText(getString(R.string.SelectTarget));
		}else{	                                	              
			sdcardIcon.setVisibility(View.VISIBLE);
			device.setVisibility(View.VISIBLE);
			// Works on local copies. The /data rewrite below changes only folderlocal, so the list
			// entry keeps /data while the row and the saved folder show /storage/sdcard0.
			String dev = targetEntries.get(position).getDevice();
			String folderlocal = targetEntries.get(position).getFolder();
			String filesystem = targetEntries.get(position).getFsType();		    		      
			if ( (folderlocal.toLowerCase().matches(".*data.*") && targetEntries.get(position).getFsType().toLowerCase().matches(".*ext4.*")) 
			    	|| (folderlocal.toLowerCase().matches(".*sdcard.*") && targetEntries.get(position).getFsType().toLowerCase().matches(".*vfat.*"))
			    	|| (folderlocal.toLowerCase().matches(".*sdcard.*") && targetEntries.get(position).getFsType().toLowerCase().matches(".*ext4.*"))){ 		        	
				    recomanat.setText(getString(R.string.recomanat));
				    recomanat.setVisibility(View.VISIBLE);		           
			}else{
				recomanat.setVisibility(View.INVISIBLE);
			}
			if (folderlocal.equalsIgnoreCase("/data")){
				folderlocal = "/storage/sdcard0";
			}
			
			// Only the row at the spinner's current position is saved; other rows in the open list
			// are just drawn.
			if (position == targetSpinner.getSelectedItemPosition()) {
				saveStringPreference("targetfilesystemtype", targetEntries.get(position).getFsType());				        
				saveStringPreference("targetfolder", folderlocal);
				saveStringPreference("targetdevice", dev);	    	            
			}
	        SpannableString directori = new SpannableString(folderlocal);
	        directori.setSpan(new StyleSpan(Typeface.BOLD), 0, directori.length(), 0);
	        folder.setText(folderlocal);	        
	        sdcardIcon.setImageResource(R.drawable.sdcardicon);
	        if ( (filesystem.matches(".*fat.*")) && folderlocal.matches(".*usb.*") ) {
	        	folder.setText(directori);
	        	sdcardIcon.setImageResource(R.drawable.usbicon);
	        }	        
	        // Local totals and labels are used here instead of the adapter fields, computed the
	        // same way as in the other drawing methods.
	        long totalItem;
	        long freeItem;
	        if(folderlocal != null && folderlocal != ""){
	          totalItem = getTotalSize (folderlocal);
	          freeItem = getFreeSize (folderlocal);	          
	        } else{
	          totalItem = 0;
	          freeItem = 0;	          
	        }                            
	                          
	        String sizeLabel = String.format(" %.2f" + " GB ", (double) totalItem / (unitDivisor * unitDivisor));
	        String freeLabel = String.format(" %.2f" + " GB ", (double) freeItem / (unitDivisor * unitDivisor)); 
	        tamnyTotal.setText(sizeLabel);
	        tamnyLliure.setText("/ Free: " + freeLabel);
	        device.setText("("+targetEntries.get(position).getFsType().toUpperCase()+")");		    
		}            		                 
	  }catch(NullPointerException npe){
          
     }		  		                    	    	
      return row;
              
    }

    // Draws the closed target spinner and saves the target keys for every position it draws.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      
      View view = convertView;
	  if (view == null) {			
	  try{
			 view = layoutInflater.inflate(R.layout.dropdown_item, null);
			  }catch(NullPointerException npe){
	              return view;
			  }
	  }
	  try{  
		folder = (TextView) view.findViewById(R.id.folder); // Especificamos los items dentro del archivo .xml		
		device = (TextView) view.findViewById(R.id.device);		
		recomanat = (TextView) view.findViewById(R.id.directorirecomanat);		
		tamnyTotal = (TextView) view.findViewById(R.id.devicesize);
		tamnyLliure= (TextView) view.findViewById(R.id.devicesizeavail);
		sdcardIcon = (ImageView) view.findViewById(R.id.dropdowniconlist);	        
	        
		if(!DeviceSelectFragment.targetSelected){
			sdcardIcon.setVisibility(View.INVISIBLE);
			device.setVisibility(View.INVISIBLE);
			folder.setText(getString(R.string.SelectTarget));
		}else{
			sdcardIcon.setVisibility(View.VISIBLE);
			device.setVisibility(View.VISIBLE);
									                
		    if ( (targetEntries.get(position).getFolder().toLowerCase().matches(".*data.*") && targetEntries.get(position).getFsType().toLowerCase().matches(".*ext4.*")) 
		    	|| (targetEntries.get(position).getFolder().toLowerCase().matches(".*sdcard.*") && targetEntries.get(position).getFsType().toLowerCase().matches(".*vfat.*"))
		    	|| (targetEntries.get(position).getFolder().toLowerCase().matches(".*sdcard.*") && targetEntries.get(position).getFsType().toLowerCase().matches(".*ext4.*")))
		    { 		        	
		    	recomanat.setText(getString(R.string.recomanat));
		        recomanat.setVisibility(View.VISIBLE);		           
		    }else{
		    	recomanat.setVisibility(View.INVISIBLE);		    	
		    }                
		    // Here the rewrite changes the list entry itself, so later draws, including the
		    // dropdown, see /storage/sdcard0.
		    if(targetEntries.get(position).getFolder().equalsIgnoreCase("/data")){
		    	targetEntries.get(position).setFolder("/storage/sdcard0");
		    }
	        		              
			saveStringPreference("targetfilesystemtype", targetEntries.get(position).getFsType());				        
			saveStringPreference("targetfolder", targetEntries.get(position).getFolder());
			saveStringPreference("targetdevice", targetEntries.get(position).getDevice());
			
	        SpannableString directori = new SpannableString(targetEntries.get(position).getFolder());
	        directori.setSpan(new StyleSpan(Typeface.BOLD), 0, directori.length(), 0);
	        folder.setText(targetEntries.get(position).getFolder());		    	    			    		    	         	          
	        sdcardIcon.setImageResource(R.drawable.sdcardicon);
	        if((targetEntries.get(position).getFsType().matches(".*fat.*") &&
	           targetEntries.get(position).getFolder().matches(".*usb.*"))){				
	           folder.setText(directori);				    	
	           sdcardIcon.setImageResource(R.drawable.usbicon);
	        }
	          
	        if(targetEntries.get(position).getFolder() != null && targetEntries.get(position).getFolder() != ""){
	          itemTotal = getTotalSize (targetEntries.get(position).getFolder());
	          itemFree = getFreeSize (targetEntries.get(position).getFolder());	          
	        } else{
	          itemTotal = 0;
	          itemFree = 0;
	       
	        }
	        sizeLabel = String.format(" %.2f" + " GB ", (double) itemTotal / (unitDivisor * unitDivisor));
	        freeLabel = String.format(" %.2f" + " GB ", (double) itemFree / (unitDivisor * unitDivisor));
	        tamnyTotal.setText(sizeLabel);		    	
	        tamnyLliure.setText("/ Free: " + freeLabel);
	        device.setText("("+targetEntries.get(position).getFsType().toUpperCase()+")");		    
		}	
        
	  }catch(NullPointerException npe){
          
      }       
	  
      return view;
    }
    
  }; 				
  /**
   * Inflates seleccionaspinners without attaching it. The returned view becomes what getView()
   * gives back, which loadMountPoints and onActivityCreated search for the spinners and button.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
	  		  		  		  		  	  
    return inflater.inflate(R.layout.seleccionaspinners, container, false);  
  }  

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Must be set before loadMountPoints and before any preference write, since the helpers read
    // it.
    appContext = getActivity();
    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // "accio" picks the next screen, "total" or "selective", compared ignoring case. With any
    // other value, the next button does nothing once both sides are chosen.
    actionMode = preferences.getString("accio", "total");
    isResumed = true;
    hasPendingNav = false;
    getActivity().getActionBar().setSubtitle("");    
	    
    Llistat.tracker.a("SeleccionaSpinners");
    Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("SeleccionaSpinners")
    	      .b("entra en SeleccionaSpinners").c("entra en SeleccionaSpinners").a());
    
    // Builds the lists and wires the spinners. It needs the view created in onCreateView.
    loadMountPoints();					
    		
	// numberDevices stays 0 when the list is null or empty.
	int numberDevices = 0;
	if(sourceEntries != null && sourceEntries.size() > 0){
			numberDevices = sourceEntries.size();			
			Llistat.tracker.a("SeleccionaSpinners");
		    Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("SeleccionaSpinners")
		      .b("Detectats " + numberDevices + "dipositius").b("Detectats " + numberDevices + "dipositius").a());
	} else{
			Llistat.tracker.a("SeleccionaSpinners");
		    Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("SeleccionaSpinners")
			      .b("Detectats 0 dipositius").b("Detectats 0 dipositius").a());			
	}     		    
    // Errors while setting up the button, such as a missing view, are caught and ignored, leaving
    // the button without a click listener.
    try {    	
    	// Both flags start false, so the spinners show their prompts and the button stays disabled
    	// until the listeners set them.
    	sourceSelected = false;
    	targetSelected = false;     	
    	nextButton = (Button) getView().findViewById(R.id.SeleccionaSpinnersNextButton);  
    	nextButton.setEnabled(false);
    	nextButton.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {	    	  	    	  	  
	        // The click re-checks the listener conditions. Empty lists give the no-device dialog;
	        // non-empty lists with a side not yet chosen give the select-devices dialog.
	        if (sourceEntries.size() != 0 && targetEntries.size() != 0 ) {	
	          	if (sourceSelected && targetSelected ){
					if(actionMode.equalsIgnoreCase("total")){            
						// Each move to the next screen counts as one action for the interstitial
						// counter.
						incrementAdCounter();					    
						Llistat.tracker.a("SeleccionaSpinners");
						Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("SeleccionaSpinners")
							      .b("click de seleccionaatotal").c("click de seleccionaatotal").a());
						// replace swaps this fragment out of content_frame, and nothing is added
						// to the back stack.
						transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.content_frame, new TotalRecovery(), "TotalRecovery");
						transaction.commit();
					}
					if(actionMode.equalsIgnoreCase("selective")){      
						incrementAdCounter();              
						Llistat.tracker.a("SeleccionaSpinners");
						Llistat.tracker.a(new com.google.android.gms.analytics.f.a().a("SeleccionaSpinners")
							      .b("click de seleccionaaselective").c("click de seleccionaaselective").a());
						transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.content_frame, new SelectiveRecoveryFragment(), "SelectiveRecovery");
						transaction.commit();		       	              	            		
					}
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());              
					builder.setMessage(R.string.SelectDevicesCorrectly)
						.setCancelable(false)
						.setNegativeButton(R.string.Close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							     dialog.cancel();
							}
						});
					AlertDialog alert = builder.create();
					alert.show(); 
				}          		
	        } else {
	          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());              
	          builder.setMessage(R.string.MainActivityNoDevice)
		          .setCancelable(false)
		          .setNegativeButton(R.string.Close,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                         dialog.cancel();
		                    }
		               });
	          AlertDialog alert = builder.create();
	          alert.show();        
	        }	        	                
	      }
	    });
    } catch (Exception npe) {    	
    }
  }
  
  /**
   * Holds one parsed mount line for the source list: the device, the canonical mount folder after
   * any /data rewrite, and the filesystem type with f2fs and sdcardfs shown as ext4. As an inner
   * class, each instance keeps a reference to the fragment.
   */
  public class StorageEntry {
    String device = null;
    String folder = null;
    String fsType = null;
    public StorageEntry() {}
    public String getDevice() {
      return device;
    }
    public void setDevice(String device) {
      this.device = device;
    }
    public String getFolder() {        
      return folder;
    }
    public void setFolder(String folder) {   
      this.folder = folder;
    } 
    public String getFsType() {    	
      return fsType;
    }
    public void setFsType(String fsType) { 
      this.fsType = fsType;
    }
  }
  
  /**
   * Same fields as StorageEntry, used for the target list. loadMountPoints fills one of each per
   * mount with equal values, so the two lists start identical and differ only through later /data
   * rewrites.
   */
  public class MountEntry {
    String device = null;
    String folder = null;
    String fsType = null;
    
    public MountEntry() {}
    
    public String getDevice() {
      return device;
    }
    public void setDevice(String device) {
      this.device = device;
    }
    public String getFolder() {      
      return folder;
    }
    public void setFolder(String folder) {
      this.folder = folder;
    }   
    public String getFsType() {
      return fsType;
    }
    public void setFsType(String fsType) {
      this.fsType = fsType;
    }
  } 

  /**
   * isResumed is true from onActivityCreated or onResume until onStop.
   */
  @Override
  public void onResume() {
    super.onResume();
    isResumed = true;        
  }  

  @Override
  public void onStop() {
    super.onStop();
    isResumed = false;
  }  

  /**
   * Leaves isResumed unchanged, so the flag stays true between pause and stop.
   */
  @Override
  public void onPause() {
    super.onPause();
  }
}
