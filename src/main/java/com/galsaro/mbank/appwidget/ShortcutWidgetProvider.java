/*
 * Base for one-tap shortcut widgets: each subclass supplies a layout, a clickable view in it and
 * an action string. Every widget instance then gets a click that starts MainActivity with that
 * action and the widget id. The class has no refresh logic, and handleReceivedEvent does nothing.
 */
package com.galsaro.mbank.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.galsaro.mbank.MainActivity;

public abstract class ShortcutWidgetProvider extends BaseWidgetProvider {

    @Override
    protected Class<?> getThisProvider() {
        return getClass();
    }

    @Override
    protected void initViewsSettings(Context context, RemoteViews views, int widgetId) {
        views.setOnClickPendingIntent(setupFastLinkClickViewId(), getOnClickPendIntent(context, getTaskIntent(context, setupFastLinkName(), widgetId)));
    }

    private Intent getTaskIntent(Context context, String action, int widgetId) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction(action);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return i;
    }

    private PendingIntent getOnClickPendIntent(Context context, Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes widgets with the same action share one
        // PendingIntent whose extras hold the last widget id.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected RemoteViews getViews(Context context) {
        return new RemoteViews(context.getPackageName(), setupFastLinkClickLayout());
    }

    @Override
    protected void handleReceivedEvent(Context context, RemoteViews views, String action, int appWidget) {

    }

    protected abstract String setupFastLinkName();

    protected abstract int setupFastLinkClickViewId();

    protected abstract int setupFastLinkClickLayout();
}
