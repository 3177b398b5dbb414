/*
 * Asks for a number of copies in a titleless dialog and keeps the value in copyCount between 1 and
 * 10 as the user types. It shows the soft keyboard shortly after opening. The caller passes a
 * starting count, shows the dialog and, after it closes, reads confirmed and copyCount.
 */
package app.upload;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import fenralix.app.R;

public class CopyCountDialog extends Dialog {

    /**
     * Only the OK button sets this to true, so any other way of closing the dialog leaves it
     * false.
     */
    public boolean confirmed = false;
    public EditText countInput;
    public int copyCount = 1;
    public Context context;
    public CopyCountDialog(Context context, int copyCount) {
        super(context);
        this.context = context;
        this.copyCount = copyCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_cart_copy_count);

        findViewById(R.id.txtCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.txtOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guards a count that is not positive, for example one constructed as 0: the text
                // "0" makes the watcher return early, which leaves copyCount at 0 and keeps OK
                // from closing the dialog.
                if (copyCount > 0) {
                    confirmed = true;
                    dismiss();
                }
            }
        });

        countInput = findViewById(R.id.editCount);
        countInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("DefaultLocale")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = countInput.getText().toString();
                str = str.replaceAll(",", "");
                // Empty or "0" text leaves copyCount at its last value, so clearing the field and
                // pressing OK keeps the previous count.
                if (str.equals("") || str.equals("0"))
                    return;
                try {
                    copyCount = Integer.parseInt(str);
                } catch (Exception e) {
                    copyCount = 1;
                }

                // Clamp to the range 1..10
                if (copyCount > 10) {
                    copyCount = 10;
                }
                if (copyCount <= 1) {
                    copyCount = 1;
                }

                // The text is rewritten only when it differs, so the setText below does not
                // re-enter this watcher endlessly. Typing "25" sets copyCount to 10 and replaces
                // the text with "10", whose own callback then matches and stops.
                if (!s.toString().equals(String.format("%,d", copyCount))) {
                    countInput.setText(String.format("%,d", copyCount));
                }
            }
        });
        // This runs after the watcher is attached, so the starting count is clamped too: 15
        // becomes 10 and the field is rewritten.
        countInput.setText(String.valueOf(copyCount));
        countInput.setSelection(countInput.length());
        countInput.setSelectAllOnFocus(true);
        // The keyboard request is posted on a Handler with a 100 ms delay rather than made
        // directly in onCreate.
        new Handler(){
            @Override
            public void handleMessage(Message msg){
                ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(countInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }.sendEmptyMessageDelayed(0, 100);

    }

}
