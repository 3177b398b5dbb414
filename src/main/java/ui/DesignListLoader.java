package ui;

public class DesignListLoader {
}
