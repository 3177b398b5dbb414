package app.photo;

/** The state PhotoService keeps for the app (store); nothing is kept in it yet. */
public class AppState {
}
