/*
 * Exercises the inbox and the conversation screen against the fake server's message tables. It
 * covers listing, search, filters, opening a thread, composing and replying, swipe actions,
 * deleting, paging, token renewal and the checks on a new message. MessagesTestBase supplies
 * openInbox, list, rows, message, badge, the swipe helpers and settle. Each test checks both what
 * the screen shows and what the server stored. Lists reload after each action, so they are checked
 * through waitForSubjects. Rows are indexed in the order shown, newest first, so the indexes
 * passed to getChildAt and swipeLeft depend on the seeded data.
 */
package com.belvidex.village.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.village.R;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.navigationdrawer.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The inbox, sending and replying, read and archive marks, deleting; then their rules. */
public class MessagesTest extends MessagesTestBase {

    @Test
    public void readTheInboxSearchFilterAndOpenAConversation() throws Exception {
        VirtualGymListNotificationsFragment inbox = openInbox();
        // Newest first, the archived conversation left out; the text comes back as it was typed.
        waitForSubjects(inbox, "Plano de treino novo", "Horário de verão", "Manutenção da piscina", "Dúvida sobre nutrição");
        // The first row's visible texts are its date, the sender with a bracketed number, and the
        // subject.
        assertEquals(Arrays.asList("08/06/25", "Rui Professor (3)", "Plano de treino novo"), rows(inbox).get(0));

        // Search by subject: tap the box, choose the kind of search, type and press Enter.
        EditText search = inbox.getView().findViewById(R.id.editTextSearch);
        // Focusing the box brings up the dialog for choosing the kind of search, so focus must
        // come before the tap on "Search by subject".
        search.requestFocus();
        tap(dialogView(), "Search by subject");
        search.setText("nutri");
        // The search is submitted with Enter; typing alone is not what the test waits on.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForSubjects(inbox, "Dúvida sobre nutrição");

        // Clear the search, then filter: only the unread conversations.
        inbox.getView().findViewById(R.id.imageViewClearText).performClick();
        // Clearing the text brings back all four conversations before the filter is tried.
        waitForSubjects(inbox, "Plano de treino novo", "Horário de verão", "Manutenção da piscina", "Dúvida sobre nutrição");
        inbox.getView().findViewById(R.id.imageViewFilter).performClick();
        settle();
        VirtualGymFiltersFragment filters = current(VirtualGymFiltersFragment.class);
        tap(filters.getView(), "Por ler");
        filters.getView().findViewById(R.id.buttonApply).performClick();
        // Only the two unread conversations remain, and the icon showing an active filter becomes
        // visible.
        waitForSubjects(inbox, "Plano de treino novo", "Horário de verão");
        assertTrue(inbox.getView().findViewById(R.id.imageViewFilterAtive).isShown());

        // Open the conversation: its messages, the unread one marked, and now read on the server.
        list(inbox).getChildAt(0).performClick();
        settle();
        VirtualGymSendNewNotificationFragment thread = current(VirtualGymSendNewNotificationFragment.class);
        waitFor("the conversation", () -> list(thread).getAdapter() != null);
        // Opening the thread marks message 9 as read on the server. The badge then falls from 2 to
        // 1.
        waitFor("it to be read", () -> message(9).optInt("statusLeitura") == 1);
        settle();
        List<String> texts = visibleTexts(thread.getView());
        assertTrue(texts.contains("O teu plano já está pronto! Bons treinos \uD83D\uDCAA"));
        // The thread shows a marker above the unread message.
        assertTrue(texts.contains("1 unread messages"));
        waitFor("the badge", () -> "1".equals(badge()));
    }

    @Test
    public void sendANewMessageChoosingTheRecipientThenReplyInItsThread() throws Exception {
        VirtualGymListNotificationsFragment inbox = openInbox();
        inbox.getView().findViewById(R.id.imageViewAddNew).performClick();
        settle();
        VirtualGymSendNewNotificationFragment compose = current(VirtualGymSendNewNotificationFragment.class);
        compose.getView().findViewById(R.id.imageViewFunc).performClick();
        tap(dialogView(), "Nutrição - Marta Nutricionista");
        // The chosen recipient appears in the compose header.
        assertEquals("Nutrição - Marta Nutricionista", text(compose, R.id.textViewGestorCliente));
        type(compose, R.id.editTextAssunto, "Jantar de sábado 🍽");
        type(compose, R.id.editTextMensagem, "Posso trocar a fruta por iogurte? 😊");
        compose.getView().findViewById(R.id.imageViewSend).performClick();

        // The screen turns into the new conversation, the text as it was typed.
        waitForText(compose, "Posso trocar a fruta por iogurte? 😊");
        assertEquals("Jantar de sábado 🍽", text(compose, R.id.textViewAssunto));
        JSONObject sent = lastMessage();
        // The server stores non-ASCII characters as escaped code units, while the screen shows
        // them as typed. The same holds for the subject below.
        assertEquals("Posso trocar a fruta por iogurte? \\ud83d\\ude0a", sent.getString("mensagem"));
        assertEquals(12, sent.getInt("numFuncionarioDestino"));
        assertEquals("1001", sent.getString("numSocioRemetente"));
        JSONArray subjects = server.table("messageSubjects");
        assertEquals("Jantar de s\\u00e1bado \\ud83c\\udf7d", subjects.getJSONObject(subjects.length() - 1).getString("assunto"));

        // A reply goes into the same subject and shows below.
        type(compose, R.id.editTextMensagem, "E ao almoço?");
        compose.getView().findViewById(R.id.imageViewSend).performClick();
        waitForText(compose, "E ao almoço?");
        // The reply must reuse the subject id of the first message instead of opening a new
        // subject.
        assertEquals(sent.get("fk_idFuncionarioMensagensAssunto"), lastMessage().get("fk_idFuncionarioMensagensAssunto"));
        assertEquals("E ao almo\\u00e7o?", lastMessage().getString("mensagem"));
    }

    @Test
    public void swipeToMarkReadOrUnreadAndToArchiveOrUnarchive() throws Exception {
        VirtualGymListNotificationsFragment inbox = openInbox();
        RecyclerView list = list(inbox);
        // Row 0 starts unread. Swipe button 0 toggles read and unread; button 1 archives or
        // unarchives.
        assertTrue(unreadDot(inbox, 0));
        swipeLeft(list, 0);
        tapSwipeButton(list, 0, 0);
        waitFor("the read mark", () -> message(9).optInt("statusLeitura") == 1);
        // settle runs inside the wait because the row is redrawn only after the server answers.
        waitFor("the row to be read", () -> { settle(); return !unreadDot(inbox, 0); });
        waitFor("the badge", () -> "1".equals(badge()));

        swipeLeft(list, 0);
        tapSwipeButton(list, 0, 0);
        waitFor("the unread mark", () -> message(9).optInt("statusLeitura") == 0);
        // Marking it unread again restores the badge from 1 to 2.
        assertEquals("2", badge());

        // Archive "Dúvida sobre nutrição": it leaves the inbox.
        swipeLeft(list, 3);
        tapSwipeButton(list, 3, 1);
        waitForSubjects(inbox, "Plano de treino novo", "Horário de verão", "Manutenção da piscina");
        assertEquals("Conversa arquivada.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, message(3).getInt("archivedByClient"));
        assertEquals(1, message(4).getInt("archivedByClient"));

        // Show the archived ones only, and unarchive "Avaliação física".
        inbox.getView().findViewById(R.id.imageViewFilter).performClick();
        settle();
        VirtualGymFiltersFragment filters = current(VirtualGymFiltersFragment.class);
        tap(filters.getView(), "Arquivadas");
        // Selecting "Arquivadas" and tapping "Não arquivadas" leaves only archived conversations,
        // as the following wait shows.
        tap(filters.getView(), "Não arquivadas");
        filters.getView().findViewById(R.id.buttonApply).performClick();
        waitForSubjects(inbox, "Avaliação física", "Dúvida sobre nutrição");
        swipeLeft(list, 0);
        tapSwipeButton(list, 0, 1);
        waitForSubjects(inbox, "Dúvida sobre nutrição");
        // Unarchiving "Avaliação física" clears the archive mark on its message 5.
        assertEquals(0, message(5).getInt("archivedByClient"));
    }

    @Test
    public void deleteSeveralConversationsAtOnceAndOneFromInsideIt() throws Exception {
        VirtualGymListNotificationsFragment inbox = openInbox();
        // In delete mode a row click selects the row instead of opening it. Apply then asks for
        // confirmation with "Delete".
        inbox.getView().findViewById(R.id.imageViewDelete).performClick();
        settle();
        list(inbox).getChildAt(1).performClick();
        list(inbox).getChildAt(2).performClick();
        settle();
        inbox.getView().findViewById(R.id.buttonApply).performClick();
        tap(dialogView(), "Delete");
        // Rows 1 and 2 ("Horário de verão" and "Manutenção da piscina") go, so their messages 8
        // and 6 are flagged deleted while message 9 stays. One of the deleted conversations was
        // unread, so the badge falls from 2 to 1.
        waitForSubjects(inbox, "Plano de treino novo", "Dúvida sobre nutrição");
        assertEquals(1, message(8).getInt("deletedByClient"));
        assertEquals(1, message(6).getInt("deletedByClient"));
        assertEquals(0, message(9).getInt("deletedByClient"));
        waitFor("the badge", () -> "1".equals(badge()));

        // From inside a conversation: its trash icon, confirmed, goes back to the inbox without it.
        list(inbox).getChildAt(1).performClick();
        settle();
        VirtualGymSendNewNotificationFragment thread = current(VirtualGymSendNewNotificationFragment.class);
        waitForText(thread, "Podes, sem problema.");
        thread.getView().findViewById(R.id.imageViewDelete).performClick();
        tap(dialogView(), "Delete");
        waitForSubjects(current(VirtualGymListNotificationsFragment.class), "Plano de treino novo");
        assertEquals(1, message(3).getInt("deletedByClient"));
        // Both messages of that conversation, 3 and 4, are flagged as deleted.
        assertEquals(1, message(4).getInt("deletedByClient"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Thirty alerts from the 1st to the 30th of May, already read, are added on top of the
        // seeded conversations.
        for (int day = 1; day <= 30; day++)
            server.insert("messages", new JSONObject().put("id_funcionarios_mensagens", 100 + day)
                    .put("fk_idFuncionarioMensagensAssunto", JSONObject.NULL).put("fk_idGrupoNotificacoes", 100 + day)
                    .put("type", 4).put("data_registo", String.format("2025-05-%02d 10:00:00", day))
                    .put("numFuncionarioRemetente", JSONObject.NULL).put("numFuncionarioDestino", JSONObject.NULL)
                    .put("numSocioRemetente", JSONObject.NULL).put("numSocioDestino", "1001")
                    .put("mensagem", "Aviso " + day).put("statusLeitura", 1).put("archivedByClient", 0).put("deletedByClient", 0));
        RecyclerView list = list(openInbox());
        // The first page holds 25 rows. Scrolling to the end loads the rest, giving 34: the 30
        // alerts plus the 4 conversations listed before.
        assertEquals(25, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 34);
        list.scrollBy(0, 100000);
        settle();
        List<String> last = visibleTexts(list.getChildAt(list.getChildCount() - 1));
        // The last card is the oldest alert, from 01/05/25. It has no sender employee and no
        // subject, so the gym's name and "No subject" are shown in their place.
        assertEquals(Arrays.asList("01/05/25", "Example Gym", "No subject"), last);
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheRequestMadeOnce() throws Exception {
        // main is set here because tapTab and the later steps read it.
        main = (MainActivity) logIn();
        // Tokens are expired before each of the three requests (list, thread and send), so each
        // must renew the token and retry.
        server.expireTokens();
        tapTab(MenuTitles.title_Notifications);
        VirtualGymListNotificationsFragment inbox = current(VirtualGymListNotificationsFragment.class);
        waitForSubjects(inbox, "Plano de treino novo", "Horário de verão", "Manutenção da piscina", "Dúvida sobre nutrição");

        server.expireTokens();
        list(inbox).getChildAt(3).performClick();
        settle();
        VirtualGymSendNewNotificationFragment thread = current(VirtualGymSendNewNotificationFragment.class);
        waitForText(thread, "Podes, sem problema.");

        server.expireTokens();
        type(thread, R.id.editTextMensagem, "E o chá?");
        thread.getView().findViewById(R.id.imageViewSend).performClick();
        waitForText(thread, "E o chá?");
        int sent = 0;
        JSONArray all = server.table("messages");
        for (int i = 0; i < all.length(); i++)
            sent += all.getJSONObject(i).getString("mensagem").equals("E o ch\\u00e1?") ? 1 : 0;
        // Counting the stored reply (with á escaped) proves the retry posted it exactly once, not
        // twice.
        assertEquals(1, sent);
    }

    @Test
    public void aNewMessageNeedsARecipientASubjectAndAText() {
        VirtualGymListNotificationsFragment inbox = openInbox();
        inbox.getView().findViewById(R.id.imageViewAddNew).performClick();
        settle();
        VirtualGymSendNewNotificationFragment compose = current(VirtualGymSendNewNotificationFragment.class);
        View send = compose.getView().findViewById(R.id.imageViewSend);
        // The checks come in a fixed order: recipient, then subject, then message. Each toast
        // names the first field missing.
        send.performClick();
        assertEquals("Please choose a recipient.", ShadowToast.getTextOfLatestToast());
        compose.getView().findViewById(R.id.imageViewFunc).performClick();
        tap(dialogView(), "Gestor de Cliente - Carla Gestora");
        send.performClick();
        assertEquals("Please write a subject.", ShadowToast.getTextOfLatestToast());
        type(compose, R.id.editTextAssunto, "Quotas");
        send.performClick();
        assertEquals("Please write a message.", ShadowToast.getTextOfLatestToast());
        // The recipient taken off again with its cross: none is left to send to.
        type(compose, R.id.editTextMensagem, "Posso pagar em duas vezes?");
        // The cross removes the chosen recipient even after the subject and text are filled, so
        // the recipient check fails again.
        compose.getView().findViewById(R.id.imageViewCancelFunc).performClick();
        send.performClick();
        assertEquals("Please choose a recipient.", ShadowToast.getTextOfLatestToast());
        idle();
        // idle lets any queued request run, and none may have reached the server.
        assertFalse(server.calls().contains("apiUsers.php?method=sendNotificationToClientOrEmployee"));
    }

    @Test
    public void anAlertCannotBeAnsweredAndAReplyThatFailsStaysTyped() {
        VirtualGymListNotificationsFragment inbox = openInbox();
        list(inbox).getChildAt(2).performClick();
        settle();
        VirtualGymSendNewNotificationFragment alert = current(VirtualGymSendNewNotificationFragment.class);
        waitForText(alert, "A piscina fecha no sábado para manutenção.");
        // Row 2 is an alert; its reply bar is not shown.
        assertFalse(alert.getView().findViewById(R.id.linearLayoutBotton).isShown());

        main.findViewById(R.id.imageViewGoBack).performClick();
        settle();
        // Row 1 is a group message, which can be answered.
        list(inbox).getChildAt(1).performClick();
        settle();
        VirtualGymSendNewNotificationFragment group = current(VirtualGymSendNewNotificationFragment.class);
        waitForText(group, "A partir de julho abrimos às 6h30.");
        type(group, R.id.editTextMensagem, "E ao domingo?");
        // With the server stopped the send fails. The dialog reports "No connection" and the typed
        // reply stays in the box.
        server.stop();
        group.getView().findViewById(R.id.imageViewSend).performClick();
        waitFor("the failure", () -> ShadowDialog.getLatestDialog() != null && visibleTexts(dialogView()).contains("No connection"));
        assertEquals("E ao domingo?", text(group, R.id.editTextMensagem));
    }
}
