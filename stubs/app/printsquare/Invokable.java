// Stand-in for media/utility library internals named under renamed packages: only the members the project calls.
package app.printsquare;

public interface Invokable {
    void invoke();
}
