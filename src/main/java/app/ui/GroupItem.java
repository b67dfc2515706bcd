package app.ui;

/**
 * One row of the group management list: the group's id, shown name, display order and item count
 * (-1 when it could not be counted).
 */
public final class GroupItem {
    public int order;
    public final int count;
    public final long id;
    public final long groupId;
    public String name;

    public GroupItem(int order, int count, long id, String name) {
        this.order = order;
        this.count = count;
        this.id = id;
        this.groupId = id;
        this.name = name;
    }
}
