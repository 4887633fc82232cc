/*
 * Holds two strings, cnt and num, both set by the constructor.
 */
package biz.telderia.buildminecraft;

class BrickItem {
    public String cnt = null;
    public String num = null;

    public BrickItem(String cnt, String num) {
        this.cnt = cnt;
        this.num = num;
    }
}
