package com.galsaro.mbank.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

/**
 * Base for home-screen widgets. Subclasses supply their provider class, views, per-widget setup
 * and custom action handling.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider{

    public final static String ACTION_TEST="com.galsaro.mbank.appwidget.TEST_EVENT";

    public BaseWidgetProvider() {

        L.d("new BaseWidgetProvider");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // 如果使用 ComponentName(context, BaseWidgetProvider.class) 的寫法, 會造成每個繼承 BaseWidgetProvider
        // create 出來的 widget 都有同樣的修改
        ComponentName compomentName = new ComponentName(context, this.getThisProvider());
        int[] appIds = appWidgetManager.getAppWidgetIds(compomentName);

        // One RemoteViews instance is reused for every widget ID, so initViewsSettings must set
        // every per-widget value before each update.
        RemoteViews views = this.getViews(context);
        for (int appWidgetId :appIds){
            L.i("start onUpdate, app id : "+appWidgetId+" / which one : "+this.getThisProvider());
            this.initViewsSettings(context,views,appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Routes by substring of the action. "android.appwidget" goes to the standard dispatch
     * (onUpdate and so on), "android.intent" goes to handleSystemIntent, and anything else is
     * applied to the widget whose id the intent carries, or else to each widget of this provider.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        this.onStartReceive(context);
        String action = intent.getAction();
        // An empty action returns here, before onFinishReceive.
        if(TextUtils.isEmpty(action)){
            return;
        }
        if (action.contains("android.appwidget")) {
            super.onReceive(context,intent);
        }else if (action.contains("android.intent")){
            this.handleSystemIntent(context,action);
        }else {
            AppWidgetManager am = AppWidgetManager.getInstance(context);
            ComponentName compomentName = new ComponentName(context, this.getThisProvider());
            int appIds[] = intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) ? new int[]{intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)} : AppWidgetManager.getInstance(context).getAppWidgetIds(compomentName);

            RemoteViews views = this.getViews(context);

            for (int appId : appIds) {
                this.handleReceivedEvent(context,views,action,appId);
                // A partial update merges these changes into each widget's current layout rather
                // than replacing it.
                am.partiallyUpdateAppWidget(appId, views);
            }
        }
        this.onFinishReceive(context);
    }

    /**
     * override relate with {@link #onReceive(Context, Intent)}
     * @param context  current context
     */
    protected void onStartReceive(Context context){
        /*for implements*/
    }

    /**
     * override relate with {@link #onReceive(Context, Intent)}
     * @param context  current context
     */
    protected void onFinishReceive(Context context){
        /*for implements*/
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last widget of this provider is removed, so the shared service is
        // stopped.
        Intent intent = new Intent(context, WidgetRemoteViewService.class);
        context.stopService(intent);
        L.v("onDisabled");
    }

    /**
     * Calculate the number of cells for a widget size
     * @param size width / height px size
     * @return number of cells, the smallest n with 70 * (n + 1) - 30 >= size
     */
    private static int getCellsForSize(int size) {
        // Never returns less than 1. Sizes up to 110 give 1, 180 gives 2, and 181 gives 3.
        int n = 2;
        while (70 * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }


    /**
     * 繼承後， 執行更新 widget view 時參與呼叫；
     * @return 該 Widget 對應的 Class
     */
    protected abstract Class<?> getThisProvider();

    /**
     * 繼承後，
     *  Called by {@link #onReceive(Context, Intent)} for actions containing "android.intent"
     * @param context current context
     * @param action system intent action
     */
    protected void handleSystemIntent(Context context, String action){
        /*for my implements*/
    }

    /**
     * 繼承後，
     * Called by {@link #onReceive(Context, Intent)} for actions not containing "android.appwidget" or "android.intent"
     * @param context current context
     * @param views current widget RemoteViews
     * @param action handle action
     */
    protected abstract void handleReceivedEvent(Context context, RemoteViews views, String action , int appId);

    /**
     * 繼承後，執行onUpdate 時做一些初始動作; 即用個意義上來說就是多個 widget 也不會混淆
     * @param context current context
     * @param views current widget RemoteViews
     * @param appWidgetId appID by manager
     */
    protected abstract void initViewsSettings(Context context, RemoteViews views ,int appWidgetId);

    /**
     * 繼承後，取得 widget 的 RemoteViews
     * @param context current context
     * @return Widget RemoteViews
     */
    protected abstract RemoteViews getViews(Context context);
}
