/*
 * Binds rows that show an item's text, its brick total, an icon loaded by Picasso from a URI, and
 * a lock marker for paid items. It reuses convertView when the list offers one, so each non-null
 * item rebinds every field, including the image request.
 */
package biz.telderia.buildminecraft;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

class ArrayAdapterlItem extends ArrayAdapter<lItem> {
    LayoutInflater inflater;
    /**
     * Compared against 600 in getView to decide whether icons are resized.
     */
    int screenWidth;
    private Context mContext;
    private int LayoutResourceId;
    List<lItem> items = null;

    public ArrayAdapterlItem(Context mContext, int layoutResource, List<lItem> objects, int screenWidth) {
        super(mContext, layoutResource, objects);
        this.mContext = mContext;
        LayoutResourceId = layoutResource;
        items = objects;
        inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.screenWidth = screenWidth;
    }




    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        lItem item = items.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(LayoutResourceId, parent, false);
        }
        // A null item returns the row as it is, without rebinding it.
        if (item == null) return convertView;
        TextView txt_name = (TextView) convertView.findViewById(R.id.txt_name);
        txt_name.setText(item.getTxt());
        TextView txt_info = (TextView) convertView.findViewById(R.id.txt_info);
        txt_info.setText("Total bricks "+item.getMaxdetails());
	    ImageView img = (ImageView)convertView.findViewById(R.id.img);
	    RequestCreator requestCreator;
	    if (screenWidth<600)
	    {
		    // Small screens get square icons at three quarters of the width, capped at 400. A
		    // width of 480 gives 360; a width of 590 gives 442, which is capped to 400.
		    int s = Math.min(400, (int)(0.75f*screenWidth));
		    requestCreator = Picasso.with(mContext).load(Uri.parse(item.getIconpath())).resize(s, s);
	    } else {
		    // Wider screens load the icon at its own size.
		    requestCreator = Picasso.with(mContext).load(Uri.parse(item.getIconpath()));
	    }
	    requestCreator.into(img);
	    ImageView img_lock = (ImageView) convertView.findViewById(R.id.img_lock);
	    // INVISIBLE rather than GONE keeps the lock's space, so rows for paid and free items have
	    // the same layout.
	    img_lock.setVisibility(item.getPaid() ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

}
