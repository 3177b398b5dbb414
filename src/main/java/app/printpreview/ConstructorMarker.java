package app.printpreview;

public class ConstructorMarker {
}
