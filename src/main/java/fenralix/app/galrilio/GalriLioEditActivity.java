package fenralix.app.galrilio;

public class GalriLioEditActivity {
}
