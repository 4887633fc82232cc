/*
 * Holds a position index plus state flags; the constructor sets only position and selected, and
 * the other flags start false.
 */
package biz.telderia.buildminecraft;

class MyDetailPic {
    int position;
    boolean selected;
    boolean loaded = false;
    boolean editable = false;
    boolean hidden = false;
    boolean locked = false;
    boolean ready = false;
    public MyDetailPic(int _index, boolean _selected) {
        position = _index;
        selected = _selected;
    }
}
