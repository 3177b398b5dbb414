package app.cydavo;

public class PageData {
}
