/*
 * Callback that receives a status and data string and returns an int.
 */
package app.photo;

public interface ResultCallback {
    int onResult(int status, String data);
}
