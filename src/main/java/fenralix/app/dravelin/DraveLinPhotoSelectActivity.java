/*
 * Builds a grid of selectable entries for one book from the application's shared template data,
 * keeping only entries whose kind matches the book's kid and whose text falls in its date range.
 * The user must pick exactly fontSize minus two of them before going on. onCreate fills photos
 * from page layouts and text items, each switched by the Think and Portfolio extras, and gives
 * every entry a sequential entryId. Selection state is the shared selectedIds list, which the
 * adapter's tap handlers change and the Next button reads. Tapping an image entry checks its
 * format and size, sometimes through a PhotoCheckDialog whose confirmed dismissal adds the
 * selection.
 */
package fenralix.app.dravelin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ad.SharedImageLoader;

import app.model.EntryList.ListEntry;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.MainApplication;
import fenralix.app.dravelin.BookTemplate.LayoutItem;
import fenralix.app.dravelin.BookTemplate.SpreadTemplate;
import fenralix.app.dravelin.BookTemplate.TextItem;

import app.upload.OkMessageDialog;
import app.upload.PhotoCheckDialog;

public class DraveLinPhotoSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
	public SharedImageLoader imageLoader4 = SharedImageLoader.getInstance();
	public BookDocument draveLin;
	public BookTemplate kidsInfo = new BookTemplate();
	
	/**
	 * Every grid entry, in the order added. Tag "0" marks a per-page group entry and anything else
	 * is an image entry.
	 */
	public ArrayList<ListEntry> photos = new ArrayList<ListEntry>();
	public ArrayList<ListEntry> selectedPhotos = new ArrayList<ListEntry>();
	
	/**
	 * Holds String.valueOf(entryId) for each chosen entry in tap order, which becomes the order
	 * passed on by Next.
	 */
	public ArrayList<String> selectedIds = new ArrayList<String>();
	
	public GridView imageGrid;
	public PhotoAdapter adapter;
	public int thumbSize;
	public Boolean showThink;
	public Boolean showPortfolio;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_photo_select_main);
		
		this.draveLin = (BookDocument)getIntent().getSerializableExtra("DraveLin");
		// Replaces the instance made by the field initializer with the application's shared
		// kidsData.
		this.kidsInfo = MainApplication.getInstance().kidsData;
		this.showThink = getIntent().getBooleanExtra("Think", true);
		this.showPortfolio = getIntent().getBooleanExtra("Portfolio", true);
		// Entries are kept only where kind equals this value, and it is also prefixed to every
		// generated file name.
		int kidId = this.kidsInfo.assets.get(this.draveLin.pageNumber).count;
		
		this.photos.clear();
		// One counter is shared by both loops, so every entryId is unique across both sources.
		long photoIndex = 0;
		
		if (this.showThink) {
			for (SpreadTemplate page : this.kidsInfo.pages) {
				// One group per page, filled only by matching layouts that have no usable image
				// URL.
				ListEntry group = new ListEntry();
				group.tag = "0";
				group.description = "";
				for (LayoutItem photo : page.layouts) {
					// Inclusive range check by String comparison, so the text values and both
					// bounds must share a format in which string order is the intended order.
					if (photo.text.compareTo(draveLin.startDate)  >= 0 && photo.text.compareTo(draveLin.endDate) <= 0) {
						if (photo.kind == kidId) {
							// A URL that is null, empty, a single space or the literal "null"
							// counts as missing, and the layout then feeds the page's group entry
							// instead.
							if (photo.color != null && !photo.color.equals("") && !photo.color.equals(" ") && !photo.color.equals("null")) {
								ListEntry thisPhoto = new ListEntry();
								thisPhoto.description = "";
								
								thisPhoto.thumbUrl = photo.align;
								thisPhoto.imageUrl = photo.color;
								
								thisPhoto.tag = "1";
								
								thisPhoto.groupIndex = page.layoutType;
								thisPhoto.label = page.name;
								thisPhoto.description = photo.fontPath;
								
								String path = thisPhoto.imageUrl.split("\\?")[0];
								
								String[] pathPart = path.split("\\/");
								String fileName = pathPart[pathPart.length-1];
								String suffix = fileName.substring(fileName.lastIndexOf(".")+1);
								fileName = suffix.equals("") ? kidId+fileName+".jpg" : kidId+fileName;
								thisPhoto.extra = suffix.equals("") ? "jpg" : suffix;
								thisPhoto.label = fileName;
								thisPhoto.width = photo.rotation;
								thisPhoto.height = photo.lineSpacing;
								thisPhoto.title = photo.text;
								
								thisPhoto.entryId = photoIndex ++;
								this.photos.add(thisPhoto);
							} else {
								// Image, thumbnail, size and title are overwritten by each later
								// non-image layout of the page, while descriptions accumulate
								// joined by newlines.
								group.imageUrl = group.thumbUrl = page.label;
								group.groupIndex = page.layoutType;
								group.label = photo.fontName;
								group.description = group.description.equals("") ? photo.fontPath : group.description+"\n"+photo.fontPath;
								
								String[] pathPart = group.imageUrl.split("\\?")[0].split("\\/");
								String fileName = pathPart[pathPart.length-1];
								String suffix = fileName.substring(fileName.lastIndexOf(".")+1);
								fileName = suffix.equals("") ? kidId+fileName+".jpg" : kidId+fileName;
								group.extra = suffix.equals("") ? "jpg" : suffix;
								group.path = fileName;
								group.width = photo.rotation;
								group.height = photo.lineSpacing;
								group.title = photo.text;
							}
						}
					}
				}
				// The group is added only if its accumulated description ended up non-empty.
				if (group.tag.equals("0") && !group.description.equals("")) {
					group.entryId = photoIndex++;
					this.photos.add(group);
				}
			}
		}
		
		// Text items build no groups: each matching item becomes one image entry.
		if (this.showPortfolio) {
			for (TextItem item : this.kidsInfo.textItems) {
				if (item.kind != kidId || item.color == null) continue;
				if (item.text.compareTo(draveLin.startDate)  >= 0 && item.text.compareTo(draveLin.endDate) <= 0) {
					ListEntry thisPhoto = new ListEntry();
					thisPhoto.tag = "1";
					thisPhoto.entryId = photoIndex++;
					thisPhoto.thumbUrl = item.align;
					thisPhoto.imageUrl = item.color;
					thisPhoto.label = item.fontName;
					thisPhoto.description = item.fontPath;
					
					// Items with a null image URL are skipped above; other values are not checked here.
					String path = thisPhoto.imageUrl.split("\\?")[0];
					
					String[] pathPart = path.split("\\/");
					String fileName = pathPart[pathPart.length-1];
					String suffix = fileName.substring(fileName.lastIndexOf(".")+1);
					fileName = suffix.equals("") ? kidId+fileName+".jpg" : kidId+fileName;
					thisPhoto.extra = suffix.equals("") ? "jpg" : suffix;
					thisPhoto.label = fileName;
					thisPhoto.width = item.rotation;
					thisPhoto.height = item.lineSpacing;
					thisPhoto.title = item.text;
					this.photos.add(thisPhoto);
				}
			}
		}
		
		this.imageGrid = findViewById(R.id.ImageGrid);
		this.selectedIds.clear();
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		
		TextView txt = findViewById(R.id.txtDetailTitle);
		// The title shows selected over required. For example, fontSize 24 gives "(0/22)".
		txt.setText("포스트 선택(0/"+(this.draveLin.fontSize-2)+")");
		
		WindowManager windowManager = this.getWindowManager();
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int vs = this.getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);
		// With n columns there are n+1 gaps. For example, width 1080, spacing 12 and 3 columns
		// give (1080 - 48) / 3 = 344 px per cell.
		this.thumbSize = (screenWidth - vs * (this.getResources().getInteger(R.integer.grid_col_count)+1)) / this.getResources().getInteger(R.integer.grid_col_count);
		if (this.adapter == null) {
			this.adapter = new PhotoAdapter();
			this.imageGrid.setAdapter(this.adapter);
		} else {
			this.adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(this,DraveLinOptionSelectActivity.class);
		intent.putExtra("From_Select", true);
		intent.putExtra("Design", this.draveLin.theme);
		intent.putExtra("Product", this.draveLin.pageStyle);
		intent.putExtra("KidsInfo", this.kidsInfo);
		intent.putExtra("SelKid", this.draveLin.pageNumber);
		if (this.draveLin.fontSize == 24) {
			intent.putExtra("SelPageCnt", 0);
		} else {
			intent.putExtra("SelPageCnt", 1);
		}
		intent.putExtra("SelPaper", this.draveLin.selectedIndex);
		intent.putExtra("Think", this.showThink);
		intent.putExtra("Portfolio", this.showPortfolio);
		this.startActivity(intent);
		this.finish();
		this.overridePendingTransition(0, 0);
	}
	
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.btnBack : {
			this.onBackPressed();
		} break;
		case R.id.btnNext : {
			// The tap handler refuses to go above the required count, so passing this check means
			// exactly that many are selected.
			if (this.selectedIds.size() < this.draveLin.fontSize-2) {
				new OkMessageDialog(this,"포스트를 더 선택해야 합니다.").show();
				return;
			}
			this.selectedPhotos.clear();
			// The outer loop over selectedIds keeps tap order, and each id matches one entry since
			// ids are unique.
			for (String photoId : this.selectedIds) {
				for (ListEntry photo : this.photos) {
					if (photoId.equals(String.valueOf(photo.entryId))) {
						this.selectedPhotos.add(photo);
					}
				}
			}
			Intent intent = new Intent(this,DraveLinMakeProductActivity.class);
			intent.putExtra("DRAVELIN", this.draveLin);
			// The list is written as a Serializable ArrayList, so each ListEntry must be
			// serializable for the extra to be stored.
			intent.putExtra("selectList", this.selectedPhotos);
			this.startActivity(intent);
			this.finish();
			this.overridePendingTransition(0, 0);
		} break;
		}
	}
	
	
	/**
	 * One square cell per entry of photos. The item id is the position, and getItem returns null.
	 */
	public class PhotoAdapter extends BaseAdapter {
		public LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int itemId) {
			return itemId;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			// Recycled cells are reused as they are, and only new ones get the thumbSize layout
			// parameters.
			if (v == null) {
				v = this.inflater.inflate(R.layout.selphoto_item, null);
				v.setLayoutParams(new AbsListView.LayoutParams(thumbSize,thumbSize));
			}
			
			ListEntry selectedPhoto = photos.get(position);
			final String photoId = String.valueOf(selectedPhoto.entryId);
			// The overlay is set on every bind because a recycled cell may carry the state of
			// another entry.
			if (selectedIds.contains(photoId)) {
				v.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.disImage).setVisibility(View.GONE);
			}
			
			// An OutOfMemoryError while loading the thumbnail is only logged, so the cell still
			// binds.
			try {
				imageLoader4.displayImage(selectedPhoto.thumbUrl,
									v.findViewById(R.id.thumbImage),displayOptions,null);

			} catch (OutOfMemoryError oe) {
				oe.printStackTrace();
			}
			
			// The click handler reads the id and position back from whichever view was tapped.
			v.setTag(photoId);
			v.setTag(R.string.KEY_PARAM_1,position);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String tagId = (String)view.getTag();
					final int selectedPhotoIdx = (Integer)view.getTag(R.string.KEY_PARAM_1);
					final ListEntry selectedPhoto = photos.get(selectedPhotoIdx);
					// Deselecting needs no checks or dialog.
					if (selectedIds.contains(tagId)) {
						// 선택된 사진이 들어오면 체크아웃.
						view.findViewById(R.id.disImage).setVisibility(View.GONE);
						selectedIds.remove(tagId);
					} else {
						if (selectedIds.size() >= draveLin.fontSize-2) {
							new OkMessageDialog(DraveLinPhotoSelectActivity.this,"포스트를 더 선택할수 없습니다.").show();
							return;
						}
						
						PhotoCheckDialog dialog = new PhotoCheckDialog(DraveLinPhotoSelectActivity.this);
						dialog.local = true;
						int photoWidth = selectedPhoto.width;
						int photoHeight = selectedPhoto.height;
						String fmt = selectedPhoto.extra;
						// Minimum sizes are 960×960 for group entries and 784×662 for image
						// entries.
						int imageLimitWidth = 960;
						int imageLimitHeight = 960;
						if (!selectedPhoto.tag.equals("0")) {  // 사진
							imageLimitWidth = 784;
							imageLimitHeight = 662;
						} 
						dialog.recommendWidth = imageLimitWidth;
						dialog.recommendHeight = imageLimitHeight;
						dialog.photoWidth = photoWidth;
						dialog.photoHeight = photoHeight;
						// The dialog paths return before the title update at the end of the
						// handler, so this listener adds the id and refreshes the title itself,
						// and only when confirmed.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								PhotoCheckDialog checkDialog = (PhotoCheckDialog)dialog;
								if (checkDialog.confirmed) {
									view.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
									selectedIds.add(photoId);
									
									TextView txt = findViewById(R.id.txtDetailTitle);
									StringBuilder sb = new StringBuilder();
									sb.append("포스트 선택(");
									sb.append(selectedIds.size());
									sb.append("/");
									sb.append((draveLin.fontSize-2));
									sb.append(")");
									txt.setText(sb.toString());
								}
							}
							
						});
						// Group entries are selected at once. The dialog built above is never
						// shown for them.
						if (selectedPhoto.tag.equals("0")) { // 문장
							view.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
							selectedIds.add(photoId);
						} else {
							// The format check ignores case. extra falls back to "jpg" when no
							// suffix was found in onCreate.
							if (!fmt.toLowerCase().equals("jpg") && !fmt.toLowerCase().equals("jpeg") && !fmt.toLowerCase().equals("png")) { // 제작 불가능한 포맷.
								dialog.photoPaths.add(selectedPhoto.thumbUrl);
								dialog.photoTypes.add("PNG");
								dialog.hideCheckBox = true;
								dialog.show();
								return;
							} else {
								// The oversize check runs first, then the undersize one. For
								// example, an 800×700 image entry passes both and is selected
								// directly, while 800×600 fails 600 < 662 and gets the "LOW"
								// dialog.
								if (photoWidth > 13000 || photoHeight > 13000) { // 너무 큰 사진
									dialog.photoPaths.add(selectedPhoto.thumbUrl);
									dialog.photoTypes.add("HIGH");
									dialog.hideCheckBox = true;
									dialog.show();
									return;
								}
								else if ( photoWidth < imageLimitWidth || photoHeight < imageLimitHeight) { // 작은 사진.
									dialog.photoPaths.add(selectedPhoto.thumbUrl);
									dialog.photoTypes.add("LOW");
									dialog.hideCheckBox = true;
									dialog.show();
									return;
								} else {
									view.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
									selectedIds.add(photoId);

								} 
							} 
						} 
					}
					// Reached after a deselection or a direct selection, so the count reflects the
					// change just made.
					TextView txt = findViewById(R.id.txtDetailTitle);
					StringBuilder sb = new StringBuilder();
					sb.append("포스트 선택(");
					sb.append(selectedIds.size());
					sb.append("/");
					sb.append((draveLin.fontSize-2));
					sb.append(")");
					txt.setText(sb.toString());
				}
			});
			return v;
		}
		
	}
}
