/*
 * Shows rows with an item's name, its description, and a thumbnail loaded through Picasso from
 * path/<id>.jpg. When that file cannot be read, the launcher icon is shown instead. Items come
 * from the adapter's own list through getItem.
 */
package biz.telderia.buildminecraft;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

class ArrayAdaptersItem extends ArrayAdapter<sItem> {
    LayoutInflater inflater;
    private Context mContext;
    private int LayoutResourceId;
    private final String path;

    public ArrayAdaptersItem(Context context, int resource, List<sItem> objects, String path) {
        super(context, resource, objects);
        this.mContext = context;
        LayoutResourceId = resource;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.path = path;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(LayoutResourceId, parent, false);
        sItem item = getItem(position);
        TextView name = ((TextView) view.findViewById(R.id.video_item_name));
        name.setText(item.name);
        TextView description = ((TextView) view.findViewById(R.id.video_item_description));
        description.setText(item.description);
	    ImageView img = (ImageView) view.findViewById(R.id.video_item_image);
	    StringBuilder fileName = new StringBuilder(path).append("/").append(item.id).append(".jpg");
	    File file = new File(fileName.toString());
        // canRead is false both when the file is missing and when it cannot be read; either case
        // shows the launcher icon.
        if (file.canRead())
        {
		    Picasso.with(mContext).load("file:///" + fileName.toString()).into(img);
	    } else {
            img.setImageResource(R.mipmap.ic_launcher);

        }
        return view;
    }

}
