package com.belvidex.village.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.belvidex.village.R;
import com.belvidex.village.navigationdrawer.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The program's start: the launcher, the automatic log-in, and the crash reporter it installs. */
public class LauncherTest extends LoginTestSupport {

    @Test
    public void launcherShowsLogInAndRegister() {
        // startLauncher resolves the MAIN/LAUNCHER entry from the manifest, so this checks which
        // class the manifest names.
        Activity launcher = startLauncher();
        assertTrue(launcher instanceof VirtualGymMainLoginActivity);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonRegist).getVisibility());
    }

    @Test
    public void nextStartLogsInWithTheStoredCredentials() {
        logIn();
        // The first logIn stored the credentials, so this second start goes on to MainActivity
        // without any tap.
        Activity launcher = startLauncher();
        Activity main = waitForNext(launcher);
        assertTrue(main instanceof MainActivity);
        assertTrue(launcher.isFinishing());
        // Two calls: one from the log-in screen, one from the automatic log-in on the second
        // start.
        assertEquals(2, Collections.frequency(server.calls(), "apiUsers.php?method=loginUserClient"));
        assertTrue(visibleTexts(main.getWindow().getDecorView()).contains("Ana Silva"));
    }

    @Test
    public void failedAutomaticLogInShowsTheButtonsAndForgetsThePassword() {
        logIn();
        // With the server gone, the automatic log-in's request fails, which raises the
        // no-communication dialog.
        server.stop();
        Activity launcher = startLauncher();
        waitForDialog(text(R.string.no_comunication));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonRegist).getVisibility());
        assertFalse(prefs().contains("password"));
        assertEquals(USERNAME, prefs().getString("username", ""));
    }

    @Test
    public void uncaughtExceptionEndsTheProcessAndIsReportedForAMember() throws Exception {
        // The default handler is restored in the finally block, so later tests in the same JVM see
        // the usual one.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> endedProcess = new ArrayList<>();
        // Android's own handler, which ends the process after the app's handler has run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> endedProcess.add(e));
        try {
            startLauncher();
            // The app's handler is read back from the main looper's thread, where the launcher set
            // it; calling it directly does what the runtime does.
            Thread main = Looper.getMainLooper().getThread();
            // Before log-in there is no member to report for, but the crash still ends the process.
            main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException());
            assertEquals(1, endedProcess.size());
            // Lets any report request finish, so the zero below cannot come from a reply still in
            // flight.
            waitForReplies();
            assertEquals(0, rows("crashReports"));
            // Cleared so the second size check counts only the crash after log-in.
            endedProcess.clear();
            logIn();
            RuntimeException crash = new IllegalStateException("plan list is empty");
            // What the runtime does when an exception leaves the main thread's looper.
            main.getUncaughtExceptionHandler().uncaughtException(main, crash);
            waitFor("the crash report", () -> rows("crashReports") == 1);
            JSONObject report = server.table("crashReports").getJSONObject(0);
            assertTrue(report.getString("title").contains("uncaughtExceptionEndsTheProcessAndIsReportedForAMember"));
            assertTrue(report.getString("message").contains("plan list is empty"));
            // 1001 is the logged-in member's number in the seed data.
            assertTrue(report.getString("message").contains("1001"));
            assertEquals("Crash_Report", report.getJSONArray("labels").getString(0));
            assertEquals(1, endedProcess.size());
            // Same object: the app hands the original exception on, not a wrapper.
            assertSame(crash, endedProcess.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
