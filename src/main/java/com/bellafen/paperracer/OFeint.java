/*
 * Connects the racing engine to the OpenFeint game service. Map and achievement names from the
 * engine are looked up by position in parallel arrays to find service IDs, and each request ends
 * in a ToPRacer callback carrying a result or error code. A successful score submission chains
 * into a highscore fetch, so the engine gets the previous best kept in bestTimes and bestRanks
 * together with the new server rank. initialize must run first, since it fills those per-map
 * lists. The static fields currentMapName, mapIndex, useLocalBest and currentLeaderboard carry
 * request state into the asynchronous callbacks, so a second fetch started before the first
 * returns overwrites them.
 */
package com.bellafen.paperracer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OFeint {

	//
	// Inner Class OFDelegate
	//
	
	/** Implement delegates callback */
	public static class OFDelegate extends OpenFeintDelegate {

		@Override
		public void userLoggedIn(CurrentUser user)
		{
			// Hands the logged-in user's ID to the engine as soon as OpenFeint reports the login.
			ToPRacer.reportLoggedIn(user.userID());
		}
	}

	//
	// Vars
	//
	
	private static String[] mapNames = new 
        String[] {
            "EASYGOING",        "PAPERSNAKE",    "SOAPBOXSPEEDWAY",
            "TORNEGDE",         "POWERSLIDE",    "AFTERBURNER", 
            "SPIRABOLIDA",      "SLEDGEHAMMER",  "CROSSFIRE",
            "CROCODILECLAMP",   "TIREGRINDER",   "IRONFIST",
            "VOLCANO",          "DEEPERABYSS",   "RUSTYARROW",
            "STEALBEAST",  
	};	
	
	/**
	 * List view over mapNames, so indexOf gives the position used in leaderboardIds; an unknown
	 * name yields -1, which every caller's range check rejects.
	 */
	private static List mapNameList = Arrays.asList(mapNames);

	/**
	 * Parallel to mapNames: entry i is the leaderboard for map i, and both arrays hold 16 entries.
	 * Its length also sets how many per-map best slots initialize creates.
	 */
	private static String[] leaderboardIds = new 
        String[] {
            "1155097", "1155107", "1155117", 
            "1155127", "1155137", "1155147", 
            "1155157", "1155167", "1155177", 
            "1155187", "1155197", "1155207",
            "1155217", "1155227", "1155237", 
            "1155247",   
	};
	
	/**
	 * Parallel to achievementIds, 17 entries each; the index found for a name selects the ID to
	 * unlock.
	 */
	private static String[] achievementNames = {
		"SET1DONEEASY","SET2DONEEASY","SET3DONEEASY", // 0-2
		"SET1DONEMEDIUM","SET2DONEMEDIUM","SET3DONEMEDIUM", // 3-5
		"SET1DONEHARD","SET2DONEHARD","SET3DONEHARD", // 6-8	
		"SET1WONALL","SET2WONALL","SET3WONALL", // 9-11
		"3TIMESWON","5TIMESWON","WONALL", // 12-14
		"LAPPEDALL",
		"KINGOFDESTRUCTION",
	};
	
	private static List achievementNameList = Arrays.asList(achievementNames);
	
	private static String[] achievementIds = {
		"1643292","1643752","1643762", // 0-2
		"1643772","1643782","1643792", // 3-5
		"1643802","1643812","1643822", // 6-8
		"1643832","1643842","1643852", // 9-11
		"1643862","1643872","1643882", // 12-14
		"1643892",
		"1643902",
	};
	
    /**
     * Map name of the request in flight; the async callbacks read this rather than the method
     * argument.
     */
    protected static String currentMapName = "";
    /**
     * Index of the map in the current highscore fetch, used by the callbacks to index bestTimes
     * and bestRanks; -1 until the first fetch.
     */
    protected static int mapIndex = -1;
    /**
     * Score of the first entry on the last fetched board, or -1 when the board came back empty.
     */
    protected static int worldRecord = -1;

    /**
     * True when the fetch follows a submit: the engine is then sent the stored previous time and
     * rank, with the fresh server rank in the following argument.
     */
    protected static boolean useLocalBest = false;
    protected static Leaderboard currentLeaderboard = null; 

    /**
     * Per-map last known time and rank, indexed like leaderboardIds, -1 meaning unknown; both stay
     * null unless initialize runs with enabled set.
     */
    protected static ArrayList<Integer> bestTimes = null;
    protected static ArrayList<Integer> bestRanks = null;
       
	private static boolean enabled = true; // used to disable OpenFeint usage

	//
	// Functions
	//
	
	/** Initialize openfeint */
	public static void initialize() {
	
		if(enabled) {
			OpenFeintSettings ofSet = new OpenFeintSettings("Paper Racer","YOUR_PRODUCT_KEY","YOUR_PRODUCT_SECRET","YOUR_APP_ID");
			
			OpenFeint.initialize(Main.instance, ofSet,new OFDelegate());
			
	        // One -1 slot per leaderboard, so the callbacks can get and set any valid mapIndex
	        // without growing the lists.
	        int nMaps = leaderboardIds.length;
	        bestTimes = new ArrayList<Integer>(nMaps);
	        bestRanks = new ArrayList<Integer>(nMaps);
	        for(int i = 0; i < nMaps; i++)
	        {
	            bestTimes.add(-1);
	            bestRanks.add(-1);
	        }
		}
	}
	
	/** Unlock achievement remote.
	 * @param ach Name of the achivement
	 */
	public static void unlockAchievement(String ach){
		if(!enabled) {			
			ToPRacer.reportAchievementReported(true);
			return;
		}

		// An unknown name gives -1 and falls through to the else branch, which reports an error.
		int achievementIndex= achievementNameList.indexOf(ach);
				
		if(achievementIndex < achievementIds.length && achievementIndex >=0)
		{
			Achievement achievement = new Achievement(achievementIds[achievementIndex]);
			achievement.unlock(new Achievement.UnlockCB() {
				
				@Override
				public void onSuccess(boolean newUnlock) {
					// The flag passed to the engine is false on success and true on failure, on an
					// unknown name, or when the service is disabled.
					ToPRacer.reportAchievementReported(false);
				}
				
				@Override
				public void onFailure(String exceptionMessage) {
									
					Toast.makeText(Main.instance, "Error (" + exceptionMessage + ") unlocking achievement.", Toast.LENGTH_SHORT).show();
					ToPRacer.reportAchievementReported(true);
				}
			});
		}
		else{						
			// Report error.
			ToPRacer.reportAchievementReported(true);
		}
		
	}
	
	/**
	 * Only Wi-Fi or mobile connections count; any other network type, or neither, reads as
	 * offline. FromPRacer also relies on this before downloads and purchases.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)Main.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null && wifi.isConnected()) 	return true;   
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null && mobile.isConnected()) return true;					
		return false;
	} 	
	
	/** Request OpenFeint try to get record time and call ToPRacer.reportHighscore() back (from engine)
	 * 
	 * @param map Name of map
	 */
	public static void fetchHighscore(String map){
	
		// A plain fetch with submit false, so the engine gets the server's own time and rank.
		fetchUserHighscore(map, false);
	}
	
	/**
	 * Send time for map to OpenFeint.
	 * @param map Name of map
	 * @param time Best time in ms
	 */
	public static void submitScore(String map, int time){
		if(!enabled) {			
			ToPRacer.reportHighscore(-1, map, -1, -1, -1, -1);
			return;
		}		
		
		currentMapName = map;
		
		int mapIndex= mapNameList.indexOf(map);
				
		if(mapIndex >=0 && mapIndex < leaderboardIds.length){
		
			Leaderboard leaderboardToUpdate = new Leaderboard(leaderboardIds[mapIndex]);
			// Formats milliseconds as minutes:seconds:hundredths, e.g. 83456 gives 1, 23 and 45,
			// shown as "1:23:45".
			int min = time/1000/60;
			int sec = time/1000%60;
			int msl = time%1000/10;
			String display = String.format("%d:%02d:%02d", min,sec,msl);			
			Score score = new Score(time, display);
			
			score.submitTo(leaderboardToUpdate, new Score.SubmitToCB() {
				
				@Override
				public void onSuccess(boolean newHighScore) {
					// Refetches with submit true so the engine sees the previous best beside the
					// new rank; currentMapName is read here because this runs after submitScore
					// has returned.
					fetchUserHighscore(currentMapName,true);
				}
				
				@Override
				public void onFailure(String exceptionMessage) {
					
					Toast.makeText(Main.instance, "Error (" + exceptionMessage + ") posting score.", Toast.LENGTH_SHORT).show();
					ToPRacer.reportHighscore(-1, "", -1, -1, -1, -1);
				}
			});
		}
		else{
			// invalid map
			ToPRacer.reportHighscore(-1, map, -1, -1, -1, -1);
		}
	}
	
	/** 
	 * Fetch user highscore for a specific map and report it back.
	 * @param map Name of map
	 * @param submit If called upon score submission.
	 */ 
	public static void fetchUserHighscore(String map, boolean submit){
		if(!enabled) {			
			ToPRacer.reportHighscore(-1, map, -1, -1, -1, -1);
			return;
		}		
		
		// Needs an Android connection, OpenFeint's own network state and a logged-in user, since
		// the callbacks compare each score against the current user's ID.
		if(!isOnline() || !OpenFeint.isNetworkConnected() || OpenFeint.getCurrentUser()==null)
		{
			ToPRacer.reportHighscore(-1, map, -1, -1, -1, -1);
			return;
		}
		
		// Kept in static fields because the callbacks below read these values after this method
		// has returned.
		useLocalBest = submit;
		currentMapName = map;
		
		// Check map index.
		mapIndex= mapNameList.indexOf(map);
			
		if(mapIndex < leaderboardIds.length && mapIndex >=0){
		
			currentLeaderboard = new Leaderboard(leaderboardIds[mapIndex]);
			currentLeaderboard.getScores(new Leaderboard.GetScoresCB() {
			    @Override
			    public void onFailure(String exceptionMessage)
			    {
			       Toast.makeText(Main.instance, "Error (" + exceptionMessage + ") requesting highscores.", Toast.LENGTH_SHORT).show();
			       ToPRacer.reportHighscore(-1, currentMapName, -1, -1, -1, -1);
			    }

			    @Override
			    public void onSuccess(List<Score> scores)
			    {
			       // The first entry of the returned list is taken as the world record.
			       worldRecord = -1;
			       if(scores.size() > 0)
			       {
			           Score score = scores.get(0);
			           worldRecord = (int)score.score;
			       }
			       // Searches the list for the current user's entry; a match reports and returns,
			       // so the separate user-score request below is skipped.
			       for(int i = 0; i < scores.size(); i++)
			       {
			           Score score = scores.get(i);
			           if(score.user.userID().compareTo(OpenFeint.getCurrentUser().userID()) == 0)
			           {
				           Log.i("PRacer", "Highscore (1): "+ currentMapName + " ms: " + score.score + " rank "+score.rank + " world rec " + worldRecord);
			               ToPRacer.reportHighscore(0, currentMapName, (int)(useLocalBest ? bestTimes.get(mapIndex) : score.score), useLocalBest ? bestRanks.get(mapIndex) : score.rank, score.rank, worldRecord);
			               // The slots are updated only after reporting, so a fetch that follows a
			               // submit sends the old best. E.g. stored 90000 ms at rank 5 and a
			               // server result of 85000 ms at rank 3 send 90000, 5 and 3, then store
			               // 85000 and 3.
			               bestRanks.set(mapIndex, score.rank);
			               bestTimes.set(mapIndex, (int)score.score);
			               return;
			           }
			       }

			       // A null userScore means no user score came with the board, so it is requested
			       // separately.
			       if(currentLeaderboard.userScore == null)
			       {
			           // A null userScore on the board leads to a separate request for the current
			           // user's score.
			           currentLeaderboard.getUserScore(OpenFeint.getCurrentUser(), new Leaderboard.GetUserScoreCB() {

			               @Override
			               public void onFailure(String exceptionMessage)
			               {
			            	   Toast.makeText(Main.instance, "Error (" + exceptionMessage + ") requesting user score.", Toast.LENGTH_SHORT).show();
				               ToPRacer.reportHighscore(-1, currentMapName, -1, -1, -1, worldRecord);
			               }

			               @Override
			               public void onSuccess(Score score)
			               {			            	   
			            	   // A null score is reported as an error, but the world record found
			            	   // above is still passed on.
			            	   if(score == null){
			            		   ToPRacer.reportHighscore(-1, currentMapName, -1, -1, -1, worldRecord);
			            	   }
			            	   else{
			            		   // Rank 0 only triggers a notice to the user; the score is still
			            		   // reported and stored.
			            		   if(score.rank == 0)
			 			           {
			 			              Toast.makeText(Main.instance, "Rank feature currently disabled by OpenFeint", Toast.LENGTH_SHORT).show();			 			              
			 			           }			        			           
			 			           Log.i("PRacer", "Highscore (2): "+ currentMapName + " ms: " + score.score + " rank "+score.rank + " world rec " + worldRecord);
					               ToPRacer.reportHighscore(0, currentMapName, (int)(useLocalBest ? bestTimes.get(mapIndex) : score.score), useLocalBest ? bestRanks.get(mapIndex) : score.rank, score.rank, worldRecord);
					               bestRanks.set(mapIndex, score.rank);
					               bestTimes.set(mapIndex, (int)score.score);
			            	   }			              			               
			            	   
			               }
			           });
			       } 
			       else
			       {
			    	   if(currentLeaderboard.userScore.rank == 0)
			           {
			              Toast.makeText(Main.instance, "Rank feature currently disabled by OpenFeint", Toast.LENGTH_SHORT).show();
			           }
			           
			           Log.i("PRacer", "Highscore (3): "+ currentMapName + " ms: " + currentLeaderboard.userScore.score+ " rank "+currentLeaderboard.userScore.rank + " world rec " + worldRecord);
			           ToPRacer.reportHighscore(0, currentMapName, (int)(useLocalBest ? bestTimes.get(mapIndex) : currentLeaderboard.userScore.score), useLocalBest ? bestRanks.get(mapIndex) : currentLeaderboard.userScore.rank, currentLeaderboard.userScore.rank, worldRecord);
			           bestRanks.set(mapIndex, currentLeaderboard.userScore.rank);
			           bestTimes.set(mapIndex, (int)currentLeaderboard.userScore.score);
			       }
			    }
			   
			});
		}
		else{
			Toast.makeText(Main.instance, "Error: Map not supported (1)", Toast.LENGTH_SHORT).show();
			Log.e("PRacer", "readUserHighscore() mapname "+map+" not known or leaderboard not supported");
			ToPRacer.reportHighscore(-1, currentMapName, -1, -1, -1, -1);
		}
	}
	
	/**
	 * Lifecycle hooks that forward to OpenFeint, and do nothing while the service is disabled.
	 */
	public static void pause() {
		if(enabled) OpenFeint.onPause();
	}
	
	public static void resume() {
		if(enabled) OpenFeint.onResume();
	}
	
	public static void shutdown() {
		if(enabled) OpenFeint.onExit();
	}

	/**
	 * Opens the general dashboard only when online with a logged-in user, otherwise shows a toast;
	 * unlike showLeaderboard, it never calls back into the engine.
	 */
	public static void openDashboard() {
		
		if(!enabled) return;
		
		if(!isOnline() || !OpenFeint.isNetworkConnected() || OpenFeint.getCurrentUser()==null ) {			
			Toast.makeText(Main.instance, "You are offline", Toast.LENGTH_SHORT).show();
			return;
		}		
		Dashboard.open();
	}
	
	/** Request leaderboard to show up (from engine)
	 * Always answers with ToPRacer.reportLeaderboardClosed().
	 * @param map Name of map to show leader board for */
	public static void showLeaderboard(String map){
		
		if(!enabled) {			
			ToPRacer.reportLeaderboardClosed();
			return;
		}
		
		// user needs to be connected
		if(!isOnline() || !OpenFeint.isNetworkConnected() || OpenFeint.getCurrentUser()==null) 
		{			
			Toast.makeText(Main.instance, "You are offline", Toast.LENGTH_SHORT).show();
			ToPRacer.reportLeaderboardClosed();
			return;
		}
		
		int mapIndex= mapNameList.indexOf(map);
		
		if(mapIndex < leaderboardIds.length && mapIndex >=0)
		{
			Dashboard.openLeaderboard(leaderboardIds[mapIndex]);
			// Sent straight after the open call returns, as on both failure paths, so the engine
			// gets an answer on every path.
			ToPRacer.reportLeaderboardClosed();
		}
		else{
			Log.e("PRacer", "showLeaderBoard() mapname "+map+" not known or leaderboard not supported");
			ToPRacer.reportLeaderboardClosed();
		}
	}
	
	
} // OFeint
