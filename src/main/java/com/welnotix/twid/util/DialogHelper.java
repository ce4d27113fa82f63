/*
 * Builds and shows alert dialogs whose caller callback runs once per dialog, however the dialog
 * closes. Each dialog gets its own DismissGuard, shared by its button listener and its dismiss
 * listener: whichever runs first sets the flag, and the other then does nothing. showChoiceDialog
 * handles two-button dialogs and showMessageDialog one-button ones. The other methods fill in
 * titles and button text from string resources, or attach a custom view whose reference
 * ViewClickListener passes on.
 */
package com.welnotix.twid.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.welnotix.twid.core.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogHelper {

  public static final Logger LOG = LoggerFactory.getLogger(DialogHelper.class);

  /**
   * A mutable holder is needed because the anonymous listeners can only capture final locals, yet
   * they must share and change one flag.
   */
  public static final class DismissGuard {
    public boolean handled = false;
  }

  /**
   * Uses the caller's builder, keeping any view or message already set; both buttons share one
   * listener, which tells them apart by the which argument.
   */
  public static DialogInterface showChoiceDialog(final AlertDialog.Builder builder,
                                                 final String title,
                                                 final String negativeText,
                                                 final String positiveText,
                                                 final DialogInterface.OnClickListener listener) {
    builder.setTitle(title);
    final DismissGuard guard = new DismissGuard();
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (!guard.handled) {
          // The flag is set before dismiss, so the dismiss listener that dismiss triggers skips a
          // second callback.
          guard.handled = true;
          dialog.dismiss();
          if (listener != null) {
            listener.onClick(dialog, which);
          }
        }
      }
    };
    builder.setPositiveButton(positiveText, clickListener);
    builder.setNegativeButton(negativeText, clickListener);
    final AlertDialog dialog = builder.create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (!guard.handled) {
          guard.handled = true;
          if (listener != null) {
            // No neutral button is added; BUTTON_NEUTRAL here reports a close by any other means,
            // such as the back key.
            listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
          }
        }
      }
    });
    dialog.show();
    return dialog;
  }

  public static DialogInterface showAlertByResId(final Context context, final int titleId, final int messageId) {
    // Both IDs are resolved as strings through the context; no callback is attached.
    return showConfirmDialog(context, context.getString(titleId), context.getString(messageId), null);
  }

  public static DialogInterface showWarning(final Context context, final String message) {
    return showConfirmDialog(context, context.getString(R.string.twid_alert_title_warn), message, null);
  }

  public static DialogInterface showWarningWithCallback(final Context context, final String message, final DialogInterface.OnDismissListener listener) {
    return showConfirmDialog(context, context.getString(R.string.twid_alert_title_warn), message, listener);
  }

  public static DialogInterface showConfirmDialog(final Context context, final String title, final String message, final DialogInterface.OnDismissListener listener) {
    return showMessageDialog(context, title, message, context.getString(R.string.twid_btn_confirm), listener);
  }

  public static DialogInterface showMessageDialog(Context context, final String title, final String message,
                                                  final String confirmButtonText, final DialogInterface.OnDismissListener listener) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title).setMessage(message);
    final DismissGuard guard = new DismissGuard();
    builder.setPositiveButton(confirmButtonText, new DialogInterface.OnClickListener() {
      // Pressing the single button and closing any other way both end in one call to
      // listener.onDismiss.
      public void onClick(DialogInterface dialog, int which) {
      if (!guard.handled) {
        guard.handled = true;
        dialog.dismiss();
        if (listener != null) {
          listener.onDismiss(dialog);
        }
      }
      }
    });
    final AlertDialog dialog = builder.create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (!guard.handled) {
          guard.handled = true;
          if (listener != null) {
            listener.onDismiss(dialog);
          }
        }
      }
    });
    dialog.show();
    return dialog;
  }

  public static DialogInterface showViewDialog(Context context,
                                               final String title,
                                               final View contentView,
                                               final String negativeText,
                                               final String positiveText,
                                               final ViewClickListener listener) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    dialogBuilder.setView(contentView);
    // Set before the dialog shows, so onItemSelected receives the view holding the user's input.
    if (listener != null) { listener.contentView = contentView; }
    return showChoiceDialog(dialogBuilder, title, negativeText, positiveText, listener);
  }

  public static DialogInterface showLayoutDialog(final Context context, final String title, final int resId, final ViewClickListener listener) {
    final String negativeText = context.getString(R.string.twid_btn_cancel);
    final String positiveText = context.getString(R.string.twid_btn_confirm);
    final LayoutInflater inflater = LayoutInflater.from(context);
    View layout = inflater.inflate(resId, null);
    return DialogHelper.showViewDialog(context, title, layout, negativeText, positiveText, listener);
  }

  /**
   * Adapts a click into onItemSelected with the dialog's content view; contentView stays null
   * unless showViewDialog set it.
   */
  public abstract static class ViewClickListener implements DialogInterface.OnClickListener {

    public View contentView;

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // which is BUTTON_POSITIVE or BUTTON_NEGATIVE for a button press, or BUTTON_NEUTRAL when the
      // dialog was closed otherwise.
      onItemSelected(which, contentView);
    }

    public abstract void onItemSelected(final int which, final View contentView);
  }

}
