/*
 * The launcher's part for the home-screen widgets under Robolectric, used by the tests and the
 * start example: it places a widget as a launcher does (binds an id, the provider gets APPWIDGET_UPDATE),
 * applies the widget's updates later, as the system hands them over, merges partial updates into
 * the widget it shows, and taps a list row as a collection item under the list.
 */
package com.galsaro.mbank.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

public class WidgetHost {

    /** Set with @Config(shadows = WidgetHost.Launcher.class). */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        private final List<RemoteViews> early = new ArrayList<>();

        @Override
        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // the views as they are now, as the system takes them: a provider may go on changing them
            RemoteViews taken = new RemoteViews(views);
            new Handler(Looper.getMainLooper()).post(() -> {
                super.updateAppWidget(appWidgetId, taken);
                for (RemoteViews v : early) {
                    v.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
                }
                early.clear();
            });
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            View shown = getViewFor(appWidgetId);
            if (shown == null) {
                early.add(views);
            } else {
                views.reapply(RuntimeEnvironment.getApplication(), shown);
            }
        }
    }

    /** Places a widget of that provider under the id and returns its view. */
    public static View place(Context app, Class<?> provider, int id) throws ReflectiveOperationException {
        ComponentName component = new ComponentName(app, provider);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, component);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        // The system sends it to that provider alone; Robolectric's sendBroadcast would also hand it to
        // the other providers, whose filters match, and to a receiver of that class that is registered.
        // Robolectric's manifest entry goes when the provider unregisters that instance (the exchange-rate
        // one does before it registers the next): a new instance gets the update then, as the system
        // makes one for each broadcast.
        BroadcastReceiver target = null;
        Context context = app.getApplicationContext();
        for (ShadowApplication.Wrapper receiver : shadowOf((Application) app.getApplicationContext()).getRegisteredReceivers()) {
            if (receiver.getBroadcastReceiver().getClass() == provider && receiver.getIntentFilter().hasAction(update.getAction())) {
                target = receiver.getBroadcastReceiver();
                context = receiver.getContext();
                break;
            }
        }
        (target != null ? target : (BroadcastReceiver) provider.getDeclaredConstructor().newInstance()).onReceive(context, update);
        ShadowLooper.idleMainLooper();
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    /** Shows the list's rows from the service as collection items and taps the one at position. */
    public static void tapRow(Context app, ListView list, Class<? extends RemoteViewsService> service, int id, int position) {
        Intent intent = new Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(service).onGetViewFactory(intent);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return rows.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews item = rows.getViewAt(position);
                item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return item.apply(app, parent);
            }
        });
        int size = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 480, 480);
        list.performItemClick(list.getChildAt(position), position, rows.getItemId(position));
        ShadowLooper.idleMainLooper();
    }
}
