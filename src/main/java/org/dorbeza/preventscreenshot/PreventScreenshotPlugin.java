/*
 * Cordova plugin that turns FLAG_SECURE on the activity window on or off, depending on which of
 * two action names matches. Each action name, and the error text for any other action, is computed
 * from a seed and a per-character Transform just before it is compared or sent.
 */
package org.dorbeza.preventscreenshot;

import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import util.CharCursor;
import app.util.SecureSeed;
import app.util.SeedState;
import app.util.SlotRegister;
import app.util.Transform;

public class PreventScreenshotPlugin extends CordovaPlugin {

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Decode the name of the action that enables the secure flag.
    int seed = SecureSeed.nextSecureInt();
    // ~c & s | ~s & c is s XOR c; the short cast keeps its low 16 bits.
    short offset = (short)(~3145 & seed | ~seed & 0xc49);
    int[] decode = new int["".length()];
    CharCursor cursor = new CharCursor("");
    int index = 0;
    while (cursor.hasNext()) {
      int ch = cursor.nextChar();
      Transform transform = Transform.forIndex(ch);
      // Each char loses three times offset plus its position, so offset 2 at position 1 subtracts
      // 7.
      decode[index] = transform.wrap(transform.transform(ch) - (offset + offset + offset + index));
      index++;
    }
    
    if (action.equals(new String(decode, 0, index))) {

      // Window flags are changed on the UI thread. execute returns true at once, and the success
      // callback fires only after the flag is set.
      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
          callbackContext.success();
        }
      });
      return true;
    }
    // Decode the name of the action that clears the secure flag.
    seed = SlotRegister.initSeed();
    // Same XOR pattern with a different seed source. This loop subtracts twice offset plus the
    // position.
    offset = (short)((seed | 0x1e10) & (~seed | ~7696));
    decode = new int["".length()];
    cursor = new CharCursor("");
    index = 0;
    while (cursor.hasNext()) {
      int ch = cursor.nextChar();
      Transform transform = Transform.forIndex(ch);
      decode[index] = transform.wrap(transform.transform(ch) - (offset + offset + index));
      index++;
    }
    if (action.equals(new String(decode, 0, index))) {

      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
          callbackContext.success();
        }
      });
      return true;
    }
    // Decode the error message for an unknown action.
    offset = (short)(SeedState.seedInt() ^ 0xffffeb94);
    seed = SeedState.seedInt();
    // ~0x3935 equals -14646, so this expression is also the seed XOR one constant, cut to 16 bits.
    short shift = (short)(~-14646 & seed | ~seed & ~0x3935);
    decode = new int["".length()];
    cursor = new CharCursor("");
    index = 0;
    while (cursor.hasNext()) {
      int ch = cursor.nextChar();
      Transform transform = Transform.forIndex(ch);
      // Subtracts offset plus the position, then shift.
      decode[index] = transform.wrap(transform.transform(ch) - (offset + index) - shift);
      index++;
    }
    // An action matching neither name gets this error text and a false return.
    callbackContext.error(new String(decode, 0, index));
    return false;
  }
}
