package app.draglist;

public interface ListMoveCallback {
}
