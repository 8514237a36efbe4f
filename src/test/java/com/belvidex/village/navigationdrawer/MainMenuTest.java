package com.belvidex.village.navigationdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.belvidex.village.R;
import com.belvidex.village.notifications.VirtualGymListNotificationsFragment;
import com.belvidex.village.settings.SettingsFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

public class MainMenuTest extends MenuTestBase {

    static String badge(View item) {
        View badge = item.findViewById(R.id.linearLayoutNotifications);
        return badge.isShown() ? ((TextView) item.findViewById(R.id.labelNumberOfNotifications)).getText().toString() : "";
    }


    @Test
    public void homeGridAndBottomBarOpenTheScreensWithTheUnreadBadges() throws Exception {
        for (int i = 0; i < 2; i++)
            server.insert("messages", new JSONObject().put("numSocioDestino", "1001").put("statusLeitura", 0));
        server.insert("trainingPlans", new JSONObject().put("numSocio", "1001").put("lido", 0));
        server.insert("clientInquiries", new JSONObject().put("numSocio", "1001").put("statusLeituraCliente", 0));
        Activity main = logIn();
        View home = shown(main).getView();
        assertTrue(shown(main) instanceof MainMenuFragment);
        assertEquals("1", badge((View) find(home, "Questionários").getParent()));
        assertEquals("2", badge(tab(main, "Mensagens")));
        assertEquals("1", badge(tab(main, "Plano de Treino")));
        waitFor("the log-in usage report", () -> rows("userOperations", "fk_idOperacoesUtilizador", 21).length() == 1);

        tab(main, "Mensagens").performClick();
        idle();
        assertTrue(shown(main) instanceof VirtualGymListNotificationsFragment);
        assertEquals("Mensagens", title(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the messages usage report", () -> rows("userOperations", "fk_idOperacoesUtilizador", 28).length() == 1);

        tab(main, "Home").performClick();
        idle();
        assertTrue(shown(main) instanceof MainMenuFragment);
        tap(shown(main).getView(), "Definições");
        assertTrue(shown(main) instanceof SettingsFragment);
        assertEquals("Definições", title(main));
    }
}
