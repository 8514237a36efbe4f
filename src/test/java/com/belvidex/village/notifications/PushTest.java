/*
 * Drives the app's push handling as Firebase would: push builds a RemoteMessage from key and value
 * pairs, gives it to a new FcmMessageService, and keeps the one notification that appeared.
 * tapNotification then replays that notification's saved Intent into the running MainActivity
 * through onNewIntent. The tests check the notification's texts, which screen each push Type
 * opens, the path through the launcher when no MainActivity is running, and the forced log-out.
 * Server tables are seeded or read directly, so a screen's effect on the server can be checked.
 */
package com.belvidex.village.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.belvidex.village.R;
import com.belvidex.village.fcm.FcmMessageService;
import com.belvidex.village.inquiries.VirtualGymAnswerInquiryActivity;
import com.belvidex.village.inquiries.VirtualGymInquiryHistory;
import com.belvidex.village.login.VirtualGymMainLoginActivity;
import com.belvidex.village.multimediacontent.VirtualGymMultimediaContentDetails;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.onlinereservations.VirtualGymOnlineReservActivity;
import com.belvidex.village.ptavailability.VirtualGymCheckPtAvailability;
import com.belvidex.village.schedule.VirtualGymScheduleDetailFragment;
import com.belvidex.village.schedule.VirtualGymScheduleFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** A push notification and where tapping it leads; the forced log-out. */
public class PushTest extends MessagesTestBase {

    /**
     * The last notification that push added, or null if that push added none; each push resets it.
     */
    Notification shown;

    /** The push reaches the app's messaging service as Firebase hands it over; keeps the notification it shows. */
    void push(String... keysAndValues) {
        // Arguments pair up as key then value, so ("Type", "4", "Title", "x") gives Type=4 and
        // Title=x; an odd count throws on the last key.
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        // The snapshot taken before the push means only notifications new to this push count; if
        // several are new, the last one listed wins.
        List<Notification> before = notifications();
        // A fresh service each time, built through Robolectric so onCreate runs before
        // onMessageReceived.
        Robolectric.buildService(FcmMessageService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shown = null;
        for (Notification n : notifications())
            if (!before.contains(n))
                shown = n;
    }

    static List<Notification> notifications() {
        // Robolectric's shadow keeps every notification posted, so the lists before and after a
        // push can be compared.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps the notification: its intent reaches the MainActivity on show. */
    void tapNotification() {
        // The content intent is a PendingIntent; the shadow exposes the Intent it wraps.
        Intent intent = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Delivers the Intent to the MainActivity already running, as Android does when that
        // instance is brought back.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
        settle();
    }

    @Test
    public void aMessagePushShowsItsNotificationAndTappingItOpensTheConversation() throws Exception {
        main = (MainActivity) logIn();
        server.insert("messages", new JSONObject("{\"id_funcionarios_mensagens\": 10, \"fk_idFuncionarioMensagensAssunto\": 1,"
                + " \"fk_idGrupoNotificacoes\": null, \"type\": 1, \"data_registo\": \"2025-06-09 08:00:00\", \"numFuncionarioRemetente\": 11,"
                + " \"numFuncionarioDestino\": null, \"numSocioRemetente\": null, \"numSocioDestino\": \"1001\","
                + " \"mensagem\": \"Amanh\\\\u00e3 \\\\u00e0s 8h?\", \"statusLeitura\": 0, \"archivedByClient\": 0, \"deletedByClient\": 0}"));
        push("Type", "4", "Title", "Rui Professor", "Message", "Amanh\\u00e3 \\u00e0s 8h?", "Professor", "Rui Professor",
                "IdFuncionariosMensagens", "10");

        // The big-text fields: the title comes from Title, and the summary is "From " followed by
        // Professor.
        assertEquals("Rui Professor", shown.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Amanhã às 8h?", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("From Rui Professor", shown.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

        tapNotification();
        VirtualGymSendNewNotificationFragment thread = current(VirtualGymSendNewNotificationFragment.class);
        waitForText(thread, "Amanhã às 8h?");
        // The subject is not in the push; it comes from the row's subject id.
        assertEquals("Plano de treino novo", text(thread, R.id.textViewAssunto));
        // Opening the conversation marks message 10 read; the update arrives on loopj's threads,
        // so it is polled.
        waitFor("it to be read", () -> message(10).optInt("statusLeitura") == 1);
    }

    @Test
    public void tappingAPushWhenTheAppIsClosedLogsInAndOpensTheConversation() {
        main = (MainActivity) logIn();
        // The app's process is gone (its statics with it); the member's log-in is kept.
        MainActivity.instance = null;
        push("Type", "6", "Title", "Rui Professor", "Message", "O teu plano j\\u00e1 est\\u00e1 pronto!", "IdFuncionariosMensagens", "9");
        Intent intent = shadowOf(shown.contentIntent).getSavedIntent();
        // With no running MainActivity, the content intent targets the log-in activity.
        assertEquals(VirtualGymMainLoginActivity.class.getName(), intent.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class, intent).setup().get();
        // The automatic log-in starts MainActivity only after the server answers, hence the wait.
        waitFor("the automatic log-in", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        main = (MainActivity) follow(launcher);
        settle();
        VirtualGymSendNewNotificationFragment thread = current(VirtualGymSendNewNotificationFragment.class);
        // The expected text is longer than the push's Message, so the screen shows stored message
        // 9 and not the push text.
        waitForText(thread, "O teu plano já está pronto! Bons treinos \uD83D\uDCAA");
    }

    @Test
    public void eachTypeOfPushOpensItsScreen() {
        main = (MainActivity) logIn();
        // Each row holds the screen class the tap should open, then the push's key and value
        // pairs.
        Object[][] routes = {
                {VirtualGymScheduleFragment.class, "Type", "6", "idTarefa", "5", "data_tarefa", "2025-06-10"},
                {VirtualGymMultimediaContentDetails.class, "Type", "9", "idConteudosMedia", "3"},
                {VirtualGymInquiryHistory.class, "Type", "1", "fk_idQuestionarios", "2"},
                {VirtualGymOnlineReservActivity.class, "Type", "10", "fk_idFuncionariosAtividadesGrupo", "4", "data_atividade", "2025-06-10", "Message", "Vagou um lugar"},
                {VirtualGymCheckPtAvailability.class, "Type", "7", "Title", "PT", "Message", "Novos horários"},
        };
        for (Object[] route : routes) {
            // Copies the pairs after the class into a String array for push's varargs.
            String[] data = new String[route.length - 1];
            for (int i = 1; i < route.length; i++)
                data[i - 1] = (String) route[i];
            push(data);
            tapNotification();
            // The routes run one after another on the same MainActivity, so each screen must
            // replace the one before it.
            assertNotNull(current((Class<? extends Fragment>) route[0]));
        }
        // Type 1 with a Url and no fk_idQuestionarios opens a browser Intent instead of an
        // inquiry.
        push("Type", "1", "Url", "https://village.gymcloud.example/promo");
        tapNotification();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://village.gymcloud.example/promo", browser.getDataString());

        // Type 3 has no screen; its Message appears in a dialog.
        push("Type", "3", "Title", "Aviso", "Message", "O gin\\u00e1sio fecha mais cedo.");
        tapNotification();
        assertTrue(visibleTexts(dialogView()).contains("O ginásio fecha mais cedo."));
    }

    /** A class push dated outside the timetable's seven days opens the nearest of them. */
    @Test
    public void aClassPushOutsideTheWeekOpensTheNearestDay() {
        main = (MainActivity) logIn();
        // Eight days ahead lies past the timetable's last day, which is today plus six, so that
        // day opens. Activity 2 has no class there, so the empty label shows.
        push("Type", "10", "fk_idFuncionariosAtividadesGrupo", "2", "data_atividade", LocalDate.now().plusDays(8).toString(), "Message", "Vagou um lugar");
        tapNotification();
        waitForText(main, main.getString(R.string.no_classes_label));
        String day = ((TextView) shown(R.id.textViewDate)).getText().toString();
        assertTrue(day, day.endsWith(LocalDate.now().plusDays(6).format(DateTimeFormatter.ofPattern("dd/MM"))));

        // Yesterday lies before the first day, so today opens, where activity 1's Pilates class is
        // listed.
        push("Type", "10", "fk_idFuncionariosAtividadesGrupo", "1", "data_atividade", LocalDate.now().minusDays(1).toString(), "Message", "Vagou um lugar");
        tapNotification();
        waitForText(main, "Pilates");
        day = ((TextView) shown(R.id.textViewDate)).getText().toString();
        assertTrue(day, day.endsWith(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM"))));
    }

    /** The appointment a push names opens, though other entries come before it in its month. */
    @Test
    public void anAppointmentPushOpensThatAppointment() {
        main = (MainActivity) logIn();
        // Task 1, two days ahead; the test relies on other entries of that month coming before it.
        push("Type", "6", "Title", "Rui Professor", "Message", "Avalia\\u00e7\\u00e3o f\\u00edsica", "idTarefa", "1",
                "data_tarefa", LocalDate.now().plusDays(2).toString());
        tapNotification();
        // The detail screen is added only after the schedule's replies, so its arrival in the
        // fragment manager is polled.
        waitFor("the appointment", () -> ((MainActivity) main).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof VirtualGymScheduleDetailFragment));
        waitForText(current(VirtualGymScheduleDetailFragment.class), "Avaliação física");
    }

    @Test
    public void aPushedInquiryOpensWhereverItStandsInTheList() throws Exception {
        main = (MainActivity) logIn();
        // Two unread inquiries for member 1001; the push names the second, id 8.
        server.insert("clientInquiries", new JSONObject("{idQuestionarios: 7, numSocio: '1001', idTipoQuestionario: 2, descricao: 'Satisfação com as aulas', "
                + "statusLeituraCliente: 0, numFuncionario: 10, dataRegisto: '2026-12-01 10:00:00'}"));
        server.insert("clientInquiries", new JSONObject("{idQuestionarios: 8, numSocio: '1001', idTipoQuestionario: 2, descricao: 'Avaliação do treinador', "
                + "statusLeituraCliente: 0, numFuncionario: 11, dataRegisto: '2026-12-02 09:30:00'}"));
        push("Type", "1", "Title", "Questionário", "Message", "Avalie o seu treinador", "fk_idQuestionarios", "8");
        tapNotification();
        // Index 1 is inquiry 8's row, since rows keep insertion order.
        waitFor("the pushed inquiry marked read", () -> {
            try {
                JSONArray inquiries = server.table("clientInquiries");
                return inquiries.getJSONObject(1).getInt("statusLeituraCliente") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        String url = current(VirtualGymAnswerInquiryActivity.class).getArguments().getString("url");
        // The answer screen's URL carries the member number 1001 and the pushed inquiry id 8.
        assertTrue(url, url.contains("1001/c/2/8/6/0/"));
        // Inquiry 7 stays unread: only the pushed one is opened.
        assertEquals(0, server.table("clientInquiries").getJSONObject(0).getInt("statusLeituraCliente"));
    }

    @Test
    public void theServerLogsTheMemberOut() {
        main = (MainActivity) logIn();
        // Type -1 with logout set ends the session and posts no notification.
        push("Type", "-1", "logout", "1", "Message", "A sua sess\\u00e3o foi terminada pelo clube.");
        assertTrue(notifications().isEmpty());
        // The password is dropped from the app's preferences, so the next start cannot log in on
        // its own.
        assertFalse(main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).contains("password"));
        Activity launcher = follow(main);
        assertTrue(launcher instanceof VirtualGymMainLoginActivity);
        // The push's Message appears in a dialog on the launcher, with the log-in button visible
        // instead of an automatic log-in.
        assertTrue(visibleTexts(dialogView()).contains("A sua sessão foi terminada pelo clube."));
        assertTrue(launcher.findViewById(R.id.buttonLogin).isShown());
    }
}
