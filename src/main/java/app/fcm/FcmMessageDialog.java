package app.fcm;

public class FcmMessageDialog {
}
