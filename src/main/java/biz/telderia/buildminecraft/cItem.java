/*
 * A mutable holder for one gallery creation. Only the id is fixed. The other fields are
 * package-visible and are changed in place as the item's state changes, and uploaded always starts
 * false.
 */
package biz.telderia.buildminecraft;

/**
 * One of the user's gallery items in My creations. uploaded turns true once its preview is stored
 * locally; ispublic follows the publish / private toggles.
 */
class cItem {
    /**
     * Final, and the only field read through a getter, so it stays the item's stable key.
     */
    private final String id;
    String name;
    String info;
    int ver;
    int cnt;
    String status;
    boolean ispublic;
    boolean uploaded = false;

    public cItem(String id, String name, String info, int ver, int cnt, String status, boolean ispublic) {
        this.id = id;
        this.name = name;
        this.info = info;
        this.ver = ver;
        this.cnt = cnt;
        this.status = status;
        this.ispublic = ispublic;
    }

    public String getId() {
        return id;
    }
}
