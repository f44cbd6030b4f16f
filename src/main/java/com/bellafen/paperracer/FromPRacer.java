package com.bellafen.paperracer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** JNI assisted functions that PRacer can call */
public class FromPRacer {

	//
	// Vars
	//
	
	/// Request codes for startActivityForResult()
	public static final int PICTURE_REQUEST = 3147;
	public static final int SHOW_BROWSER   = 3148;
	
	// This is list of current IDs and their product types
	static final String[] productIDs = new String[] {
		// Set 1
		"com.bellafen.paperracer.basemaps",
	};
	
	/// Vector with the running native threads 
	public static java.util.Vector<NativeThread> mThreads = new java.util.Vector<NativeThread>();
	

	//
	// Functions
	//

	/// Interrupts and forgets all native threads 
	public static void killThreads() {		
		// Interrupt only signals each thread; threads blocked inside native code keep running
		// until the native side checks for it. Clearing afterwards drops every reference, so later
		// calls cannot reach these threads.
		for (NativeThread t : mThreads)
			t.interrupt();
		mThreads.clear();
	}
	
	/// Called by native code aquiring additional thread
	public static void createThread(int index) {
		// The index argument is not used; every call adds one more thread, and the thread order in
		// mThreads follows call order, not index.
		NativeThread t = new NativeThread();
		// Daemon threads do not keep the VM alive, so a thread still looping in native code cannot
		// block process exit.
		t.setDaemon(true);
		// The thread is started before it is recorded, so a killThreads running on another thread
		// in between would miss it.
		t.start();
		mThreads.add(t);
	}
	

	/** called from GL renderer */
	public static void GL_MakeCurrent() {
		// The surface can be null before the GL view exists or after it is torn down; the renderer
		// call then does nothing.
		if (Main.glSurface!=null)
			Main.glSurface.makeCurrent();
	}

	/** called from GL renderer */
	public static void GL_SwapBuffer() {
		if (Main.glSurface!=null)
			Main.glSurface.swapBuffers();
	}

	public static void initEGL() {
	}

	
	/** 	
	 * @param _channelConfig 1=mono 2=stereo
	 */
	public static int initAudio(int _sampleRate, int _channelConfig, int _format, int _bufSize) {
		
		// Logs the raw engine arguments; the returned value from AudioPlay.initialize goes straight back
		// to native code.
		Log.v("FromPRacer", "initAudio("+_sampleRate+"Hz "+_channelConfig+" channels "+_bufSize+"b buffer, fmt "+_format);
		return AudioPlay.initialize(_sampleRate, _channelConfig, _format, _bufSize);
	}

	public static void startAudio(boolean playing) {
		
		Log.v("FromPRacer", "startAudio()");
		// One entry point for both directions: true resumes playback, false pauses it.
		if (playing)
			 AudioPlay.start();
		else AudioPlay.stop();
	}

	public static void shutdownAudio() {
		
		Log.v("FromPRacer", "shutdownAudio()");
		AudioPlay.release();
	}

	
	/** map was finished
	 * 
	 * @param map Name of the map
	 * @param mapTime The run time of this run
	 */
	public static void sendMapTime (String map, int mapTime) {
		OFeint.submitScore(map,mapTime);		
	}

	/** user reached certain achivements. Will get called with one achievement string per call. */
	public static void reportAchievement(String name) {
		OFeint.unlockAchievement(name);
	}

	/** Passes the detail setting chosen by the engine on to Main. */
	public static void reportDetailSettings(int detailLevel) {		
		Main.setDetailLevel(detailLevel);
	}	


	/** PRacer requests the highscore. 
	 * @param map Name of the map
	 */
	public static void requestHighscore(String map) {
		OFeint.fetchHighscore(map);
	}

	
	/** Resetting achievements is not supported; tells the user and answers the engine. */
	public static void resetAchievements() {
		// The engine still waits for an answer, so a response of 0 is always sent right after the
		// toast.
		Toast.makeText(Main.instance, "Reset of Open Feint data not yet possible.", Toast.LENGTH_SHORT).show();
		ToPRacer.resetAchievementsResponse(0);
	}	

	/** user requests to show leaderboard */
	public static void showLeaderboard(String map) {
		OFeint.showLeaderboard(map);
	}
		
	/** Game wants to save image to photo album. Only the bare file name of the path is used. */
	public static void saveImageToPhotoAlbum(int[] pixel,int width,int height,String _path)
	{
		Log.v("FromPRacer", "saveImageToPhotoAlbum: "+_path);
		
		// remove filepath and file ending, we only for name of file
		int s=_path.lastIndexOf('/');
		// Both searches use the last occurrence. For "/a/b/shot.tmp" s is 4 and l is 11, giving
		// "shot". With no dot, l becomes the length, so "/a/b/shot" also gives "shot".
		int l=_path.lastIndexOf('.');
		// A dot before the last slash, as in "/a.b/shot", is in a folder name: the whole name is kept.
		if(l==-1 || l<s) l= _path.length();
		
		String name;
		try
		{
			// build up real filename
			name = _path.substring(s+1,l); // +1 to avoid '/' at the start of name itself
			Log.v("FromPRacer", "s="+s+" l="+l+" =>name="+name );
			
			// build bitmap from pixels and write out as PNG 
			Bitmap bmp = Bitmap.createBitmap (pixel, width, height, Bitmap.Config.ARGB_8888);
							
			// create directory & file
			File file;
			File root = android.os.Environment.getExternalStoragePublicDirectory(
	                android.os.Environment.DIRECTORY_PICTURES);
			File dir = new File(root, "Paper Racer");
			
			// The fallback to the bare Pictures folder only happens when the subfolder is missing
			// and cannot be made. An existing subfolder is always used.
			if(!dir.exists())
				if(dir.mkdirs())
					file = new File(dir, name+".png");
				else {
					Log.d("PRacer", "failed to create directory");
					// OK, lets use directory without own subfolder
					root = android.os.Environment.getExternalStoragePublicDirectory(
			                android.os.Environment.DIRECTORY_PICTURES);
					file = new File(root, name+".png");
				}
			else
				file = new File(dir, name+".png");			
			
			// create streams
			FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
			
			// write image
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			
			// notify the android media scanner
						MediaScannerConnection.scanFile(Main.instance, 
								new String[] { file.toString() }, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									// The scan makes the new PNG show up in the gallery; the
									// callback only logs the result.
									@Override
									public void onScanCompleted(String path, Uri uri) {
										Log.i("ExternalStorage", "Scanned " + path + ":");
										Log.i("ExternalStorage", "-> uri=" + uri);
									}
						});						
		}
		catch (Exception e)
		{
			// Every failure here, from the name, the bitmap, the file or the stream, is only
			// printed. The caller gets no result in any case.
			e.printStackTrace();
		}
	} // saveImageToPhotoAlbum
     


	/** show dialog asking if to download additional data 
	 * @param dataRequired ammount of data in Megabytes that will need to be downloaded
	 * if user wants to continue. */
	public static void requestDownloadPermission (int dataRequired) {
		// Only German gets German text; every other language falls back to English.
		boolean english = java.util.Locale.getDefault().getLanguage().compareTo("de")!=0;
		
		// check if network connected
		if(OFeint.isOnline())
		{			
			Main.errorMessage = english ?
			"Paper Racer needs to download around "+dataRequired+"MB additional data.\nYou should use a WLAN connection for that.\nDo you want to start the download now?"
			:"Paper Racer muss etwa "+dataRequired+"MB Daten herunterladen.\nDafür sollte eine WLAN Verbindung genutzt werden.\nSoll der Download jetzt gestartet werden?";
			// Both branches use dialog 3; only the message text in Main.errorMessage tells the two
			// cases apart.
			Main.instance.showDialog(3);
		}
		else 
		{			
			Main.errorMessage = english ?
			"Paper Racer needs to download around "+dataRequired+"MB additional data.\nYou need an active network connection for that (WLAN recommended).\nUntil then only the Demo Maps will be available."
			:"Paper Racer muss etwa "+dataRequired+"MB Daten herunterladen.\nDafür wird eine Netzwerkverbindung benötigt (WLAN empfohlen).\nSolange sind weiterhin nur die Demo Karten verfügbar.";
			Main.instance.showDialog(3);
		}
	}	
	
	/** Do async purchase of an item. The result is reported through ToPRacer.reportPurchaseResult().
	 * 
	 * @param index Index into productIDs
	 * @param name Name of the item in the engine's language
	 * */
	public static void startPurchase(final int index, final String name) {
		// Each early exit sends exactly one reportPurchaseResult, so the engine never waits on a
		// purchase that was not sent.
		if(!OFeint.isOnline())
		{								
			Toast.makeText(Main.instance, "You are Offline.", Toast.LENGTH_SHORT).show();
			ToPRacer.reportPurchaseResult(ToPRacer.PurchaseResult.PURCHASE_RETRYLATER,null, null, null);
			return;
		}
		if (!BillingService.checkBillingSupported()) {            
            Toast.makeText(Main.instance, "Billing not supported.", Toast.LENGTH_SHORT).show();
            ToPRacer.reportPurchaseResult(ToPRacer.PurchaseResult.PURCHASE_RETRYLATER,null, null, null);
            return;
        }
		// The range check comes after the network and billing checks, so a bad index while offline
		// is reported as RETRYLATER rather than ERROR.
		if(index<0 || index>=productIDs.length) {
			Toast.makeText(Main.instance, "Invalid item ID.", Toast.LENGTH_SHORT).show();
			ToPRacer.reportPurchaseResult(ToPRacer.PurchaseResult.PURCHASE_ERROR,null, null, null);
			return;
		}
		// send purchase request
		if (!BillingService.requestPurchase(productIDs[index])) {
            // On success nothing is reported here; the result arrives later through the billing
            // flow.
            Toast.makeText(Main.instance, "Failed to connect Android Market.", Toast.LENGTH_SHORT).show();
            ToPRacer.reportPurchaseResult(ToPRacer.PurchaseResult.PURCHASE_RETRYLATER,null, null, null);
        }	
	}
	
	/** Restore purchases from Android Market */	
	public static void restorePurchases() {
		Log.d("FromPRacer", "restorePurchases()");
		
		// make sure we have network		
		if(!OFeint.isOnline())
		{			
			// Unlike startPurchase, the offline case shows no toast.
			ToPRacer.reportPurchaseResult(ToPRacer.PurchaseResult.PURCHASE_RETRYLATER,null,null,null);
			return;					
		}		
		
		if (!BillingService.checkBillingSupported()) {            
            Toast.makeText(Main.instance, "Billing not supported.", Toast.LENGTH_SHORT).show();
            ToPRacer.reportPurchaseResult(ToPRacer.PurchaseResult.PURCHASE_RETRYLATER,null,null,null);
            return;
        }						
		// A true return means the request was sent; its outcome is reported asynchronously.
		if (!BillingService.restoreTransactions()) {
            Toast.makeText(Main.instance, "Failed to connect Android Market.", Toast.LENGTH_SHORT).show();
            ToPRacer.reportPurchaseResult(ToPRacer.PurchaseResult.PURCHASE_RETRYLATER,null,null,null);
        }
	}
	
	/** PRacer wants to load a picture from photo album or camera
	 * @param fromGallery true if from gallery, else to use camera */
	public static void takePhoto(boolean fromGallery) {
		Intent i = null;
		if(fromGallery) {			    
		    Log.v("FromPRacer", "pickPicture"); 
			// The gallery path sets no output file and leaves Main.cameraUri unchanged.
			i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else {
		    Log.v("FromPRacer", "takePhoto"); 
		    i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);		    

		    File dir = null;
		    
		    // External Pictures storage is used only when mounted; otherwise the app's own storage
		    // directory is used.
		    if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
                
                File root = android.os.Environment.getExternalStoragePublicDirectory(
                                android.os.Environment.DIRECTORY_PICTURES);
                
                dir = new File(root, "Paper Racer");

                if (!dir.exists())
                    if (!dir.mkdirs()) {
                        Log.d("FromPRacer", "failed to create directory");
                        dir = android.os.Environment.getExternalStoragePublicDirectory(
                                        android.os.Environment.DIRECTORY_PICTURES);
                    }
		    } else {
		        Log.d("FromPRacer", "using internal directory for image storage"); 		        
		        dir = Main.storageDir;		        
		    }
		    		
		    // This can only be reached when Main.storageDir is null, because the external branch
		    // always assigns a directory.
		    if(dir==null) {
		        Log.e("PRacer","Failed to figure out directory to take pictures.");
		        Toast.makeText(Main.instance, "Failed to take picture", Toast.LENGTH_SHORT).show();
		        ToPRacer.notifyCameraPicture(0,0,0,null);
		        return;
		    }
	        
	        // The millisecond timestamp keeps each capture name unique, as in
	        // pracer-snap1300000000000.jpg.
	        File file = new File(dir, "pracer-snap"+System.currentTimeMillis()+".jpg");

            try 
            {
                if(!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
            }
            catch (IOException exc) {
                Log.e("FromPRacer","Could not create file: "+exc.getMessage());
                Toast.makeText(Main.instance, "Failed to take picture", Toast.LENGTH_SHORT).show();
                ToPRacer.notifyCameraPicture(0,0,0,null);
                return;
            }		    		    
		    
            i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
            
		    // The camera returns no URI of its own when EXTRA_OUTPUT is set, so the result handler
		    // needs this stored URI to locate the image.
		    Main.cameraUri = Uri.fromFile(file);
		}
		// Any failure to start the activity answers notifyCameraPicture with zeros and null, so
		// the engine is never left waiting.
		try { Main.instance.startActivityForResult(i, PICTURE_REQUEST); }
		catch(ActivityNotFoundException exc) {
		    Log.e("FromPRacer","Failed to start intend for takePhoto()");
		    Toast.makeText(Main.instance, "Failed to take picture", Toast.LENGTH_SHORT).show();
		    ToPRacer.notifyCameraPicture(0,0,0,null);
		}
	}		

	/** Send browser to URL
	 * @param url url to show */
	public static void showBrowser(String url) {
		Log.v("FromPRacer", "showBrowser");
		
		// start web browser
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting it for a result lets SHOW_BROWSER mark the return; when no browser exists, the
		// closed notice is sent at once instead.
		try { Main.instance.startActivityForResult(i, SHOW_BROWSER); }
		catch(ActivityNotFoundException exc) {
		    Log.e("FromPRacer","Failed to start intend for showBrowser() with url :"+url);
		    ToPRacer.notifyBrowserClosed();
		}
	}

	/** Paper Racer asks user if he like to finish Paper Racer. */
	public static void showCloseDialog() {
		Main.instance.showDialog(0);		
	}	
	
	/** Please show crucial error to user */
	public static void showErrorDialog(String msg, boolean shouldTerminate) {
		// The message must be set before showDialog, since the dialog reads Main.errorMessage.
		// Dialog 2 is the terminating variant and dialog 1 the continuing one.
		Main.errorMessage = msg;
		if(shouldTerminate)
			Main.instance.showDialog(2);
		else
			Main.instance.showDialog(1);
	}			

} // FromPRacer
