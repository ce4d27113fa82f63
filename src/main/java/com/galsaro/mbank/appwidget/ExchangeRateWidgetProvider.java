/*
 * Draws the exchange-rate widget with RemoteViews and keeps it in step with
 * ExchangeRateDataHandler. initViewsSettings wires click intents and the list adapter, shows the
 * saved page and the preset update time, then starts a refresh behind a spinner. The handler's
 * completion or failure broadcast returns through a receiver registered on the application
 * context. Both outcomes redraw from whatever the handler's getters return. The page index is
 * static, so every instance of the provider shares it.
 */
package com.galsaro.mbank.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.RemoteViews;

import com.galsaro.mbank.MainActivity;
import com.galsaro.mbank.R;
import com.galsaro.mbank.exchangerate.ExchangeRate;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget with two pages, the total rate list and the top three, switched by ACTION_NEXT. It
 * refreshes both through ExchangeRateDataHandler and updates the time row from its
 * broadcasts.
 */
public class ExchangeRateWidgetProvider extends BaseWidgetProvider {

    /**
     * Actions carried by the widget's own click intents back to this provider.
     */
    public static final String ACTION_NEXT = "com.galsaro.mbank.appwidget.CHANGE_NEXT";
    public static final String ACTION_REFRESH = "com.galsaro.mbank.appwidget.REFRESH";
    /**
     * Page container ids in page order; sVisibleIndex indexes this array, and the first entry is
     * the collection view backed by WidgetRemoteViewService.
     */
    static final int[] WIDGET_CONTENT_LAYOUTS_ID = {R.id.id_widget_total_exchange_rate, R.id.id_widget_page_top_three};
    /**
     * Shared page index, 0 or 1; as a static field it lasts only while the process lives.
     */
    private static int sVisibleIndex = 0;
    private static List<BroadcastReceiver> sCacheArray = new ArrayList<>();
    /**
     * Receiver currently registered on the application context, kept so the next registration or
     * onDisabled can unregister it.
     */
    private static BroadcastReceiver sCacheReceiver = null;

    @Override
    protected void onStartReceive(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_REFRESH);
        filter.addAction(ExchangeRateDataHandler.TASK_COMPLETION);
        filter.addAction(ExchangeRateDataHandler.TASK_FAILED);
        filter.addAction(ACTION_TEST);
        // Each call swaps the registered receiver for this instance, so the actions reach one
        // provider object instead of piling up registrations.
        if (sCacheReceiver != null) {
            context.getApplicationContext().unregisterReceiver(sCacheReceiver);
        }
        context.getApplicationContext().registerReceiver(sCacheReceiver = this, filter);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Unregisters the runtime receiver when the last widget goes and forgets it, so a later
        // onStartReceive will not unregister it again.
        if (sCacheReceiver != null) {
            context.getApplicationContext().unregisterReceiver(sCacheReceiver);
        }
        sCacheReceiver = null;
    }

    /**
     * Cycles through the pages: with two layouts, 0 becomes 1 and 1 becomes 0.
     */
    private int nextVisibleViewIndex() {
        if (sVisibleIndex >= WIDGET_CONTENT_LAYOUTS_ID.length - 1) {
            sVisibleIndex = 0;
        } else {
            sVisibleIndex++;
        }
        return sVisibleIndex;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void initViewsSettings(Context context, RemoteViews views, int widgetId) {
        setToNextEvent(context, views, widgetId);
        setToRefreshEvent(context, views, widgetId);
        setRemoteAdapter(context, views, widgetId);
        setChangeExchangeRate(context, views, widgetId);

        // Item clicks in the total-rate list open MainActivity with the MFHQU009 action.
        setNTDToForeign(context, views, "MFHQU009", widgetId);
        showView(context, views, sVisibleIndex);

        // Shows the preset update time until the refresh started below reports back.
        updateTime(context, views, ExchangeRate.getPreData(context).getUpdateTime());
        // The spinner stays until a completion or failure broadcast reaches handleReceivedEvent.
        onProgress(views, true);
        doRefresh(context, widgetId);
    }

    @Override
    protected RemoteViews getViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_main_exchange_rate);
    }

    /**
     * Always true, so every refresh click starts a request; the refresh time the handler stores is
     * not consulted here.
     */
    private boolean shouldRefresh(Context context) {
        return true;
    }

    @Override
    protected void handleReceivedEvent(Context context, RemoteViews views, String action, int appWidgetId) {
        ExchangeRateDataHandler handler = ExchangeRateDataHandler.getInstance(context);
        if (action.equals(ACTION_NEXT)) {
            showView(context, views, nextVisibleViewIndex());

        } else if (action.equals(ACTION_REFRESH)) {
            if (shouldRefresh(context)) {
                onProgress(views, true);
                doRefresh(context, appWidgetId);
                L.v("Go to refresh");
            } else {
                L.v("refresh time smaller than THRESHOLD, so cant not refresh");
            }

        } else if (action.equals(ExchangeRateDataHandler.TASK_COMPLETION)) {//成功更新資料
            L.i("receive action task completion");
            // Stores the current epoch seconds; the handler adds its 5 second threshold.
            handler.setLastRefreshSecond(System.currentTimeMillis() / 1000);
            onProgress(views, false);
            setInfos(context, views, appWidgetId);

        } else if (action.equals(ExchangeRateDataHandler.TASK_FAILED)) {//更新失敗
            // On failure the widget still redraws, using the cached file or preset data the
            // getters fall back to.
            onProgress(views, false);
            setInfos(context, views, appWidgetId);
        }
    }

    /**
     * notifyAppWidgetViewDataChanged makes the collection reload its rows;
     * partiallyUpdateAppWidget applies only the time and top-three views set here without
     * replacing the rest of the layout.
     */
    private void setInfos(Context context, RemoteViews views, int appWidgetId) {
        AppWidgetManager am = AppWidgetManager.getInstance(context);
        am.notifyAppWidgetViewDataChanged(appWidgetId, R.id.id_widget_total_exchange_rate);
        ExchangeRate total = ExchangeRateDataHandler.getInstance(context).getTotalRate();
        updateTime(context, views, total.getUpdateTime());
        setTop3Info(context, views, ExchangeRateDataHandler.getInstance(context).getTop3Rate());
        am.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * While loading, the spinner replaces the refresh icon; false restores the icon.
     */
    private void onProgress(RemoteViews views, boolean isShow) {
        if (isShow == true) {
            views.setViewVisibility(R.id.iv_refresh_icon, View.GONE);
            views.setViewVisibility(R.id.prog_loading, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_icon, View.VISIBLE);
            views.setViewVisibility(R.id.prog_loading, View.GONE);
        }
    }

    private void doRefresh(Context context, int appWidgetId) {
        Bundle extra = new Bundle();
        // Requests both data sets, 2 | 4 = 6; the widget id goes into the Bundle, but the handler
        // reads only the rate key.
        extra.putInt(ExchangeRateDataHandler.EXTRAS_KEY_EXCHANGE_RATE, ExchangeRateDataHandler.FLAG_TOP3 | ExchangeRateDataHandler.FLAG_TOTAL);
        extra.putInt("appWidgetId", appWidgetId);
        ExchangeRateDataHandler.getInstance(context).refreshExchangeRate(extra);
    }

    /**
     * Fills row i from entry i of the list, so the list must hold at most three entries; with
     * fewer entries, the remaining rows keep their earlier content.
     */
    private void setTop3Info(Context context, RemoteViews views, ExchangeRate e) {
        ArrayList<ExchangeRate.CurrencyType> cList = e.currencyTypeList;
        int[] flags = {R.id.iv_top1_currency_flag, R.id.iv_top2_currency_flag, R.id.iv_top3_currency_flag};
        int[] names = {R.id.tv_top1_currency_name, R.id.tv_top2_currency_name, R.id.tv_top3_currency_name};
        int[] buys = {R.id.tv_top1_currency_buy, R.id.tv_top2_currency_buy, R.id.tv_top3_currency_buy};
        int[] sells = {R.id.tv_top1_currency_sell, R.id.tv_top2_currency_sell, R.id.tv_top3_currency_sell};
        for (int i = 0; i < cList.size(); i++) {
            ExchangeRate.CurrencyType c = cList.get(i);
            views.setImageViewResource(flags[i], R.mipmap.flag_aud);
            views.setTextViewText(names[i], c.getCurrencyName1());
            views.setTextViewText(buys[i], c.getBuyValue(context));
            views.setTextViewText(sells[i], c.getSellValue(context));
            // The flag looked up from the currency code replaces the default image set above.
            views.setImageViewResource(flags[i], c.findFlagImageIdFromMipmap(context, c.getCurrencyCode1()));
        }
    }

    private void setRemoteAdapter(Context context, RemoteViews rootView, int appWidgetId) {
        Intent i = new Intent(context, WidgetRemoteViewService.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Because Intent equality ignores extras, a data URI built from the intent itself makes
        // each widget's adapter intent distinct, so widgets do not share one adapter.
        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
        rootView.setRemoteAdapter(WIDGET_CONTENT_LAYOUTS_ID[0], i);
    }

    /**
     * Shows only the chosen page, hides the other and sets the matching title; an index outside 0
     * to 1 throws.
     */
    private void showView(Context context, RemoteViews views, int viewIndex) {
        L.d("visible index : " + viewIndex);
        int visibleViewId = WIDGET_CONTENT_LAYOUTS_ID[viewIndex];
        for (int vId : WIDGET_CONTENT_LAYOUTS_ID) {
            views.setViewVisibility(vId, vId == visibleViewId ? View.VISIBLE : View.GONE);
        }
        String text = "";
        switch (WIDGET_CONTENT_LAYOUTS_ID[viewIndex]) {
            case R.id.id_widget_page_top_three:
                text = context.getString(R.string.widget_title_top3);
                break;
            case R.id.id_widget_total_exchange_rate:
                text = context.getString(R.string.widget_title_total_rate);
                break;
        }
        L.v("title now : " + text);
        views.setTextViewText(R.id.tv_widget_exchange_rate_title, text);
    }

    private void updateTime(Context context, RemoteViews views, String timeText) {
        String hint = context.getString(R.string.widget_update_time_hint);
        L.v("timeText : " + hint + timeText);
        // The hint, " : " and the time are joined; for example hint "Updated" with time "10:00"
        // gives "Updated : 10:00".
        String showText = hint + " : " + timeText;
        views.setTextViewText(R.id.tv_update_time_text, showText);
    }

    private void setToNextEvent(Context context, RemoteViews views, int appWidgetId) {
        Intent intent = new Intent(context, getThisProvider());
        intent.setAction(ACTION_NEXT);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id as request code keeps one PendingIntent per widget; intents that differ
        // only in extras would otherwise share one, holding the latest widget id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.toggle, pendingIntent);
    }

    private void setToRefreshEvent(Context context, RemoteViews views, int appWidgetId) {
        // Clicking the time row sends ACTION_REFRESH for this widget; it shares the per-widget
        // request code with the next-page intent, and the two stay apart because their actions
        // differ.
        Intent intent = new Intent(context, ExchangeRateWidgetProvider.class);
        intent.setAction(ACTION_REFRESH);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_update_time, pendingIntent);
    }

    private void setChangeExchangeRate(Context context, RemoteViews views, int appWidgetId) {
        // Request code 0 is shared by every widget and FLAG_UPDATE_CURRENT rewrites the extras, so
        // this one PendingIntent carries the most recently set widget id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, getTaskIntent(context, "MDSTX021", appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.tran_exchangerate, pendingIntent);
    }

    private Intent getTaskIntent(Context context, String action, int widgetId) {
        // Explicit intent to MainActivity carrying the given action string and widget id.
        Intent i = new Intent(context, MainActivity.class);
        i.setAction(action);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return i;
    }

    private void setNTDToForeign(Context context, RemoteViews views, String action, int widgetId) {
        // Template for the collection's item clicks; with flags 0 an existing matching
        // PendingIntent is returned unchanged, keeping the widget id from when it was first made.
        PendingIntent p = PendingIntent.getActivity(context, 0, getTaskIntent(context, action, widgetId), 0);
        views.setPendingIntentTemplate(R.id.id_widget_total_exchange_rate, p);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Removing any widget empties the handler's queue, which all widget instances share.
        ExchangeRateDataHandler.getInstance(context).clearQ();
    }

    @Override
    protected Class<?> getThisProvider() {
        return getClass();
    }

}
