package dragdrop;

/** The calendar editor's drag source. */
public interface CalendarDragSource extends DragSource {
}
