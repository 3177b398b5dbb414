/*
 * Shows a grid of picture frames that merges the server's frame list with the frames recorded in
 * the local FRAME_INFO table. From the grid the user can download missing or newer frames or, in a
 * manage mode, delete downloaded ones. LoadFramesTask builds the merged list on the first resume.
 * FrameAdapter draws each entry and turns button taps into DownloadFrameTask runs or deletions.
 * The activity, the adapter and the tasks share the lists frames, originalFrames and savedFrames
 * and the counter pendingDownloads; frames is what the grid shows and is swapped between the
 * merged list and the local list as manage mode is toggled.
 */
package fenralix.app.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import util.ContentValuesHelper;


import app.cart.FrameDb;

import app.model.ProjectInfo;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;

import app.catalog3.FrameListParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class FrameMainActivity extends FenralixBaseActivity implements View.OnClickListener 
{
	/**
	 * The list the grid shows; after loading it is the same object as originalFrames, and in
	 * manage mode it is replaced by the list read from the database.
	 */
	public ArrayList<ProjectInfo> frames		= new ArrayList<ProjectInfo>();
	public ArrayList<ProjectInfo> originalFrames = new ArrayList<ProjectInfo>();
	public ArrayList<ProjectInfo> savedFrames	= new ArrayList<ProjectInfo>();
	public FrameAdapter adapter;
	public boolean editMode = false;
	/**
	 * Count of DownloadFrameTask runs started and not yet finished; a nonzero value makes closing
	 * ask for confirmation first.
	 */
	public int pendingDownloads = 0;
	public int itemWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_download);
		
		((TextView)findViewById(R.id.txtDetailTitle)).setText("사진틀");
		((Button)findViewById(R.id.btn_save)).setText("관리");
		((Button)findViewById(R.id.btn_back)).setText("닫기");
		
		// Three cells per row share the screen width minus 60dp; for example, a 1080-pixel display
		// where dpToPx yields 180 gives (1080 - 180) / 3 = 300 pixels per cell.
		float w = 60.0f;
		itemWidth = (getWindowManager().getDefaultDisplay().getWidth()
				- PageRenderer.dpToPx(this,w)) / 3;
		
		GridView gridView = findViewById(R.id.gridView);
		adapter = new FrameAdapter();
		gridView.setAdapter(adapter);
		
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onStart() 
	{
		super.onStart();
	}

	@Override
	public void onResume() 
	{
		super.onResume();

		// The list is loaded only once, so returning to the activity with entries already present
		// skips the server and database reload.
		if (frames.size() == 0)
			new LoadFramesTask().execute();
	}

	@Override
	public void onBackPressed() 
	{
		exitEditOrFinish();
	}

	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.btn_back)
			exitEditOrFinish();
		else if (v.getId() == R.id.btn_save)
		{
			// Manage mode shows only locally stored frames, each with a delete button; savedFrames
			// is re-read from the database and becomes the shown list.
			editMode = true;

			FrameDb frameDb = new FrameDb(this);
			frameDb.open();
			frames = savedFrames = frameDb.getFrames(); 
			frameDb.dbHelper.close();
			
			adapter.notifyDataSetChanged();
			
			findViewById(R.id.btn_save).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Back and close both come here: in manage mode they return to the merged list, otherwise they
	 * finish the activity, asking first while downloads are running.
	 */
	public final void exitEditOrFinish()
	{
		if (editMode)
		{
			editMode = false;
			
			frames = originalFrames;
			adapter.notifyDataSetChanged();

			findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
		}
		else 
		{
			// 다운로드 진행 중일 경우 경고창 팝업
			if (pendingDownloads > 0)
			{
				ConfirmDialog dialog = new ConfirmDialog(this, "다운로드 중인 사진틀이 있습니다.\n다운로드를 취소하시겠습니까?");
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) 
					{
						// The activity closes only if the user confirmed; otherwise it stays open
						// and the downloads keep running.
						if (((ConfirmDialog)dialog).confirmed == true)
							FrameMainActivity.this.finish();
					}});
			}
			else
				finish();
		}
	}

	/**
	 * Items come straight from the frames list by index, since getItem returns null.
	 */
	public class FrameAdapter extends BaseAdapter
	{
		public LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public int getCount() { return frames.size(); }
		public Object getItem(int position) { return null; }
		public long getItemId(int position) { return position; }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View stickerItem = convertView;
			if (stickerItem == null)
			{
				stickerItem = inflater.inflate(R.layout.edit_download_sticker, null);
				// Cells are 1.57 times as tall as wide, e.g. 300 by 471 pixels for a 300-pixel
				// width.
				stickerItem.setLayoutParams(new GridView.LayoutParams(itemWidth, (int)(itemWidth * 1.57f)));
			}
			
			final ProjectInfo frame = frames.get(position);

			// 제목 숨김
			stickerItem.findViewById(R.id.txtSticker).setVisibility(View.GONE);
			
			// 갱신/삭제 버튼
			Button button = stickerItem.findViewById(R.id.btnSticker);
			if (editMode)
				button.setBackgroundResource(R.drawable.btn_edit_update_delete); 
			else
			{
				// Flag values map to states: 0 downloaded and current, 1 newer on server, 3 not
				// downloaded, 5 downloading; any other value leaves the background the view
				// already had, which may come from a recycled cell.
				if (frame.flags == 0)
					button.setBackgroundResource(R.drawable.btn_edit_update_complete);
				else if (frame.flags == 1)
					button.setBackgroundResource(R.drawable.btn_edit_update_update);
				else if (frame.flags == 3)
					button.setBackgroundResource(R.drawable.btn_edit_update_download);
				else if (frame.flags == 5)
					button.setBackgroundResource(R.drawable.edit_btn_update_progress1);
			}
			
			// The click handler reads the position back from this tag and looks up the entry at
			// click time.
			button.setTag(position);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
					int position = (Integer)v.getTag();
					final ProjectInfo frame = frames.get(position);
					if (editMode)
					{
						FrameDb.FrameDbHelper dbHelper = new FrameDb.FrameDbHelper(FrameMainActivity.this);
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						// Rows are keyed by idx, which holds the frame's version.
						db.delete("FRAME_INFO", "idx=" + frame.version, null);
						dbHelper.close();
						
						// The matching merged entry is marked not downloaded, so leaving manage
						// mode shows it with a download button.
						for (ProjectInfo i : originalFrames)
							if (i.version == frame.version)
							{
								i.flags = 3;
								break;
							}
						
						frames.remove(frame);
						adapter.notifyDataSetChanged();
					}
					else 
					{
						// 업데이트 또는 미다운로드 대상
						if (frame.flags > 0 && frame.flags < 5)
						{
							DownloadFrameTask downloadTask = new DownloadFrameTask();
							downloadTask.previousFlags = frame.flags;
							// Setting flags to 5 before starting stops a second tap from launching
							// another run, because only flags 1 to 4 pass the check above;
							// previousFlags lets a failed run restore the old state.
							frame.flags = 5;
							downloadTask.position = position;								
							downloadTask.button = (Button)v;
							downloadTask.execute();	
						}
					}
				}});

			// 이미지 로드
			if (frame.scale == 1)
			{
				// 사진틀 썸네일
				try 
				{
					// Scale 1 marks a frame bundled in the app assets, read from
					// frame/s_<title>.png; a read or memory error is only logged and the cell
					// keeps whatever image it had.
					String filename = String.format("frame/s_%s.png", frame.title); 
					InputStream bitmapStream = getAssets().open(filename);
					
					BitmapDrawable bitmap = new BitmapDrawable(bitmapStream);
					ImageView imgView = stickerItem.findViewById(R.id.imgSticker);
					imgView.setImageDrawable(bitmap);
					bitmapStream.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				catch (OutOfMemoryError e) 
				{
					e.printStackTrace();
				}
			}
			else 
			{
				// 서버사진틀 썸네일
				AppUtils.getServerUrl(FrameMainActivity.this);
				String url = String.format("https://app100.frames.example//download/frame/edit/frame/high/%s.png", frame.title); 
				com.squareup.picasso.Picasso.get()
					.load(url)
					.into(stickerItem.findViewById(R.id.imgSticker), null);
			}

			return stickerItem;
		}
	}
	
	/**
	 * The caller must set position, button and previousFlags before execute; onPostExecute then
	 * records the frame in FRAME_INFO.
	 */
	public class DownloadFrameTask extends AsyncTask<Void, Object, Void>
	{
		public int position = 0;
		public ProjectInfo frame;
		public Button button;
		public String error;
		public int previousFlags;
		
		public void onPreExecute() 
		{
			pendingDownloads++;
			
			// Outside manage mode frames and originalFrames are the same list, so this is the
			// tapped frame.
			frame = originalFrames.get(position);
			try 
			{
				button.setBackgroundResource(R.drawable.edit_btn_update_progress1); 
			} catch (OutOfMemoryError e) { e.printStackTrace(); }
		}

		public Void doInBackground(Void... params) 
		{
			String url;
			
			AppUtils.getServerUrl(FrameMainActivity.this);
			// Files are saved as s_ for edit, l_ for print frame and b_ for print background, each
			// in a plain and a _wide variant.
			url = String.format("https://app100.frames.example//download/frame/edit/frame/high/%s.png", frame.title);
			// Each step runs only while no error is set, so the first failure skips all later
			// files and its message is kept.
			if (error == null) error = downloadFile(url, StoragePaths.framePath + "/s_" + frame.title + ".png");
			
			AppUtils.getServerUrl(FrameMainActivity.this);
			url = String.format("https://app100.frames.example//download/frame/edit/frame/wide/%s_wide.png", frame.title);
			if (error == null) error = downloadFile(url, StoragePaths.framePath + "/s_" + frame.title + "_wide.png");
			
			// Progress 2 follows the two edit images and 3 follows the two print frame images; the
			// background pair ends without a further step.
			publishProgress(2);
			
			AppUtils.getServerUrl(FrameMainActivity.this);
			url = String.format("https://app100.frames.example//download/frame/print/frame/high/%s.png", frame.title);
			if (error == null) error = downloadFile(url, StoragePaths.framePath + "/l_" + frame.title + ".png");
		
			AppUtils.getServerUrl(FrameMainActivity.this);
			url = String.format("https://app100.frames.example//download/frame/print/frame/wide/%s_wide.png", frame.title);
			if (error == null) error = downloadFile(url, StoragePaths.framePath + "/l_" + frame.title + "_wide.png");
			
			publishProgress(3);
			
			AppUtils.getServerUrl(FrameMainActivity.this);
			url = String.format("https://app100.frames.example//download/frame/print/background/high/%s.png", frame.title);
			if (error == null) error = downloadFile(url, StoragePaths.framePath + "/b_" + frame.title + ".png");
			
			AppUtils.getServerUrl(FrameMainActivity.this);
			url = String.format("https://app100.frames.example//download/frame/print/background/wide/%s_wide.png", frame.title);
			if (error == null) error = downloadFile(url, StoragePaths.framePath + "/b_" + frame.title + "_wide.png");
			
			return null;
		}
		
		public void onProgressUpdate(Object[] values) 
		{
			Integer progress = (Integer)values[0];

			try 
			{
				if (progress == 2)
					button.setBackgroundResource(R.drawable.edit_btn_update_progress2);
				else if (progress == 3)
					button.setBackgroundResource(R.drawable.edit_btn_update_progress3);
			} catch (OutOfMemoryError e) { e.printStackTrace(); }
		}
		
		public void onPostExecute(Void result) 
		{
			if (error != null)
			{
				// On failure the frame returns to its earlier state so the user can tap it again.
				frame.flags = previousFlags;
				if (isCancelled() == false)
				{
					adapter.notifyDataSetChanged();
					// pendingDownloads is decremented only when the task was not cancelled.
					pendingDownloads--;
				}
				return;
			}
			frame.flags = 0;
			// 로컬데이터 등록
			FrameDb.FrameDbHelper dbHelper = new FrameDb.FrameDbHelper(FrameMainActivity.this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// Deleting before inserting keeps one row per idx whether the frame is new or an
			// update.
			db.delete("FRAME_INFO", "idx=" + frame.version, null);

			ContentValues values = new ContentValues();
			values.put("idx", frame.version);
			ContentValuesHelper.put(values, "name", frame.title, "updatedate");
			ContentValuesHelper.putCountAndType(frame.pageCount, values, "version", 2, "islocal");
			db.insert("FRAME_INFO", null, values);
			
			dbHelper.close();
			
			if (isCancelled() == false)
			{
				adapter.notifyDataSetChanged();
				pendingDownloads--;
			}
		}
		
		/**
		 * 다운로드 오류 발생 시 String을 리턴
		 */
		public final String downloadFile(String fileURL, String saveName) 
		{
			HttpURLConnection con = null;
			FileOutputStream fos = null;
			InputStream is = null;

			try
			{
				// Both paths are made canonical so a title with .. segments cannot place the file
				// outside framePath; the trailing separator also rejects a sibling directory whose
				// name only begins with the base name.
				File baseDir = new File(StoragePaths.framePath).getCanonicalFile();
				File target = new File(saveName).getCanonicalFile();
				if (!target.getPath().startsWith(baseDir.getPath() + File.separator))
					return "Invalid file name: " + saveName;

				URL url = new URL(fileURL);
				con = (HttpURLConnection) url.openConnection();
				con.connect();
			
				// Non-200 responses return a message and write no file; network and IO exceptions
				// are logged and also return a message.
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
					return "Server returned HTTP " + con.getResponseCode()
						+ " " + con.getResponseMessage();
				con.getContentLength();
				
				is = con.getInputStream();
				// The output file is opened only after a 200 response, so a rejected request
				// writes nothing.
				fos = new FileOutputStream(saveName);
				
				byte data[] = new byte[4096];
				int count = 0;
				while ((count = is.read(data)) != -1)
				{
					// A cancelled task stops copying at the next 4096-byte chunk.
					if (isCancelled() == true)
					{
						is.close();
						break;
					}
					
					fos.write(data, 0, count);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "Download failed: " + e;
			}
			finally
			{
				// Streams are closed on every path, and a close failure is ignored so the
				// connection is still disconnected.
				try
				{
					if (fos != null)
						fos.close();
					if (is != null)
						is.close();
				}
				catch (IOException ignored)
				{
				}

				if (con != null)
					con.disconnect();
			}
			
			// Null means success; doInBackground treats any returned string as an error.
			return null;
		}
	}

	/**
	 * Builds the merged list in the background while a loading dialog is shown.
	 */
	public class LoadFramesTask extends AsyncTask<Void, Void, Void>
	{
		public LoadingDialog progressDialog;
		public void onPreExecute() 
		{
			progressDialog = new LoadingDialog(FrameMainActivity.this);
			progressDialog.show();
		}

		public Void doInBackground(Void... params) 
		{
			ArrayList<ProjectInfo> serverFrames = 
				new FrameListParser(FrameMainActivity.this).frames;
			
			FrameDb frameDb = new FrameDb(FrameMainActivity.this);
			frameDb.open();
			
			savedFrames = frameDb.getFrames(); 
			frameDb.dbHelper.close();
			
			// 기 다운로드 목록과 비교
			for (ProjectInfo saved : savedFrames)
			{
				for (ProjectInfo svr : serverFrames)
				{
					// Entries match by version; for example, a saved frame with version 7 and
					// pageCount 2 against server entry 7 with pageCount 3 is replaced in the shown
					// list by the server entry, flagged 1. Saved frames that are absent from the
					// server are kept as they are.
					if (saved.version == svr.version)
					{
						// 서버파일 신규일경우
						if (saved.pageCount < svr.pageCount)
						{
							svr.flags = 1;	// 업데이트
							// Only the loop variable changes; savedFrames still holds the local
							// entry.
							saved = svr;
						}
						break;
					}
				}
				
				frames.add(saved);
			}
			
			// 미 다운로드 상품 추가
			for (ProjectInfo svr : serverFrames)
			{
				// A server version not yet in frames, such as 9 when only 7 was saved, is added as
				// a remote frame waiting for download.
				boolean exists = false;
				for (ProjectInfo i : frames)
				{
					if (i.version == svr.version)
					{
						exists = true;
						break;
					}
				}
				if (exists == false)
				{
					svr.scale = 2;	// 원격 사진틀
					svr.flags = 3;	// 미다운로드
					frames.add(svr);
				}
			}

			// Both fields now refer to the same list object, so flag changes made through either
			// are seen by both.
			originalFrames = frames;
			return null;
		}
		
		public void onPostExecute(Void result) 
		{
			// The dialog is dismissed and the grid refreshed only when the task was not cancelled.
			if (isCancelled() == false)
			{
				progressDialog.dismiss();
				adapter.notifyDataSetChanged();
			}
		}
	}
}
