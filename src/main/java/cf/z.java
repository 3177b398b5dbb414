package cf;

public class z {
}
