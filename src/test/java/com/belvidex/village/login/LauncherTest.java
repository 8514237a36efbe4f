package com.belvidex.village.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.belvidex.village.AppTestBase;
import com.belvidex.village.R;

import org.junit.Test;

public class LauncherTest extends AppTestBase {

    @Test
    public void launcherShowsLogInAndRegister() {
        Activity launcher = startLauncher();
        assertTrue(launcher instanceof VirtualGymMainLoginActivity);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonRegist).getVisibility());
    }
}
