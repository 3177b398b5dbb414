/*
 * Lists print sizes as rows, each pairing an inch label with the cm label at the same index.
 * Clicking a row hands the dialog and that row's index to OptionClickListener, and the close image
 * uses EditClickListener with code 1.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.apparel.support.EditClickListener;
import fenralix.app.R;

public class PrintSizeDialog extends Dialog
{
	public LinearLayout  layoutList;

	public Context context;

	/**
	 * -1 means no size is chosen; nothing in this class assigns it.
	 */
	public int selectedIndex = -1;

	/**
	 * Parallel to cmLabels: row i shows both entries, such as "4x6 inch" with "10.2x15.2cm", so
	 * cmLabels must be at least as long.
	 */
	public String[] inchLabels = { "3x4 inch", "3x5 inch", "D4", "4x6 inch", "5x7 inch", "6x8 inch", "8x10 inch", "A4", "10x14 inch", "11x14 inch", "12x17 inch"};
	public String[] cmLabels = { "8.9x10.2cm", "8.9x12.7cm", "10.2x13.6cm", "10.2x15.2cm", "12.7x17.8cm", "15.4x20.3cm", "20.3x25.4cm", "21x29.7cm", "25.4x35.6cm", "27.9x35.6cm", "30.5x43.1cm"};

	/**
	 * Index of the first size in the lists.
	 */
	public static final int DEFAULT_INDEX = 0;

	public PrintSizeDialog(Context context)
	{
		super(context);

		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_photo_print_size);

		findViewById(R.id.imageClose).setOnClickListener(new EditClickListener(PrintSizeDialog.this, 1));

		layoutList = findViewById(R.id.layoutList);
		// Clears old rows so a repeated onCreate does not duplicate them.
		layoutList.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(context);

		for (int i = 0; i < inchLabels.length; i++)
		{
			// With a null parent, the row's XML root layout params are ignored and addView applies
			// the container's defaults.
			View view = inflater.inflate(R.layout.photo_print_size_item, null);

			TextView txtInch = view.findViewById(R.id.txtInch);
			txtInch.setText(inchLabels[i]);

			TextView txtCm= view.findViewById(R.id.txtCm);
			txtCm.setText(cmLabels[i]);

			view.findViewById(R.id.layoutBody).setOnClickListener(new OptionClickListener(PrintSizeDialog.this, i));

			layoutList.addView(view);
		}
	}
}
