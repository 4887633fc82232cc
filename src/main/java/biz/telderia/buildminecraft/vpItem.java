/*
 * Holds a saved drawing read from the database and decodes its stored bytes into a Bitmap once, at
 * construction. data must not be null because data.length is read, and bytes that BitmapFactory
 * cannot decode leave bitmap null.
 */
package biz.telderia.buildminecraft;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class vpItem {

    String id;
    int bgColor;
    String name;
    String lastEdit;
    Bitmap bitmap;

    public vpItem(String id, byte[] data, String name, String lastEdit, int bgColor) {
        this.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        this.id=id;
        this.lastEdit=lastEdit;
        this.name=name;
        this.bgColor=bgColor;
    }
    public Bitmap getBitmap(){ return bitmap; }
    public String getId(){ return id; }

}
