package drag;

public interface ItemDragListener {
}
