/*
 * Shows file extensions as a checkable Android list so the user can pick which types to look for,
 * with a fixed set of principal extensions first and the image, video, audio and other extensions
 * after them, sorted by name. The constructor fills the static extension lists, gives
 * TotalRecovery.selectedFileTypes a new empty list, calls loadItems to build displayItems, and
 * then sizes checkedStates to match. getView binds each row's labels, icon and checkbox. A
 * checkbox click updates both checkedStates and the shared selection list. The static fields are
 * shared by every instance, and each new adapter rebuilds them.
 */
package com.obradex.hexamobrecoverylite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class FileTypeAdapter extends BaseAdapter {
	/**
	 * Holds the four category lists joined in the order image, video, audio, other. Entries that
	 * appear in more than one category, such as mod or ts, are kept once per category.
	 */
	static ArrayList<String> allExtensions;
	static ArrayList<String> videoExtensions;
	static ArrayList<String> imageExtensions;
	static ArrayList<String> audioExtensions;
	static ArrayList<String> otherExtensions;

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Holds the principal items first, then every item from sortedItems. A row's position in the
	 * list is its index here and in checkedStates.
	 */
	public static ArrayList<FileTypeItem> displayItems;
	public static ArrayList<FileTypeItem> sortedItems = null;

	/**
	 * An inner, non-static class, so each item needs an enclosing adapter instance. The shown code
	 * always sets count to 0.
	 */
	public class FileTypeItem {
		String name = null;
		String group = null;
		int count = 0;

		public String getName() {
			return name;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public void setName(String fileName) {
			this.name = fileName;
		}

		public String getGroup() {
			return group;
		}

		public void setGroup(String group) {
			this.group = group;
		}
	}

	static ArrayList<String> principalExtensions = null;

	/**
	 * None of these names appear in the category arrays, so each principal extension gets exactly
	 * one row.
	 */
	static String[] principalExtensionArray = { "jpg", "png", "gif", "3gp",
			"avi", "wmv", "mp4", "mov", "mp3", "ogg", "wav", "pdf", "zip",
			"rar", "doc", "docx", "xls", "xlsx" };

	/**
	 * Every entry, repeats included, becomes its own row. The repeated sdr here shows up as two
	 * identical rows.
	 */
	static String[] imageExtensionArray = { "bmp", "psd", "xcf", "tif", "ico",
			"svg", "abm", "afx", "arw", "cpt", "dcm", "dds", "dib", "dng",
			"dpx", "dt2", "hdp", "ipx", "itc2jp2", "jpeg", "jps", "jpx", "max",
			"3dmax", "mng", "nef", "pictclipping", "ppm", "sdr", "psp",
			"pspbrush", "pspimage", "pvr", "rw2", "sdr", "skm", "srf", "tga",
			"thm", "wb1", "wbc", "wbd", "wbz" };

	static String[] videoExtensionArray = { "3g2", "3gpaepx", "ale", "asf",
			"asx", "avp", "avs", "bdm", "bik", "bsf", "camproj", "cpi", "divx",
			"dmsm", "dream", "dvdmedia", "dzm", "dzp", "edl", "f4v", "fbr",
			"fcproject", "flv", "hdmov", "imovieproj", "m2p", "m4v", "mkv",
			"mod", "moi", "mpeg", "mpg", "mts", "mxf", "ogv", "pds", "prproj",
			"psh", "r3d", "rcproject", "rm", "rmvb", "scm", "smil", "sqz",
			"srt", "stx", "swf", "swi", "tix", "trp", "ts", "veg", "vf", "vob" };

	static String[] audioExtensionArray = { "aa", "aa3", "acd", "acd_zip",
			"au", "arm", "acm", "afc", "aif", "als", "amr", "amxd", "ape",
			"at3", "caf", "cda", "cpr", "dcf", "dmsa", "dmse", "dss", "emp",
			"emx", "flac", "gpx", "iff", "kpl", "m3u", "m3u8", "m4a", "m4b",
			"m4r", "mid", "midi", "mod", "mpa", "nki", "nra", "omf", "pcast",
			"pls", "ptf", "ra", "ram", "rns", "rx2", "seq", "sib", "snd",
			"vpm", "wma" };

	/**
	 * Also holds repeats: wps appears twice, svg also appears in the image array, and ts also
	 * appears in the video array. Each copy becomes a separate row.
	 */
	static String[] otherExtensionArray = { "html", "htm", "abw", "bib", "eml",
			"fdx", "lit", "lst", "odt", "sig", "tex", "wps", "wpt", "yml",
			"msg", "pages", "rtf", "txt", "wpd", "wps", "nb", "numbers", "ods",
			"qpw", "sdc", "wks", "xltm", "xltx", "xlr", "pps", "ppt", "pptx",
			"epub", "csv", "xslt", "xsl", "xfdf", "wb3", "vdx", "tpz", "qvw",
			"ppsx", "pptm", "pdx", "odp", "mpx", "mpp", "enex", "ics", "icz",
			"323", "uls", "mml", "asc", "text", "diff", "pot", "rtx", "ts",
			"phps", "tsv", "boo", "hpp", "hxx", "hh", "cpp", "cxx", "h", "htc",
			"csh", "c", "d", "hs", "java", "lhs", "moc", "p", "pas", "gcd",
			"etx", "tcl", "ltx", "sty", "cls", "vcs", "vcf", "azw", "azw1",
			"tar", "gz", "7z", "ace", "apk", "odd", "odg", "sqlite", "db",
			"db2", "dbf", "mdb", "htmls", "vdata", "dxf", "dwg", "fh10", "fh",
			"cdr", "ai", "fxg", "svg", "ait", "emf", "pct", "fla", "pict",
			"pcx", "raw", "pbm", "exe", "iso" };

	/**
	 * The order of steps matters here. The category lists must exist before loadItems reads them,
	 * and checkedStates can only be sized once displayItems has been built.
	 */
	public FileTypeAdapter(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Any earlier selection is discarded, which matches checkedStates starting with every
		// entry false.
		TotalRecovery.selectedFileTypes = new ArrayList<String>();
		imageExtensions = new ArrayList<String>(
				Arrays.asList(imageExtensionArray));
		videoExtensions = new ArrayList<String>(
				Arrays.asList(videoExtensionArray));
		audioExtensions = new ArrayList<String>(
				Arrays.asList(audioExtensionArray));
		otherExtensions = new ArrayList<String>(
				Arrays.asList(otherExtensionArray));

		principalExtensions = new ArrayList<String>(
				Arrays.asList(principalExtensionArray));

		allExtensions = new ArrayList<String>();
		allExtensions.addAll(imageExtensions);
		allExtensions.addAll(videoExtensions);
		allExtensions.addAll(audioExtensions);
		allExtensions.addAll(otherExtensions);

		loadItems();
		checkedStates = new boolean[displayItems.size()];
	}

	/**
	 * Builds fresh lists on every call. It creates one item per category extension, tagged with
	 * its group label, sorts those items by name, and then puts the principal items in front of
	 * them. Any exception is swallowed, which would leave the lists only partly filled.
	 */
	public void loadItems() {
		displayItems = null;
		displayItems = new ArrayList<FileTypeItem>();

		sortedItems = null;
		sortedItems = new ArrayList<FileTypeItem>();

		try {

			// Create Sortable Image Extension List

			for (int nFile = 0; nFile < imageExtensions.size(); nFile++) {
				FileTypeItem tmpFound = new FileTypeItem();
				tmpFound.setName(imageExtensions.get(nFile));
				tmpFound.setGroup("Imagen"); // Image
				tmpFound.setCount(0);
				sortedItems.add(tmpFound);
			}

			// Create Sortable Video Extension List

			for (int nFile = 0; nFile < videoExtensions.size(); nFile++) {
				FileTypeItem tmpFound = new FileTypeItem();
				tmpFound.setName(videoExtensions.get(nFile));
				tmpFound.setGroup("Video");// Video
				tmpFound.setCount(0);
				sortedItems.add(tmpFound);
			}

			// Create Sortable Audio Extension List

			for (int nFile = 0; nFile < audioExtensions.size(); nFile++) {
				FileTypeItem tmpFound = new FileTypeItem();
				tmpFound.setName(audioExtensions.get(nFile));
				tmpFound.setGroup("Audio");// Audio
				tmpFound.setCount(0);
				sortedItems.add(tmpFound);
			}

			// Create Sortable Other Extension List

			for (int nFile = 0; nFile < otherExtensions.size(); nFile++) {
				FileTypeItem tmpFound = new FileTypeItem();
				tmpFound.setName(otherExtensions.get(nFile));
				tmpFound.setGroup("Altres");// Other - Altres
				tmpFound.setCount(0);
				sortedItems.add(tmpFound);
			}

			// Sort the extensions

			Collections.sort(sortedItems, new Comparator() {
				// compare
				public int compareItems(FileTypeItem item1, FileTypeItem item2) {
					return item1.getName().compareTo(item2.getName());
				}

				@Override
				public int compare(Object object1, Object object2) {
					return compareItems((FileTypeItem) object1,
							(FileTypeItem) object2);
				}
			});

			// Principal items are not sorted; they keep their array order and all get the group
			// Principals.
			for (int nFile = 0; nFile < principalExtensions.size(); nFile++) {
				FileTypeItem tmpFound = new FileTypeItem();
				tmpFound.setName(principalExtensions.get(nFile));
				tmpFound.setGroup("Principals"); // Principals
				tmpFound.setCount(0);
				displayItems.add(tmpFound);
			}

			for (int nFile = 0; nFile < sortedItems.size(); nFile++) {
				displayItems.add(sortedItems.get(nFile));
			}

		} catch (Exception e) {
		}
	}

	@Override
	public int getCount() {
		return displayItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as an Integer, not the FileTypeItem at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView when one is given and takes its cached child views from the ViewHolder
	 * tag. Every field is rebound on each call, because a recycled view still shows the values of
	 * the row it last displayed.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.dialogtipusitem, null);

			holder.icon = (ImageView) convertView.findViewById(R.id.iconlist);
			holder.typeText = (TextView) convertView.findViewById(R.id.tipustext);
			holder.summaryText = (TextView) convertView.findViewById(R.id.resumentext);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.bcheck);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.summaryText.setText(displayItems.get(position).getGroup());
		holder.typeText.setText(displayItems.get(position).getName());

		// Branches are tested in order, and each one checks the group first and then specific
		// names. Principal items have the group Principals, so only the name lists decide their
		// icon. For example, jpg gets the image icon, mp3 gets the audio icon, and pdf falls into
		// the fourth branch. Because video is tested before audio, asf gets the video icon.
		if (displayItems.get(position).getGroup().equalsIgnoreCase("imagen") ||
			displayItems.get(position).getName().equalsIgnoreCase("jpg") ||
			displayItems.get(position).getName().equalsIgnoreCase("jpeg") ||
			displayItems.get(position).getName().equalsIgnoreCase("png") ||
			displayItems.get(position).getName().equalsIgnoreCase("bmp") ||
			displayItems.get(position).getName().equalsIgnoreCase("psd") ||
			displayItems.get(position).getName().equalsIgnoreCase("xcf") ||
			displayItems.get(position).getName().equalsIgnoreCase("wmf") ||
			displayItems.get(position).getName().equalsIgnoreCase("jng") ||
			displayItems.get(position).getName().equalsIgnoreCase("tif") ||
			displayItems.get(position).getName().equalsIgnoreCase("x3f") ||
			displayItems.get(position).getName().equalsIgnoreCase("gif") ||
			displayItems.get(position).getName().equalsIgnoreCase("tiff")) {

			holder.icon.setImageResource(R.drawable.tipusimagegeneric);
		} else if (displayItems.get(position).getGroup().equalsIgnoreCase("video") ||
				displayItems.get(position).getName().equalsIgnoreCase("3gp") ||
				displayItems.get(position).getName().equalsIgnoreCase("3g2") || 
				displayItems.get(position).getName().equalsIgnoreCase("avi") ||
				displayItems.get(position).getName().equalsIgnoreCase("mp4") ||
				displayItems.get(position).getName().equalsIgnoreCase("flv") ||
				displayItems.get(position).getName().equalsIgnoreCase("mkv") ||
				displayItems.get(position).getName().equalsIgnoreCase("mov") ||
				displayItems.get(position).getName().equalsIgnoreCase("mpg") ||
				displayItems.get(position).getName().equalsIgnoreCase("wmv") ||
				displayItems.get(position).getName().equalsIgnoreCase("asf") ||
				displayItems.get(position).getName().equalsIgnoreCase("riff")) {

			holder.icon.setImageResource(R.drawable.tipusvideogeneric);
		} else if (displayItems.get(position).getGroup().equalsIgnoreCase("audio") || 
				displayItems.get(position).getName().equalsIgnoreCase("mp3") ||
				displayItems.get(position).getName().equalsIgnoreCase("wav") ||
				displayItems.get(position).getName().equalsIgnoreCase("ogg") ||
				displayItems.get(position).getName().equalsIgnoreCase("ogm") ||
				displayItems.get(position).getName().equalsIgnoreCase("asf") ||
				displayItems.get(position).getName().equalsIgnoreCase("wma")) {
			holder.icon.setImageResource(R.drawable.tipusaudiogeneric);
		} else if (displayItems.get(position).getGroup().equalsIgnoreCase("altres") ||
				displayItems.get(position).getName().equalsIgnoreCase("ai") ||
				displayItems.get(position).getName().equalsIgnoreCase("indd") ||
				displayItems.get(position).getName().equalsIgnoreCase("psd") ||
				displayItems.get(position).getName().equalsIgnoreCase("apk") ||
				displayItems.get(position).getName().equalsIgnoreCase("zip") ||
				displayItems.get(position).getName().equalsIgnoreCase("rar") ||
				displayItems.get(position).getName().equalsIgnoreCase("gz") ||
				displayItems.get(position).getName().equalsIgnoreCase("tar") ||
				displayItems.get(position).getName().equalsIgnoreCase("eps") ||
				displayItems.get(position).getName().equalsIgnoreCase("cdr") ||
				displayItems.get(position).getName().equalsIgnoreCase("dwg") ||
				displayItems.get(position).getName().equalsIgnoreCase("dxf") ||
				displayItems.get(position).getName().equalsIgnoreCase("doc") ||
				displayItems.get(position).getName().equalsIgnoreCase("docx") ||
				displayItems.get(position).getName().equalsIgnoreCase("xls") ||
				displayItems.get(position).getName().equalsIgnoreCase("xlsx") ||
				displayItems.get(position).getName().equalsIgnoreCase("ppt") ||
				displayItems.get(position).getName().equalsIgnoreCase("pptx") ||
				displayItems.get(position).getName().equalsIgnoreCase("mpp") ||
				displayItems.get(position).getName().equalsIgnoreCase("odt") ||
				displayItems.get(position).getName().equalsIgnoreCase("ott") ||
				displayItems.get(position).getName().equalsIgnoreCase("sxw") ||
				displayItems.get(position).getName().equalsIgnoreCase("stw") ||
				displayItems.get(position).getName().equalsIgnoreCase("pdf") ||
				displayItems.get(position).getName().equalsIgnoreCase("txt")) {

			holder.icon.setImageResource(R.drawable.tipusnpi);
		} else {
			// Names that match no branch get the same drawable as the fourth branch.
			holder.icon.setImageResource(R.drawable.tipusnpi);
		}

		// Sets the checkbox state explicitly from checkedStates, so a recycled checkbox does not
		// carry over the tick from an earlier row.
		holder.checkBox.setTag(Integer.valueOf(position));
		if (checkedStates[position] == true)
			holder.checkBox.setChecked(true);
		else
			holder.checkBox.setChecked(false);

		// A new listener replaces the old one on each bind, capturing this position and holder.
		// Android toggles the checkbox before onClick runs, so isChecked already holds the new
		// state. If a name fills two rows, such as sdr, ticking both adds it to the list twice.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (holder.checkBox.isChecked()) {
					holder.checkBox.setChecked(true);
					checkedStates[position] = true;
					TotalRecovery.selectedFileTypes.add(displayItems
							.get(position).getName());
				} else {
					checkedStates[position] = false;
					holder.checkBox.setChecked(false);
					// List.remove(Object) removes only the first matching entry, and the contains
					// check means an absent name is skipped.
					if (TotalRecovery.selectedFileTypes.contains(displayItems
							.get(position).getName()))
						TotalRecovery.selectedFileTypes.remove(displayItems
								.get(position).getName());
				}
			}
		});
		return convertView;
	}

	/**
	 * Indexed by display position. Its length is fixed in the constructor to the size of
	 * displayItems at that moment.
	 */
	boolean[] checkedStates;

	/**
	 * Caches the row's child views after the first inflate, so later binds skip findViewById. It
	 * is stored as the row's tag.
	 */
	class ViewHolder {
		private ImageView icon;
		private TextView typeText;
		private TextView summaryText;
		CheckBox checkBox = null;
	}
}
