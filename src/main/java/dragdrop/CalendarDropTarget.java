package dragdrop;

/** The calendar editor's drop target, as its controller names it. */
public interface CalendarDropTarget extends DropTarget {
}
