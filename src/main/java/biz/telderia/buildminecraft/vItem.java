/*
 * Holds one list entry with an id, a group, a status, a duration, text, an image name, a video
 * flag and an optional bitmap. The constructor supplies every value, and only the bitmap can be
 * replaced afterwards, through set_bitmap, so an entry built with a null bitmap can receive one
 * later.
 */
package biz.telderia.buildminecraft;

import android.graphics.Bitmap;

class vItem {

    // text of Item

    private String txt;

    // Id's of Item
    private String id;

    private int stat;

    private String grp;

    private String image;
    private String duration;
    private boolean f_video;
    private Bitmap bm;


    public vItem(String id, String grp, int stat, String duration, String txt, boolean f_video, String image, Bitmap bm) {
        this.id = id;
        this.txt = txt;
        this.stat=stat;
        this.grp=grp;
        this.duration=duration;
        this.f_video=f_video;
        this.image=image;
        this.bm=bm;
    }

    public Bitmap getBitmap(){ return bm; }

    public String getDuration() {
        return duration;
    }

    public String getID() {
        return id;
    }



    public String getImage() {
        return image;
    }



    public String getTxt() {
        return txt;
    }


    public boolean is_video() {
        return f_video;
    }

     public void set_bitmap(Bitmap bm) {
        this.bm=bm;
    }

    @Override
    public String toString() {
        // Joins id and text with a colon, so id "12" with text "Intro" gives "12:Intro".
        return id + ":" + txt;
    }


}
