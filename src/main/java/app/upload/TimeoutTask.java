/*
 * Checks on each timer run whether an upload stream's bytesWritten has moved since the last run.
 * If it has not, it cancels the upload, stops the timer and calls onTimeout; otherwise it saves
 * the count.
 */
package app.upload;

import java.util.TimerTask;

import app.upload.UploadDialog.UploadTask.UploadBody.ProgressOutputStream;

public class TimeoutTask extends TimerTask
{
    public final ProgressOutputStream state;
    public TimeoutTask(ProgressOutputStream _state)
    {
        state = _state;
    }

    @Override
    public void run()
    {
        // Nothing was written since the last check: the upload is stalled.
        if(state.lastBytes == state.bytesWritten)
        {
            state.body.uploadTask.cancelled = true;
            // Cancelling the timer stops later runs, so a stall is reported through onTimeout
            // once.
            state.body.timer.cancel();
            state.listener.onTimeout();
        }
        else state.lastBytes = state.bytesWritten;
    }
}
