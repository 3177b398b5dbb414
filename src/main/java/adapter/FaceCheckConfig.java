package adapter;

public class FaceCheckConfig {
}
