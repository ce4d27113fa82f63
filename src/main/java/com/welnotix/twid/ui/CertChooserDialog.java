/*
 * Shows a modal list of certificates and reports the user's pick or cancellation to a
 * CertChooserListener, which the caller assigns to the public listener field. The constructor
 * wires one shared click handler to the confirm button, the cancel button and row taps. Once the
 * dialog is shown, the confirm button's handler is replaced, so confirming without a selection
 * leaves the dialog open and shows a warning. CertListAdapter holds the selected index, which is
 * -1 for none and is preset to 0 when exactly one certificate is given, and it renders rows
 * through CertViewHolder. The dismissed flag keeps the listener to at most one outcome per dialog.
 */
package com.welnotix.twid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.welnotix.twid.core.R;
import com.welnotix.twid.model.cert.CertDetails;
import com.welnotix.twid.util.DialogHelper;

import java.util.List;

public final class CertChooserDialog extends AlertDialog
{
    public int titleRes;

    public CertListAdapter adapter;

    public CertChooserListener listener;

    public ListView listView;

    /**
     * Set once an outcome has been reported, and checked by both the click handler and the dismiss
     * listener, so a dismissal that follows a reported outcome stays silent.
     */
    public boolean dismissed;

    public CertChooserDialog(final Context context, final List<? extends CertDetails> certificates)
    {
        super(context);
        titleRes = R.string.twid_title_dialog_cert_chooser;
        // Outside touches are ignored, so the dialog ends only through a button, a row tap or a
        // cancel such as back, which reaches the dismiss listener.
        setCanceledOnTouchOutside(false);

        setTitle(titleRes);

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                // Drops any click that arrives after an outcome was already reported.
                if (dismissed)
                {
                    return;
                }

                // The selection lives in the adapter: -1 until a row is tapped, unless the list
                // held exactly one certificate.
                final int selected = adapter.selectedPosition;
                if (selected >= 0)
                {
                    // item is selected
                    dismissed = true;
                    // dismissed is set before dismiss(), so the dismiss listener this triggers
                    // returns early instead of also calling onDismissed.
                    CertChooserDialog.this.dismiss();

                    if (listener == null)
                    {
                        return;
                    }

                    // Example: with two certificates and row 1 chosen, confirm reports
                    // onCertSelected(1), while cancel with a row chosen reports onDismissed and
                    // drops the choice.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (adapter == null)
                            {
                                return;
                            }
                            listener.onCertSelected(selected);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            listener.onDismissed();
                            break;
                    }
                }
                else
                {
                    // the user selects "confirm" and there's no item selected
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // Warn the user
                        DialogHelper.showAlertByResId(getContext(), R.string.twid_alert_title_info,
                                R.string.twid_msg_signer_not_selected);
                    }
                }
            }
        };

        // Registered with a null handler only so the button exists; its real handler is attached
        // in onShow, because a handler set here would let AlertDialog close the dialog after every
        // click.
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.twid_btn_confirm), (OnClickListener) null);

        setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The button is fetched in the show listener because AlertDialog creates its
                // buttons only when the dialog is built for display.
                Button b = getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // replaces the default handler so the dialog is not closed without a selection
                        clickListener.onClick(CertChooserDialog.this, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        });

        // Cancel keeps AlertDialog's automatic dismissal: with no selection the handler does
        // nothing, and the dismissal that follows reports onDismissed through the dismiss
        // listener.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.twid_btn_cancel), clickListener);

        setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(final DialogInterface dialog)
            {
                if (dismissed)
                {
                    return;
                }

                // Covers endings that bypass the click handler, such as back, and reports them as
                // a dismissal.
                dismissed = true;
                if (listener != null)
                {
                    listener.onDismissed();
                }
            }
        });

        // === Custom content view
        this.listView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.twid_dialog_custom_cert_chooser,
                null);
        if (adapter == null)
        {
            // The same adapter instance is read by the click handler for the current selection.
            adapter = new CertListAdapter(this.getContext(), certificates);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id)
            {
                // A tap records the selection and confirms it in one step, so a single tap closes
                // the dialog and reports onCertSelected for that row.
                adapter.selectedPosition = position;
                clickListener.onClick(CertChooserDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
        setView(listView);
    }

    /**
     * At most one callback fires per dialog: onCertSelected with the adapter position, or
     * onDismissed for cancel and any other ending.
     */
    public static interface CertChooserListener
    {
        void onDismissed();

        void onCertSelected(int position);
    }

    /**
     * Serves certificate rows to the list and holds the selection that the dialog's click handler
     * reads.
     */
    public static final class CertListAdapter extends BaseAdapter
    {
        public final List<? extends CertDetails> certificates;

        public int itemLayoutRes;

        public int selectedPosition;

        public Context context;

        public CertListAdapter(final Context context, final List<? extends CertDetails> certificates)
        {
            this.itemLayoutRes = R.layout.twid_list_item_twid_detail_selectable;
            this.selectedPosition = -1;
            this.context = context;
            this.certificates = certificates;
            // A lone certificate is preselected, so confirm works without a tap; an empty list
            // leaves the selection at -1.
            if (certificates.size() == 1)
            {
                selectedPosition = 0;
            }
        }

        @Override
        public final int getCount()
        {
            return certificates.size();
        }

        @Override
        public final Object getItem(final int position)
        {
            // Positions outside the list yield null instead of throwing.
            return position < 0 || position >= certificates.size() ? null : certificates.get(position);
        }

        @Override
        public final long getItemId(final int position)
        {
            // Row ids are the certificates' own ids rather than positions.
            return ((CertDetails) getItem(position)).getCertId();
        }

        @Override
        public final View getView(int position, final View convertView, final ViewGroup parent)
        {
            CertViewHolder holder;
            final View view;
            // New rows inflate itemLayoutRes and get a CertViewHolder, which tags itself onto the
            // view; recycled rows recover that holder from the tag.
            if (convertView == null)
            {
                final LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(itemLayoutRes, parent, false);
                holder = new CertViewHolder(view);
            }
            else
            {
                view = convertView;
                holder = (CertViewHolder) view.getTag();
            }
            holder.bind(certificates.get(position));
            return view;
        }
    }
}
