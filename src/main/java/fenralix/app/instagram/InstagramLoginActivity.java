package fenralix.app.instagram;

public class InstagramLoginActivity {
}
