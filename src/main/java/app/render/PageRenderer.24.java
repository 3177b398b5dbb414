package app.render;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import app.model.ImageItem;
import app.model.BookData;
import app.model.OrderItem;
import app.cydavan.download.AntiAliasPaint;

import fenralix.app.R;

public class PageRenderer {

	/**
	 * 해당경로의 디렉토리가 없을때 새로 생성한다.
	 */
	public static void ensureDirectory(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.isDirectory())
			dir.mkdir();
	}

	// 지정된 마감코드에 따르는 마감이름을 돌려준다.
	public static final String getFinishName(int finishCode) {
		switch (finishCode) {
		case 31:
			return "diasec"; // 다이아섹
		case 41:
			return "solid"; //솔리드
		case 51:
			return "crystal"; // 크리스탈
		}

		return "";
	}

	public static String getSizeLabel2(int cydavoSize) {
		String sizeName = "";
		switch (cydavoSize) {
		case 11:
			sizeName = "A4";
			break;
		case 12:
			sizeName = "A3";
			break;
		case 13:
			sizeName = "A2";
			break;
		case 3:
			sizeName = "대형";
			break;
		case 1:
			sizeName = "소형";
			break;
		case 2:
			sizeName = "중형";
			break;
		case 21:
			sizeName = "엽서";
			break;
		}
		return sizeName;
	}

	public static String getBannerFileName(long batchId) {
		return String.format("%s%s.png", StoragePaths.skinPath, "xbanner_" + batchId);
	}

	public static int getDaysInMonth(int year, int month) {
		Boolean bLeapYear = (year % 4 == 0 && year % 100 != 0 || year % 400 == 0);
		Boolean big = false;
		if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8
				|| month == 10 || month == 12)
			big = true;
		if (bLeapYear && month == 2)
			return 29;
		if (!bLeapYear && month == 2)
			return 28;
		if (big == true)
			return 31;
		else
			return 30;
	}

	// 파일의 확장자를 소문자로 돌려준다. 확장자가 없으면 빈 문자렬을 돌려준다.
	public static String getFileExtension(String path) {
		String ext = "";
		int index = path.toLowerCase().lastIndexOf('.');
		if (index > 0)
			ext = path.toLowerCase().substring(1 + index);
		return ext;
	}

	public static final String getSizeDimensions(int photobookSize) {
		String sizeStr = "";
		switch (photobookSize) {
		case 1:
			sizeStr = "12x3.5";
			break;
		case 3:
			sizeStr = "18x5";
			break;
		case 2:
			sizeStr = "14x4";
			break;
		case 13:
			sizeStr = "16.5x23.3";
			break;
		case 12:
			sizeStr = "11.6x16.5";
			break;
		case 11:
			sizeStr = "8.2x11.6";
			break;
		case 21:
			sizeStr = "5x7";
			break;
		}
		return sizeStr;
	}

	// 이전날자를 얻는다.
	public static String getYesterdayDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		return dateFormat.format(cal.getTime());
	}
	
	public static void addColumn(SQLiteDatabase db, String table, String col, String colType) {
		String query = "";
		query = "ALTER TABLE " + table + " ADD COLUMN " + col + " ";
		query += colType;
		db.execSQL(query);
	}

	public static final String getPaperSizeName3(int finishCode) {
		switch (finishCode) {
		case 1:
			return "12x3.5"; 
		case 3:
			return "18x5"; 
		case 2:
			return "14x4"; 
		case 11:
			return "A4"; 
		case 12:
			return "A3"; 
		case 13:
			return "A2"; 
		case 21:
			return "5x7";
		}
		return "";
	}

	// 키보드 숨기기
	public static void hideKeyboard(View inputfield) {
		InputMethodManager imm = (InputMethodManager) inputfield.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputfield.getWindowToken(), 0);
	}

	public static boolean isPackageInstalled(Context c, String targetPackage) {
		PackageManager pm = c.getPackageManager();
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * 글자를 그림화한다.
	 * 
	 * @param ctx
	 *            Context
	 * @param text
	 *            글자내용
	 * @param font
	 *            폰트이름
	 * @param style
	 *            글자모양
	 * @param color
	 *            글자색
	 * @param fsize
	 *            글자크기
	 * @param canvas_width
	 *            캔바스폭
	 * @param alignment
	 *            글자정렬모양
	 * @return 글자그림
	 */
	public static final Bitmap createTextBitmap(Context ctx, String text,
			String font, String style, int color, int fsize,
			float canvas_width, Paint.Align alignment) {
		Paint p = new Paint();
		fsize *= 1.0f;

		// 글자를 행별로 나눈다.
		String[] lines = text.split("\n");
		int lines_count = lines.length;
		if (lines_count < 2) {
			lines = text.split("\r");
			lines_count = lines.length;
		}
		Typeface tf;
		if (!font.equals("") && style.equals("")) {
			tf = loadTypeface(font, ctx);
			p.setTypeface(tf);
		} else if (style.equals("ExtraBold")) {
			tf = Typeface.create(font, Typeface.BOLD);
			p.setTypeface(tf);
		}
		p.setColor(color);

		// 글자의 크기를 계산한다.
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float tab = fsize;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				tab, metrics);
		p.setTextAlign(alignment);
		p.setAntiAlias(true);
		p.setTextSize(textSize);
		int td = 0;
		int index = 0;

		// 최대길이를 가진 행을 찾는다.(그 행을 사용하여 야 글자화면폭을 알수 있다.)
		for (int k = 0; k < lines_count; k++) {
			if (lines[k].length() > lines[index].length())
				index = k;
		}
		// 글자화면폭을 계산한다.
		td = (int) p.measureText(lines[index]);

		int w = 0;
		// 캔바스폭이 글자폭보다 크면 캔바스폭을 사용한다.
		// 고로 글자정렬을 적용할수 있다.
		if (canvas_width > td)
			w = (int) (canvas_width);
		else
			w = td;

		// 나눈 글자로 그림 tbm을 만든다.
		Bitmap tbm = Bitmap.createBitmap(w, (int) ((textSize * 1.2f + 3) * lines_count),
				Bitmap.Config.ARGB_8888);
		Rect r = new Rect(0, 0, tbm.getWidth(), tbm.getHeight());
		Canvas c = new Canvas(tbm);

		float x;
		float y;

		for (int k = 0; k < lines_count; k++) {
			String line = lines[k]; // 한개의 행을 얻는다.

			if (alignment == Paint.Align.LEFT) {
				x = r.left;
			} else if (alignment == Paint.Align.RIGHT) {
				x = r.right;
			} else {
				x = (r.left + r.right) * 0.5f;
			}
			y = k * textSize * 1.2f + textSize * 0.8f;
			c.drawText(line, x, y, p);
		}

		return tbm;
	}

	/**
	 * 배경, 사진, 장식그림들을 합성한 화면을 작성한다.
	 * 
	 * @return 합성한 그림, 실패하면 null
	 */
	public static final Bitmap composeCanvasBitmap(Context ctx, BookData bd,
			ArrayList<ImageItem> photos)
	{
		 try{

		Drawable d;
		Bitmap combined;
		try {
			combined = Bitmap.createBitmap((int) (bd.pageWidth*2.5f),
					(int) (bd.pageHeight*2.5f), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			return null;
		}

		Canvas can = new Canvas(combined);

		// 배경을 구성한다.
		for (int ctr = 0; ctr < bd.backgrounds.size(); ctr++) {
			float x = bd.backgrounds.get(ctr).x*2.5f; // X
			float y = bd.backgrounds.get(ctr).y*2.5f;
			float w = bd.backgrounds.get(ctr).width*2.5f;
			float h = bd.backgrounds.get(ctr).height*2.5f;

			// 그림을 얻는다.
			Bitmap bm = AppUtils.loadBitmap(bd.backgrounds.get(ctr).getImagePath(), 1024);
			d = new BitmapDrawable(bm);

			// 그림의 중심에 기초하여 크기에 따라 배치한다.
			float rh = (float) bm.getHeight() / h;
			float rw = (float) bm.getWidth() / w;
			float rw_new;
			float rh_new;

			if (rw > rh) {
				rw_new = (float) bm.getWidth() / rh;
				x -= (rw_new - w) / 2;
				w += rw_new - w;
			} else {
				rh_new = (float) bm.getHeight() / rw;
				y -= (rh_new - h) / 2;
				h += rh_new - h;
			}
			d.setBounds((int) x, (int) y, (int) (x + w),
					(int) (y + h));
			d.draw(can);

			bm.recycle();
			bm = null;
		}

		// 화면사진을 구성한다.(imageframe 들을 관리하면서)
		for (int n = 0; n < bd.imageFrames.size(); n++) {
			// 주어진 위치와 크기에 따라 그림을 가져온다.
			float x = bd.imageFrames.get(n).left*2.5f;
			float y = bd.imageFrames.get(n).x*2.5f;
			float w = bd.imageFrames.get(n).width*2.5f;
			float h = bd.imageFrames.get(n).height*2.5f;

			Bitmap cbm = null;
			Bitmap bm = null;
			Paint paint = null;
			Rect src = null;
			Rect dest = null;
			paint = new AntiAliasPaint();
			if (n < photos.size()) {
			 if(photos.get(n).selected){
				 bm = AppUtils.loadBitmapRotated(photos.get(n).filePath, 1024, photos.get(n).orientation);
				 float scale = (float)bm.getWidth()/(photos.get(n).scaleY*2.5f - photos.get(n).scaleX*2.5f);
				 int iLeft = (int)(-1*photos.get(n).scaleX*2.5f*scale); 
				 int iTop = (int)(-1*photos.get(n).translateX*2.5f*scale); 
				 int iWidth = (int)(w*scale); 
				 int iHeight = (int)(h*scale); 
				 if(iLeft < 0) iLeft = 0;
				 if(iTop < 0) iTop = 0;
				 if(iLeft + iWidth > bm.getWidth())  iWidth = bm.getWidth() - iLeft;
				 if(iTop + iHeight > bm.getHeight())  iHeight = bm.getHeight() - iTop;

				 Bitmap rBitmap = Bitmap.createBitmap(bm, iLeft, iTop, iWidth, iHeight);
					
				 d = new BitmapDrawable(rBitmap);
				 d.setBounds((int) x, (int) y, (int) (w + x),(int) (h + y));
				 cbm = rBitmap;
			 }else{
				// Photo tile 에 사진이 놓여져있을때
				bm = AppUtils.loadBitmapAspect(photos.get(n).filePath, 1024, photos.get(n).orientation, w, h);
				d = new BitmapDrawable(bm);
				src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
				dest = new Rect((int) x, (int) y, (int) (x + w), (int) (y + h));
				 can.drawBitmap(bm, src, dest, paint);
			 }
			}else{
				// Photo tile 에 놓여지는 사진이 아직 없을때 빈 그림을 놓는다.
				d = (Drawable) ctx.getResources().getDrawable(R.drawable.blank);
				d.setBounds((int) x, (int) y, (int) (x + w),(int) (y + h));
			}
			d.draw(can);
			
			// 사용한 비트맵을 해제한다.
			if(bm != null){
				bm.recycle();
				bm = null;
			}
			if(cbm != null){
				cbm.recycle();
				cbm = null;
			}
		}

		// 장식그림들을 합성한다.
		for (int ctr = 0; ctr < bd.icons.size(); ctr++) {
			float x = bd.icons.get(ctr).x*2.5f; // X
			float y = bd.icons.get(ctr).y*2.5f;
			float w = bd.icons.get(ctr).width*2.5f;
			float h = bd.icons.get(ctr).height*2.5f;

			// 그림을 얻는다.
			Bitmap bm = AppUtils.loadBitmap(bd.icons.get(ctr).getImagePath(), 1000);

			d = new BitmapDrawable(bm);

			// 그림의 중심에 기초하면서 크기에 따라 배치한다.
			float rh = (float) bm.getHeight() / h;
			float rw = (float) bm.getWidth() / w;
			float rw_new;
			float rh_new;

			if (rw > rh) {
				rw_new = (float) bm.getWidth() / rh;
				x -= (rw_new - w) / 2;
				w += rw_new - w;
			} else {
				rh_new = (float) bm.getHeight() / rw;
				y -= (rh_new - h) / 2;
				h += rh_new - h;
			}

			d.setBounds((int) x, (int) y, (int) (x + w),
					(int) (y + h));
			d.draw(can);
			
			bm.recycle();
			bm = null;
		}

		return combined;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 지정된 코드가 아래 목록에 없으면 true 를 돌려준다.
	 */
	public static final boolean isSupportedType(int sc) {
		switch (sc) {
		case 16:
		case 19:
		case 18:
		case 10:
		case 8:
		case 7:
		case 9:
		case 21:
		case 15:
		case 22:
		case 20:
			return false;
		}
		return true;
	}

	/**
	 * settings 정보를 안전화한다.
	 * 
	 * @note nameText 의 유효화
	 */
	public static OrderItem sanitizeSettings(Context ctx, OrderItem set) {
		if (set == null)
			set = new OrderItem();
		if (isNonBlank(set.nameText)) {
			String album_name = set.nameText;
			// 앨범이름이 유효기간이 지났는가?
			if (isExpired(album_name)) {
				// 유효기간이 지나면 앨범이름등을 자동 공백화
				set.nameText = "";
				set.extraFlagL0 = 0;
				set.extraFlagK0 = 0;
				set.phoneText = "";
				set.addressText = "";
			} else {
				if (set.extraFlagK0 != 6)
				{
					// 앨범이름상태를 검사하여 2이면 앨범이름을 공백화한다.
					if (checkStoredStatus(ctx, "", album_name) == 2)
						set.nameText = "";
				}
				set.extraFlagL0 = 0;
				set.extraFlagK0 = 0;
			}
		}
		return set;
	}

	/**
	 * 여러 행의 글자를 주어진 행간격으로 그림화한다.
	 */
	public static final Bitmap createMultilineTextBitmap(Context ctx,
			String text, String font, int color, int fsize, float canvas_width,
			float linespace, Paint.Align alignment) {
		fsize *= 1.0f;
		if (linespace == 0)
			linespace = 1.2f;

		Paint p = new Paint();
		String[] lines = text.split("\n");
		int lines_count = lines.length;
		if (lines_count < 2) {
			lines = text.split("\r");
			lines_count = lines.length;
		}
		if (!font.equals("")) {
			p.setTypeface(loadTypeface(font, ctx));
		}

		p.setColor(color);

		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float tab = fsize;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				tab, metrics);
		p.setTextAlign(alignment);
		p.setAntiAlias(true);
		p.setTextSize(textSize);
		int td = 0;
		int index = 0;
		for (int k = 0; k < lines_count; k++) {
			if (lines[k].length() > lines[index].length())
				index = k;
		}
		td = (int) (p.measureText(lines[index]));

		int w = 0;
		if (canvas_width > td)
			w = (int) (canvas_width);
		else
			w = td;
		Bitmap tbm = Bitmap.createBitmap(w, (int) (lines_count * textSize * linespace
				- (linespace - 1.1f) * textSize),
				Bitmap.Config.ARGB_8888);
		Rect r = new Rect(0, 0, tbm.getWidth(), tbm.getHeight());
		Canvas c = new Canvas(tbm);

		float x;
		float y;

		for (int k = 0; k < lines_count; k++) {
			String line = lines[k];

			if (alignment == Paint.Align.LEFT) {
				x = r.left;
			} else if (alignment == Paint.Align.RIGHT) {
				x = r.right;
			} else {
				x = (r.left + r.right) * 0.5f;
			}
			y = k * textSize * linespace + textSize * 0.86f;
			c.drawText(line, x, y, p);
		}

		return tbm;
	}

	/**
	 * 카드코드에 따르는 cardspec 이름을 돌려준다.
	 */
	public static String getCardSpecName(int card_cg) {
		switch (card_cg) {
		case 2:
			return "6x8^H";
		case 3:
			return "8x8^H";
		case 4:
			return "6x6^S";
		case 5:
			return "10x10^H";
		case 6:
			return "6x6^H";
		case 7:
			return "6x8^S";
		case 8:
			return "12x12^H";
		case 9:
			return "8x8^S";
		case 10:
			return "8x11^H";
		case 11:
			return "8x11^S";
		case 1:
		default:
			return "";
		}
	}

	public static final boolean isSpecialFinish(int card_cg) {
		switch (card_cg) {
		case 31:
		case 41:
		case 51:
			return true;
		}
		return false;
	}

	public static boolean isNonBlank(String str) {
		if (str == null) return false;
		boolean blank = true;
		if (!str.isEmpty()) {
			int len = str.length();
			int index = 0;
			while (index < len) {
				int codePoint = str.codePointAt(index);
				if (!Character.isWhitespace(codePoint)) {
					blank = false;
					break;
				}
				index += Character.charCount(codePoint);
			}
		}
		return !blank;
	}

	/**
	 * 글자를 그림화한다.
	 */
	public static final Bitmap createPlainTextBitmap(Context ctx, String text,
			String font, int color, int fsize, float canvas_width,
			Paint.Align alignment) {
		Paint p = new Paint();
		fsize *= 1.0f;

		String[] lines = text.split("\n");
		int lines_count = lines.length;
		if (lines_count < 2) {
			lines = text.split("\r");
			lines_count = lines.length;
		}
		if (!font.equals("")) {
			p.setTypeface(loadTypeface(font, ctx));
		}

		p.setColor(color);

		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float tab = fsize;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				tab, metrics);
		p.setTextAlign(alignment);
		p.setAntiAlias(true);
		p.setTextSize(textSize);

		int td = 0;
		int index = 0;
		for (int k = 0; k < lines_count; k++) {
			if (lines[k].length() > lines[index].length())
				index = k;
		}
		td = (int) p.measureText(lines[index]);

		int w = 0;
		if (canvas_width > td)
			w = (int) (canvas_width);
		else
			w = td;

		// 그림을 창조한다.
		Bitmap tbm = Bitmap.createBitmap(w, (int) (textSize * 1.2f * lines_count
				- textSize * 0.2f), Bitmap.Config.ARGB_8888);
		Rect r = new Rect(0, 0, tbm.getWidth(), tbm.getHeight());
		Canvas c = new Canvas(tbm);

		float x;
		float y;

		for (int k = 0; k < lines_count; k++) {
			String line = lines[k];

			if (alignment == Paint.Align.LEFT) {
				x = r.left;
			} else if (alignment == Paint.Align.RIGHT) {
				x = r.right;
			} else {
				x = (r.left + r.right) * 0.5f;
			}
			y = k * textSize * 1.2f + textSize * 0.8f;
			c.drawText(line, x, y, p);
		}

		return tbm;
	}

	/**
	 * 코드가 1, 2, 7, 10, 11 이 아니면 true 를 돌려준다.
	 */
	public static boolean isOtherType(int type) {
		if (type == 1 || type == 2
				|| type == 7 || type == 10
				|| type == 11)
			return false;
		else
			return true;
	}

	public static boolean hasVisibleText(String str) {
		if (str == null) return false;
		boolean blank = true;
		if (!str.isEmpty()) {
			int len = str.length();
			int index = 0;
			while (index < len) {
				int codePoint = str.codePointAt(index);
				if (!Character.isWhitespace(codePoint)) {
					blank = false; break;
				}
				index += Character.charCount(codePoint);
			}
		}
		return !blank;
	}

	public static final Bitmap createScaledTextBitmap(Context ctx, String text,
			String font, int color, int fsize, float canvas_width,
			Paint.Align alignment, float scale) {
		canvas_width *= scale;
		fsize *= 1.0f;
		Paint p = new Paint();

		String[] lines = text.split("\n");
		int lines_count = lines.length;
		if (lines_count < 2) {
			lines = text.split("\r");
			lines_count = lines.length;
		}
		if (!font.equals("")) {
			p.setTypeface(loadTypeface(font, ctx));
		}

		p.setColor(color);

		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float tab = fsize;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				tab, metrics);
		textSize *= scale;
		p.setTextAlign(alignment);
		p.setAntiAlias(true);
		p.setTextSize(textSize);
		int td = 0;
		int index = 0;
		for (int k = 0; k < lines_count; k++) {
			if (lines[k].length() > lines[index].length())
				index = k;
		}
		td = (int) (p.measureText(lines[index]));

		int w = 0;
		if (canvas_width > td)
			w = (int) (canvas_width);
		else
			w = td;

		Bitmap tbm = Bitmap.createBitmap(w, (int) (textSize * 1.2f * lines_count
				- textSize * 0.2f), Bitmap.Config.ARGB_8888);
		Rect r = new Rect(0, 0, tbm.getWidth(), tbm.getHeight());
		Canvas c = new Canvas(tbm);
		float x;
		float y;

		for (int k = 0; k < lines_count; k++) {
			String line = lines[k];
			if (alignment == Paint.Align.LEFT) {
				x = r.left;
			} else if (alignment == Paint.Align.RIGHT) {
				x = r.right;
			} else {
				x = (r.left + r.right) * 0.5f;
			}
			y = k * textSize * 1.2f + textSize * 0.8f;
			c.drawText(line, x, y, p);
		}
		return tbm;
	}
}
