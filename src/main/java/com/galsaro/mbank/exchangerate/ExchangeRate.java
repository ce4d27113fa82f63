package com.galsaro.mbank.exchangerate;

import android.content.Context;
import android.text.TextUtils;

import com.galsaro.mbank.R;
import com.galsaro.mbank.appwidget.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One exchange-rate answer of the resource adapter: its update time and the currencies of one
 * list ("SpotRateInfos" or "LongTermRateInfos").
 */
public class ExchangeRate {

    public ArrayList<CurrencyType> currencyTypeList = new ArrayList<>();
    private String updateTime;

    /**
     * @return the rates under listKey, or null when json is no such answer (e.g. empty)
     */
    public static ExchangeRate get(String json, String listKey) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray list = root.getJSONArray(listKey);
            ExchangeRate rate = new ExchangeRate();
            rate.updateTime = root.getString("UpdateTime");
            for (int i = 0; i < list.length(); i++) {
                rate.currencyTypeList.add(new CurrencyType(list.getJSONObject(i)));
            }
            return rate;
        } catch (JSONException e) {
            L.w("not an exchange rate answer (" + listKey + ") : " + e.getMessage());
            return null;
        }
    }

    /**
     * Preset used before any answer has arrived: no currencies and no update time.
     */
    public static ExchangeRate getPreData(Context context) {
        ExchangeRate rate = new ExchangeRate();
        rate.updateTime = context.getString(R.string.widget_rate_none);
        return rate;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public static class CurrencyType {
        private final String currencyCode1;
        private final String currencyName1;
        private final String buyValue;
        private final String sellValue;

        CurrencyType(JSONObject o) throws JSONException {
            currencyCode1 = o.getString("CurrencyCode1");
            currencyName1 = o.getString("CurrencyName1");
            buyValue = o.optString("BuyValue");
            sellValue = o.optString("SellValue");
        }

        public String getCurrencyCode1() {
            return currencyCode1;
        }

        public String getCurrencyName1() {
            return currencyName1;
        }

        /** The bank may quote no rate for a currency; that shows as the "none" text. */
        public String getBuyValue(Context context) {
            return TextUtils.isEmpty(buyValue) ? context.getString(R.string.widget_rate_none) : buyValue;
        }

        public String getSellValue(Context context) {
            return TextUtils.isEmpty(sellValue) ? context.getString(R.string.widget_rate_none) : sellValue;
        }

        /** The flag is the mipmap flag_&lt;code&gt;, e.g. flag_aud; 0 when there is none. */
        public int findFlagImageIdFromMipmap(Context context, String code) {
            return context.getResources().getIdentifier("flag_" + code.toLowerCase(Locale.ROOT),
                    "mipmap", context.getPackageName());
        }
    }
}
