/*
 * Shows one picture inside a page frame, cuts it to a shape mask and lets a tap select or deselect
 * it. onLayout runs once per image: it derives the page-to-screen scale from pageInfo, then places
 * the picture from pageImage's stored matrix, or with a centered cover fit that may slide toward a
 * target through animHandler, and writes the result back to pageImage through
 * updateStateFromMatrix. onDraw composes the picture under imageMatrix with a resized mask in an
 * off-screen buffer. onTouch shares selection state with the owning fragments (selectedImage,
 * anchorIndex, the parent's frame view), and onLongClick hands the view's screen origin to the
 * drag controller. pageInfo and pageImage must be set before layout, and initPaints before drawing
 * in mask mode.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import dragdrop.GalriLioDropTarget;
import dragdrop.DragSource;
import dragdrop.DragView;


import app.galrilio.ui.PageImage;

import fenralix.app.R;
import fenralix.app.galrilio.GalriLioPageFragment;
import fenralix.app.galrilio.PageLayout;
import fenralix.app.photobook.PhotoBookRegistry;

//Implementation of the {@link DragSource} interface for the
//GalriLio image cell 
//view
public class GalriLioImageCell extends ImageView implements
		DragSource, GalriLioDropTarget, View.OnTouchListener, View.OnLongClickListener {

	public Context context;
	/**
	 * Set through setDragController; onLongClick writes the dragged view and its screen origin
	 * into it, so it must be set before a long press reaches that method.
	 */
	public GalriLioDragController dragController=null; 
	/**
	 * Applied with setImageMatrix and also used directly by onDraw to place the picture in the
	 * off-screen buffer, so the view and the masked drawing always share one placement.
	 */
	public Matrix imageMatrix = new Matrix();
	public Matrix savedMatrix = new Matrix();
	/**
	 * downPoint and lastDownTime are filled on ACTION_DOWN and compared on ACTION_UP to tell a tap
	 * from a drag.
	 */
	public PointF downPoint = new PointF();
	public long lastDownTime = 0L;
	public PointF eventDown=new PointF();
	public int maskWidth;//フレームマスクの幅
	public int maskHeight;//フレームマスク画像の高さ
	public float pageLeft;//ページ座標系の原点x
	public float pageTop; //ページ座標系の原点y
	public float pageRight; //ページ座標系の右端座標
	public float pageBottom;//ページ座標系の底の座標
	public float scale;//ページ座標系とスクリーン座標系の変換比(ページ座標が1の時のビットマップの拡大率
	public float scaledLeft;//スクリーン座標系のページ左端座標
	public float scaledTop;//スクリーン座標系のページ上端座標
	public float scaledRight;//スクリーン座標系のページ右下座標
	public float scaledBottom;//スクリーン座標系のページ下部座標
    public  PageLayout.ImageFrame  pageInfo;//ページ定義のフレーム情報
	public boolean laidOut=false;//ビットマップのレイアウトが既に設定されたかを判断するFlag
	/**
	 * Allocated only in the loaded branch of onLayout; animHandler writes into it, so the handler
	 * may only be started after that branch has run.
	 */
	public float[]  matrixValues;//行列の値を設定した状態に応じて変化する配列
	public PageImage pageImage;//このビットマップを貼り付けるのページ管理オブジェクトのイメージ管理オブジェクトのエレメント
	public boolean plainMode = false;//trueの時はタッチ処理とマスク描画を行わない
	public int selectedState = 0;//選択状態を表す(0:未選択, 1:選択)
	public float targetX;//境界/表示サイズを切り替えるときに、表示位置が変更となり、例えばx方向は縦横比の変化による初期位置と、最終位置のx方向にズレが生じる。そのときの移動先座標を格納するためのプロパティ
	public float targetY;//境界/表示サイズを切り替えるときに、表示位置が変更となり、例えばy方向は縦横比の変化による初期位置と、最終位置のy方向にズレが生じる。そのときの移動先座標を格納するためのプロパティ
	public int tagIndex = 1;//枠線矩形のインセット
	public float stepX;//表示位置移動時の、x座標の操作追加量
	public float stepY;//表示位置移動時の、y座標の操作追加量
	/**
	 * The first frame is sent at once and the rest 100 ms apart, so ten frames take about 0.9
	 * seconds.
	 */
	public int animationSteps = 10;//表示位置移動を行うフレーム数
	public int animationFrame = 0;//表示位置移動操作中のフレーム数のカウンタ

	public Paint maskPaint = new Paint();//マスクを描画するためのオブジェクト
	public Paint bitmapPaint = new Paint();//ビットマップを描画するためのオブジェクト 
	
	public GalriLioPageFragment galriLioFragment=null;//管理対象ページのフラグメントオブジェクト
	public GalriLioPageFragment photoBookFragment=null;//管理対象ページのフラグメントオブジェクト

	/**
	 * Stores the mask choice in pageImage.rotation, which onDraw reads on every draw: 0 to 5 pick
	 * a mask drawable and any other value falls back to the rectangle; pageImage must already be
	 * set.
	 */
	public void setMaskId(int maskId) {
		this.pageImage.rotation = maskId;

	}

	public int maskResId=R.drawable.mask_rect;//マスクイメージのリソースID
    public Bitmap   maskBitmap=null;//マスクイメージのビットマップ
	public void setViewPager(ViewPager pager){
		
	}

	/**
	 * Registers itself as its own touch listener and uses the MATRIX scale type, so placement is
	 * governed only by imageMatrix.
	 */
	public GalriLioImageCell(final Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		this.context = context;
		this.setOnTouchListener(this);
		this.setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * イメージ指定時のレイアウト設定 
	 */
	@Override
	public void onLayout(boolean isChanged, int l, int t, int r, int b) {
		// The placement below runs only once per image; the setImage overrides clear laidOut
		// again, so ordinary relayouts keep the current placement.
		super.onLayout(isChanged, l, t, r, b);

		if (laidOut == false) {
			laidOut = true;
			//////////////////// 基本情報のロード //////////////////////////
			if (pageInfo != null) {
				pageLeft= pageInfo.left;//フレーム左端X座標
				pageRight = pageInfo.left+ pageInfo.width;////フレーム右端
				pageTop = pageInfo.top;//フレームの上辺Y座標フレーム
				pageBottom = pageInfo.top + pageInfo.height;//フレーム下端
		        // scale maps page units to pixels: a frame 150 wide in a 300-pixel view gives 2,
		        // so a left edge of 10 becomes scaledLeft 20.
		        scale = getWidth() / pageInfo.width;//ページ座標系とスクリーン座標系拡大率
		        scaledLeft =  pageLeft * scale;//スクリーン座標系のフレーム左端
		        scaledRight = pageRight * scale;//スクリーン座標系のフレーム右端
		        scaledTop = pageTop * scale;//スクリーン座標系のフレームの上端
		        scaledBottom = pageBottom * scale;//スクリーン座標系のフレームの下端
			}
			////////////////////////////////////////////////////////

			
			//////////// 画像表示情報の取得と画像位置の補正　///////////////
			if (pageImage != null && pageImage.flipped) {//画像位置、サイズが保存されている時
				float[] values = new float[9];
				for (int i = 0; i < 9; i++) {
					values[i] = pageImage.matrixValues[i];//フレーム内ロード
				}
				
				// The stored values are in page units; postScale multiplies scale and translation
				// by scale, so a stored x translation of 15 with scale 2 ends at 30, and scale
				// must already have been set from pageInfo above.
				imageMatrix.setValues(values);
				imageMatrix.postScale(scale,scale);//スケールの変換　ページ系-> 表示系
				this.setImageMatrix(imageMatrix);
				float screenX = pageImage.cropRight;
				float scaleX = values[0];
				float pageX = (screenX - values[2])*scale/scaleX;
	
				savedMatrix.set(imageMatrix);//画像の拡大縮小をするための基準値保存
					
			} else if(pageImage != null && pageImage.loaded){
				//////////// 画像準位置をfit-to-centerで補正　///////////////
				setImageMatrix(imageMatrix);//画像表示位置を表す行列を更新（移動、拡大・縮小）する
				// Starts from the current matrix so entries other than scale and translation are
				// kept; only indices 0 and 4 (scale) and 2 and 5 (translation) are replaced below.
				matrixValues = new float[9];
				imageMatrix.getValues(matrixValues);
				int vWidth = getWidth();
				int vHeight = getHeight();
				Drawable d = getDrawable();
				// With no drawable there is nothing to measure; laidOut is already true, so
				// placement is not retried until a new image is set.
				if (d == null) return;
				int imageWidth = d.getIntrinsicWidth();
				int imageHeight = d.getIntrinsicHeight();
				float xOffset = 0;
				float yOffset = 0;
				matrixValues[2] = 0.0f;
				matrixValues[5] = 0.0f;
		        //上下・左右いずれか狭い方に幅を合わせる
				if( (float)vHeight / vWidth < (float)imageHeight / imageWidth ){
					matrixValues[0] = 1.0f * vWidth /imageWidth ;//imageMatixを更新
					matrixValues[4] = matrixValues[0] ;
				} else {
					matrixValues[4] = 1.0f * vHeight /imageHeight;
					matrixValues[0] = matrixValues[4] ;
				}
					
				int scaledWidth = (int) (imageWidth * matrixValues[0]);//スケール変換後の実際の横幅
				int scaledHeight = (int)(imageHeight * matrixValues[4]);//スケール変換後の実際の高さ
				  if ( (float)vHeight / vWidth < (float)imageHeight / imageWidth ){//縦方向の中央寄せ
				  		// Centers the overflowing axis with a negative offset; in the example
				  		// above 200/2 - 400/2 = -100.
				  		yOffset = vHeight / 2.0f - scaledHeight / 2.0f;
				  		// Only one of targetX or targetY is computed here; the other is reset
				  		// to 0, since that axis already fills the view.
				  		targetY = -1*scaledHeight*pageImage.filter.height/pageImage.filter.top;//画像拡大操作のための目標Y座標
				  		targetX = 0;
				  }else {//横方向の中央寄せ
				  		xOffset = vWidth / 2.0f - (scaledWidth / 2.0f);
				  		targetX = -1*scaledWidth*pageImage.filter.width/pageImage.filter.left;//画像拡大操作のための目標X座標
				  		targetY = 0;
				  }
				  // The flag is cleared so the slide runs once for this change; the picture starts
				  // at the centered offset and animHandler moves it to the target.
				  if(pageImage.modifiedFlag){//変更フラグが立っている時はアニメーションで移動
					  pageImage.modifiedFlag = false;
					  matrixValues[2] = xOffset;
					  matrixValues[5] = yOffset;
					  imageMatrix.setValues(matrixValues);
					  setImageMatrix(imageMatrix);
					  animationFrame = 0; 
					  // Steps are taken on magnitudes: targetX -120 and xOffset -50 give stepX
					  // (120 - 50) / 10 = 7 per frame.
					  stepX = (Math.abs(targetX)-Math.abs(xOffset))/animationSteps;
					  stepY = (Math.abs(targetY)-Math.abs(yOffset))/animationSteps;
					  animHandler.sendEmptyMessage(0);
					  
				  }else{
					  // Without the flag the picture jumps straight to the target, and the result
					  // is copied to pageImage and converted to page coordinates at once.
					  matrixValues[2] = targetX;
					  matrixValues[5] = targetY;
					  imageMatrix.setValues(matrixValues);
					  setImageMatrix(imageMatrix);
					  savedMatrix.set(imageMatrix);//表示を拡大縮小するための基準値
					  for (int i = 0; i < 9; i++) {//pageImageを更新
							pageImage.matrixValues[i] = matrixValues[i];
					  }
					  updateStateFromMatrix();
		
				  }
			}else {
				// Used when there is no pageImage or its image is not loaded: the same centered
				// cover fit is applied, but nothing is written back to pageImage.
				setImageMatrix(imageMatrix);//画像表示位置を表す行列を更新（移動、拡大・縮小）する
				float[] values = new float[9];
				imageMatrix.getValues(values);
				int vWidth = getWidth();
				int vHeight = getHeight();
				Drawable d = getDrawable();
				// Unlike the loaded branch, savedMatrix is still synced here before returning.
				if (d == null) {
					savedMatrix.set(imageMatrix);
					return;
				}
				int imageWidth = d.getIntrinsicWidth();
				int imageHeight = d.getIntrinsicHeight();
				float xOffset = 0;
				float yOffset = 0;
				values[2] = 0.0f;
				values[5] = 0.0f;
		        //上下・左右いずれか狭い方に幅を合わせる
				if( (float)vHeight / vWidth < (float)imageHeight / imageWidth ){
					values[0] = 1.0f * vWidth /imageWidth ;//imageMatixを更新
					values[4] = values[0] ;
				} else {
					values[4] = 1.0f * vHeight /imageHeight;
					values[0] = values[4] ;
				}
				int scaledWidth = (int) (imageWidth * values[0]);//スケール変換後の実際の横幅
				int scaledHeight = (int)(imageHeight * values[4]);//スケール変換後の実際の高さ
				  if ( (float)vHeight / vWidth < (float)imageHeight / imageWidth ){//縦方向の中央寄せ
				  		yOffset = vHeight / 2.0f - scaledHeight / 2.0f;
				  		values[5] = yOffset;
				  }else {//横方向の中央寄せ
				  		xOffset = vWidth / 2.0f - (scaledWidth / 2.0f);
				  		values[2] = xOffset;
				  }
	
				  
				imageMatrix.setValues(values);
				setImageMatrix(imageMatrix);
				savedMatrix.set(imageMatrix);
			}
		}
	}	
	
	@Override
	public void onDragStart(View source, boolean dragStarted) {
		
	}

	@Override
	public boolean canDrag() {
		return true;
	}

	@Override
	public boolean onLongClick(View v) {
			// The clicked view must implement DragSource; the method returns true in every case,
			// so the long click is always consumed.
			DragSource source = (DragSource) v;
			GalriLioDragController dragController = this.dragController;
			if (source.canDrag()) {
				dragController.dragView = v;
				Bitmap bitmap = null;
				//ドラッグ用にビューのビットマップを取得する
				try {
					v.clearFocus();
					v.setPressed(false);
					// Cache settings are switched so the snapshot is built on a transparent
					// background, then put back after the copy.
					boolean willNotCache = v.willNotCacheDrawing();
					v.setWillNotCacheDrawing(false);
					int cacheColor = v.getDrawingCacheBackgroundColor();
					v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
					if (cacheColor != 0) {
						// For this view super is called, because the override below also recycles
						// the mask and source bitmaps.
						if (v == this) super.destroyDrawingCache(); else v.destroyDrawingCache();
					}
					v.buildDrawingCache();
					Bitmap cacheBitmap = v.getDrawingCache();
					if (cacheBitmap == null) {
						Log.e("DragController", "failed getViewBitmap(" + v + ")", new RuntimeException());
					} else {
						// A copy is taken because the cache bitmap belongs to the view and is
						// released by destroyDrawingCache right after.
						Bitmap copied = Bitmap.createBitmap(cacheBitmap);
						if (v == this) super.destroyDrawingCache(); else v.destroyDrawingCache();
						v.setWillNotCacheDrawing(willNotCache);
						v.setDrawingCacheBackgroundColor(cacheColor);
						bitmap = copied;
					}
				} catch (OutOfMemoryError e) {
				}
				// An out-of-memory error while copying leaves bitmap null, which skips the origin
				// update.
				if (bitmap != null) {
					// The view's screen position goes into the controller's shared array and
					// origin fields; the snapshot is recycled right after, so only the origin
					// reaches the controller.
					int[] location = dragController.screenLocation;
					v.getLocationOnScreen(location);
					dragController.originX = location[0];
					dragController.originY = location[1];
					bitmap.recycle();
				}
			}
			return true;
	}
	

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
			// In plain mode every event is passed on untouched.
			if(plainMode){
				return false;
			}else{
				  final ImageView imageView = (ImageView) view;
				  // Masking with ACTION_MASK keeps pointer-index bits from changing the action for
				  // multi-touch events.
				  switch (event.getAction() & MotionEvent.ACTION_MASK) {
				  case MotionEvent.ACTION_DOWN: 
					  Log.e("", "ACTION_DOWN: x=" + event.getX() + ",y=" + event.getY());
					  downPoint.set(event.getX(), event.getY());
					  this.lastDownTime = System.currentTimeMillis();

					  break; 
		              case MotionEvent.ACTION_MOVE:
						  Log.e("", "GalriLioImageCell onTouch ACTION_MOVE: x=" + event.getX() + ",y=" + event.getY());

		            	  // Any movement drops the long-click listener so a drag does not also
		            	  // fire a long click; nothing in this method sets it again.
		            	  this.setOnLongClickListener(null);//LongClickのeventをdisableにする
		            	  break;
					  case MotionEvent.ACTION_UP:
						  Log.e("", "GalriLioImageCell onTouch ACTION_UP: x=" + event.getX() + ",y=" + event.getY());

						  this.setOnLongClickListener(null);//LongClickのeventをdisableにする
					    
						  // A tap is an up within 500 ms of the down and less than 20 pixels away
						  // on each axis: down at (100,100) and up at (115,90) after 300 ms
						  // counts, up at (125,100) does not.
						  long eventDelta = System.currentTimeMillis() - this.lastDownTime;//短いタップかどうかを判定
						  	  if( eventDelta < 500 && (Math.abs(event.getX() - downPoint.x) < 20 && Math.abs(event.getY() - downPoint.y) < 20)){ 
						  		  if(this.galriLioFragment!=null){
						  			// The view tag must hold an Integer; it becomes the fragment's
						  			// anchorIndex, while tapping the already selected cell sets -1
						  			// instead.
						  			int index = (int)(Integer)imageView.getTag();
						  			if (this.galriLioFragment.selectedImage != null){
						  				if(this.galriLioFragment.selectedImage.equals(this)){
						  					this.galriLioFragment.pageData.anchorIndex = -1;//現在の選択画像と同じ画像をタッチしている
						  				}else{
						  					this.galriLioFragment.pageData.anchorIndex  = index;
						  				}
									}else{
								    	this.galriLioFragment.pageData.anchorIndex  = index;
									}
						  			 
								    
									if(this.galriLioFragment.selectedImage == null){//ここで最初のマスク枠を表示
										this.galriLioFragment.selectedImage = this;
										// Both lookups take child 1 of the same FrameLayout
										// parent, so maskChild and maskResizeChild are one view,
										// the frame shown over the selected cell.
										View parent =  (View)(this.galriLioFragment.selectedImage).getParent();//親レイアウトの2番目の子が枠
									    View maskChild = ((FrameLayout)parent).getChildAt(1);
										View maskResizeParent = (View)(this.galriLioFragment.selectedImage).getParent();
										View maskResizeChild = ((FrameLayout)maskResizeParent).getChildAt(1);										
									    maskChild.setVisibility(View.VISIBLE);
									    maskResizeChild.setVisibility(View.VISIBLE);
									    this.galriLioFragment.selectedImage.selectedState = 1;
									}
									 else{
										// With a selection present, the old cell's frame is hidden
										// first; the tap then either clears the selection (same
										// cell) or moves it to this cell and shows this cell's
										// frame.
										View maskParent =  (View)(this.galriLioFragment.selectedImage).getParent();//親レイアウトの2番目の子が枠
										View maskChild = ((FrameLayout)maskParent).getChildAt(1);
										maskChild.setVisibility(View.GONE);
									    					
										if(this.galriLioFragment.selectedImage.equals(this)){ 
											this.galriLioFragment.selectedImage.selectedState = 0;
											this.galriLioFragment.selectedImage = null;//未選択状態にする
											this.galriLioFragment.resizeBorderImage.setVisibility(View.GONE);//ボーダーイメージを消す
										}else{
											this.galriLioFragment.selectedImage.selectedState = 0;//現在の選択画像を未選択とする
											this.galriLioFragment.selectedImage = this;//新たに選択する
											this.galriLioFragment.resizeBorderImage.setVisibility(View.GONE);//ボーダーイメージを消す
											
											View parent =  (View)(this.galriLioFragment.selectedImage).getParent();
											maskChild = ((FrameLayout)parent).getChildAt(1);
											View maskResizeParent = (View)(this.galriLioFragment.selectedImage).getParent();
											View maskResizeChild = ((FrameLayout)maskResizeParent).getChildAt(1);										
										    maskChild.setVisibility(View.VISIBLE);
										    maskResizeChild.setVisibility(View.VISIBLE);
										    this.galriLioFragment.selectedImage.selectedState = 1;//選択状態

										}
									} 
							  }	
							// This block runs independently of the GalriLio block above, so if
							// both fragments are set, one tap updates both.
							if(this.photoBookFragment!=null){
					  			// Same selection rules as above, applied to photoBookFragment's
					  			// own selectedImage, anchorIndex and border image.
					  			int index = (int)(Integer)imageView.getTag();
					  			if (this.photoBookFragment.selectedImage != null){
					  				if(this.photoBookFragment.selectedImage.equals(this)){
					  					this.photoBookFragment.pageData.anchorIndex = -1;//現在の選択画像と同じ画像をタッチしている
					  				}else{
									    this.photoBookFragment.pageData.anchorIndex  = index;
					  				}
					  			}else{
							    	this.photoBookFragment.pageData.anchorIndex  = index;
								}
							    
								if(this.photoBookFragment.selectedImage == null){//ここで最初のマスク枠を表示
									this.photoBookFragment.selectedImage = this;
									View parent =  (View)(this.photoBookFragment.selectedImage).getParent();//親レイアウトの2番目の子が枠
								    View maskChild = ((FrameLayout)parent).getChildAt(1);
									View maskResizeParent = (View)(this.photoBookFragment.selectedImage).getParent();
									View maskResizeChild = ((FrameLayout)maskResizeParent).getChildAt(1);										
								    maskChild.setVisibility(View.VISIBLE);
								    maskResizeChild.setVisibility(View.VISIBLE);
								    this.photoBookFragment.selectedImage.selectedState = 1;
								}else{
									View maskParent =  (View)(this.photoBookFragment.selectedImage).getParent();//親レイアウトの2番目の子が枠
									View maskChild = ((FrameLayout)maskParent).getChildAt(1);
									maskChild.setVisibility(View.GONE);
									    					
									if(this.photoBookFragment.selectedImage.equals(this)){ 
										this.photoBookFragment.selectedImage.selectedState = 0;
										this.photoBookFragment.selectedImage = null;//セル未選択状態
										this.photoBookFragment.resizeBorderImage.setVisibility(View.GONE);//ボーダーイメージを消す
									}else{
										this.photoBookFragment.selectedImage.selectedState = 0;
										this.photoBookFragment.selectedImage = this;
										this.photoBookFragment.resizeBorderImage.setVisibility(View.GONE);//ボーダーイメージを消す
										
										View parent =  (View)(this.photoBookFragment.selectedImage).getParent();
										maskChild = ((FrameLayout)parent).getChildAt(1);
										View maskResizeParent = (View)(this.photoBookFragment.selectedImage).getParent();
										View maskResizeChild = ((FrameLayout)maskResizeParent).getChildAt(1);										
									    maskChild.setVisibility(View.VISIBLE);
									    maskResizeChild.setVisibility(View.VISIBLE);
									    this.photoBookFragment.selectedImage.selectedState = 1;//選択状態
									}
								} 
					  		}
							  
					  }
						  // Only ACTION_UP is consumed; DOWN and MOVE fall through to return
						  // false, so the view's own touch handling still receives them.
						  return true;
			     } //end switch
			    return  false;
			}
	}

	// 表示位置を100ms間隔でアニメーションさせるハンドラ
	public Handler animHandler = new Handler() {
		// The Handler is built with the no-argument constructor, so its messages run on the looper
		// of the thread that created the cell.
		@Override
		public void handleMessage(Message msg) {
			// Translation is the target plus the remaining steps: with targetX -120 and stepX 7,
			// frame 1 gives -57 and frame 10 lands exactly on -120.
			animationFrame += 1;
			matrixValues[2] = targetX+stepX*(animationSteps-animationFrame);
			matrixValues[5] = targetY+stepY*(animationSteps-animationFrame);
			imageMatrix.setValues(matrixValues);
			setImageMatrix(imageMatrix);
			savedMatrix.set(imageMatrix);
			// Each frame syncs savedMatrix and pageImage, so a stopped slide still leaves the
			// stored position matching the screen.
			for (int i = 0; i < 9; i++) {
				pageImage.matrixValues[i] = matrixValues[i];
			}
			// Page coordinates are recomputed once, after the last frame.
			if(animationFrame<animationSteps)
			animHandler.sendEmptyMessageDelayed(0,100);
			else
			updateStateFromMatrix();	
		}
	};
    
	/**
	 * Matrixの値を元に、保存される座標系でのマスク矩形を算出する
	 */
	public final void updateStateFromMatrix(){
		// Converts the screen translation and scaled mask size back to page units by removing the
		// screen edge, dividing by scale and adding page offsets: x translation 30 with scaledLeft
		// 20, scale 2 and pageLeft 10 gives endX (30 - 20) / 2 + 10 + 10 = 25. scale must be
		// non-zero for finite results.
		float[] values = new float[9];
		imageMatrix.getValues(values);
		pageImage.endX = (values[2]-scaledLeft)/scale+ pageLeft+pageLeft;
		pageImage.cropLeft = (values[5]-scaledTop)/scale + pageTop+pageTop;
	    pageImage.cropTop =((values[5]+maskHeight*values[4])-scaledBottom)/scale+pageBottom+pageTop;
		pageImage.endY =  ((values[2]+maskWidth*values[0])-scaledRight)/scale+pageRight+pageLeft;
	}
    
	@Override
	public void onDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {

	}


	/**
	 * Must run before drawing in mask mode: DST_IN on maskPaint keeps picture pixels only where
	 * the mask is opaque; without it the mask would be painted over the picture.
	 */
	public void initPaints() {
		maskPaint.setAntiAlias(true);
		maskPaint.setFilterBitmap(true);
		maskPaint.setDither(true);
		maskPaint.setSubpixelText(true);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);
		bitmapPaint.setSubpixelText(true);

	}

	/**
	 * Set by setImageBitmap and recycled by destroyDrawingCache, so the cell owns the bitmap it is
	 * given; onDraw prefers it over the drawable.
	 */
	public Bitmap sourceBitmap = null;//表示元のビットマップ
	
	@Override
	public void onDraw(Canvas canvas) {
		if(plainMode){
			super.onDraw(canvas);
		}else{
			// マスク設定

			int maskTri = pageImage.rotation;
			
			if( maskTri == 0 ){
				maskResId = R.drawable.mask_rect;
			}
			else if( maskTri == 1 ){
				maskResId = R.drawable.mask_ellips;
			}
			else if( maskTri == 2 ){
				maskResId = R.drawable.mask_star;
			}
			else if( maskTri == 3){
				maskResId = R.drawable.mask_trangle;
			}
			else if( maskTri == 4 ){
				maskResId = R.drawable.mask_rect2;
			}
			else if( maskTri == 5 ){
				maskResId = R.drawable.mask_rect3;
			}
			else {
				maskResId = R.drawable.mask_rect;
			}
					
			// The mask drawable must be a BitmapDrawable; it is stretched to the view size, which
			// must be non-zero because createBitmap rejects zero sizes.
			maskBitmap = ((BitmapDrawable)getResources().getDrawable(maskResId)).getBitmap();
			//マスクから画像範囲を切り抜くために、マスクをimagecellの大きさに合わせてリサイズ
			Bitmap resizedMaskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
			Canvas cc = new Canvas(resizedMaskBitmap);
			Rect srcRect = new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
			Rect destRect = new Rect(0, 0, getWidth(), getHeight());
			cc.drawBitmap(maskBitmap, srcRect, destRect, null);
			maskBitmap = resizedMaskBitmap;

			//スクリーン座標系上で、マトリクスをかけて、マスク（imageCell座標）に重ねる
			final Bitmap buffer = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
			final Canvas offing = new Canvas(buffer);
			offing.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//バッファを初期化
			// sourceBitmap takes priority; the drawable is drawn under the same matrix only when
			// no bitmap from setImageBitmap is held.
			if (sourceBitmap != null) {
				offing.drawBitmap(sourceBitmap,imageMatrix,null);
			} else if (getDrawable() != null) {
				offing.save();
				offing.concat(imageMatrix);
				getDrawable().draw(offing);
				offing.restore();
			}
			offing.drawBitmap(maskBitmap, 0, 0, maskPaint);//画像とマスクを重ねる、maskPaint(DST_IN)で透過位置を編集
			bitmapPaint.setAlpha(255);
			
			// maskBitmap now refers to the recycled resized copy, so the mask is rebuilt from the
			// resource on every draw.
			if(maskBitmap != null) {
				    maskBitmap.recycle();
			}
			
			// A cropIndex of 0 or more adds a colored border: the picture is shrunk by borderWidth
			// on each side, the stroke color is PhotoBookRegistry.palette at that index, and only
			// the rectangle and ellipse masks get a stroke.
			if (this.pageImage.cropIndex > -1) {
				canvas.drawBitmap(buffer,
					new Rect(0, 0, buffer.getWidth(), buffer.getHeight()),
					new Rect(this.borderWidth, this.borderWidth,
							this.getWidth() - this.borderWidth,
							this.getHeight() - this.borderWidth), this.bitmapPaint);
				Paint pt = new Paint();
				// The stroke rectangle is inset by tagIndex; with the defaults, a 1-pixel inset
				// and 2-pixel stroke cover pixels 0 to 2 from each edge, so the stroke stays
				// inside the view.
				Rect r = new Rect(this.tagIndex, this.tagIndex, this.getWidth()
						- this.tagIndex, this.getHeight() - this.tagIndex);

				pt.setStyle(Paint.Style.STROKE);
				pt.setAntiAlias(true);
				pt.setStrokeWidth(this.borderWidth);
				pt.setColor(PhotoBookRegistry.palette[this.pageImage.cropIndex]);
				if (this.maskResId == R.drawable.mask_rect) {
					canvas.drawRect(r, pt);
				} else if (this.maskResId == R.drawable.mask_ellips) {
					canvas.drawOval(new RectF(r), pt);
				}

			} else {
				canvas.drawBitmap(buffer, 0, 0, bitmapPaint);
			}		
			

			// The buffer is released after it is drawn, so no bitmap from this pass outlives the
			// call.
			if (buffer != null) {
				    buffer.recycle();
			}
		} 
	}

	 @Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public boolean performLongClick() {
		return super.performLongClick();
	}

	public void setDragController(GalriLioDragController dragController) {
		this.dragController = dragController;
		
	}

	/**
	 * Used in onDraw both as the inset of the bordered picture and as the border stroke width.
	 */
	public int borderWidth = 2;
	
	@Override
	public boolean onDragEnter(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// Accepts every entering drag.
		return true;
	}
	
	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
	}



	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		
	}

	@Override
	public void onDragReset(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// Clears any padding when a drag is reset; the other drop-target callbacks change nothing.
		setPadding(0, 0, 0, 0);
	}
	
	@Override
	public void destroyDrawingCache(){
		// Besides the view cache, recycles the mask and source bitmaps and clears both fields;
		// onLongClick calls super instead of this override for that reason.
		super.destroyDrawingCache();
		if(maskBitmap!=null){
			maskBitmap.recycle(); 
			maskBitmap=null;
		}
		if(sourceBitmap!=null){
				sourceBitmap.recycle();
				sourceBitmap=null;
		}
	} 
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		laidOut = false;//新しい画像の場合はレイアウトも更新する.
		
		// The bitmap is kept for onDraw and later recycled by destroyDrawingCache, so callers must
		// not use it after that.
		sourceBitmap = bm;//バッファ用ビットマップの置き換え
	}
	
	@Override
	public void setImageDrawable(Drawable bm) {
		super.setImageDrawable(bm);
		laidOut = false;//新しい画像の場合はレイアウトも更新する
	}

	
	@Override
	public void setImageResource(int resId){//リソースIDで画像を指定した場合
		super.setImageResource(resId);
		// Resource images do not set sourceBitmap, so onDraw draws them through the drawable
		// unless a bitmap from setImageBitmap is still held.
		laidOut = false;
	}

}
