package org.dordatia;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter that binds a list of maps to views defined in an XML layout. Each map in the list
 * corresponds to one row. The value stored under each key in "from" is shown in the view with
 * the matching id in "to".
 */
public class MapAdapter extends BaseAdapter implements Filterable
{
    /**
     * ViewBinder allows you to bind objects to views using a custom mapping instead of the default
     * mappings (Checkable for checkboxes, TextView for text, ImageView for images).
     */
    static public interface ViewBinder
    {

        /**
         * Binds the given data to the specified view.
         *
         * @param view            the view to bind the data to
         * @param data            the data to be bound to the view
         * @param textRepresentation safe String representation of the supplied data: its toString() value, or
         *                        the empty String if the supplied data is null
         * @return true if the data was bound to the view, false to let the adapter bind it
         */
        boolean setViewValue(View view, Object data, String textRepresentation);
    }

    private int itemResource;
    private int dropDownResource;
    private LayoutInflater inflater;
    private String[] fromKeys;
    private int[] toViewIds;
    private MapFilter filter;

    /**
     * The rows currently shown, one map per row
     */
    private List<? extends Map<String, ?>> data;
    private ViewBinder binder;

    /**
     * Copy of the unfiltered rows, taken the first time a filter runs.
     */
    private ArrayList<Map<String, ?>> originalData;

    /**
     * Constructor
     *
     * @param context  The context where the View associated with this adapter is running
     * @param data     A List of Maps. Each entry in the List corresponds to one row in the list. The
     *                 Maps contain the data for each row, and should include all the entries
     *                 specified in
     *                 "from"
     * @param resource Resource identifier of a view layout that defines the views for this list
     *                 item.
     * @param from     The keys whose values are shown in the views.
     * @param to       The ids of the views that should display the values of the keys in the
     *                 "from" parameter, in the same order.
     */
    public MapAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
            String[] from, int[] to)
    {
        this.data = data;
        dropDownResource = resource;
        itemResource = resource;
        fromKeys = from;
        toViewIds = to;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent,
            int resource)
    {
        View v;
        if (convertView == null)
        {
            v = inflater.inflate(resource, parent, false);
        }
        else
        {
            v = convertView;
        }

        bindView(position, v);

        return v;
    }

    private void bindView(int position, View view)
    {
        // Rows are read from the current (possibly filtered) list, so position must be below
        // getCount(); a null row leaves the recycled view showing whatever it held before.
        final Map dataSet = data.get(position);
        if (dataSet == null)
        {
            return;
        }

        final ViewBinder binder = this.binder;
        final String[] from = this.fromKeys;
        final int[] to = this.toViewIds;

        // from and to are walked by the same index, so from must have at least as many keys as to
        // has ids.
        for (int i = 0, count = to.length; i < count; i++)
        {
            final View v = view.findViewById(to[i]);
            if (v != null)
            {
                final Object data = dataSet.get(from[i]);
                // A missing key and a null value both bind as the empty string; toString()
                // returning null is also turned into "".
                String text = (data == null ? "" : data.toString());
                if (text == null)
                {
                    text = "";
                }

                boolean bound = false;
                if (binder != null)
                {
                    // A binder that returns false still lets the default binding below run for
                    // that view.
                    bound = binder.setViewValue(v, data, text);
                }

                if (!bound)
                {
                    // Checkable is tested first since many Checkables (e.g. CheckBoxes)
                    // are TextViews as well.
                    if (v instanceof Checkable)
                    {
                        // A Checkable that is also a TextView takes non-Boolean data as text
                        // instead of failing.
                        if (data instanceof Boolean)
                        {
                            ((Checkable) v).setChecked((Boolean) data);
                        }
                        else if (v instanceof TextView)
                        {
                            setViewText((TextView) v, text);
                        }
                        else
                        {
                            throw new IllegalStateException(v.getClass().getName()
                                    + " should be bound to a Boolean, not a "
                                    + (data == null ? "<unknown type>" : data.getClass()));
                        }
                    }
                    else if (v instanceof TextView)
                    {
                        setViewText((TextView) v, text);
                    }
                    else if (v instanceof ImageView)
                    {
                        // An Integer is taken as a drawable resource id; anything else goes
                        // through its text form.
                        if (data instanceof Integer)
                        {
                            setViewImage((ImageView) v, (Integer) data);
                        }
                        else
                        {
                            setViewImage((ImageView) v, text);
                        }
                    }
                    else
                    {
                        // Views that are not Checkable, TextView or ImageView can only be bound by
                        // a ViewBinder; otherwise binding fails here.
                        throw new IllegalStateException(v.getClass().getName()
                                + " is not a "
                                + " view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }
    }

    /**
     * Called by bindView() to set the image for an ImageView but only if there is no existing
     * ViewBinder or if the existing ViewBinder cannot handle binding to an ImageView.
     *
     * @param v     ImageView to receive an image
     * @param value the drawable resource identifier
     */
    public void setViewImage(ImageView v, int value)
    {
        v.setImageResource(value);
    }

    /**
     * Called by bindView() to set the image for an ImageView but only if there is no existing
     * ViewBinder or if the existing ViewBinder cannot handle binding to an ImageView.
     * <p/>
     * The value is used as a resource identifier if it can be parsed into an integer, otherwise
     * as an image URI.
     *
     * @param v     ImageView to receive an image
     * @param value the resource identifier or URI of the image
     */
    public void setViewImage(ImageView v, String value)
    {
        // A text that parses as an int is used as a resource id, so "123" never reaches the URI
        // branch.
        try
        {
            v.setImageResource(Integer.parseInt(value));
        }
        catch (NumberFormatException nfe)
        {
            v.setImageURI(Uri.parse(value));
        }
    }

    /**
     * Called by bindView() to set the text for a TextView but only if there is no existing
     * ViewBinder or if the existing ViewBinder cannot handle binding to a TextView.
     *
     * @param v    TextView to receive text
     * @param text the text to be set for the TextView
     */
    public void setViewText(TextView v, String text)
    {
        v.setText(text);
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    public int getCount()
    {
        return data.size();
    }

    /**
     * @see android.widget.SpinnerAdapter#getDropDownView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return createViewFromResource(position, convertView, parent, dropDownResource);
    }

    /**
     * Returns a filter that can be used to constrain data with a filtering pattern.
     *
     * @return a filter used to constrain data
     */
    public Filter getFilter()
    {
            // One filter instance is created lazily and reused, so its snapshot of the unfiltered
            // rows is shared by every filter call.
            if (filter == null)
            {
                filter = new MapFilter();
            }
            return filter;
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position)
    {
        return data.get(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position)
    {
        // Ids are positions, so they change whenever the filter changes which rows are shown.
        return position;
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return createViewFromResource(position, convertView, parent, itemResource);
    }

    /**
     * Keeps the rows where a word of the name, or the volume, abv or cost text, starts with
     * the supplied prefix.
     */
    private class MapFilter extends Filter
    {
        /**
         * Text is split on single whitespace characters and each word is lower-cased before the
         * prefix test; the caller passes a lower-case prefix. Example: prefix "be" matches "Pale
         * Beer" through "beer".
         */
        boolean matchesAnyWord(String prefix, String text)
        {
            boolean result = false;
            // A null name throws here, so every row must carry a String under "Name".
            String[] words = text.split("\\s");
            for (String word : words)
            {
                if (word.toLowerCase().startsWith(prefix))
                {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * value must be a non-null String, or the filter throws.
         */
        boolean startsWithPrefix(String prefix, String value)
        {
            return value.toLowerCase().startsWith(prefix);
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix)
        {
            FilterResults results = new FilterResults();

            // The snapshot is taken once, from whatever data holds on the first filter run; rows
            // later put into that list are not seen by filtering.
            if (originalData == null)
            {
                originalData = new ArrayList<Map<String, ?>>(data);
            }

            if (prefix == null || prefix.length() == 0)
            {
                // An empty or null prefix restores the full snapshot list itself, not a copy.
                ArrayList<Map<String, ?>> list = originalData;
                results.values = list;
                results.count = list.size();
            }
            else
            {
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<Map<String, ?>> values = originalData;
                int count = values.size();

                ArrayList<Map<String, ?>> newValues = new ArrayList<Map<String, ?>>(count);

                for (int i = 0; i < count; i++)
                {
                    Map<String, ?> value = values.get(i);
                    if (value == null)
                    {
                        continue;
                    }

                    // The casts require String values under these keys; rows with other value
                    // types make filtering throw.
                    if (matchesAnyWord(prefixString, (String) value.get("Name")) ||
                            startsWithPrefix(prefixString, (String) value.get("Volume")) ||
                            startsWithPrefix(prefixString, (String) value.get("Abv")) ||
                            startsWithPrefix(prefixString, (String) value.get("Cost")))
                    {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // The shown list is swapped for the filter result, which may be the shared snapshot.
            data = (List<? extends Map<String, ?>>) results.values;
            // An empty result invalidates instead of reporting a change.
            if (results.count > 0)
            {
                notifyDataSetChanged();
            }
            else
            {
                notifyDataSetInvalidated();
            }
        }
    }

} //class
