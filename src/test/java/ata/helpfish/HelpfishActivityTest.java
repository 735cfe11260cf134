/*
 * Drives HelpfishActivity end to end under Robolectric against a HelpfishStubServer that each test
 * starts anew. setUp initializes Helpfish with that server's URL, so every test begins with a
 * device-details request on its way. The helpers find the current screen as the child fragment of
 * the root HelpfishFragment, search its view tree for text, and read tickets and messages straight
 * from the provider. waitFor drives the main looper and every started service intent until a
 * condition holds or ten seconds pass. poll advances the main looper clock by one polling
 * interval, which runs the polling task once more.
 */
package ata.helpfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ata.helpfish.data.HelpfishDataContract;
import ata.helpfish.data.MessagesLoader;
import ata.helpfish.data.TicketLoader;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;
import ata.helpfish.stub.HelpfishStubServer;
import ata.helpfish.ui.CreateTicketFragment;
import ata.helpfish.ui.HelpfishFragment;
import ata.helpfish.ui.TicketFragment;
import ata.helpfish.ui.TicketsListFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The support screen as the game opens it, against the stand-in server of stubs/. Robolectric
 * records started services without running them, so runServices plays the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpfishActivityTest {
    /**
     * The user passed to initialize; sendsTheDeviceDetailsAtSetup looks the details up on the
     * server under this id.
     */
    private static final long USER_ID = 42;

    private HelpfishStubServer server;
    private Application app;
    private HelpfishActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new HelpfishStubServer();
        server.start(0);
        app = RuntimeEnvironment.getApplication();
        // initialize also clears Helpfish's cached client, so every server call in the test goes
        // to this test's server.
        Helpfish.initialize(app, server.baseUrl(), USER_ID);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startsWithTheTicketsList() {
        // The ticket is written straight into the provider before the activity opens, so the list
        // has a row without any server contact.
        ContentValues values = new ContentValues();
        values.put("_id", 7);
        values.put("status", 2);
        app.getContentResolver().insert(HelpfishDataContract.TICKETS_URI, values);
        ActivityController<HelpfishActivity> controller = Robolectric.buildActivity(HelpfishActivity.class).setup();
        activity = controller.get();
        // Waits for the row titled with ticket 7 to be on screen.
        waitFor(() -> !shown(app.getString(R.string.ticket_title, 7L)).isEmpty());
        assertEquals(1, shown(app.getString(R.string.active_tickets)).size());
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(root instanceof HelpfishFragment);
        Fragment list = root.getChildFragmentManager().findFragmentById(R.id.content);
        assertTrue(list instanceof TicketsListFragment);
        RecyclerView recyclerView = list.getView().findViewById(R.id.recyclerView);
        // On the list screen the back button is hidden.
        assertEquals(View.GONE, root.getView().findViewById(R.id.button_back).getVisibility());

        // A tap on a row while the list refreshes has no adapter position.
        recyclerView.getAdapter().notifyDataSetChanged();
        ((View) shown(app.getString(R.string.ticket_title, 7L)).get(0).getParent().getParent()).performClick();
        // The tap is ignored: the screen is still the list.
        assertTrue(screen() instanceof TicketsListFragment);

        // After recreation the restored root holds exactly one child fragment, so restoring adds
        // no second screen.
        controller.recreate();
        activity = controller.get();
        waitFor(() -> !shown(app.getString(R.string.ticket_title, 7L)).isEmpty());
        root = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals(1, root.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void opensTheCreateScreenWhenThereAreNoTickets() {
        // With an empty store the create screen opens.
        activity = Robolectric.buildActivity(HelpfishActivity.class).setup().get();
        waitFor(() -> screen() instanceof CreateTicketFragment);
    }

    @Test
    public void createsATicket() {
        ActivityController<HelpfishActivity> controller = sendFromTheCreateScreen("My game froze");
        // The user leaves the app before the ticket comes back.
        controller.pause().stop();
        // The service runs while the activity is stopped, so the ticket row appears before the
        // screen comes back.
        waitFor(() -> ticket(1) != null);
        controller.start().resume();
        // The switch to the ticket screen happens once the activity is resumed again.
        waitFor(() -> screen() instanceof TicketFragment);
        List<Message> messages = messages(1);
        assertEquals(1, messages.size());
        assertEquals("My game froze", messages.get(0).content);
        // The first message is stored as a sent user message.
        assertTrue(messages.get(0).isUserMessage() && messages.get(0).isSent());
        assertTrue(ticket(1).isActive());
    }

    @Test
    public void createScreenSendsNoEmptyTextAndReenablesAfterAFailure() throws Exception {
        activity = Robolectric.buildActivity(HelpfishActivity.class).setup().get();
        waitFor(() -> screen() instanceof CreateTicketFragment);
        View send = screen().getView().findViewById(R.id.button_send);

        // Text of spaces only is not sent, so the button stays enabled.
        type("   ");
        send.performClick();
        assertTrue(send.isEnabled());

        // With the server stopped, the create request fails.
        server.stop();
        type("Anyone there?");
        send.performClick();
        // The button is disabled while the request is pending; the IME send action that follows
        // must not send a second request, which the single toast confirms.
        assertFalse(send.isEnabled());
        ((EditText) views(view -> view instanceof EditText).get(0)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(send.isEnabled());
        assertTrue(screen() instanceof CreateTicketFragment);
        assertNull(ticket(1));
        // Restarted on the same port, so the URL from setUp and the stop in tearDown still match.
        server.start(server.port());
    }

    @Test
    public void createScreenLeftOrRestoredWhileSending() throws Exception {
        ActivityController<HelpfishActivity> controller = sendFromTheCreateScreen("Anyone there?");

        // The process is killed with the request pending, and the screen is restored.
        Bundle state = new Bundle();
        // The state is saved after stop, and the queued create intent is dropped, so the request
        // is lost as if the process had died.
        controller.pause().stop().saveInstanceState(state);
        shadowOf(app).clearStartedServices();
        activity = Robolectric.buildActivity(HelpfishActivity.class).setup(state).get();
        waitFor(() -> screen() instanceof CreateTicketFragment);
        View send = screen().getView().findViewById(R.id.button_send);
        // The restored create screen lets the user send again.
        assertTrue(send.isEnabled());

        // Back is pressed before a failure comes back.
        server.stop();
        // Sends again with the server down, then leaves the screen before the failure comes back.
        send.performClick();
        Fragment left = screen();
        activity.onBackPressed();
        // A new create screen replaces the one that was left, and the failure reported later shows
        // no toast.
        waitFor(() -> screen() instanceof CreateTicketFragment && screen() != left);
        assertNull(ShadowToast.getLatestToast());
        server.start(server.port());
    }

    @Test
    public void sendsAMessageAndSeesItSent() {
        createTicket("My game froze");
        type("It froze again");
        screen().getView().findViewById(R.id.button_send).performClick();
        // Waits for the second message to be stored as sent.
        waitFor(() -> messages(1).size() == 2 && messages(1).get(1).isSent());
        // The server gives the new message a higher id than the first one.
        assertTrue(messages(1).get(1).backendId > messages(1).get(0).backendId);
        waitFor(() -> !shown("It froze again").isEmpty()
                && !app.getString(R.string.sending).equals(timestampBeside(shown("It froze again").get(0))));
    }

    @Test
    public void pollingBringsAgentRepliesStatusChangesAndUnreadCounts() throws Exception {
        createTicket("My game froze");
        activity.onBackPressed();
        waitFor(() -> screen() instanceof TicketsListFragment);

        // The server counts in seconds: a reply in the second that was read would count as read.
        Thread.sleep(1000);
        // The agent reply goes into the server's copy only; the poll below fetches it into the
        // store.
        server.agentReply(1, "Try restarting");
        poll();
        // Waits until the reply counts as unread and shows under the active tickets heading.
        waitFor(() -> ticket(1).unreadMessages == 1 && !shown("Try restarting").isEmpty()
                && !shown(app.getString(R.string.active_tickets)).isEmpty());
        // The row is the text view's grandparent; its unread badge shows the count.
        TextView unread = ((View) shown("Try restarting").get(0).getParent().getParent()).findViewById(R.id.text_unread_number);
        assertEquals("1", unread.getText().toString());

        // After setStatus(1, 4) and a poll, the ticket is listed under history and isActive is
        // false.
        server.setStatus(1, 4);
        poll();
        waitFor(() -> !shown(app.getString(R.string.history)).isEmpty());
        assertFalse(ticket(1).isActive());
    }

    @Test
    public void viewingATicketMarksItReadAndShowsTheComposerOnlyWhileActive() {
        createTicket("My game froze");
        View composer = screen().getView().findViewById(R.id.new_message_container);
        // The composer is shown while the ticket is active.
        waitFor(() -> composer.getVisibility() == View.VISIBLE);

        server.agentReply(1, "Try restarting");
        poll();
        // With the ticket on screen, a fetched reply moves last_read to the reply's timestamp,
        // leaving no unread message.
        waitFor(() -> messages(1).size() == 2 && ticket(1).lastReadTimestamp == messages(1).get(1).timestamp
                && !shown("Try restarting").isEmpty());
        assertEquals(0, ticket(1).unreadMessages);
        // The read mark reached the server: its seconds value times 1000 equals the reply's
        // millisecond timestamp.
        waitFor(() -> server.readMessageTime(1) * 1000 == messages(1).get(1).timestamp);
        // The greeting row's holder, bound again to the agent's reply, shows the time.
        RecyclerView list = screen().getView().findViewById(R.id.list_messages);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, R.layout.hf_list_item_message_agent);
        list.getAdapter().bindViewHolder(holder, 0);
        list.getAdapter().bindViewHolder(holder, 2);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.text_timestamp).getVisibility());

        // After setStatus(1, 5) and a poll, the composer is hidden.
        server.setStatus(1, 5);
        poll();
        waitFor(() -> composer.getVisibility() == View.GONE);
    }

    @Test
    public void resendsAMessageThatFailed() throws Exception {
        createTicket("My game froze");
        // With the server down, the message ends up as failed and its row shows the failed label.
        server.stop();
        type("Hello?");
        screen().getView().findViewById(R.id.button_send).performClick();
        waitFor(() -> messages(1).size() == 2 && messages(1).get(1).isFailed());
        waitFor(() -> !shown(app.getString(R.string.failed)).isEmpty());

        server.start(server.port());
        // The resend button sits in the failed message's row.
        View resend = ((View) shown("Hello?").get(0).getParent().getParent()).findViewById(R.id.button_resend);
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // Resending keeps two messages, so the failed row is reused rather than a new one added.
        waitFor(() -> messages(1).size() == 2 && messages(1).get(1).isSent());
        assertEquals("Hello?", messages(1).get(1).content);
    }

    @Test
    public void sendsTheDeviceDetailsAtSetup() {
        // The details go out on an io thread during setUp, so the test has to wait for them to
        // reach the server.
        waitFor(() -> server.userDetails(USER_ID) != null);
        String details = server.userDetails(USER_ID);
        // The request body carries the usermeta key and the test app's version name.
        assertTrue(details, details.contains("\"usermeta\"") && details.contains("\"bundleVersion\":\"1.0\""));
    }

    @Test
    public void backCloseAndMenuKey() {
        createTicket("My game froze");
        View root = activity.findViewById(R.id.button_back).getRootView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.button_back).getVisibility());
        // The menu key is not handled, so onKeyDown returns false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));

        root.findViewById(R.id.button_back).performClick();
        waitFor(() -> screen() instanceof TicketsListFragment);
        assertEquals(View.GONE, root.findViewById(R.id.button_back).getVisibility());
        assertFalse(activity.isFinishing());

        root.findViewById(R.id.button_close).performClick();
        // The close button finishes the activity from any screen.
        assertTrue(activity.isFinishing());
    }

    /** Opens help with no tickets and creates one from the create screen. */
    private void createTicket(String text) {
        // Returns once the ticket screen has a view, so callers can look up its views at once.
        sendFromTheCreateScreen(text);
        waitFor(() -> screen() instanceof TicketFragment && screen().getView() != null);
    }

    /** Opens help with no tickets and sends the first message from the create screen. */
    private ActivityController<HelpfishActivity> sendFromTheCreateScreen(String text) {
        // setup runs create, start and resume.
        ActivityController<HelpfishActivity> controller = Robolectric.buildActivity(HelpfishActivity.class).setup();
        activity = controller.get();
        waitFor(() -> screen() instanceof CreateTicketFragment);
        type(text);
        screen().getView().findViewById(R.id.button_send).performClick();
        return controller;
    }

    /** Types into the composer; the list rows hold text_message views too. */
    private void type(String text) {
        ((EditText) views(view -> view instanceof EditText).get(0)).setText(text);
    }

    /**
     * Only the main looper's clock moves: the polling task runs and starts a fetch intent, which
     * the next waitFor handles.
     */
    private void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Helpfish.POLLING_INTERVAL_MS));
    }

    /**
     * Two levels: the activity's content holds the root HelpfishFragment, whose child manager
     * holds the current screen under the same id.
     */
    private Fragment screen() {
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        return root.getChildFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Matches only visible TextViews with exactly this text.
     */
    private List<View> shown(String text) {
        return views(view -> view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()));
    }

    /**
     * Breadth-first from the screen's root view; the children of a matching view are not searched.
     */
    private List<View> views(Predicate<View> wanted) {
        List<View> found = new ArrayList<>();
        List<View> views = new ArrayList<>();
        views.add(screen().getView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (wanted.test(view)) {
                found.add(view);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return found;
    }

    private static String timestampBeside(View message) {
        // The timestamp view is a sibling of the message text, in the same parent.
        return ((TextView) ((View) message.getParent()).findViewById(R.id.text_timestamp)).getText().toString();
    }

    private Ticket ticket(long id) {
        // Reads the provider directly rather than through a loader, so the result does not wait
        // for any UI.
        try (Cursor cursor = app.getContentResolver().query(HelpfishDataContract.buildTicketUri(id), null, null, null, null)) {
            return TicketLoader.cursorToTicket(cursor);
        }
    }

    private List<Message> messages(long ticketId) {
        try (Cursor cursor = app.getContentResolver().query(HelpfishDataContract.buildTicketMessagesUri(ticketId), null, null, null, null)) {
            return MessagesLoader.cursorToMessagesList(cursor);
        }
    }

    /** Runs the main looper and the started services until the condition holds. */
    private void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, because io-scheduler threads run in real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each started intent is handled synchronously on the test thread by a service created
            // and destroyed for it; idling after each delivers receiver callbacks and loader
            // results posted to the main looper.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ServiceController<HelpfishService> service = Robolectric.buildService(HelpfishService.class, intent).create();
                service.get().onHandleIntent(intent);
                service.destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Checked only after the queue is drained, so the condition sees the effects of every
            // started service.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                // The pause lets background threads such as loaders and the details request
                // progress before the next round.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
