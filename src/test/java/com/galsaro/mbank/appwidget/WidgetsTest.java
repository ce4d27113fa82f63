/*
 * Robolectric tests of the exchange-rate widget and the fast-link widgets, placed through
 * WidgetHost and served by a local ResourceAdapterServer. That server reads its address from the
 * mfpclient.properties asset and takes quote lines of code, name, buy and sell. A refresh ends in
 * a TASK_COMPLETION or TASK_FAILED broadcast, and awaitBroadcast polls for it while idling the
 * main looper so the widget views catch up. Before each test, static singletons are reset by
 * reflection so state from an earlier test does not carry over. The tests cover the saved MFHQU009
 * and MFHQU023 files, falling back to them, the 20 second limit, page toggling and the activities
 * that clicks start.
 */
package com.galsaro.mbank.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaro.mbank.MainActivity;
import com.galsaro.mbank.R;
import com.galsaro.mbank.Utility;
import com.galsaro.mbank.appwidget.fastlink.*;
import com.sun.net.httpserver.HttpServer;
import com.worklight.server.ResourceAdapterServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.Launcher.class)
public class WidgetsTest {

    /**
     * Widget id for the main placed widget; a second widget uses ID + 1.
     */
    private static final int ID = 7;
    private Application app;
    private ResourceAdapterServer server;

    /**
     * Clears the handler singleton, the cache receiver and the visible page index, so every test
     * begins like a new process on the "Exchange rates" page.
     */
    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        set(ExchangeRateDataHandler.class, "sInstance", null);
        set(ExchangeRateWidgetProvider.class, "sCacheReceiver", null);
        set(ExchangeRateWidgetProvider.class, "sVisibleIndex", 0);
    }

    @After
    public void stopServer() {
        // The server is null when the test never started one or stopped it itself.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Passing null to Field.set only works for static fields, so this helper is for static state
     * only.
     */
    private static void set(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void startServer(String... quotes) throws Exception {
        // Each quote line reads code,name,buy,sell; an empty buy, as in "AUD,Australian
        // Dollar,,21.10", is shown as "--".
        server = ResourceAdapterServer.start(app.getAssets().open("mfpclient.properties"), quotes);
    }

    private View place(Class<?> provider, int id) throws Exception {
        return WidgetHost.place(app, provider, id);
    }

    /**
     * Counts every broadcast the application has sent with this action, so the total is cumulative
     * over the whole test.
     */
    private int broadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += action.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    /** Runs the main thread until the n-th broadcast of that action has been handled. */
    private void awaitBroadcast(String action, int n) throws InterruptedException {
        // Waits up to 30 seconds of real time, sleeping 20 ms per round so the request thread can
        // progress and idling the looper so posted results run; the assertion turns a timeout into
        // a failure showing the count.
        long end = System.currentTimeMillis() + 30000;
        while (broadcasts(action) < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(n, broadcasts(action));
        // One more idle lets the receivers of that last broadcast update the views.
        ShadowLooper.idleMainLooper();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String row(ListAdapter adapter, int position, ListView list) {
        // A null convertView makes the adapter build a new row each time.
        View row = adapter.getView(position, null, list);
        return text(row, R.id.tv_currency_name) + " " + text(row, R.id.tv_currency_buy) + " " + text(row, R.id.tv_currency_sell);
    }

    private Intent click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
        // Returns null when the click started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void updateFetchesMFHQU023AndMFHQU009SavesThemFillsTheTopThreeAndListsThreeRows() throws Exception {
        // Four quotes are served, but the list and the top three each show only three of them.
        startServer("USD,US Dollar,31.85,31.95", "AUD,Australian Dollar,,21.10", "JPY,Yen,0.2105,0.2145", "EUR,Euro,34.1,34.5");
        View widget = place(ExchangeRateWidgetProvider.class, ID);
        awaitBroadcast(ExchangeRateDataHandler.TASK_COMPLETION, 1);

        JSONObject saved = new JSONObject(Utility.readTextFromPrivateContext(app, "MFHQU009.json"));
        // The saved MFHQU009 file keeps all four spot rates even though the list adapter offers
        // only three rows.
        assertEquals(4, saved.getJSONArray("SpotRateInfos").length());
        assertEquals("Updated : " + saved.getString("UpdateTime"), text(widget, R.id.tv_update_time_text));
        assertEquals("Exchange rates", text(widget, R.id.tv_widget_exchange_rate_title));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.iv_refresh_icon).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.prog_loading).getVisibility());

        ListView list = widget.findViewById(R.id.id_widget_total_exchange_rate);
        ListAdapter rows = list.getAdapter();
        assertEquals(3, rows.getCount());
        assertEquals("US Dollar 31.85 31.95", row(rows, 0, list));
        assertEquals("Australian Dollar -- 21.10", row(rows, 1, list));
        assertEquals("Yen 0.2105 0.2145", row(rows, 2, list));
        View flag = rows.getView(0, null, list).findViewById(R.id.iv_currency_flag);
        // The flag drawable is picked by currency code, so USD gives R.mipmap.flag_usd.
        assertEquals(R.mipmap.flag_usd, shadowOf(((android.widget.ImageView) flag).getDrawable()).getCreatedFromResId());

        assertEquals(3, new JSONObject(Utility.readTextFromPrivateContext(app, "MFHQU023.json")).getJSONArray("LongTermRateInfos").length());
        assertEquals("US Dollar 31.85 31.95", top(widget, R.id.tv_top1_currency_name, R.id.tv_top1_currency_buy, R.id.tv_top1_currency_sell));
        assertEquals("Australian Dollar -- 21.10", top(widget, R.id.tv_top2_currency_name, R.id.tv_top2_currency_buy, R.id.tv_top2_currency_sell));
        assertEquals("Yen 0.2105 0.2145", top(widget, R.id.tv_top3_currency_name, R.id.tv_top3_currency_buy, R.id.tv_top3_currency_sell));
        flag = widget.findViewById(R.id.iv_top3_currency_flag);
        assertEquals(R.mipmap.flag_jpy, shadowOf(((android.widget.ImageView) flag).getDrawable()).getCreatedFromResId());
    }

    private static String top(View widget, int name, int buy, int sell) {
        return text(widget, name) + " " + text(widget, buy) + " " + text(widget, sell);
    }

    @Test
    public void failedAnswerShowsTheSavedRates() throws Exception {
        // Saved files with one rate each stand in for an earlier refresh, so a failed request has
        // something to fall back on.
        try (java.io.FileOutputStream out = app.openFileOutput("MFHQU009.json", Context.MODE_PRIVATE)) {
            out.write("{\"UpdateTime\":\"2026/12/01 09:30:00\",\"SpotRateInfos\":[{\"CurrencyCode1\":\"EUR\",\"CurrencyName1\":\"Euro\",\"BuyValue\":\"34.1\",\"SellValue\":\"34.5\"}]}".getBytes("UTF-8"));
        }
        try (java.io.FileOutputStream out = app.openFileOutput("MFHQU023.json", Context.MODE_PRIVATE)) {
            out.write("{\"UpdateTime\":\"2026/12/01 09:30:00\",\"LongTermRateInfos\":[{\"CurrencyCode1\":\"JPY\",\"CurrencyName1\":\"Yen\",\"BuyValue\":\"0.2\",\"SellValue\":\"0.21\"}]}".getBytes("UTF-8"));
        }
        // no server listens: the request fails
        View widget = place(ExchangeRateWidgetProvider.class, ID);
        awaitBroadcast(ExchangeRateDataHandler.TASK_FAILED, 1);
        assertEquals(0, broadcasts(ExchangeRateDataHandler.TASK_COMPLETION));
        // The update time comes from the saved MFHQU009 file.
        assertEquals("Updated : 2026/12/01 09:30:00", text(widget, R.id.tv_update_time_text));
        assertEquals(View.GONE, widget.findViewById(R.id.prog_loading).getVisibility());
        ListView list = widget.findViewById(R.id.id_widget_total_exchange_rate);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Euro 34.1 34.5", row(list.getAdapter(), 0, list));
        // The top three come from the saved MFHQU023 file, so slot one shows Yen rather than the
        // Euro spot rate.
        assertEquals("Yen 0.2 0.21", top(widget, R.id.tv_top1_currency_name, R.id.tv_top1_currency_buy, R.id.tv_top1_currency_sell));
    }

    @Test
    public void noNetworkOrNoAnswerWithin20sEndsInOneFailureWithThePreset() throws Exception {
        startServer("USD,US Dollar,31.85,31.95");
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Marks both mobile and wifi as disconnected, so the refresh fails without reaching the
        // server.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
        }
        View widget = place(ExchangeRateWidgetProvider.class, ID);
        awaitBroadcast(ExchangeRateDataHandler.TASK_FAILED, 1);
        // A failure saves nothing, and with no saved file the widget shows "--" and an empty list.
        assertFalse(Utility.isInternalFileExist(app, "MFHQU009.json"));
        assertEquals("Updated : --", text(widget, R.id.tv_update_time_text));
        assertEquals(0, ((ListView) widget.findViewById(R.id.id_widget_total_exchange_rate)).getAdapter().getCount());
        // Frees the port so the silent socket below can bind to it.
        server.stop();
        server = null;

        // the network is back, but the server takes the request and never answers
        set(ExchangeRateDataHandler.class, "sInstance", null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        Properties p = new Properties();
        p.load(app.getAssets().open("mfpclient.properties"));
        // A bound socket with a backlog of 5 accepts the connection but never reads or answers, so
        // the request just hangs.
        try (ServerSocket silent = new ServerSocket(Integer.parseInt(p.getProperty("wlServerPort")), 5,
                InetAddress.getByName(p.getProperty("wlServerHost")))) {
            widget.findViewById(R.id.ll_update_time).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, widget.findViewById(R.id.prog_loading).getVisibility());
            // Advances the main looper clock: after 19 seconds the count is still 1 from the first
            // part, and at 20 seconds the second failure arrives, so the limit is 20 seconds on
            // that clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
            assertEquals(1, broadcasts(ExchangeRateDataHandler.TASK_FAILED));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(2, broadcasts(ExchangeRateDataHandler.TASK_FAILED));
            assertEquals(View.GONE, widget.findViewById(R.id.prog_loading).getVisibility());
        }
        // the dropped request (its connection reset as the socket closed) ends and reports here,
        // not in the next test
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("WLResourceRequest")) {
                t.join(60000);
            }
        }
        // Delivers on the main thread whatever the joined request threads posted.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void clicksToggleRefreshAndOpenTheApp() throws Exception {
        startServer("USD,US Dollar,31.85,31.95", "JPY,Yen,0.2105,0.2145");
        View widget = place(ExchangeRateWidgetProvider.class, ID);
        awaitBroadcast(ExchangeRateDataHandler.TASK_COMPLETION, 1);

        // Toggling starts no activity; it changes the title to "Top three", hides the list and
        // shows the top-three page.
        assertNull(click(widget.findViewById(R.id.toggle)));
        assertEquals("Top three", text(widget, R.id.tv_widget_exchange_rate_title));
        assertEquals(View.GONE, widget.findViewById(R.id.id_widget_total_exchange_rate).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.id_widget_page_top_three).getVisibility());
        click(widget.findViewById(R.id.toggle));
        assertEquals("Exchange rates", text(widget, R.id.tv_widget_exchange_rate_title));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.id_widget_total_exchange_rate).getVisibility());

        // Tapping the update time starts no activity; it shows progress until the second
        // completion arrives.
        assertNull(click(widget.findViewById(R.id.ll_update_time)));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.prog_loading).getVisibility());
        awaitBroadcast(ExchangeRateDataHandler.TASK_COMPLETION, 2);
        assertEquals(View.GONE, widget.findViewById(R.id.prog_loading).getVisibility());

        // The exchange-rate button opens MainActivity with action MDSTX021, the code that
        // MainActivity runs as a fast link.
        Intent exchange = click(widget.findViewById(R.id.tran_exchangerate));
        assertEquals(MainActivity.class.getName(), exchange.getComponent().getClassName());
        assertEquals("MDSTX021", exchange.getAction());

        // Simulates a tap on row 1 of the list served by WidgetRemoteViewService, which opens
        // MainActivity with MFHQU009.
        WidgetHost.tapRow(app, widget.findViewById(R.id.id_widget_total_exchange_rate), WidgetRemoteViewService.class, ID, 1);
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals("MFHQU009", rate.getAction());
    }

    @Test
    public void toggleOfTheOlderOfTwoWidgetsSwitchesThatOneOnly() throws Exception {
        startServer("USD,US Dollar,31.85,31.95");
        // Each placement runs its own refresh, so the completions count 1 and then 2.
        View older = place(ExchangeRateWidgetProvider.class, ID);
        awaitBroadcast(ExchangeRateDataHandler.TASK_COMPLETION, 1);
        View newer = place(ExchangeRateWidgetProvider.class, ID + 1);
        awaitBroadcast(ExchangeRateDataHandler.TASK_COMPLETION, 2);

        // The toggle changes only the tapped widget, and a second toggle brings it back while the
        // newer one stays on "Exchange rates".
        click(older.findViewById(R.id.toggle));
        assertEquals("Top three", text(older, R.id.tv_widget_exchange_rate_title));
        assertEquals("Exchange rates", text(newer, R.id.tv_widget_exchange_rate_title));
        click(older.findViewById(R.id.toggle));
        assertEquals("Exchange rates", text(older, R.id.tv_widget_exchange_rate_title));
        assertEquals("Exchange rates", text(newer, R.id.tv_widget_exchange_rate_title));
    }

    @Test
    public void unitTestDataLoadsTheRawRatesWithoutARequest() throws Exception {
        // no server listens: a request would fail
        ExchangeRateDataHandler handler = ExchangeRateDataHandler.getInstance(app);
        // Loads rates from the bundled data; no server is running, so a real request would end in
        // TASK_FAILED.
        handler.refreshExchangeRateUsingFakeData();
        // Moves the main looper clock ahead 10 seconds, so delayed main-thread work comes due
        // before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitBroadcast(ExchangeRateDataHandler.TASK_COMPLETION, 1);
        assertEquals(0, broadcasts(ExchangeRateDataHandler.TASK_FAILED));
        assertEquals("2026/01/05 09:00:00", handler.getTotalRate().getUpdateTime());
        assertEquals(3, handler.getTop3Rate().currencyTypeList.size());
    }

    @Test
    public void replyWithNoRatesStillEndsTheRefresh() throws Exception {
        Properties p = new Properties();
        p.load(app.getAssets().open("mfpclient.properties"));
        // Answers every path with status 200 and the body "{}", a reply that holds no rates at
        // all.
        HttpServer noRates = HttpServer.create(new InetSocketAddress(p.getProperty("wlServerHost"), Integer.parseInt(p.getProperty("wlServerPort"))), 0);
        noRates.createContext("/", ex -> {
            // The length of 2 matches the two bytes of "{}".
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes("UTF-8"));
            ex.close();
        });
        noRates.start();
        try {
            View widget = place(ExchangeRateWidgetProvider.class, ID);
            // A reply with no rates still counts as a completion, not a failure, so progress is
            // hidden and the time stays "--".
            awaitBroadcast(ExchangeRateDataHandler.TASK_COMPLETION, 1);
            assertEquals("Updated : --", text(widget, R.id.tv_update_time_text));
            assertEquals(View.GONE, widget.findViewById(R.id.prog_loading).getVisibility());
        } finally {
            noRates.stop(0);
        }
    }

    @Test
    public void eachFastLinkTapStartsMainActivityWithItsAction() throws Exception {
        // Each row gives the provider class, the button in its layout and the action MainActivity
        // should receive.
        Object[][] links = {
                {FastlinkHandleCard.class, R.id.fastlink_handle_card, "MCCQU004"},
                {FastlinkQueryCard.class, R.id.fastlink_query_card, "MCCQU002"},
                {FastlinkReadDeatil.class, R.id.fastlink_detail, "MDSQU001"},
                {FastlinkScanCode.class, R.id.fastlink_scan_code, "MUGQU033"},
                {FastlinkSeeDeposit.class, R.id.fastlink_see_deposit, "MBOQU003"},
                {FastlinkTranNTD.class, R.id.fastlink_tran_ntd, "MDSTX001"},
                {FastlinkWatchFoundation.class, R.id.fastlink_watch_foundation, "MBOQU004"},
                {FastlinkWebchat.class, R.id.fastlink_webchat, "WEBCHAT"}};
        // Pre-increment gives ids from 101 up, so each widget is distinct; for example
        // FastlinkHandleCard gets 101, and its intent must carry 101 as EXTRA_APPWIDGET_ID.
        int id = 100;
        for (Object[] link : links) {
            View widget = place((Class<?>) link[0], ++id);
            Intent started = click(widget.findViewById((Integer) link[1]));
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(link[2], started.getAction());
            assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }
    }
}
