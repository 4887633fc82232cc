/*
 * Renders a list that mixes two kinds of rows from one layout. Video entries show a name, a
 * duration and a thumbnail, while other entries show only a topic header. Thumbnails come from the
 * app's assets under video/<id>.jpg and are stored on the item after decoding, so later calls
 * reuse the stored bitmap. Each call inflates a new row and switches which parts of the shared
 * layout are visible.
 */
package biz.telderia.buildminecraft;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

class ArrayAdaptervItem extends ArrayAdapter<vItem> {
    LayoutInflater inflater;
    private Context mContext;
    private int LayoutResourceId;
    List<vItem> items = null;

    public ArrayAdaptervItem(Context context, int resource, List<vItem> objects) {
        super(context, resource, objects);
        this.mContext = context;
        LayoutResourceId = resource;
        items = objects;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the decoded asset image, or null when the asset cannot be opened or decoded. Any
     * exception is caught, so a missing thumbnail simply yields null.
     */
    private Bitmap getBitmap(String txt) {
        AssetManager assets = mContext.getAssets();
        InputStream is;
        Bitmap bm;
        try {
            is = assets.open("video/" + txt + ".jpg");
            bm = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            bm = null;
        }
        return bm;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(LayoutResourceId, parent, false);

        vItem item = items.get(position);

        // Both branches set the visibility of every shared view, since both kinds of row use the
        // same layout.
        if (item.is_video()) {
            ((FrameLayout)view.findViewById(R.id.video_topic)).setVisibility(View.GONE);

            TextView txt_name = (TextView) view.findViewById(R.id.video_item_name);
            txt_name.setText(item.getTxt());
            txt_name.setVisibility(View.VISIBLE);
            TextView txt_topic = (TextView) view.findViewById(R.id.video_topic_name);
            txt_topic.setVisibility(View.GONE);
            TextView description = ((TextView) view.findViewById(R.id.video_item_description));
            description.setText(item.getDuration());
            description.setVisibility(View.VISIBLE);

            Bitmap bm;

            bm = item.getBitmap();
            // When the asset is missing, null is stored back on the item, which looks the same as
            // not yet loaded, so the asset lookup repeats on every call for that item.
            if (bm == null) {
                bm = getBitmap(item.getID());
                item.set_bitmap(bm);
            }

            ImageView img = (ImageView) view.findViewById(R.id.video_item_image);
            // A layout without the image view returns the row with its texts set and no thumbnail.
            if (img == null) return view;

            if (bm != null) {
                img.setImageBitmap(bm);
            } else {
                // Launcher icon used when no asset image could be decoded.
                img.setImageResource(R.mipmap.ic_launcher);
            }
            img.setVisibility(View.VISIBLE);
        } else {
            ((FrameLayout)view.findViewById(R.id.video_topic)).setVisibility(View.VISIBLE);
            TextView txt_topic = (TextView) view.findViewById(R.id.video_topic_name);
            txt_topic.setText(item.getTxt());
            txt_topic.setVisibility(View.VISIBLE);

            TextView txt_name = (TextView) view.findViewById(R.id.video_item_name);
            txt_name.setVisibility(View.GONE);
            TextView description = ((TextView) view.findViewById(R.id.video_item_description));
            description.setVisibility(View.GONE);

            ImageView img = (ImageView) view.findViewById(R.id.video_item_image);
            img.setVisibility(View.GONE);
        }
        return view;
    }

}
