package app.velrovia.support;

public class DesignItem {
}
