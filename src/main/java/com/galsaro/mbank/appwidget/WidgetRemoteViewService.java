/*
 * Feeds a collection app widget with rows of currency rates. The service hands each request a
 * ViewFactory bound to the widget id from the intent. The factory reads the shared
 * ExchangeRateDataHandler instance's total rate on every getCount and getViewAt call rather than
 * caching it. getCount caps the rows at three. getViewAt fills one item layout with a currency's
 * name, buy and sell values and flag, then attaches an empty fill-in intent to the item frame.
 */
package com.galsaro.mbank.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galsaro.mbank.R;
import com.galsaro.mbank.exchangerate.ExchangeRate;

public class WidgetRemoteViewService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return(new ViewFactory(intent));
	}
	
	private class ViewFactory implements RemoteViewsFactory {

		/**
		 * Stays INVALID_APPWIDGET_ID when the intent carries no widget id extra.
		 */
		private int mInstanceId= AppWidgetManager.INVALID_APPWIDGET_ID;

		public ViewFactory(Intent intent) {
			mInstanceId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		@Override
		public void onCreate() {
		    	L.i("onCreate");
		}

		@Override
		public void onDataSetChanged() {
		    	L.i("onDataSetChanged / InstanceId : " + mInstanceId);
		}

		@Override
		public void onDestroy() {
		    	L.i("onDestroy");
		}

		@Override
		public int getCount() {
			int size= 0;
			ExchangeRateDataHandler ehandler= ExchangeRateDataHandler.getInstance(getApplicationContext());
			ExchangeRate total= ehandler.getTotalRate();
			if( total!=null ) {
				// A list of five currencies yields 3, a list of two yields 2, and a null total
				// rate leaves the count at 0.
				size= (total.currencyTypeList.isEmpty()) ? 0 : total.currencyTypeList.size();
				// the widget shows at most three currencies
				size= (size< 3) ? size : 3;
			}
			return(size);
		}
		
		@Override
		public RemoteViews getViewAt(int position) {
			 
			Context context= getApplicationContext();
			ExchangeRateDataHandler ehandler= ExchangeRateDataHandler.getInstance(context);
			ExchangeRate tlist= ehandler.getTotalRate();
			// Positions run from 0 to getCount()-1, so only the first three entries of the list
			// that getCount measured are read.
			ExchangeRate.CurrencyType item= tlist.currencyTypeList.get( position );
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_page_total_item);
			rv.setTextViewText( R.id.tv_currency_name, item.getCurrencyName1());
			rv.setTextViewText( R.id.tv_currency_buy, item.getBuyValue(context));
			rv.setTextViewText( R.id.tv_currency_sell, item.getSellValue(context));
			rv.setImageViewResource( R.id.iv_currency_flag,
					item.findFlagImageIdFromMipmap( context, item.getCurrencyCode1() ));
			
			// The platform merges this fill-in intent with the pending-intent template set on the
			// collection view.
			setNTDToForeignClickIntent(context, rv, mInstanceId);
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Returning null makes the platform use its default loading view.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are list indexes, so they stay stable only while the order of the rows does.
			return true;
		}
		
		private void setNTDToForeignClickIntent(Context context, RemoteViews view, int appWidgetId) {
			// empty fill-in intent for the list item's click template
			Intent clickIntent = new Intent();
			view.setOnClickFillInIntent(R.id.list_view_item_frame, clickIntent);
		}
	}
}
