/*
 * Holds one catalog entry: a numeric id, its text, icon name and icon path, an optional bitmap,
 * step and detail counts, a bricks string and a paid flag. The constructor sets every field once,
 * and only paid can change later, through setNotPaid.
 */
package biz.telderia.buildminecraft;

import android.graphics.Bitmap;

class lItem {

	private final int id_int;

	// text of Item
	private String txt;

	// Id's of Item
	private String id;

	// Brick usage
	private String bricks;

   private int maxsteps, maxdetails;
   private String  icon;
   private boolean paid;
   private Bitmap bm;

    private String iconpath;

    public lItem(int id, String txt, String icon, Bitmap bm, int maxsteps, int maxdetails, boolean paid, String bricks,String iconpath) {
		this.id_int = id;
		// The id is kept both as the int and as its decimal string, so getID and getID_int always
		// agree.
		this.id = String.valueOf(id);
		this.txt = txt;
        this.maxsteps = maxsteps;
        this.paid = paid;
        this.maxdetails = maxdetails;
        this.bricks = bricks;
        this.icon = icon;
        this.bm=bm;
        this.iconpath=iconpath;
	}

    public Bitmap getBitmap(){ return bm; }
    public String getBricks() {
		return bricks;
	}
	public String getID() {
		return id;
	}
	public int getID_int() {
		return id_int;
	}

    public String getIcon(){ return icon; }
    public String getIconpath() {
        return iconpath;
    }
    public int getMaxdetails() {
		return maxdetails;
	}
	public int getMaxsteps() {
		return maxsteps;
	}
	public boolean getPaid() {
		return paid;	
	}
	public String getTxt() {
		return txt;
	}
    public void setNotPaid(){
        paid=false;
    }
	@Override
	public String toString() {
		// Uses the string id, so id 7 with text "House" gives "7:House".
		return id + ":" + txt;
	}

}
