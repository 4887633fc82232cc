package biz.telderia.buildminecraft;

/**
 * Row button callback; the adapter reports the row's position.
 */
interface ListClick {
    /**
     * Called with the tapped row's index; PixelArtListActivity deletes that drawing.
     */
    void onListClick(int position);
}
