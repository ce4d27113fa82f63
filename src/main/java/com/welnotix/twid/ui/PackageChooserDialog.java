/*
 * Lets the user pick one installed app from a list of package names and reports the pick or a
 * cancellation to a PackageChooserListener set in the public listener field. The constructor
 * stores its arguments and calls buildDialog. buildDialog keeps only the names whose packages are
 * found, loads each one's label and icon through loadAppIcon, and hands parallel icon and label
 * lists to PackageListAdapter. packageNames is replaced by the filtered list so that list
 * positions map to names. Only a cancel button is added; tapping a row dismisses the dialog and
 * reports the choice at once, and the dismissed flag keeps the listener to at most one outcome.
 */
package com.welnotix.twid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotix.twid.core.R;
import com.welnotix.twid.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageChooserDialog extends AlertDialog
{
    public static final Logger LOG = LoggerFactory.getLogger(PackageChooserDialog.class);

    public List<String> packageNames;

    public int titleRes;

    public PackageChooserListener listener;

    public PackageListAdapter adapter;

    public ListView listView;

    public int itemLayoutRes;

    public boolean dismissed;

    public int messageRes;

    /**
     * Tries to load the app's icon at the highest standard density from that package's own
     * resources. It falls back to ApplicationInfo.loadIcon when that yields nothing, which happens
     * on platforms below the first version check or after a Resources.NotFoundException. A
     * NameNotFoundException here becomes an AssertionError, so callers pass only packages already
     * found installed.
     */
    public static Drawable loadAppIcon(final Context context, final PackageInfo packageInfo)
    {
        Drawable d = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            try
            {
                // A context for the other package is needed because the icon id only resolves
                // against that package's own resources.
                final Context pkgCtx =
                        context.createPackageContext(packageInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // From Lollipop on, the overload that takes a theme is used, here with null;
                    // the two-argument form covers the earlier range.
                    d = pkgCtx.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon,
                            DisplayMetrics.DENSITY_XXXHIGH, null);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                {
                    d = pkgCtx.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon,
                            DisplayMetrics.DENSITY_XXXHIGH);
                }

            }
            catch (final PackageManager.NameNotFoundException nnfe)
            {
                throw new AssertionError(nnfe);
            }
            catch (final Resources.NotFoundException nfe)
            {
                // no icon of its own (id 0) or none that resolves: the default below
            }
        }
        // A null result from either branch, or a skipped branch, falls back to the package
        // manager's icon.
        return d == null ? packageInfo.applicationInfo.loadIcon(context.getPackageManager()) : d;
    }

    public PackageChooserDialog(final Context context, final List<String> packageNames, final int titleRes,
            final int messageRes)
    {
        // Uses the default selectable app row layout.
        this(context, packageNames, titleRes, messageRes, R.layout.twid_list_item_app_selectable);
    }

    public PackageChooserDialog(final Context context, final List<String> packageNames, final int titleRes,
            final int messageRes, final int itemLayoutRes)
    {
        super(context);
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.itemLayoutRes = itemLayoutRes;
        this.packageNames = packageNames;
        // Everything, including the package lookups, is built at construction, so the list
        // reflects what was installed at that moment.
        buildDialog();
    }

    private void buildDialog()
    {
        this.setCanceledOnTouchOutside(false);
        setTitle(titleRes);

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                // Drops clicks that arrive after an outcome was already reported.
                if (dismissed)
                {
                    return;
                }

                final int selected = adapter.selectedPosition;
                if (selected >= 0)
                {
                    // item is selected
                    dismissed = true;
                    PackageChooserDialog.this.dismiss();

                    if (listener == null)
                    {
                        return;
                    }

                    // Only cancel reports from here: with a row selected, cancel closes the dialog
                    // and calls onDismissed, and the selection is discarded.
                    if (which == DialogInterface.BUTTON_NEGATIVE)
                    {
                        listener.onDismissed();
                    }
                }
                else
                {
                    // the user selects "confirm" and there's no item selected
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // Warn the user
                        DialogHelper.showAlertByResId(getContext(), titleRes, messageRes);
                    }
                }
            }
        };

        // set cancel only
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.twid_btn_cancel), clickListener);

        // Reports onDismissed for any ending not already handled, such as back or cancel with
        // nothing selected.
        setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (dismissed)
                {
                    return;
                }

                // Set before notifying, so a repeated dismissal cannot report twice.
                dismissed = true;
                if (listener != null)
                {
                    listener.onDismissed();
                }
            }
        });

        // === Custom content view

        final List<Drawable> icons = new ArrayList<Drawable>();
        final List<String> labels = new ArrayList<String>();
        final List<String> names = new ArrayList<String>();

        final PackageManager pm = getContext().getPackageManager();
        // Example: given [a, b, c] where b is not installed, labels, icons and names hold entries
        // for a and c only, in input order, so row 1 maps to c.
        for (final String packageName : packageNames)
        {
            try
            {
                final PackageInfo info = pm.getPackageInfo(packageName, 0);
                // The returned name must equal the requested one before the entry is accepted;
                // otherwise the package is left out silently.
                if (info.packageName.equals(packageName))
                {
                    LOG.debug("loadPackageInfo: found installed {}", packageName);
                    labels.add(info.applicationInfo.loadLabel(pm).toString());
                    icons.add(loadAppIcon(getContext(), info));
                    names.add(packageName);
                }
            }
            catch (final PackageManager.NameNotFoundException e)
            {
                // package not installed, skip it
            }
        }

        // The filtered list replaces the caller's list so that a position indexes the same package
        // in packageNames as in the adapter's lists; row taps rely on this.
        packageNames = names; // update package names

        // Inflated without a parent because setView attaches it to the dialog.
        this.listView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.twid_dialog_custom_cert_chooser,
                null);
        if (adapter == null)
        {
            adapter = new PackageListAdapter(this.getContext(), icons, labels, itemLayoutRes);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id)
            {
                // A tap ends the dialog directly: dismissed is set first so the dismiss listener
                // stays silent, then onPackageSelected receives the filtered name at that
                // position.
                adapter.selectedPosition = position;
                dismissed = true;
                PackageChooserDialog.this.dismiss();
                if (listener != null)
                {
                    listener.onPackageSelected(packageNames.get(position));
                }
            }
        });
        setView(listView);
    }

    /**
     * At most one callback fires per dialog: onPackageSelected with the package name, or
     * onDismissed for cancel and any other ending.
     */
    public static interface PackageChooserListener
    {
        void onDismissed();

        void onPackageSelected(final String packageName);
    }

    /**
     * Renders parallel icon and label lists; getItem returns the label, and positions serve as
     * ids.
     */
    public static final class PackageListAdapter extends BaseAdapter
    {
        public final List<Drawable> icons;

        public final List<String> labels;

        public final int itemLayoutRes;

        public int selectedPosition;

        public Context context;

        public PackageListAdapter(final Context context, final List<Drawable> icons, final List<String> labels,
                final int itemLayoutRes)
        {
            this.selectedPosition = -1;
            // The two lists must line up index by index, so a size mismatch is rejected at
            // construction rather than failing later in getView.
            if (icons.size() != labels.size())
            {
                throw new IllegalArgumentException("icon and text list size do not match");
            }
            this.context = context;
            this.icons = icons;
            this.labels = labels;
            this.itemLayoutRes = itemLayoutRes;
        }

        @Override
        public final int getCount()
        {
            return labels.size();
        }

        @Override
        public final Object getItem(final int position)
        {
            return position < 0 || position >= labels.size() ? null : labels.get(position);
        }

        @Override
        public final long getItemId(final int position)
        {
            // Rows carry no other identifier, so the position itself is the id.
            return position;
        }

        @Override
        public final View getView(int position, final View convertView, final ViewGroup parent)
        {
            PackageViewHolder holder;
            final View view;
            // New rows look up the platform's icon and text1 ids, so any itemLayoutRes passed in
            // must contain views with those ids; the holder is kept as the view's tag for reuse.
            if (convertView == null)
            {
                final LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(itemLayoutRes, parent, false);
                holder = new PackageViewHolder();
                holder.icon = (ImageView) view.findViewById(android.R.id.icon);
                holder.label = (TextView) view.findViewById(android.R.id.text1);
                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (PackageViewHolder) view.getTag();
            }
            // Both values are set on every call because a recycled row may still show another
            // package.
            holder.icon.setImageDrawable(icons.get(position));
            holder.label.setText(labels.get(position));
            return view;
        }

        /**
         * Caches a row's icon and label views so recycled rows skip the findViewById lookups.
         */
        public static final class PackageViewHolder
        {
            public ImageView icon;

            public TextView label;
        }
    }
}
