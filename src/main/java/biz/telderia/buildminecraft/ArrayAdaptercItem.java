/*
 * Builds one list row per item, showing its name, an upload spinner, a stored image and a label
 * for switching between public and private. Each row wires three callbacks supplied by the caller.
 * The public and private labels pass the item together with that row's progress bar, while the
 * image passes the item and null. Images are read from the directory in path, one file per item
 * id.
 */
package biz.telderia.buildminecraft;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

class ArrayAdaptercItem extends ArrayAdapter<cItem> {
    LayoutInflater inflater;
    private Context mContext;
    private int LayoutResourceId;
    List<cItem> items = null;
    /**
     * Directory holding the item images; getView appends "/" plus the item id plus ".jpg" to it.
     */
    String path;
    OnClickBtn privateClick;
    OnClickBtn publicClick;
    OnClickBtn imageClick;

    public ArrayAdaptercItem(Context mContext, int layoutResource, List<cItem> objects, String path, OnClickBtn publicClick, OnClickBtn privateClick, OnClickBtn imageClick) {
        super(mContext, layoutResource, objects);
        this.mContext = mContext;
        LayoutResourceId = layoutResource;
        items = objects;
        inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.path = path;
        this.privateClick = privateClick;
	    this.publicClick = publicClick;
	    this.imageClick = imageClick;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a new row and ignores convertView, so all the visibility and
        // listener state below is set from scratch for each item.
        View view = inflater.inflate(LayoutResourceId, parent, false);
        TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
        final cItem item = items.get(position);
        txt_name.setText(item.name);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The spinner stays visible until the item is marked uploaded.
        progressBar.setVisibility(item.uploaded ? View.GONE : View.VISIBLE);
        TextView txt_public = (TextView) view.findViewById(R.id.txt_public);
	    txt_public.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    publicClick.Click(item, progressBar);
		    }
	    });
        TextView txt_private = (TextView) view.findViewById(R.id.txt_private);
	    txt_private.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    privateClick.Click(item, progressBar);
		    }
	    });
	    ImageView img = (ImageView)view.findViewById(R.id.img);
	    img.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // The image callback gets null in place of a progress bar, so its handler cannot
			    // use one.
			    imageClick.Click(item, null);
		    }
	    });

	    if (item.uploaded) {
		    // Only uploaded items get a bitmap, decoded on the calling thread from path/<id>.jpg;
		    // otherwise the ImageView keeps what the layout gives it.
		    img.setImageBitmap(BitmapFactory.decodeFile(path+"/"+item.getId()+".jpg"));
	    }
        // Only the label for the opposite state is shown: a public item offers the private label
        // and a private item the public one. INVISIBLE keeps the hidden label's space in the row.
        if (item.ispublic) {
	        txt_public.setVisibility(View.INVISIBLE);
	        txt_private.setVisibility(View.VISIBLE);
        } else {
	        txt_public.setVisibility(View.VISIBLE);
	        txt_private.setVisibility(View.INVISIBLE);
        }
        return view;
    }

}
