package com.belvidex.village.login;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belvidex.village.AppTestBase;
import com.belvidex.village.navigationdrawer.MainActivity;

import org.junit.Test;

public class LogInTest extends AppTestBase {

    @Test
    public void memberLogsInAndReachesHome() {
        Activity main = logIn();
        assertTrue(main instanceof MainActivity);
        System.out.println("HOME " + visibleTexts(main.getWindow().getDecorView()));
    }
}
