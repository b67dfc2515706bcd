package app.ui;

/** One row of a "count per group" query: the group id and how many items it holds. */
public class GroupItemCount {
    public Long groupId;
    public int count;
}
