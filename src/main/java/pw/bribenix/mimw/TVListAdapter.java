/*
 * Shows channel rows from a list of maps. getView inflates the row layout only when no recycled
 * view is given, keeps the five child views in a ViewHolder stored as the view's tag, and fills
 * them by fixed index into the from keys. Index 0 is the logo URL, which goes to setViewImage and
 * the shared Picasso instance; indexes 1 to 4 are number, name, URL and genre. Rows are bound to
 * fixed view ids rather than the to array, and most other overrides only call through to
 * SimpleAdapter.
 */
package pw.bribenix.mimw;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

// custom adapter for channel list, based on simple adapter
public class TVListAdapter extends SimpleAdapter {

    private Context mContext;
    /**
     * Same list that is handed to the superclass; getItem indexes it directly, so positions must
     * lie within its size.
     */
    List data;
    String[] fromString;
    int[] toRes;
    int resource;

    /**
     * Keeps its own copies of the list, layout and keys because getView binds rows itself instead
     * of using SimpleAdapter's binding.
     */
    public TVListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.mContext = context;
        this.data = data;
        this.resource = resource;
        fromString = from;
        toRes = to;
    }

    // holds the row views so they are looked up only once per inflated row
    static class ViewHolder {
        TextView chNumber;
        TextView chName;
        TextView chUrl;
        TextView chGenre;
        ImageView chLogo;
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw element, which getView then casts to a map.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing false uses the parent only for layout parameters; the list attaches the
            // returned row itself.
            convertView = inflater.inflate(resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.chNumber = convertView.findViewById(R.id.chNumber);
            viewHolder.chName = convertView.findViewById(R.id.chName);
            viewHolder.chUrl = convertView.findViewById(R.id.chURL);
            viewHolder.chGenre = convertView.findViewById(R.id.chGenre);
            viewHolder.chLogo = convertView.findViewById(R.id.chImage);
            // The holder is stored on the row, so a recycled row reaches the else branch and skips
            // the five findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Map<String, ?> datum = (Map<String, ?>) getItem(position);
        // The logo value must be a String, empty when the channel has no logo, because
        // setViewImage reads its length.
        setViewImage(viewHolder.chLogo, (String) datum.get(fromString[0]));
        // String.valueOf lets a numeric channel number be shown, for example Integer 7 becomes
        // "7"; a missing key shows "null".
        viewHolder.chNumber.setText(String.valueOf(datum.get(fromString[1])));
        // These three values are cast to CharSequence, so they must be strings or another
        // CharSequence.
        viewHolder.chName.setText((CharSequence) datum.get(fromString[2]));
        viewHolder.chUrl.setText((CharSequence) datum.get(fromString[3]));
        viewHolder.chGenre.setText((CharSequence) datum.get(fromString[4]));

        return convertView;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
    }

    @Override
    public void setDropDownViewTheme(Resources.Theme theme) {
    }

    @Override
    public SimpleAdapter.ViewBinder getViewBinder() {
        return super.getViewBinder();
    }

    @Override
    public void setViewBinder(SimpleAdapter.ViewBinder viewBinder) {
        super.setViewBinder(viewBinder);
    }

    @Override
    public void setViewImage(ImageView v, int value) {
        super.setViewImage(v, value);
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        // An empty URL skips the Picasso load; the row's pending load is cancelled and its image
        // cleared, so a recycled row shows no other channel's logo.
        if(value.length() > 0) {
            PicassoCache.getPicassoInstance(mContext).load(value).into(v);
        } else {
            PicassoCache.getPicassoInstance(mContext).cancelRequest(v);
            v.setImageDrawable(null);
        }
    }

    @Override
    public void setViewText(TextView v, String text) {
        super.setViewText(v, text);
    }

    @Override
    public Filter getFilter() {
        return super.getFilter();
    }
}
