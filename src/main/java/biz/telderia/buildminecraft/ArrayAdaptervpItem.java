/*
 * Lists items with a name, last-edit text, a preview image drawn over the item's background
 * colour, and the preview's size in pixels. The delete image in each row reports the row position
 * to the caller's ListClick, leaving the removal itself to the caller.
 */
package biz.telderia.buildminecraft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class ArrayAdaptervpItem extends ArrayAdapter<vpItem> {
	private LayoutInflater inflater;
	private Context mContext;
	private int LayoutResourceId;
	private List<vpItem> data = null;
	private ListClick click;

	public ArrayAdaptervpItem(Context mContext, int layoutResource, List<vpItem> data, ListClick click) {
		super(mContext, layoutResource, data);
		this.mContext = mContext;
		LayoutResourceId = layoutResource;
		this.data = data;
		inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.click = click;
	}


	@Override
	@NonNull
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(LayoutResourceId, parent, false);
		final vpItem item = data.get(position);
		TextView txt_name = (TextView) convertView.findViewById(R.id.txt_name);
		txt_name.setText(item.name);
		TextView txt_dt = (TextView) convertView.findViewById(R.id.txt_dt);
		txt_dt.setText(item.lastEdit);
		// txt_dt now refers to the size label; the last-edit text was set just above, and the size
		// is filled in at the end once the bitmap is known.
		txt_dt = (TextView) convertView.findViewById(R.id.txt_sz);
		convertView.findViewById(R.id.img_del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position captured when this row was bound is passed, so it refers to the
				// list as it stood then.
				click.onListClick(position);
			}
		});
		Bitmap bm;

		bm = item.getBitmap();

		ImageView img = (ImageView) convertView.findViewById(R.id.item_image);
		if (img != null) {
			if (bm != null) {
				Paint p = new Paint();
				p.setColor(item.bgColor);
				p.setStyle(Paint.Style.FILL);
				// A mutable RGB_565 copy is filled with bgColor, then the original is drawn on
				// top. Transparent pixels of the original therefore show the background colour,
				// and the result has no alpha.
				Bitmap bitmap = bm.copy(Bitmap.Config.RGB_565, true);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawPaint(p);
				canvas.drawBitmap(bm,0,0,null);
				img.setImageBitmap(bitmap);
			} else {
				img.setImageBitmap(null);
			}

			img.setVisibility(View.VISIBLE);
		}
		// Shows the original bitmap's width and height, for example "64 x 48", or an empty string
		// when there is no bitmap.
		txt_dt.setText(bm!=null?(bm.getWidth()+" x "+bm.getHeight()):"");

		return convertView;
	}

}
