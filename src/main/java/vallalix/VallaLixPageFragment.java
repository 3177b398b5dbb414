/*
 * Shows one sticker of VallaLixEditActivity.template as a pager page and saves it as a PNG. The
 * sticker and its index come from the arguments set by VallaLixPagerAdapter.getItem, and
 * onCreateView binds the views. Each onResume reapplies the background, size, font and text, then
 * renders stickerBody off-screen into a bitmap. It writes that bitmap to the preview folder and
 * records the file name on the template's sticker at that position, then asks the activity to
 * refresh.
 */
package vallalix;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.io.IOException;

import android.support.v4.media.session.NumberText;
import app.render.PageRenderer;
import app.render.StoragePaths;
import font.FontLoader;
import fenralix.app.R;
import fenralix.app.vallalix.VallaLixEditActivity;

public class VallaLixPageFragment extends Fragment {
	
	public VallaLix sticker;
	public LinearLayout stickerBody;
	public LinearLayout cuttingLine;
	public LinearLayout inputField;
	public TextView nameText, classText;
	
	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onResume reads the arguments again, and its copy is the one the view draws.
		sticker = (VallaLix) getArguments().getSerializable("vallalix");
	}

	public int position;
	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vallalix, container, false);

		stickerBody = rootView.findViewById(R.id.vallalix_body);
		cuttingLine = rootView.findViewById(R.id.vallalix_cuttingline);
		inputField = rootView.findViewById(R.id.ll_inputField);
		
		nameText = rootView.findViewById(R.id.tv_name);
		classText = rootView.findViewById(R.id.tv_class);
        
		LinearLayout btn = rootView.findViewById(R.id.ll_inputField);
		// A tap on the input area forwards to the activity's writeButton, so both share one
		// handler. The host must be a VallaLixEditActivity or the cast fails.
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((VallaLixEditActivity) getActivity()).writeButton.callOnClick();
			}
		});
		
		return rootView;
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Both values are reloaded from the adapter's Bundle on every resume.
		sticker = (VallaLix) getArguments().getSerializable("vallalix");
		position = getArguments().getInt("position");
		
		Drawable t = Drawable.createFromPath(StoragePaths.vallaLixBackgroundPath + sticker.backgroundFileName);
		stickerBody.setBackgroundDrawable(t);
		cuttingLine.setBackgroundResource(R.drawable.vallalix_cuttingline);
		// The sticker's size in dp is 20/9 of the template cell size, converted to pixels: a cell
		// width of 45 gives 100 dp.
		int backgroundPixelWidth = PageRenderer.dpToPx(getContext(), 20 * VallaLixEditActivity.template.getCellWidth() / 9f);
		int backgroundPixelHeight = PageRenderer.dpToPx(getContext(), 20 * VallaLixEditActivity.template.getCellHeight() / 9f);
		
		ViewGroup.LayoutParams temp = stickerBody.getLayoutParams();
		temp.width = backgroundPixelWidth;
		temp.height = backgroundPixelHeight;
		stickerBody.setLayoutParams(temp);
		
		switch(sticker.fontIndex) {
		case VallaLix.FONT_NANUM_GOTHIC:
			sticker.fontIndex = VallaLix.FONT_NANUM_GOTHIC;
			classText.setTypeface(FontLoader.getFont(getContext(), R.font.nanumgothic));
			nameText.setTypeface(FontLoader.getFont(getContext(), R.font.nanumgothic));
			break;
		case VallaLix.FONT_NANUM_PEN:
			sticker.fontIndex = VallaLix.FONT_NANUM_PEN;
			classText.setTypeface(FontLoader.getFont(getContext(), R.font.nanumpen));
			nameText.setTypeface(FontLoader.getFont(getContext(), R.font.nanumpen));
			break;
		case VallaLix.FONT_SEOUL_NAMSAN:
			sticker.fontIndex = VallaLix.FONT_SEOUL_NAMSAN;
			classText.setTypeface(FontLoader.getFont(getContext(), R.font.seoulnamsan));
			nameText.setTypeface(FontLoader.getFont(getContext(), R.font.seoulnamsan));
			break;
		case VallaLix.FONT_JEJU_HALLASAN:
			sticker.fontIndex = VallaLix.FONT_JEJU_HALLASAN;
			classText.setTypeface(FontLoader.getFont(getContext(), R.font.jejuhallasan));
			nameText.setTypeface(FontLoader.getFont(getContext(), R.font.jejuhallasan));
			break;
		}
		// The size from measureFontSize is scaled by the same 20/9 factor as the body. Example:
		// template sizeType 0, font index 1, layoutMode 0 and 3 characters give 20, so about 44.4
		// is set.
		nameText.setTextSize(VallaLix.measureFontSize(VallaLixEditActivity.template.sizeType, sticker.layoutMode, sticker.fontIndex, sticker.text.length(), false) * 20f / 9f);
		nameText.setText(sticker.text);
		
		if (sticker.layoutMode == 0) {
			classText.setVisibility(View.GONE);
		} else {
			classText.setVisibility(View.VISIBLE);
			// With isEnglishPage true and a non-zero layoutMode, the count argument does not
			// matter: template 0 with font index 1 gives 6, about 13.3 after scaling.
			classText.setTextSize(VallaLix.measureFontSize(VallaLixEditActivity.template.sizeType, sticker.layoutMode, sticker.fontIndex, 0, true) * 20f / 9f);
			classText.setText(sticker.secondaryText);
		}
				
		// The edit-area background is cleared before the capture so it does not appear in the
		// saved PNG. It is restored below only when the sticker is empty.
		inputField.setBackgroundResource(0);
		
		// 스티커 이미지를 PNG 파일로 저장
		{
			{		
				// Turning the cache off and on again discards any bitmap from an earlier resume,
				// so the capture reflects the current text and font.
				stickerBody.setDrawingCacheEnabled(false);
			
				stickerBody.setDrawingCacheEnabled(true);
				
				int backgroundPixelWidth_namePage = PageRenderer.dpToPx(getContext(), 20 * VallaLixEditActivity.template.getCellWidth() / 9f);
				int backgroundPixelHeight_namePage = PageRenderer.dpToPx(getContext(), 20 * VallaLixEditActivity.template.getCellHeight() / 9f);
				
				int widthSpec = android.view.View.MeasureSpec.makeMeasureSpec(backgroundPixelWidth_namePage, android.view.View.MeasureSpec.EXACTLY);
				int heightSpec = android.view.View.MeasureSpec.makeMeasureSpec(backgroundPixelHeight_namePage, android.view.View.MeasureSpec.EXACTLY);
				
				// Measuring and laying out with EXACTLY specs gives the view its final size before
				// the cache is built, even before the parent has laid it out.
				stickerBody.measure(widthSpec, heightSpec);
				stickerBody.layout(0, 0, stickerBody.getMeasuredWidth(), stickerBody.getMeasuredHeight());
				stickerBody.buildDrawingCache();
				
				// If no cache bitmap could be made, nothing is written and imageFileName keeps its
				// earlier value.
				if(stickerBody.getDrawingCache() != null) {
					VallaLix bs = VallaLixEditActivity.template.stickers.get(position);
					Bitmap image = stickerBody.getDrawingCache();
					
					// The path is built by NumberText.appendWithSuffix from vallaLixPreviewPath,
					// the sticker's creationTime and ".png". VallaLix.clone gives a copy a new
					// creationTime, and so its own file.
					String path = NumberText.appendWithSuffix(new StringBuilder().append(StoragePaths.vallaLixPreviewPath), bs.creationTime, ".png");
					
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(path);
						image.compress(Bitmap.CompressFormat.PNG, 100, fos);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							// Closing in finally runs whether or not compress threw.
							try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
						}
					}
					// Only the bare name is stored; VallaLix.hasImageFile prepends
					// vallaLixPreviewPath when checking it.
					bs.imageFileName = NumberText.appendWithSuffix(new StringBuilder(), bs.creationTime, ".png");
				}
			}

		}
		
		// Because && binds tighter than ||, the edit-area background returns for layoutMode 0 with
		// empty text, or for layoutMode 1 with both texts empty.
		if(VallaLixEditActivity.template.stickers.get(position).layoutMode == 0 && VallaLixEditActivity.template.stickers.get(position).text.equals("")
				|| VallaLixEditActivity.template.stickers.get(position).secondaryText.equals("")
				&& VallaLixEditActivity.template.stickers.get(position).text.equals("") && VallaLixEditActivity.template.stickers.get(position).layoutMode == 1) {
			inputField.setBackgroundResource(R.drawable.edit_area);
		}
				
		((VallaLixEditActivity) getActivity()).refreshAll();
		((VallaLixEditActivity) getActivity()).refreshPage(false);
	}
}
