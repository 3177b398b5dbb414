package app.upload;

public class CartConfirmDialog {
}
