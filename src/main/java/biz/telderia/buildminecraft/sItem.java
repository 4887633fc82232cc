/*
 * An immutable value: all four fields are final and set once by the constructor, with no checks on
 * them.
 */
package biz.telderia.buildminecraft;

/**
 * Stream list entry: the row id, the channel name that the player opens, the shown name and the
 * channel's status line.
 */
class sItem {
    final String id;
    final String streamId;
    final String name;
    final String description;

    public sItem(String id, String streamId, String name, String description) {
        this.id = id;
        this.streamId = streamId;
        this.name = name;
        this.description = description;
    }
}
