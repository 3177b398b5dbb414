/*
 * Option picker dialog for a print product. The caller sets size, optionType, orientation, finish,
 * sizeItems, cartItems, optionItems and maxWidth/maxHeight before the dialog is first shown,
 * because onCreate calls refreshView, which reads them. refreshView rebuilds selectedSizes from
 * the catalog's file codes, shows the size label for the current orientation, highlights the
 * frame/mat and width/height choices, and recomputes price. Clicking an option row changes one
 * field and redraws. The size row opens a FontSizeDialog and adopts the new size only if every
 * checked cart photo is large enough. Close and Apply set confirmed and dismiss, so a dismiss
 * listener can read the choice.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Set;

import app.print.PhotoInfo;
import app.render.PageRenderer;
import fenralix.app.R;
import fenralix.app.diagonal.DiagonalDesignData;

public class OptionDialog extends Dialog implements View.OnClickListener
{
	public Context						context;
	
	/**
	 * Stays false unless Apply is pressed; Close resets it to false.
	 */
	public boolean						confirmed = false;
	/**
	 * refreshView calls equals on size, optionType and orientation, so they must be non-null by
	 * then.
	 */
	public String						size, optionType, orientation, finish;
	public ArrayList<app.download2.ProductOption> sizeItems;
	public ArrayList<PhotoInfo>			cartItems = new ArrayList<PhotoInfo>();
	public ArrayList<DiagonalDesignData.FrameItem>	optionItems = new ArrayList<DiagonalDesignData.FrameItem>();
	
	public int							price;
	/**
	 * Both default to 0 and are passed as-is to PageRenderer during the resolution check.
	 */
	public float						maxWidth = 0.0f, maxHeight = 0.0f;

	/**
	 * Holds the trailing parts of the catalog keys that match the current size, option type and
	 * orientation; it is rebuilt on every refresh.
	 */
	public ArrayList<String>			selectedSizes = new ArrayList<String>();
	
	public OptionDialog()
	{
		super(null);
	}
	
	public OptionDialog(Context context)
	{
		super(context);

		this.context = context;
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// 다얄로그 타이틀이 표시되지 않도록 한다
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 다얄로에 레이아웃을 적용한다
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_diagonal_option);

		setCanceledOnTouchOutside(true);  // 화면 밖 터치 이벤트 true, false는 차단

		findViewById(R.id.btnClose).setOnClickListener(this);
		findViewById(R.id.btnApply).setOnClickListener(this);
		findViewById(R.id.layoutSize).setOnClickListener(this);
		findViewById(R.id.layoutFrame).setOnClickListener(this);
		findViewById(R.id.layoutMat).setOnClickListener(this);
		findViewById(R.id.layoutWidth).setOnClickListener(this);
		findViewById(R.id.layoutHeight).setOnClickListener(this);

		refreshView();
	}

	public final void refreshView()
	{
		selectedSizes.clear();
		// For example, size "A3", optionType "frame" and orientation "width" give
		// "A3_frame_width_", so the key "A3_frame_width_black" adds "black".
		String	keyPrefix = size + "_" + optionType + "_" + orientation + "_";
		Set<String>	keySet = app.download2.ProductCatalog.fileCodes.keySet();
		for(String key : keySet)
		{
			if(key.contains(keyPrefix))
			{
				selectedSizes.add(key.substring(keyPrefix.length()));
			}
		}

		((TextView) findViewById(R.id.txtSize)).setText(size);
		// Takes the first entry whose bookSize equals size. If no entry matches, txtCmSize keeps
		// whatever text it already had.
		for(int i = 0; i < sizeItems.size(); i++)
		{
			if(size.equals(sizeItems.get(i).bookSize))
			{
				if(orientation.equals("width"))
				{
					((TextView) findViewById(R.id.txtCmSize)).setText(sizeItems.get(i).sizeLabel);
				}
				else
				{
					((TextView) findViewById(R.id.txtCmSize)).setText(sizeItems.get(i).alternateSizeLabel);
				}

				break;
			}
		}
		
		// Any value other than "frame" or "mat" leaves both check icons as they were; the
		// orientation block below works the same way.
		if(optionType.equals("frame"))
		{
			((ImageView)findViewById(R.id.imageFrame)).setImageResource(R.drawable.check_on);
			((TextView) findViewById(R.id.txtFrame)).setTextColor(Color.parseColor("#222450"));
			((ImageView)findViewById(R.id.imageMat)).setImageResource(R.drawable.check_off);
			((TextView) findViewById(R.id.txtMat)).setTextColor(Color.parseColor("#8C8C8C"));
		}
		else if(optionType.equals("mat"))
		{
			((ImageView)findViewById(R.id.imageFrame)).setImageResource(R.drawable.check_off);
			((TextView) findViewById(R.id.txtFrame)).setTextColor(Color.parseColor("#8C8C8C"));
			((ImageView)findViewById(R.id.imageMat)).setImageResource(R.drawable.check_on);
			((TextView) findViewById(R.id.txtMat)).setTextColor(Color.parseColor("#222450"));
		}
		
		if(orientation.equals("width"))
		{
			((ImageView)findViewById(R.id.imageWidth)).setImageResource(R.drawable.check_on);
			((TextView) findViewById(R.id.txtWidth)).setTextColor(Color.parseColor("#222450"));
			((ImageView)findViewById(R.id.imageHeight)).setImageResource(R.drawable.check_off);
			((TextView) findViewById(R.id.txtHeight)).setTextColor(Color.parseColor("#8C8C8C"));
		}
		else if(orientation.equals("height"))
		{
			((ImageView)findViewById(R.id.imageWidth)).setImageResource(R.drawable.check_off);
			((TextView) findViewById(R.id.txtWidth)).setTextColor(Color.parseColor("#8C8C8C"));
			((ImageView)findViewById(R.id.imageHeight)).setImageResource(R.drawable.check_on);
			((TextView) findViewById(R.id.txtHeight)).setTextColor(Color.parseColor("#222450"));
		}
		
		// The price field holds the discounted amount. The selling price is shown above it with a
		// strike-through.
		price = app.download2.ProductCatalog.getDiscountPrice(size, optionType, orientation, finish, context);
		
		// Groups thousands with no decimals, e.g. 35000 becomes "35,000".
		DecimalFormat decimalFormat = new DecimalFormat("#,##0");

		((TextView)findViewById(R.id.txtSellingPrice)).setText(decimalFormat.format(app.download2.ProductCatalog.getSellingPrice(size, optionType, orientation, finish, context)) + "원");
		((TextView)findViewById(R.id.txtSellingPrice)).setPaintFlags(((TextView)findViewById(R.id.txtSellingPrice)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		((TextView)findViewById(R.id.txtDiscountPrice)).setText(decimalFormat.format(price) + "원");
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btnClose:
				confirmed = false;
				dismiss();
	
				break;
	
			case R.id.btnApply:
				confirmed = true;
				dismiss();
	
				break;

			case R.id.layoutSize:
				FontSizeDialog fontSizeDialog = new FontSizeDialog(context);
				fontSizeDialog.options = sizeItems;
				fontSizeDialog.selectedValue = size;
				fontSizeDialog.sizeMode = orientation;
				fontSizeDialog.show();
				// The listener is attached after show(), but it only runs when the user closes the
				// size picker.
				fontSizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						String	newSize, sizeInfo = "";
						float	newImageWidth, newImageHeight;
						boolean	safeCheck = true;

						FontSizeDialog fontSizeDialog = (FontSizeDialog)dialog;

						// Returns when the user closes the picker without choosing, leaving size
						// unchanged.
						if(fontSizeDialog.selected == false) return;

						newSize = fontSizeDialog.selectedValue;

						// If several options share newSize, the last one's sizeInfo wins. newSize
						// must have a match, or the empty string reaches substring below.
						ArrayList<app.download2.ProductOption> items = app.download2.ProductCatalog.loadProductOptions(context, false);

						for(int i = 0; i < items.size(); i++)
						{
							if(items.get(i).bookSize.equals(newSize))
							{
								sizeInfo = items.get(i).sizeInfo;
							}
						}

						// Drops the last three characters. The rest is split on "x" into width and
						// height, e.g. "300x400" gives 300 and 400.
						sizeInfo = sizeInfo.substring(0, sizeInfo.length() - 3);

						String[]	sizeParts = sizeInfo.split("x");

						newImageWidth = Float.parseFloat(sizeParts[0]);
						newImageHeight = Float.parseFloat(sizeParts[1]);
						// Puts the longer side first for "width" and the shorter side first
						// otherwise. With 300x400 and "width", the test is !(300>400), which is
						// true, so the values swap to 400x300. With "height", 300>400 is false, so
						// they stay as they are.
						if(orientation.equals("width") ? !(newImageWidth > newImageHeight) : newImageWidth > newImageHeight)
						{
							newImageWidth = Float.parseFloat(sizeParts[1]);
							newImageHeight = Float.parseFloat(sizeParts[0]);
						}

						// 가로와 세로를 각각 25.4로 나눈 크기 문자열
						String sizeText = (newImageWidth / 25.4) + "x" + (newImageHeight / 25.4);

						int			recommendWidth, recommendHeight, photoWidth, photoHeight;

						// Only photos that have an optionItems entry at the same index are
						// checked. The loop stops at the first photo that is too small.
						for(int i = 0; i < cartItems.size(); i++)
						{
							if(i < optionItems.size())
							{
								float safeWidth, safeHeight;
								if(orientation.equals("width"))
								{
									// The int casts drop any fractional part of the option item's
									// dimensions.
									safeHeight = (int)optionItems.get(i).height;
									safeWidth = (int)optionItems.get(i).width;
								}
								else
								{
									safeWidth = (int)optionItems.get(i).width;
									safeHeight = (int)optionItems.get(i).height;
								}

								// The recommended pixel size comes from the converted size text
								// and the option item's safe dimension.
								recommendWidth = PageRenderer.computeScaledWidth(150, maxWidth, maxHeight, sizeText, safeWidth, sizeText);
								recommendHeight = PageRenderer.computeScaledHeight(150, maxWidth, maxHeight, sizeText, safeHeight, sizeText);
								photoWidth = cartItems.get(i).width;
								photoHeight = cartItems.get(i).height;
								// Fails if either side is smaller than recommended, even when the
								// other side is large enough.
								if(photoWidth < recommendWidth || photoHeight < recommendHeight)
								{
									ResolutionCheckDialog dlg = new ResolutionCheckDialog(getContext());
									dlg.photoPaths.add(cartItems.get(i).path);
									dlg.photoWidths.add(photoWidth);
									dlg.photoHeights.add(photoHeight);
									dlg.recommendWidths.add(recommendWidth);
									dlg.recommendHeights.add(recommendHeight);
									dlg.showOkOnly = false;
									dlg.show();

									// Keeps the old size. The user sees a resolution warning for
									// the single failing photo instead.
									safeCheck = false;

									break;
								}
							}
						}

						// The size changes and the view refreshes, repricing the selection, only
						// when every checked photo passed.
						if(safeCheck)
						{
							size = fontSizeDialog.selectedValue;
							refreshView();
						}
					}
				});

				break;
				
			// Each of these rows sets one field and redraws, which also recomputes the price for
			// the new combination.
			case R.id.layoutFrame:
				optionType = "frame";
				refreshView();

				break;

			case R.id.layoutMat:
				optionType = "mat";
				refreshView();

				break;

			case R.id.layoutWidth:
				orientation = "width";
				refreshView();

				break;

			case R.id.layoutHeight:
				orientation = "height";
				refreshView();

				break;
		}
	}
}
