/*
 * Supplies one StickerEditPageFragment per page to a ViewPager, building each from the shared
 * StickerProject and, in mode 12, from the magnet preview config as well. getItem records a weak
 * reference to each new page's root view, and destroyItem removes fragments that lie more than one
 * page from the current item. getItemPosition always returns -1, which is
 * PagerAdapter.POSITION_UNCHANGED, so a data-set change keeps the existing fragments and this
 * method refreshes each one in place instead. In mode 13 it rebinds the page to
 * MagnetEditActivity.pages, refits its layouts and redraws it; in other modes it reloads the page;
 * when enabled is false it only deselects.
 */
package app.sticker2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.config.PreviewInfo;
import fenralix.app.R;
import fenralix.app.magnet.MagnetEditActivity;
import fenralix.app.sticker.StickerEditActivity;
import fenralix.app.sticker.StickerEditPageFragment;
import fenralix.app.sticker.StickerProject;

public class StickerPagerAdapter extends FragmentStatePagerAdapter 
{
	public int count;
	public StickerProject stickerConfig;
	public PreviewInfo magnetConfig;
	public Context context;
	public ViewPager viewPager;
	
	/**
	 * Held weakly so that the list does not keep page views alive after their fragments go away.
	 */
	public List<WeakReference<View>> viewRefs = new ArrayList<WeakReference<View>>();
	
	/**
	 * When false, getItemPosition skips all refresh work and only deselects the page's cell.
	 */
	public boolean enabled = true;
	
	public StickerPagerAdapter(FragmentManager fm, int count, Context context, StickerProject stickerConfig, ViewPager viewPager) {
		super(fm);
		this.count = count;
		this.stickerConfig = stickerConfig;
		this.context = context;
		this.viewPager = viewPager;
	}
	
	public StickerPagerAdapter(FragmentManager fm, int count, Context context, StickerProject stickerConfig, ViewPager viewPager, PreviewInfo magnetConfig) {
		super(fm);
		this.count = count;
		this.stickerConfig = stickerConfig;
		this.context = context;
		this.viewPager = viewPager;
		this.magnetConfig = magnetConfig;
	}

	// Fragments further than one page from the current item are removed from the fragment manager
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        int offscreenLimit = 1;

        // With current item 5, position 7 or 3 is removed from its manager, while 4 and 6 only go
        // through the base class.
        if ((position - viewPager.getCurrentItem()) > offscreenLimit || (position - viewPager.getCurrentItem()) < -offscreenLimit) {

            Fragment fragment = (Fragment)object;
            FragmentManager manager = fragment.getFragmentManager();
            manager.beginTransaction().remove(fragment).commit();
        }
        super.destroyItem(container, position, object);
    }

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Fragment getItem(int position)
	{
		StickerEditPageFragment page = null;
		
		if(stickerConfig.mode == 12)
			page = new StickerEditPageFragment(context, position, stickerConfig, viewPager, magnetConfig);
		
		// Other modes get a page built without the magnet config.
		else if(stickerConfig.mode == 13)
			page = new StickerEditPageFragment(context, position, stickerConfig, viewPager);
		else
			page = new StickerEditPageFragment(context, position, stickerConfig, viewPager);
		
		// One reference is added for each created page, so the list grows with every getItem call.
		viewRefs.add(new WeakReference<View>(page.rootView));
		
		return page;
	}
	
	// Refits the page layouts to the available space and redraws the page
	@Override
	public int getItemPosition(Object item)
	{
		if(item != null)
		{
			if(stickerConfig.mode == 13)
			{
				if(enabled)
				{
					StickerEditPageFragment page = (StickerEditPageFragment) item;
					
					// The page receives the adapter's current config first, so the mode tests
					// below follow that config.
					page.stickerConfig = stickerConfig;
					
					// The old bitmaps are released before new ones are created further down.
					page.releaseBitmaps();
					
					if(page.stickerConfig.mode == 13)
					{
						// With no pages loaded, the page is left undrawn. An index past the end is
						// clamped to the last page, e.g. index 5 with three pages becomes 2.
						if(MagnetEditActivity.pages == null || MagnetEditActivity.pages.size() < 1)
							return -1;
						
						if(page.pageIndex >= MagnetEditActivity.pages.size())
							page.pageIndex = MagnetEditActivity.pages.size()-1;
					
						page.stickerPage = MagnetEditActivity.pages.get(page.pageIndex);
					}
					else
					{
						if(StickerEditActivity.pages == null || StickerEditActivity.pages.size() < 1)
							return -1;
						
						if(page.pageIndex >= StickerEditActivity.pages.size())
							page.pageIndex = StickerEditActivity.pages.size()-1;
					
						page.stickerPage = StickerEditActivity.pages.get(page.pageIndex);
					}
        	
					View layout = page.rootLayout.findViewById(R.id.captured_layout_parent);
        	
					page.captureBaseSize();
					
					// The container size is read only while both stored sizes are zero, so later
					// refreshes reuse the first measured size.
					if(page.viewHeight == 0&& page.viewWidth == 0)
					{
						page.viewWidth = page.containerLayout.getWidth();
						page.viewHeight = page.containerLayout.getHeight();
					}
					
					
					if(page.viewWidth > 0)
					{
						LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) page.containerLayout.getLayoutParams();
						LinearLayout.LayoutParams eparams = (LinearLayout.LayoutParams) page.effectLayout.getLayoutParams();
						// Fits the design aspect into the view. A 1000x1500 design (rate 1.5) in a
						// 900x1600 view is width-limited, giving 900x1350 and scale 0.9; in a
						// 1200x1500 view it is height-limited, giving 1000x1500 and scale 1.0.
						float rate = (page.designHeight / page.designWidth);
						
						if((page.viewHeight / page.viewWidth) >= rate)
						{
							eparams.width = lparams.width = (int) page.viewWidth;
        		    	    eparams.height = lparams.height = (int) (page.viewWidth * rate);
        		    	    page.scale = page.viewWidth / page.designWidth;
						}
						else
						{
							eparams.height = lparams.height = (int) page.viewHeight;
        		    	    eparams.width = lparams.width = (int) (page.viewHeight / rate);
        		    	    page.scale = page.viewHeight / page.designHeight;
						}
        		    	    
						page.containerLayout.setLayoutParams(lparams);
        		    	page.effectLayout.setLayoutParams(eparams);
        		    	
        		    	float w = DownloadAndMeasure.lessScaledDifference(page.designWidth, page.baseWidth, page.scale, layout.getWidth() - (page.scale * 0));
        		    	float h = DownloadAndMeasure.lessScaledDifference(page.designHeight, page.baseHeight, page.scale, layout.getHeight() - (page.scale * 0));
        		    	
			    		// A non-positive width means the inner layout is not measured yet, and the
			    		// page then falls through to a redraw retry 100 ms later.
			    		if(w > 0)
			    		{
			    			// The first usable inner size is cached in pageWidth and pageHeight
			    			// and reused on every later refresh.
			    			if(page.pageWidth == 0)
			    			{
			    				page.pageWidth = w;
			    				page.pageHeight = h;
			    			}
			    			else
			    			{
			    				w = page.pageWidth;
			    				h = page.pageHeight;
			    			}
			    			
			    			lparams = (LinearLayout.LayoutParams) layout.getLayoutParams();
			    			
			    			// Applies the same fit for the page's own aspect c inside w by h; a
			    			// 600x800 area with c = 1.0 yields a 600x600 layout.
			    			float c = page.stickerPage.getPageHeight() / page.stickerPage.getPageWidth();
			    			
			    			if((h / w) >= c)
			    			{
			    				lparams.width = (int) w;
        		    	    	lparams.height = (int) (w * c);
			    			}
			    			else
			    			{
			    				lparams.height = (int) h;
        		    	    	lparams.width = (int) (h / c);
			    			}
			    			
			    			layout.setLayoutParams(lparams);
			    			
        		    	    // Both bitmaps are sized to the inner layout's new pixel size and
        		    	    // replace the ones released above.
        		    	    page.highIconBitmap = Bitmap.createBitmap(lparams.width, lparams.height, Bitmap.Config.ARGB_8888);
        		    	    page.lowIconBitmap = Bitmap.createBitmap(lparams.width, lparams.height, Bitmap.Config.ARGB_8888);
					    	
			    			if(page.stickerConfig.mode != 13)
        		    	    	page.drawPortraitPage();
        		    	    else
        		    	    	page.drawMagnetPage();
        		    	    
			    			if(page.stickerConfig.mode != 13)
			    			{
				    			page.buildLayout();
			    			}
					    	
			    			page.loadPreviewOverlay();

			    			// A selected cell gets back the state kept in savedFlag, which is then
			    			// cleared.
			    			if(page.selectedCell != null)
			    			{
				    			page.selectedCell.selectionState = page.savedFlag;
			    				page.savedFlag = 0;
			    			}
			    			
			    			return -1;
			    		}
					}

					// Reached when the view or the inner layout had no size yet; the page's
					// handler retries the drawing later.
					page.redrawHandler.sendEmptyMessageDelayed(0, 100);
        		
			    	return -1;
				}	
			}
			else
			{
				// Outside mode 13, a refresh is just a full page reload.
				if(enabled)
				{
					StickerEditPageFragment page = (StickerEditPageFragment) item;
					page.reloadPage();
					return -1;
				}
			}
			
			// Reached only when enabled is false, since every enabled path returns earlier.
			StickerEditPageFragment page = (StickerEditPageFragment) item;
			page.deselectCell();
		}
		
		return -1;
	}
}
