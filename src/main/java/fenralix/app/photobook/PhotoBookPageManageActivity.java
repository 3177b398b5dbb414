/*
 * Builds a thumbnail of every page in PhotoBookCurlActivity.pages and places the thumbnails in a
 * draggable grid so the user can reorder the book. onCreate wires the buttons and the rearrange
 * callback. Once the guide dialog is dismissed or skipped, widthCheckHandler polls until the grid
 * has a width and then hands off to layoutHandler. layoutHandler shows the loading screen, adds
 * one ImageView per page and starts a PageImageTask for each page, which runs renderPage off the
 * UI thread. Each task reports pageIndex + 1 to progressHandler, which updates the loading text
 * and shows the grid when the count reaches the page total.
 */
package fenralix.app.photobook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.morako.ui.dragablegrid.DraggableGridView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import app.model.PageLoader;
import app.model.BookPage;
import app.model.Project;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.cydavo.ListUtil;

import app.background.CancelClickListener;
import app.background.CancelPageManageClickListener;
import app.background.PhotoManageGuideDialog;
import app.background.PhotoReorderCallback;
import app.background.ReorderDoneListener;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class PhotoBookPageManageActivity extends FenralixBaseActivity {

	/**
	 * Receives one ImageView per page, in page-list order, when layoutHandler handles message 1.
	 */
	public DraggableGridView pageGrid;

	/**
	 * Decoded once in onCreate and reused by renderPage for every page: coverShadow for pages of
	 * type 1 and pageShadow for all others.
	 */
	public Bitmap coverShadow;
	public Bitmap pageShadow;
	/**
	 * Passed to ListUtil.addAndSum on each step of the page loop in layoutHandler.
	 */
	public ArrayList<Integer> pageOrder = new ArrayList<Integer>();
	/**
	 * Read from the PHOTO_BOOK intent extra. renderPage reads its enabled, directory, tag and
	 * layoutType fields while drawing text frames and the cover shadow.
	 */
	public Project photoBook = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.photobook_photomanage);

		photoBook = (Project) getIntent().getSerializableExtra("PHOTO_BOOK");

		pageGrid = findViewById(R.id.dragableGrid);
		coverShadow = BitmapFactory.decodeResource(getResources(), R.drawable.thema_cover_shadow);
		pageShadow = BitmapFactory.decodeResource(getResources(), R.drawable.thema_page_shadow);

		ImageView loadingImageView = findViewById(R.id.imgLoading);
		// Plays the loading animation resource in the loading screen's image view while the
		// thumbnails are built.
		imagetarget.ImageViewTarget gifTarget = new imagetarget.ImageViewTarget(loadingImageView);
		imagerequest.ImageRequestManager.with(this).load(R.raw.loading_icon).into(gifTarget);
		
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		
		findViewById(R.id.btnBack).setOnClickListener(new CancelPageManageClickListener(this));
		((Button)findViewById(R.id.btnSave)).setOnClickListener(new ReorderDoneListener(this));
		findViewById(R.id.btnCancel).setOnClickListener(new CancelClickListener(this));

		pageGrid.setOnRearrangeListener(new PhotoReorderCallback(this));

		SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		// The guide appears while the photo_manage_guide flag is missing or true. The flag is set
		// to false only when the dialog is dismissed with noMoreShow set.
		boolean showGuide = prefs.getBoolean("photo_manage_guide", true);
		if (showGuide) {
			PhotoManageGuideDialog guideDialog = new PhotoManageGuideDialog(this, "PhotoBook");
			guideDialog.show();
			guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PhotoManageGuideDialog guideDialog = (PhotoManageGuideDialog) dialog;
					if (guideDialog.noMoreShow) {
						SharedPreferences.Editor editor = getSharedPreferences("fenralix_photo",
						    Context.MODE_PRIVATE).edit();
						editor.putBoolean("photo_manage_guide", false);
						editor.commit();
					}
					
					// Thumbnail loading begins only once the guide is closed. The else branch
					// starts it at once when no guide is shown.
					widthCheckHandler.sendEmptyMessage(0);
				}
			});
		}
		else {
			widthCheckHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 각 페이지를 bitmap으로 rendering.
	 */
	public Bitmap renderPage(BookPage pageInfo, int pageOffset) {
		// Draws the page at one fifth of its stored size in this order: background, photo frames,
		// icons, text frames and spine shadow. It then copies the result onto a taller bitmap with
		// a label strip below. linePaint is used only for the white, centred label text in that
		// strip.
		Paint linePaint = new Paint();
		linePaint.setStrokeWidth(1f);
		linePaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setTextSize(15f);
		linePaint.setColor(Color.WHITE);

		// Example: a 1000 x 800 page gives a 200 x 160 thumbnail. Every element coordinate below
		// is divided by 5 in the same way.
		int pageWidth = (int) (pageInfo.getWidth() / 5f);
		int pageHeight = (int) (pageInfo.getHeight() / 5f);

		Bitmap pageMap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(pageMap);
		try {
			Drawable backImage;
			String backgroundPath = String.format("background/%s", pageInfo.getBackgroundFileName());
			// The background comes from the app storage directory when source is not 1 and the
			// page is either selected or has a pageType other than 0 or 2. All other pages read
			// the same relative path from the APK assets.
			if (pageInfo.source != 1
			    && (pageInfo.selected || (pageInfo.pageType != 0 && pageInfo.pageType != 2))) {
				String fullPath = StoragePaths.appDir + backgroundPath;
				InputStream backgroundStream = new FileInputStream(fullPath);
				backImage = new BitmapDrawable(backgroundStream);
			}
			else {
				AssetManager assetManager = getAssets();
				Log.e("load page background", backgroundPath);
				InputStream backgroundStream = assetManager.open(backgroundPath);
				backImage = new BitmapDrawable(backgroundStream);
			}

			backImage.setBounds(0, 0, pageWidth, pageHeight);
			backImage.draw(canvas);

			// index advances in step with the iterator, so images.get(index) is the slot for the
			// current frame. images must therefore hold at least one entry, possibly null, per
			// frame.
			int index = 0;
			// draw photo images
			for (Iterator<BookPage.ImageFrame> iterator = pageInfo.imageFrames.iterator(); iterator.hasNext(); index++) {
				BookPage.ShapeElement component = iterator.next();
				int photoLeft = 0;
				int photoTop = 0;
				int photoWidth = 0;
				int photoHeight = 0;

				// default photo 설정
				String thumbPath = null;
				// A slot without an image keeps this blank drawable. Its bitmap is masked and
				// drawn like a photo, so the empty frame still shows.
				Drawable photoImage = getResources().getDrawable(R.drawable.blank);
				if (pageInfo.images.get(index) != null) {
					// frameSlot에 image path가 저장되어 있으면 사용.
					thumbPath = pageInfo.images.get(index).filePath;
				}
				
				// 이미지 영역 Setting - frameSlot에 image path가 없어도 이미지 영역들은 필요.
				photoLeft = (int) (component.left / 5);
				photoTop = (int) (component.top / 5);
				// photoWidth and photoHeight hold the right and bottom edges, not sizes. For
				// example, left 100 and width 500 give left 20 and right 120.
				photoWidth = (int) ((component.left + component.width) / 5);
				photoHeight = (int) ((component.top + component.height) / 5);

				// Clamp the rectangle to the thumbnail so that a frame overhanging the page is cut
				// at the page edges.
				if (photoLeft < 0) {
					photoLeft = 0;
				}
				if (photoTop < 0) {
					photoTop = 0;
				}
				if (photoWidth > pageWidth) {
					photoWidth = pageWidth;
				}
				if (photoHeight > pageHeight) {
					photoHeight = pageHeight;
				}

				Bitmap photoBm;
				// Selected pages load a rotated bitmap and centre-crop it here. Other pages take
				// the aspect-matched bitmap from loadBitmapAspect in the else branch.
				if (pageInfo.selected) {
					try {
						if (pageInfo.images.get(index) != null) {
							photoImage = new BitmapDrawable(getResources(), AppUtils.loadBitmapRotated(thumbPath, 200, pageInfo.images.get(index).width));
						}
					} catch (OutOfMemoryError ex) {
						// An OutOfMemoryError gets one more attempt with the same call. A second
						// error is not caught here.
						if (pageInfo.images.get(index) != null) {
							photoImage = new BitmapDrawable(getResources(), AppUtils.loadBitmapRotated(thumbPath, 200, pageInfo.images.get(index).width));
						}
					}
					photoBm = ((BitmapDrawable) photoImage).getBitmap();

					if (pageInfo.images.get(index) != null && photoBm != null) {
						// Compare the bitmap's scale to the frame on each axis, then crop the
						// longer axis around its centre to match the frame's aspect ratio.
						// Example: a 400 x 200 bitmap in a 100 x 100 frame gives pageRatio 2 and
						// photoRatio 4, so the width is cut to 200 starting at x 100.
						float pageRatio = photoBm.getHeight() / (float) (photoHeight - photoTop);
						float photoRatio = photoBm.getWidth() / (float) (photoWidth - photoLeft);

						if (photoRatio > pageRatio) {
							float bmWidth = pageRatio * (photoWidth - photoLeft);

							photoBm = Bitmap.createBitmap(photoBm, (int) ((photoBm.getWidth() - bmWidth) / 2),
							    0, (int) bmWidth, photoBm.getHeight());

							photoImage = new BitmapDrawable(photoBm);
						}
						else {
							float bmHeight = photoRatio * (photoHeight - photoTop);

							photoBm = Bitmap.createBitmap(photoBm, 0, (int) ((photoBm.getHeight() - bmHeight) / 2),
							    photoBm.getWidth(), (int) bmHeight);

							photoImage = new BitmapDrawable(photoBm);
						}
						// A savedIndex of 0 or more picks a palette colour. The frame's shape is
						// filled in that colour, and the photo rectangle is then shrunk by 1 pixel
						// per side so a coloured edge stays visible around the photo.
						if (pageInfo.savedIndex > -1) {
						    Paint paletteP = new Paint();
						    Rect rect = new Rect(photoLeft, photoTop, photoWidth, photoHeight);
						    paletteP.setStyle(Paint.Style.FILL_AND_STROKE);
						    paletteP.setStrokeWidth(2);
						    paletteP.setColor(PhotoBookRegistry.palette[pageInfo.savedIndex]);
						    
						    if (pageInfo.images.get(index).shape == 1) {
								canvas.drawOval(new RectF(rect), paletteP);
						    } else {
								canvas.drawRect(rect, paletteP);
						    }
						    
						    photoLeft += 1;
						    photoTop += 1;
						    photoWidth -= 1;
						    photoHeight -= 1;
						}
					}
				}
				else {
					// orgRatio is the frame's height-to-width ratio, passed so the loaded bitmap
					// fits the frame's shape.
					float orgRatio = (component.height / component.width);
					try {
						if (pageInfo.images.get(index) != null) {
							photoImage = new BitmapDrawable(getResources(), AppUtils.loadBitmapAspect(thumbPath, 200, pageInfo.images.get(index).width, 1.0f, orgRatio));
						}
					} catch (OutOfMemoryError ex) {
						if (pageInfo.images.get(index) != null) {
							photoImage = new BitmapDrawable(getResources(), AppUtils.loadBitmapAspect(thumbPath, 200, pageInfo.images.get(index).width, 1.0f, orgRatio));
						}
					}
					photoBm = ((BitmapDrawable) photoImage).getBitmap();
				}

				// If no bitmap was produced, the frame is skipped.
				if (photoBm != null) {
					Drawable shape = null;
					// Shape 1 uses the elliptical mask. Any other shape, and any empty slot, uses
					// the rectangular mask.
					if (pageInfo.images.get(index) != null && pageInfo.images.get(index).shape == 1) {
						shape = getResources().getDrawable(R.drawable.mask_ellips);
					} else {
						shape = getResources().getDrawable(R.drawable.mask_rect);
					}

					Bitmap mSrc = ((BitmapDrawable) shape).getBitmap();

					// The mask is stretched to the photo's pixel size so it covers the whole photo
					// at any resolution.
					Bitmap maskedBitmap = Bitmap.createBitmap(photoBm.getWidth(), photoBm.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas maskCanvas = new Canvas(maskedBitmap);
					maskCanvas.drawBitmap(mSrc, new Rect(0, 0, mSrc.getWidth(), mSrc.getHeight()), new Rect(0, 0, photoBm.getWidth(), photoBm.getHeight()), null);

					Bitmap bitmap = Bitmap.createBitmap(photoBm.getWidth(), photoBm.getHeight(), Bitmap.Config.ARGB_8888);
					// Create a new Canvas and in place image in it
					Canvas mCanvas = new Canvas(bitmap);
					Matrix mMatrix = new Matrix();
					Paint mPaint = new Paint();
					mPaint.setAntiAlias(true);
					mPaint.setFilterBitmap(true);
					mPaint.setDither(true);
					mPaint.setSubpixelText(true);
					// DST_IN keeps the photo's pixels only where the mask is opaque and scales
					// them by the mask's alpha. An ellipse mask therefore yields an oval photo
					// with transparent corners.
					mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					mCanvas.drawBitmap(photoBm, mMatrix, null);
					mCanvas.drawBitmap(maskedBitmap, 0, 0, mPaint);

					photoImage = new BitmapDrawable(bitmap);
					// The masked bitmap is scaled into the clamped frame rectangle. It can be
					// recycled straight away because draw has already copied its pixels into
					// pageMap.
					photoImage.setBounds(photoLeft, photoTop, photoWidth, photoHeight);
					photoImage.draw(canvas);
					bitmap.recycle();
				}
			}

			// Icon elements are drawn after the photos, so they sit on top of them.
			for (BookPage.ImageElement ment : pageInfo.images2) {
				try {
					int photoLeft = (int) (ment.left) / 5;
					int photoTop = (int) (ment.top) / 5;
					int photoWidth = (int) (ment.left + ment.width) / 5;
					int photoHeight = (int) (ment.top + ment.height) / 5;

					BitmapDrawable photo;

					// Icons are read from the storage background folder unless the file is
					// ico_01_107.png or the page's source is 1. In those cases they come from the
					// assets.
					if (!ment.filename.equals("ico_01_107.png") && pageInfo.source != 1) {
						try {
							// load icon from the background folder
							String filePath = StoragePaths.appDir + "background/" + ment.filename;
							InputStream is = new FileInputStream(filePath);
							photo = new BitmapDrawable(is);
						}
						catch (FileNotFoundException e) {
							// A missing file triggers a download of the theme's backgrounds
							// through PageLoader, followed by one more read. If the file is still
							// missing, the outer catch skips the icon.
							new PageLoader(this, pageInfo.themeName, pageInfo.getXmlPath()).downloadBackground();

							String filePath = StoragePaths.appDir + "background/" + ment.filename;
							InputStream is = new FileInputStream(filePath);
							photo = new BitmapDrawable(is);
						}
						catch (OutOfMemoryError ofme) {
							ofme.printStackTrace();
							photo = null;
						}
					}
					else {
						// load icon from assets
						InputStream assetStream = getAssets().open("background/" + ment.filename);
						BufferedInputStream buff = new BufferedInputStream(assetStream);
						photo = new BitmapDrawable(buff);
					}

					// The icon is copied and scaled to its full element size, then drawn at one
					// fifth of that size through the bounds below.
					Bitmap whiteBitmap = Bitmap.createBitmap(photo.getBitmap());

					Bitmap bitmap = Bitmap.createScaledBitmap(whiteBitmap, (int) ment.width, (int) ment.height,
					    true);

					Drawable illust = new BitmapDrawable(bitmap);
					illust.setBounds(photoLeft, photoTop, photoWidth, photoHeight);
					illust.draw(canvas);

				} catch (Exception e) {
					// Any failure here is logged and skips only this icon, so the rest of the page
					// still renders.
					Log.e("Load icon error", "s_" + ment.filename);
					e.printStackTrace();
				}

			}

			for (BookPage.TextFrame frame : pageInfo.textFrames) {
				// Text frames of display types 10, 3 and 4 are drawn only when the page's rotation (date-caption mode)
				// is set and the photo book is enabled.
				if (frame.frameType == 10
						|| frame.frameType == 3
						|| frame.frameType == 4){
					// shown only when the page and the photo book allow it
					if (pageInfo.rotation == 0 || !photoBook.enabled) {
						continue;
					}
				}

				float width = frame.width;
				float height = frame.height;
				float presentation_x = frame.left;
				float presentation_y = frame.top;

				String contents = frame.text;
				int size = frame.fontSize;
				int red = frame.red;
				int green = frame.green;
				int blue = frame.blue;
				String fontname = frame.fontName;

				Paint.Align aliment = frame.align;

				// Styles 5 and 6 show the photo book's directory, style 7 its tag and style 8
				// today's formatted date. The value is also written back into frame.text, so the
				// page model keeps it.
				if (frame.style == 5
						|| frame.style == 6) {
					contents = photoBook.directory;
					frame.text = contents;
				}else if(frame.style == 7){
					contents = photoBook.tag;
					frame.text = contents;
					Log.w("PBPageManage", "GlobalConst.TEXT_TYPE_AUTHOR" + frame.text);
				}else if(frame.style == 8){
					contents = PageRenderer.formatDate(new Date());
					frame.text = contents;
				}

				int text_color = Color.rgb(red, green, blue);

				// wrapText breaks the contents to the frame width before the text bitmap is built
				// at full scale.
				contents = PageRenderer.wrapText(this, contents, fontname, text_color, size, width, aliment);
				Bitmap textBitmap = PageRenderer.createPlainTextBitmap(this, contents, fontname, text_color, size, width,
				    aliment);

				// top is added after the division by 5, so a middle-aligned frame drops by 18
				// thumbnail pixels.
				float top = 0;
				if (frame.verticalAlign.equals("middle")) {
					top = 18;
				}

				// vertical text is rotated by 90 degrees
				if (frame.style == 6) {
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					Bitmap scaledBitmap = Bitmap.createBitmap(textBitmap, 0, 0, textBitmap.getWidth(),
					    textBitmap.getHeight(), matrix, true);
					textBitmap.recycle();
					textBitmap = scaledBitmap;
				}
				Drawable textImage = new BitmapDrawable(textBitmap);

				// The rotated bitmap has its width and height swapped, so the bounds swap them
				// around the frame's centre. Example: left 100, top 200, width 300 and height 60
				// give centre 250,230 and bounds 44,16 to 56,76.
				if (frame.style == 6) {
					float center_x = presentation_x + width / 2;
					float center_y = presentation_y + height / 2;
					textImage.setBounds((int) ((center_x - height / 2) / 5), (int) ((center_y - width / 2) / 5),
					    (int) (center_x + height / 2) / 5, (int) (center_y + width / 2) / 5);
				}
				else {
					// Horizontal text keeps the frame's width but takes its height from the
					// rendered bitmap, divided by 5.
					textImage.setBounds((int) (presentation_x / 5), (int) (presentation_y / 5 + top),
					    (int) (width / 5 + presentation_x / 5), (int) (presentation_y / 5 + textBitmap.getHeight() / 5 + top));
				}
				textImage.draw(canvas);
				textBitmap.recycle();
			}

			// draw shadow image
			Bitmap shadow = null;
			int shadowLeft = 0;
			int shadowRight = 0;
			// Cover pages stretch coverShadow from one unit left of centre to three units right of
			// it. The unit is the shadow width divided by 5, 4 or 7, chosen by layoutType.
			// Example: a 200-pixel canvas, a 100-pixel shadow and layoutType 1 give 80 to 160.
			if (pageInfo.pageType == 1) {
				shadow = coverShadow;

				switch (photoBook.layoutType) {
				case 1:
					shadowLeft = (int) ((canvas.getWidth() / 2f) - (shadow.getWidth() / 5f));
					shadowRight = (int) ((canvas.getWidth() / 2f) + (shadow.getWidth() / 5f) * 3);
					break;
				case 2:
					shadowLeft = (int) ((canvas.getWidth() / 2f) - (shadow.getWidth() / 5f));
					shadowRight = (int) ((canvas.getWidth() / 2f) + (shadow.getWidth() / 5f) * 3);
					break;
				case 3:
					shadowLeft = (int) ((canvas.getWidth() / 2f) - (shadow.getWidth() / 4f));
					shadowRight = (int) ((canvas.getWidth() / 2f) + (shadow.getWidth() / 4f) * 3);
					break;
				case 4:
					shadowLeft = (int) ((canvas.getWidth() / 2f) - (shadow.getWidth() / 7f));
					shadowRight = (int) ((canvas.getWidth() / 2f) + (shadow.getWidth() / 7f) * 3);
					break;
				case 5:
					shadowLeft = (int) ((canvas.getWidth() / 2f) - (shadow.getWidth() / 4f));
					shadowRight = (int) ((canvas.getWidth() / 2f) + (shadow.getWidth() / 4f) * 3);
					break;
				case 6:
					shadowLeft = (int) ((canvas.getWidth() / 2f) - (shadow.getWidth() / 7f));
					shadowRight = (int) ((canvas.getWidth() / 2f) + (shadow.getWidth() / 7f) * 3);
					break;
				case 7:
					shadowLeft = (int) ((canvas.getWidth() / 2f) - (shadow.getWidth() / 5f));
					shadowRight = (int) ((canvas.getWidth() / 2f) + (shadow.getWidth() / 5f) * 3);
					break;
				case 8:
					shadowLeft = (int) ((canvas.getWidth() / 2f) - (shadow.getWidth() / 4f));
					shadowRight = (int) ((canvas.getWidth() / 2f) + (shadow.getWidth() / 4f) * 3);
					break;
				case 9:
					shadowLeft = (int) ((canvas.getWidth() / 2f) - (shadow.getWidth() / 4f));
					shadowRight = (int) ((canvas.getWidth() / 2f) + (shadow.getWidth() / 4f) * 3);
					break;
				default:
					shadowLeft = (int) ((canvas.getWidth() / 2f) - (shadow.getWidth() / 5f));
					shadowRight = (int) ((canvas.getWidth() / 2f) + (shadow.getWidth() / 5f) * 3);
					break;
				}

			}
			else {
				// Other pages centre pageShadow at its own width.
				shadow = pageShadow;

				shadowLeft = (int) ((canvas.getWidth() / 2f) - (shadow.getWidth() / 2f));
				shadowRight = (int) ((canvas.getWidth() / 2f) + (shadow.getWidth() / 2f));
			}

			Drawable pageImage = new BitmapDrawable(shadow);
			pageImage.setBounds(shadowLeft, 0, shadowRight, canvas.getHeight());
			pageImage.draw(canvas);

			// The output is a quarter taller than the page: the page itself, then a grey band one
			// eighth tall, then a darker band of the next eighth that carries the label.
			Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight()+(canvas.getHeight()/4), Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas(bitmap);

			Drawable drawable = new BitmapDrawable(pageMap);
			drawable.setBounds(0, 0, pageMap.getWidth(), pageMap.getHeight());
			drawable.draw(newCanvas);
			
			// Bottom grey area
			int startY_grey = pageMap.getHeight();
			int startX_grey = pageMap.getWidth();
			int endY_grey = pageMap.getHeight()+(pageMap.getHeight()/8);

			Rect rect_grey = new Rect(0,startY_grey, startX_grey, endY_grey); 
			Paint paint_grey = new Paint(); 
			paint_grey.setStyle(Paint.Style.FILL_AND_STROKE); 
			paint_grey.setColor(Color.rgb(221, 221, 221));
			newCanvas.drawRect(rect_grey, paint_grey); 

			// Bottom line
			int startY_line = pageMap.getHeight()+(pageMap.getHeight()/8);
			// The darker band is inset 5 pixels on each side.
			int startX_line = 5;
			int endY_line = pageMap.getHeight()+(pageMap.getHeight()/4);
			int endX_line = pageMap.getWidth()-5;
			
			Rect rect = new Rect(startX_line, startY_line, endX_line, endY_line);
			Paint mPaint = new Paint();
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setColor(Color.rgb(171, 171, 171));
			newCanvas.drawRect(rect, mPaint);
			
			// Offset 0 is labelled as the cover, offset 1 as the prologue and the last page index
			// as the epilogue. The checks run in this order, so in a two-page book offset 1 is
			// labelled as the prologue.
			if (pageOffset == 0) {
				String coverName = "커버";
				
				float textLeft = pageMap.getWidth()/2;
				float textTop = pageMap.getHeight()+(pageMap.getHeight()/4);
				// The text baseline sits 4 pixels above the bottom of the label band.
				textTop = textTop-4;
				newCanvas.drawText(coverName, textLeft, textTop, linePaint);
				
			} else if (pageOffset == 1) {
				String projectName = "프롤로그";
				
				float textLeft = pageMap.getWidth()/2;
				float textTop = pageMap.getHeight()+(pageMap.getHeight()/4);
				textTop = textTop -4 ;				
				newCanvas.drawText(projectName, textLeft, textTop, linePaint);
			} else if (pageOffset == PhotoBookCurlActivity.pages.size() - 1) {
				String projectName = "에필로그";
				
				float textLeft = pageMap.getWidth()/2;
				float textTop = pageMap.getHeight()+(pageMap.getHeight()/4);
				textTop = textTop -4 ;				
				newCanvas.drawText(projectName, textLeft, textTop, linePaint);
			} else {
				// Inner pages show two page numbers, one on the left and one on the right. Offset
				// 2 gives 01 and 02, and offset 3 gives 03 and 04.
				String odd = String.format("%02d", ((pageOffset-1)*2)- 1);
				String even = String.format("%02d",(pageOffset-1)*2);
				
				float textLeft = pageMap.getWidth()/4;
				float textTop = pageMap.getHeight()+(pageMap.getHeight()/4);
				textTop = textTop -4 ;				
				newCanvas.drawText(odd, textLeft, textTop, linePaint);
				
				textLeft = (pageMap.getWidth()/4)*3;
				textTop = pageMap.getHeight()+(pageMap.getHeight()/4);
				textTop = textTop -4 ;
				newCanvas.drawText(even, textLeft, textTop, linePaint);
				
			}
			
			// pageMap has been copied into bitmap, so it is freed here. After an IOException,
			// pageMap is returned instead, without the label strip.
			pageMap.recycle();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return pageMap;
	}

	/**
	 * Renders one page thumbnail in the background and puts it into its grid cell. The params
	 * passed to execute must be a BookPage array, because doInBackground casts them back to one.
	 */
	public class PageImageTask extends AsyncTask {

		/**
		 * Held weakly so that a pending task does not keep a discarded view alive.
		 */
		public final WeakReference<ImageView> imageRef;
		public int pageIndex;

		@Override
		public void onPostExecute(Object object) {
			Bitmap bitmap = (Bitmap) object;
			// A cancelled task, or a null result, shows the no_image placeholder instead.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageRef != null) {
				final ImageView imageView = imageRef.get();
				if (imageView != null) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
					else {
						imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.no_image));
					}
				}
			}
			// Progress is reported whatever the outcome, counting pages from 1.
			progressHandler.sendEmptyMessage((pageIndex + 1));
		}

		/**
		 * PageImageTask 생성자
		 * 
		 * @param imageView
		 *          페이지 이미지 뷰
		 * @param position
		 *          페이지 위치
		 */
		public PageImageTask(ImageView imageView, int position) {
			imageRef = new WeakReference<ImageView>(imageView);
			pageIndex = position;
		}

		// 실질적으로 이미지가 생성되는 곳
		@Override
		public Object doInBackground(Object[] params) {
			BookPage bpage = ((BookPage[]) params)[0];
			getContentResolver();

			// Runs renderPage on the worker thread and passes the page's position, which selects
			// its label.
			return renderPage(bpage, pageIndex);
		}
	}

	/**
	 * Re-posts itself every 50 ms until the grid has a width, so page loading starts only after
	 * the grid has been laid out.
	 */
	public final Handler widthCheckHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(pageGrid.getWidth() <= 0) {
				widthCheckHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				layoutHandler.sendEmptyMessage(0);
			}
			
			return true;
		}

	});
	
	/**
	 * Receives the page-count messages sent by the page tasks and layoutHandler.
	 */
	public final Handler progressHandler = new Handler(new ProgressMessageCallback(this));

	/**
	 * Message 0 switches to the loading screen, message 1 creates the grid cells and their tasks,
	 * and message 2 switches back once all pages are in.
	 */
	public final Handler layoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			
			case 0:
				findViewById(R.id.layoutMain).setVisibility(View.GONE);
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
				
				layoutHandler.sendEmptyMessage(1);
				break;
				
			case 1:
				// Progress 0 shows the loading text before any page has finished.
				progressHandler.sendEmptyMessage(0);
				// Each page's ImageView is added to the grid, in list order, before its task
				// starts. The index advances through ListUtil.addAndSum, which is also given
				// pageOrder.
				for (int i = 0; i < PhotoBookCurlActivity.pages.size(); i = ListUtil.addAndSum(i, pageOrder, i, 1)) {
					ImageView image = new ImageView(PhotoBookPageManageActivity.this);
					pageGrid.addView(image);
					BookPage page = PhotoBookCurlActivity.pages.get(i);

					PageImageTask browseTask = new PageImageTask(image, i);
					browseTask.execute(new BookPage[] { page });
				}

				break;
				
			case 2:
				// Both views are checked for null before their visibility is swapped back.
				if(findViewById(R.id.layoutMain) != null && findViewById(R.id.layoutLoading) != null) {
					
					findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
					loadingHandler.removeMessages(0);
				}
				
				break;
			}
			return true;
		}
	});
	
}
