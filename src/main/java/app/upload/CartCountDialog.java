/*
 * Shows a quantity dialog whose text field keeps count between 1 and 9999 and redisplays it with
 * grouping separators as the user types. The caller passes a starting count, shows the dialog, and
 * after dismissal reads confirmed (set true only by OK) and count. Because count is rewritten on
 * every edit, Cancel leaves the last typed value in count rather than restoring the starting
 * value.
 */
package app.upload;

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

public class CartCountDialog extends Dialog {
	public Context context;
	public boolean confirmed = false;
	public int count = 1;
	public EditText countInput;

	public CartCountDialog(Context context, int count) {
		super(context);

		this.context = context;
		this.count = count;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(fenralix.app.R.layout.dlg_cart_count);

        findViewById(fenralix.app.R.id.txtCancel).setOnClickListener(
        		new View.OnClickListener(){
                	public void onClick(View v) {
                		dismiss();
                	}
                }
        );

        findViewById(fenralix.app.R.id.txtOk).setOnClickListener(
        		new View.OnClickListener(){
                	public void onClick(View v) {
                		confirmed = true;
                		dismiss();
                	}
                }
        );

        countInput = findViewById(fenralix.app.R.id.editCount);
        // Each edit is normalised in onTextChanged: commas are stripped, empty text or "0" becomes
        // 1, text that does not parse becomes 1, and the result is clamped. Example: typing 12345
        // gives 9999, so the field is set to "9,999" (with comma grouping); that setText re-enters
        // the watcher, which parses 9999, finds the text already matches the formatted value and
        // stops, which is what ends the recursion.
        countInput.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	String text = countInput.getText().toString();
            	String value = text.replaceAll(",", "");

            	if (value.equals("") || value.equals("0")) {
            		value = "1";
            	}

        		try {
        			CartCountDialog.this.count = Integer.parseInt(value);
        		}
        		catch (Exception ex) {
        			CartCountDialog.this.count = 1;
        		}

        		if (CartCountDialog.this.count > 9999) {
        			CartCountDialog.this.count = 9999;
        		}

        		if (CartCountDialog.this.count <= 1) {
        			CartCountDialog.this.count = 1;
        		}

        		if (!text.equals(String.format("%,d", CartCountDialog.this.count))) {
        			CartCountDialog.this.countInput.setText(String.format("%,d", CartCountDialog.this.count));
        		}
            }
        });

        // Setting the text runs the watcher, so the starting count is also clamped and formatted;
        // for example 1200 is shown as 1,200.
        countInput.setText("" + this.count);
        countInput.setSelection(countInput.length());
        countInput.setSelectAllOnFocus(true);

        // The keyboard request is posted to run 100 ms later instead of being made inside
        // onCreate.
        new Handler() {
        	public void handleMessage(Message msg) {
        		InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        		mgr.showSoftInput(CartCountDialog.this.countInput, InputMethodManager.SHOW_IMPLICIT);
        	}
        }.sendEmptyMessageDelayed(0, 100);
	}
}
