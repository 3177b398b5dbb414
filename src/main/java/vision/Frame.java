package vision;

public class Frame {
}
