package com.zendezo.language.arb.pack;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves the packed language audio and font files.
 */
public class LanguagePackProvider extends ContentProvider {
	private static final String tag = "LanguagePackProvider";

	private static final String audioFileName = "arb_ver2.mp3";// Dest file name
	private static final String fontFileName  = "font_sans_ver1.ttf";// Dest file name
	
	private static final String zipPrefix     = "zip_";// Prefix Compressed Data
	
	/**
	 * Returns false only when the chosen package is found with versionCode 45 or lower, so 46
	 * passes. Any lookup failure, including the package being absent, leaves the result true.
	 */
	private static boolean isUpToDate(Context context) {
		// SlideIT versions up to and including this one are too old for this app
		// If version is not enough, then show an update dialog
		final int minimum_slideit_version = 45;
		
		boolean isEnterprise = false;		
		try {
			PackageManager pm = context.getPackageManager();
			// Check whether SlideIT Enterprise is installed 
			List<ApplicationInfo> packages = pm.getInstalledApplications(0);
			if (packages != null && packages.size() > 0) {
				// There is no break, so any matching entry marks the enterprise edition. The name
				// match ignores case.
				for(int x=0,to=packages.size();x<to;x++) {
					ApplicationInfo ai = packages.get(x);
					if (ai != null) {
						String pkg = ai.packageName;
						if (!TextUtils.isEmpty(pkg) && pkg.equalsIgnoreCase("com.zendezo.slideit")) {
							isEnterprise = true;
						}
					}
				}
			}			
		} catch (Exception e) {}	

		try {
			PackageManager pm = context.getPackageManager();
			// Check the version of the installed SlideIT edition
			String package_name = isEnterprise ? "com.zendezo.slideit" : "com.zendezo.slideit.vt.lite";
			PackageInfo pi = pm.getPackageInfo(package_name, 0);
			if (pi != null && pi.versionCode <= minimum_slideit_version) {
				return false;
			}
		} catch (Exception e) {}
		
		return true;
	}
	
	private boolean useFont = false;

	private final static String fontSegment = "font";
	private final static String dataSegment = "data";

	/**
	 * Answers with the destination file name, not a MIME type: the font name only for an exact
	 * "font" segment, and the audio name for anything else, including a null segment.
	 */
	@Override
	public String getType(Uri uri) {
		String pathSegment = uri.getLastPathSegment(); 
        if (!TextUtils.isEmpty(pathSegment)) {
        	if (pathSegment.equals(fontSegment)) {
            	return fontFileName;
            }
        }
		return audioFileName;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		ParcelFileDescriptor parcelFileDescriptor = null;
        try {
        	// Requests are serialised because they share useFont and write the same files, so
        	// concurrent calls would overwrite each other's copies.
        	synchronized(this) {
        		String assetName = null;
	        	// Obtain last path segment from Uri, specifies whether font or audio was requested
	        	String pathSegment = uri.getLastPathSegment(); 
		        // Any segment starting with "data" selects audio, while the font needs an exact
		        // "font".
		        if (!TextUtils.isEmpty(pathSegment) && pathSegment.startsWith(dataSegment)) {
		        	assetName = zipPrefix + audioFileName;
		        	useFont = false;
		        	// Before loading audio, check if SlideIT is installed and compatible
		        	if (!isUpToDate(getContext())) {
						// If SlideIT not installed, or not compatible, 
		        		// then show dialog asking user to update/install SlideIT
		        		Intent intent = new Intent(getContext(), PopupUpdate.class);
		        		// Required because the provider's context is not an Activity.
		        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		intent.putExtra("com.zendezo.language.viewpopup", R.layout.viewalert_update);
		        		getContext().startActivity(intent);
						return null;
					}        	
		        }  else if (!TextUtils.isEmpty(pathSegment) && pathSegment.equals(fontSegment)) {
		        	assetName = fontFileName;
		        	useFont = true;
		        } else {
		        	// Unknown request: show the update dialog
		        	Intent intent = new Intent(getContext(), PopupUpdate.class);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	intent.putExtra("com.zendezo.language.viewpopup", R.layout.viewalert_update);
		        	getContext().startActivity(intent);
		        	return null;
		        }
		        
				AssetManager assetManager = getContext().getAssets();		
				// getDir creates the folder if it is missing.
				String baseFolder = getContext().getDir("databases", Context.MODE_PRIVATE).getPath() + "/";
				String fileName   = baseFolder + assetName;
		
				// Copy given data resource to destination
				if (copyFile(assetManager.open(assetName), fileName )) {
					// Extract the compressed audio pack, if present
					extractPack(baseFolder);
					
					File servedFile = useFont ? new File(baseFolder + fontFileName) : new File(baseFolder + audioFileName);
					// If extraction produced no audio file, this throws and the method returns
					// null.
					parcelFileDescriptor = ParcelFileDescriptor.open(servedFile, ParcelFileDescriptor.MODE_READ_ONLY);
		        }
        	}
		} catch (IOException e) {
            Log.e(tag, "Failed open file " + e.getMessage());
        } catch (Exception e) {
            Log.e(tag, "Failed open file " + e.getMessage());
        }
        return parcelFileDescriptor;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		try {
			synchronized (this) {
				String pathSegment = uri.getLastPathSegment(); 
				String destFileName = audioFileName;
				if (!TextUtils.isEmpty(pathSegment)) {
					if (pathSegment.equals(fontSegment)) {
						destFileName = fontFileName;
					}
				}
				
				String baseFolder = getContext().getDir("databases", Context.MODE_PRIVATE).getPath() + "/";
				String fileName   = baseFolder + destFileName;
				File file = new File(fileName);
				if (file.exists()) {
					file.delete();
				}
			}
			// Returns 0 whether or not a file existed, and -1 only on an exception.
			return 0;
		} catch (Exception e) {
            Log.e(tag, "Failed delete " + e.getMessage());
			return -1;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private static boolean copyFile(InputStream sourceFile, String destFile) {
		try (sourceFile; OutputStream out = new FileOutputStream(destFile, false)) {
			byte[] buf = new byte[512];
			int len;
			while ((len = sourceFile.read(buf)) > 0) {
			  out.write(buf, 0, len);
			}
			
			out.flush();
			return true;
		} catch (IOException ioe) {
            Log.e(tag, "Failed copyFile " + ioe.getMessage());
			return false;
		} catch (Exception ioe) {
            Log.e(tag, "Failed copyFile " + ioe.getMessage());
			return false;
		}
	}

	/**
	 * Unpacks entry arb_ver2.mp3 from zip_arb_ver2.mp3 into the same folder. When the archive is
	 * absent nothing changes; when it opens but extraction fails, the audio file is removed so that
	 * no partial or stale copy is served. The finally block closes the archive and deletes it.
	 */
	private static void extractPack(String dataBaseFolder) {
		InputStream is = null;
		OutputStream out = null;
		ZipFile zipFile = null;
		try {
			String zipFileName = zipPrefix + audioFileName;
			String zipAudioFileName = dataBaseFolder + zipFileName;
			
			zipFile = new ZipFile(zipAudioFileName);
			ZipEntry entry = zipFile.getEntry(audioFileName);
			is = zipFile.getInputStream(entry);
			
			out = new FileOutputStream(dataBaseFolder + audioFileName);
			
			byte[] buf = new byte[512];
			int len;
			while ((len = is.read(buf)) > 0) {
			  out.write(buf, 0, len);
			}
			
			out.flush();
		} catch (Exception e) {
			if (zipFile != null) new File(dataBaseFolder + audioFileName).delete();
		} finally {
			// Close streams and archive, and delete compressed archive
			try {
				if (out != null) out.close();
				if (is != null) is.close();
				if (zipFile != null) zipFile.close();
				String zipFileName = zipPrefix + audioFileName;
				new File(dataBaseFolder + zipFileName).delete();
			} catch (Exception exc) {
			}
		}
	}
}
