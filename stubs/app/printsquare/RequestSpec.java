// Stand-in for media/utility library internals named under renamed packages: only the members the project calls.
package app.printsquare;

/** The request a data error belongs to. */
public class RequestSpec {
}
