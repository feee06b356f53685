/*
 * Feeds a list view with rows that each show a text and an image taken from two parallel lists at
 * the same position. The row count comes from the text list alone. The image list must therefore
 * hold at least as many entries, each a drawable resource id boxed as an Integer.
 */
package app.data;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivan.tnpolicecug.R;

import java.util.ArrayList;

public class ImageTextAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Raw lists whose elements are cast at use: items to String or CharSequence, images to
     * Integer.
     */
    private ArrayList items;
    private ArrayList images;

    public static class ViewHolder
    {
        public ImageView image;
        public TextView text;

    }

    public ImageTextAdapter(Activity activity, ArrayList items, ArrayList images) {
        this.items = items;
        this.images=images;
        this.activity=activity;
    }

    //returns the number of items
    @Override
    public int getCount() {
        return items.size();
    }

//returns the item at the specified position
    @Override
    public String getItem(int position) {
        return (String) items.get(position);
    }

    //items have no stable IDs
    @Override
    public long getItemId(int position) {
        return 0;
    }

    //binds the text and image of a row, reusing its view holder
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View vi = view;
        ViewHolder holder;
        // A new row is inflated only when the list has no recycled view to offer. Its two child
        // views are cached in a holder kept as the view's tag. A recycled view reuses that holder
        // instead of calling findViewById again.
        if (view == null) {
            LayoutInflater inflator = activity.getLayoutInflater();
            holder = new ViewHolder();
            // Inflating with no parent means the row root's own layout parameters are not applied.
            vi = inflator.inflate(R.layout.row, null);
            holder.text = vi.findViewById(R.id.info);
            holder.image=vi.findViewById(R.id.image);
            vi.setTag(holder);
        } else

            holder = (ViewHolder) vi.getTag();

        holder.text.setText((CharSequence) items.get(position));
        holder.text.setTextColor(Color.WHITE);
        // Row 2, for example, shows items.get(2) beside the drawable whose id is images.get(2).
        holder.image.setImageResource((Integer)images.get(position));
        return vi;
    }
}
