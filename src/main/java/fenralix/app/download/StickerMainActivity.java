/*
 * Shows a three-column grid of stickers built by merging stickers stored in the local database
 * with the list from StickerCatalog, downloads a sticker's tag images into a folder under the
 * sticker root, and in edit mode deletes stored stickers. onResume starts StickerLoadTask while
 * stickers is empty; its merged list becomes savedStickers and, outside edit mode, stickers, which
 * the grid adapter reads on every call. The manage button swaps stickers for the database rows,
 * and back swaps savedStickers in again. Download tasks count themselves in downloadingCount,
 * which back checks before finishing, and the detail screen hands an updated item back by
 * position.
 */
package fenralix.app.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.network.MiscUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.model.RecentItem;

import fenralix.app.R;
import fenralix.app.FenralixBaseActivity;

import app.cart.StickerDbAdapter;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;

import imageloader.ImageLoader;

import app.catalog3.StickerCatalog;

public class StickerMainActivity extends FenralixBaseActivity  implements View.OnClickListener {
	
	/**
	 * Set in onCreate; with a 1080 px wide screen at density 3, 60 dp is 180 px, so each cell is
	 * (1080 - 180) / 3 = 300 px wide and 471 px tall.
	 */
	public int	itemWidth;
	/**
	 * The list the grid shows; it is reassigned rather than copied when switching modes, so it is
	 * always one of the other two lists.
	 */
	public ArrayList<RecentItem>	stickers = new ArrayList<RecentItem>();
	public ArrayList<RecentItem>	savedStickers = new ArrayList<RecentItem>();
	public ArrayList<RecentItem>	dbStickers = new ArrayList<RecentItem>();
	public StickerGridAdapter adapter;
	
	public boolean 	editMode = false;
	/**
	 * Raised in a download task's onPreExecute and lowered in its onPostExecute only when the task
	 * was not cancelled.
	 */
	public int downloadingCount = 0;
	
	
	@Override 
	public void onClick( View v) {
		if (v.getId() == R.id.btn_back) { // 뒤
			handleBack();
		}
		else if (v.getId() == R.id.btn_save) {
			// Only the database rows are shown while editing; savedStickers is left untouched so
			// handleBack can restore the full list.
			editMode = true;	
			
			StickerDbAdapter dbAdapter = new StickerDbAdapter(this);
			dbAdapter.open();
			stickers = dbAdapter.getStickers();
			// Both fields now hold the same list object, so a delete made through stickers also
			// removes the row from dbStickers.
			dbStickers = stickers;
			dbAdapter.database.close();
			
			adapter.notifyDataSetChanged();
			findViewById(R.id.btn_save).setVisibility(View.GONE);
		}
	}
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if( resultCode == Activity.RESULT_OK ) {
			switch(requestCode) {
				case 10: {
					// Defaults to 0 when the extra is absent; the position was taken from stickers
					// outside edit mode, because image clicks return early while editing.
					int pos = data.getIntExtra( "POS",0);					
					RecentItem sticker = (RecentItem)data.getSerializableExtra("STICKER");
					savedStickers.set( pos, sticker);
					
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	
	public void onBackPressed() {
		handleBack();
	}
	

	
	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	public void onResume()
	{
		super.onResume();
		// Guarding on an empty list stops a reload when returning from the detail screen; if the
		// merge produced nothing, every resume loads again.
		if (stickers.size() == 0) {
			new StickerLoadTask().execute();
		}
	}
	
	/**
	 * The caller must set position and button before execute, because onPreExecute reads
	 * savedStickers at position and onPreExecute and onProgressUpdate change the button.
	 */
	public class StickerDownloadTask extends AsyncTask<Void, Integer, Void> {
		public RecentItem sticker;
		public int	position = 0;
		public Button button;
		public boolean failed = false;
		public void onPreExecute() {
			++downloadingCount;
			sticker = savedStickers.get( position);
			
			File destdir = new File(StoragePaths.stickerRootPath + "/" + sticker.path);
			// The folder is created only when its canonical path lies inside the sticker root, and
			// mkdir creates just the last level.
			if (!destdir.isDirectory() && isUnderStickerRoot(destdir)) {
				destdir.mkdir();
			}
			button.setBackgroundResource( R.drawable.edit_btn_update_progress1);
		}
		public Void doInBackground(Void... args0) {
			InputStream in;
			for (int i=0; i<sticker.tags.size(); ++i) {
				String tag = sticker.tags.get(i);
				AppUtils.getServerUrl(StickerMainActivity.this);
				String url = "https://files.example/" + "/download/sticker/" + sticker.path + "/" + tag;
				String dst = StoragePaths.stickerRootPath + "/" + sticker.path + "/" + tag;
				// A tag resolving outside the root is skipped without setting failed, so the
				// sticker can still be marked downloaded.
				if (!isUnderStickerRoot(new File(dst))) {
					continue;
				}

				try {
					in = AppUtils.openUrlStream(url);
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					
					// A stream that does not decode writes nothing, yet progress is still
					// published and the tag does not count as failed.
					if (bitmap != null) {
						FileOutputStream fos = new FileOutputStream(dst);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The image is re-encoded as PNG at full quality before writing, so the
						// saved file is PNG whatever the server sent.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						fos.close();
						bitmap.recycle();
					}
					
					publishProgress( i);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}			
			return null;
		}
		public void onProgressUpdate( Integer... progress) {
			// Progress is the zero-based tag index; with 9 tags, indexes 0 to 3 show stage one, 4
			// to 6 stage two, and 7 and 8 stage three. With 2 tags both thresholds are 0, so index
			// 1 jumps straight to stage three.
			if( progress[0] <= sticker.tags.size()/3)	button.setBackgroundResource( R.drawable.edit_btn_update_progress1);
			else if( progress[0] <= sticker.tags.size()/3*2)	button.setBackgroundResource( R.drawable.edit_btn_update_progress2);
			else	button.setBackgroundResource( R.drawable.edit_btn_update_progress3);
		}

		public void onPostExecute( Void result) {
			// Marked as downloaded and saved only when no tag failed with a network error, otherwise
			// marked not downloaded so it can be started again. Skipped tags are not recorded.
			sticker.status = failed ? 3 : 0;
			
			if (!failed) {
				StickerDbAdapter dbAdapter = new StickerDbAdapter(StickerMainActivity.this);
				dbAdapter.open();
				dbAdapter.saveSticker(sticker);
				dbAdapter.database.close();
			}
			
			if (!isCancelled()) {
				// Redrawing lets getView pick the button image for the new status.
				adapter.notifyDataSetChanged();
				downloadingCount--;
			}
		}
	}
	
	
	
	/**
	 * Runs the catalog fetch and database read off the main thread behind a loading dialog, then
	 * publishes the merged list in onPostExecute.
	 */
	public class StickerLoadTask extends AsyncTask<Void, Integer, Void> {
		public LoadingDialog progressDialog;
		public ArrayList<RecentItem> loaded = new ArrayList<RecentItem>();
		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(StickerMainActivity.this);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... arg0) {
			ArrayList<RecentItem> list = new StickerCatalog(StickerMainActivity.this).stickers;
			

			StickerDbAdapter dbAdapter = new StickerDbAdapter(StickerMainActivity.this);
			dbAdapter.open();
			StickerMainActivity.this.dbStickers = dbAdapter.getStickers();
			dbAdapter.database.close();
			// Each database row is replaced by the catalog item with the same itemId; if the
			// catalog has more pages, for example 12 against 10 stored, the item is marked 1 so
			// the grid offers an update. Rows missing from the catalog are kept as stored.
			for( RecentItem	dbitem : StickerMainActivity.this.dbStickers) {
				RecentItem	item = dbitem;
				for( RecentItem	srvitem : list) {
					if( dbitem.itemId == srvitem.itemId) {
						if( dbitem.pageCount < srvitem.pageCount) srvitem.status = 1;
						item = srvitem;
						break;
					}
				}
				loaded.add( item);
			}
			// Catalog items not already taken get version 2 and status 3, so their thumbnails come
			// from the server and their buttons offer a download; they follow all database rows in
			// the list.
			for( RecentItem	srvitem : list) {
				boolean	bfound = false;
				for( RecentItem	item : loaded) {
					if( item.itemId == srvitem.itemId) {
						bfound = true;
						break;
					}
				}
				if( !bfound) {
					srvitem.version = 2;
					srvitem.status = 3;
					loaded.add( srvitem);
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			progressDialog.dismiss();
			// From here savedStickers and stickers are the same list outside edit mode, so positions
			// taken from the grid outside edit mode also index savedStickers.
			StickerMainActivity.this.savedStickers = loaded;
			// While editing, stickers keeps showing the database rows; handleBack later switches
			// it to the new savedStickers.
			if (!editMode) {
				StickerMainActivity.this.stickers = loaded;
			}
			if (!isCancelled()) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	
	/**
	 * Canonical paths resolve ".." and links before comparing. The added separator keeps a sibling
	 * such as root plus "2" from matching, and the root itself does not count as inside. Any
	 * IOException answers false.
	 */
	private boolean isUnderStickerRoot(File file) {
		try {
			String base = new File(StoragePaths.stickerRootPath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Leaves edit mode first if active; otherwise asks before closing while downloads run;
	 * otherwise closes.
	 */
	public final void handleBack() {
		if( editMode) {
			editMode = false;
			stickers = savedStickers;
			
			adapter.notifyDataSetChanged();
			findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
		}
		else if( downloadingCount > 0) {
			ConfirmDialog	dlg = new ConfirmDialog( StickerMainActivity.this, "다운로드 중인 스티커가 있습니다.\n다운로드를 취소하시겠습니까?");
			dlg.show();
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The screen closes only when the dialog was confirmed; this code does not
					// cancel running tasks.
					if(((ConfirmDialog)dialog).confirmed)
						finish();
				}
			});			
		}else {
			finish();
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_download);
		((TextView)	findViewById(R.id.txtDetailTitle)).setText( "스티커");
		((Button)	findViewById(R.id.btn_save)).setText( "관리");
		((Button)	findViewById(R.id.btn_back)).setText( "닫기");
		itemWidth = (getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx( this, 60.0f)) / 3;
		GridView	gridView = findViewById(R.id.gridView);
		adapter = new StickerGridAdapter();
		gridView.setAdapter(adapter);

		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}
	
	
	/**
	 * Reads the activity's stickers field on each call, so reassigning that field and notifying is
	 * enough to switch what the grid shows.
	 */
	public class StickerGridAdapter extends BaseAdapter {
		public LayoutInflater	inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		@Override
		public int getCount() {
			return stickers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.edit_download_sticker, null);
				// Layout params are set only on newly inflated cells; recycled cells keep the ones
				// they were given.
				v.setLayoutParams( new AbsListView.LayoutParams( itemWidth, (int)(itemWidth*1.57f)));
			}
			
			RecentItem sticker = stickers.get(position);

			TextView txt = v.findViewById(R.id.txtSticker);
			txt.setText( sticker.title);

			Button btn = v.findViewById( R.id.btnSticker);
            if( editMode)	btn.setBackgroundResource( R.drawable.btn_edit_update_delete);
            else	{
	            // status: 0 downloaded, 1 update available, 3 not downloaded, 5 downloading
	            if(sticker.status == 0) btn.setBackgroundResource(R.drawable.btn_edit_update_complete);
	            else if(sticker.status == 1) btn.setBackgroundResource(R.drawable.btn_edit_update_update);
	            else if(sticker.status == 3) btn.setBackgroundResource(R.drawable.btn_edit_update_download);
	            else if(sticker.status == 5)	btn.setBackgroundResource( R.drawable.edit_btn_update_progress1);
            }
			// Storing the position as a tag lets the listener look up the item at click time
			// rather than capture it.
			btn.setTag(position);
			btn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					RecentItem	sticker = stickers.get(pos);
					
					// Deletes the sticker's row and its item rows by itemId, then marks the
					// matching entry in savedStickers as 3 so it shows a download button after
					// leaving edit mode.
					if( editMode) { // 삭제
						StickerDbAdapter.StickerDbHelper helper = new StickerDbAdapter.StickerDbHelper(StickerMainActivity.this);
						SQLiteDatabase db = helper.getWritableDatabase();
						
						db.delete( "STICKER_INFO", "idx=" + sticker.itemId, null);
						db.delete( "STICKER_ITEM_INFO", "stikeridx=" + sticker.itemId, null);
						
						helper.close();
						
						for( RecentItem	item : savedStickers) {
							if( item.itemId == sticker.itemId) {
								item.status = 3;
								break;
							}
						}
						stickers.remove( sticker);
						adapter.notifyDataSetChanged();
					}
					else {
						// Statuses 1 and 3 start a download; 0 and 5 are ignored. Setting 5 before
						// starting makes a second click on the same button do nothing.
						if( sticker.status > 0 && sticker.status < 5) {
							sticker.status = 5;
							StickerDownloadTask	task = new StickerDownloadTask();
							task.position = pos;
							task.button = (Button)v;
							task.execute();
						}
					}
				}
			});
			
    		// Version 1 thumbnails are read from app assets under sticker/path/thumbnail; any
    		// other version is fetched from the server through ImageLoader.
    		if( sticker.version == 1) {
    			final String path = String.format( "sticker/%s/%s", sticker.path, sticker.thumbnail);
    			try {
    				InputStream inputStream = getAssets().open( path);
    				BitmapDrawable bmp = new BitmapDrawable(inputStream);
    				ImageView imgView = v.findViewById(R.id.imgSticker);
    				imgView.setImageDrawable(bmp);
    				
    				inputStream.close();
    			}
    			catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		else {
    			AppUtils.getServerUrl(StickerMainActivity.this);
    			String url = String.format( "https://files.example//download/sticker/%s/%s", sticker.path, sticker.thumbnail);
				ImageView	imgView = v.findViewById(R.id.imgSticker);
				ImageLoader.getInstance().load(url).into(imgView, null);
    		}

			MiscUtils.tagAndFindView( position, v.findViewById(R.id.imgSticker), v, R.id.imgSticker).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if( editMode) return;
					// The listener reads the image view's tag as the grid position.
					int pos = (Integer)arg0.getTag();
					RecentItem detail = stickers.get(pos);

					Intent intent = new Intent( StickerMainActivity.this, StickerDetailActivity.class);
					intent.putExtra( "STICKER", detail);
					intent.putExtra( "POS", pos);
					
					// Request code 10 is the one onActivityResult handles to put the returned item
					// back at POS.
					startActivityForResult( intent, 10);
					overridePendingTransition(0, 0);
				}
			});
			
			return v;
		}
		
	}	
}
