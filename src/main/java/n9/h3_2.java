package n9;

public class h3_2 {
}
