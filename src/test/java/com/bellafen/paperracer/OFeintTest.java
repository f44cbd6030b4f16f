/*
 * Checks the score and achievement calls through FromPRacer against the shadowed online service,
 * reading the engine callbacks from the log.
 */
package com.bellafen.paperracer;

import static com.bellafen.paperracer.Start.engine;
import static com.bellafen.paperracer.Start.launch;
import static com.bellafen.paperracer.Start.log;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellafen.engine.ShadowPracerJNI;
import com.openfeint.api.OpenFeint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OFeintTest {

    @Test
    public void mapTimesAreSubmittedAndTheBestIsReported() {
        launch();
        FromPRacer.sendMapTime("VOLCANO", 90000);
        FromPRacer.sendMapTime("VOLCANO", 80000);
        // Lower times are better: after 90000 and then 80000, the request reports 80000. The
        // second submit carries the earlier 90000 in its third field.
        FromPRacer.requestHighscore("VOLCANO");
        FromPRacer.sendMapTime("MOON", 1000);
        // An unknown map answers with -1 in every numeric field, both when submitting and when
        // requested.
        FromPRacer.requestHighscore("MOON");
        assertEquals(asList("OFHighscore(0, \"VOLCANO\", -1, -1, 1, 90000)",
                "OFHighscore(0, \"VOLCANO\", 90000, 1, 1, 80000)", "OFHighscore(0, \"VOLCANO\", 80000, 1, 1, 80000)",
                "OFHighscore(-1, \"MOON\", -1, -1, -1, -1)", "OFHighscore(-1, \"MOON\", -1, -1, -1, -1)"),
                log(ShadowPracerJNI.TAG, "OFHighscore"));
    }

    @Test
    public void achievementsAreReportedAndResetIsAnswered() {
        launch();
        FromPRacer.reportAchievement("WONALL");
        FromPRacer.reportAchievement("WONNOTHING");
        // WONALL is reported as false and WONNOTHING as true; the reset is answered with 0 and a
        // toast.
        FromPRacer.resetAchievements();
        assertEquals(asList("OFAchievementReported(false)", "OFAchievementReported(true)"),
                log(ShadowPracerJNI.TAG, "OFAchievementReported"));
        assertEquals("OFResetAchievementsResponse(0)", engine().get(engine().size() - 1));
        assertEquals("Reset of Open Feint data not yet possible.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leaderboardOpensOnlyOnlineAndIsAlwaysClosed() {
        launch();
        FromPRacer.showLeaderboard("EASYGOING");
        Start.offline();
        // Online, the leaderboard opens under its numeric id; offline, it only shows a toast, yet
        // both calls report OFLeaderboardClosed.
        FromPRacer.showLeaderboard("EASYGOING");
        assertEquals(asList("Dashboard.openLeaderboard 1155097"), log(OpenFeint.TAG, "Dashboard"));
        assertEquals(2, log(ShadowPracerJNI.TAG, "OFLeaderboardClosed()").size());
        assertEquals("You are offline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startLogsThePlayerIn() {
        launch();
        // Launch logs the player in and passes the current user's id to the engine.
        assertTrue(engine().contains("OFLoggedIn(\"" + OpenFeint.getCurrentUser().userID() + "\")"));
    }
}
