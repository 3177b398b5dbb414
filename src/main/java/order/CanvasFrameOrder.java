package order;

public class CanvasFrameOrder {
}
