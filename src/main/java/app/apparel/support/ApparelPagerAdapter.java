/*
 * Supplies ApparelPageFragment pages to a ViewPager, and uses the pager's notifyDataSetChanged
 * pass to refresh each live page in place. getItem builds one fragment per position from the
 * shared BookData and keeps a weak handle to its root view. The pager calls getItemPosition for
 * every existing item during that pass; here it rebinds the page to ApparelEditActivity.pages,
 * resizes its layouts to the measured view, redraws it into new bitmaps and reports the position
 * unchanged. destroyItem also removes fragments that are more than one step from the current item.
 */
package app.apparel.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import fenralix.app.R;
import fenralix.app.apparel.ApparelEditActivity;
import fenralix.app.apparel.ApparelPageFragment;
import fenralix.app.apparel.ApparelTemplate.ApparelArea;
import fenralix.app.apparel.BookData;
import fenralix.app.apparel.PageLayout;

public class ApparelPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Set at construction and returned by getCount; after changing it, the pager has to be told
     * through notifyDataSetChanged.
     */
    public int pageCount;

    public Context context;

    /**
     * Shared BookData that is given to every new fragment and assigned again to each page's
     * editorState on refresh.
     */
    public BookData editor = null;

    public ViewPager viewPager = null;

    /**
     * When false, getItemPosition skips all refresh work and only reports that the position is
     * unchanged.
     */
    public boolean enabled = true;

    /**
     * Weak references, so entries in this list do not keep page views from being garbage collected
     * once the pager drops them.
     */
    public List<WeakReference<View>> fragmentViews = new ArrayList<WeakReference<View>>();

    public ApparelPagerAdapter(FragmentManager fm, int size, Context ct,
                               BookData data, ViewPager pager) {
        // With this behavior only the current page fragment reaches RESUMED; the others stop at
        // STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        pageCount = size;

        editor = data;
        context = ct;

        viewPager = pager;
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }


    @Override
    public Fragment getItem(int position)
    {
        ApparelPageFragment fragment = new ApparelPageFragment(context, position, editor, viewPager);

        fragmentViews.add(new WeakReference<View>(fragment.rootView));

        return fragment;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // A null object skips all of the refresh work below and goes straight to the
        // unchanged-position result.
        if (object != null)
        {
            ApparelPageFragment page = (ApparelPageFragment) object;

            if (enabled)
            {
                page.editorState = editor;

                // Old bitmaps are released first because new capture and canvas bitmaps are
                // allocated further down for the same page.
                page.releaseBitmaps();

                Vector<PageLayout> pages = ApparelEditActivity.pages;

                if (pages != null && pages.size() >= 1)
                {
                    // Clamps an index that is past the end after the pages shrink, e.g. 5 pages
                    // and pageIndex 7 give index 4; the size check above keeps the result from
                    // being -1.
                    if (page.pageIndex >= ApparelEditActivity.pages.size())
                    {
                        page.pageIndex = ApparelEditActivity.pages.size() - 1;
                    }

                    page.pageData = ApparelEditActivity.pages.get(page.pageIndex);

                    View wrapLayout = page.rootLayout.findViewById(R.id.captured_layout_parent);

                    page.updateBaseSize();

                    // With no stored size, falls back to pageEffectLayout's current size, which
                    // stays 0 until Android has laid the view out.
                    if (page.viewHeight == 0 && page.viewWidth == 0)
                    {
                        page.viewWidth = page.pageEffectLayout.getWidth();
                        page.viewHeight = page.pageEffectLayout.getHeight();
                    }

                    // A width of 0 means the layout is not measured yet, so sizing is put off by
                    // posting message 0 to the page's refreshHandler 100 ms later.
                    if (page.viewWidth > 0)
                    {
                        RelativeLayout.LayoutParams containerParam = (RelativeLayout.LayoutParams) page.containerLayout.getLayoutParams();

                        RelativeLayout.LayoutParams baseLayoutParams = (RelativeLayout.LayoutParams) page.pageEffectLayout.getLayoutParams();

                        ApparelArea pageInfo = page.getPageInfo(page.pageIndex);
                        // The ratio picks the branch: tall views (ratio at least 1) keep the width
                        // fixed and take the scale from pageInfo.left; wider views keep the height
                        // fixed and use pageInfo.top.
                        float ratio = page.viewHeight / page.viewWidth;

                        if (ratio >= 1) {
                            baseLayoutParams.width = (int) page.viewWidth;
                            baseLayoutParams.height = (int) (page.viewWidth * ratio);

                            // E.g. viewWidth 400 and left 800 give scale 0.5, so offsetX 300
                            // becomes a container width of 150, and right plus scaleX of 100
                            // becomes leftMargin 50.
                            page.scale = page.viewWidth / pageInfo.left;

                            containerParam.width = (int) (pageInfo.offsetX * page.scale);
                            containerParam.height = (int) (pageInfo.offsetY * page.scale);
                            containerParam.leftMargin = (int) ((pageInfo.right + pageInfo.scaleX) * page.scale);
                            containerParam.topMargin = (int) ((pageInfo.bottom + pageInfo.scaleY) * page.scale);
                        } else {
                            baseLayoutParams.height = (int) page.viewHeight;
                            baseLayoutParams.width = (int) (page.viewHeight / ratio);

                            page.scale = page.viewHeight / pageInfo.top;

                            containerParam.width = (int) (pageInfo.offsetX * page.scale);
                            containerParam.height = (int) (pageInfo.offsetY * page.scale);
                            containerParam.leftMargin = (int) ((pageInfo.right + pageInfo.scaleX) * page.scale);
                            containerParam.topMargin = (int) ((pageInfo.bottom + pageInfo.scaleY) * page.scale);
                        }

                        // The params are written back because changing the returned objects alone
                        // does not request a new layout pass.
                        page.containerLayout.setLayoutParams(containerParam);

                        page.pageEffectLayout.setLayoutParams(baseLayoutParams);

                        float w = wrapLayout.getWidth() - 0 * page.scale;

                        // DownloadAndMeasure works out the capture wrapper's target size from the
                        // page and base dimensions, the scale and the wrapper's current size; a
                        // width of zero or less defers the work, as in the unmeasured case.
                        page.scaledWidth = DownloadAndMeasure.lessScaledDifference(page.pageWidth, page.baseWidth, page.scale, w);

                        float h = wrapLayout.getHeight() - 0 * page.scale;
                        page.scaledHeight = DownloadAndMeasure.lessScaledDifference(page.pageHeight, page.baseHeight, page.scale, h);

                        if (page.scaledWidth > 0) {
                            LinearLayout.LayoutParams capturedLayoutParams =
                                    (LinearLayout.LayoutParams) wrapLayout.getLayoutParams();

                            // rt is the page data's height-to-width aspect and trt is the scaled
                            // area's aspect; comparing the two decides which side of the capture
                            // area stays fixed.
                            float rt = page.pageData.getHeight() / page.pageData.getWidth();

                            float trt = page.scaledHeight / page.scaledWidth;

                            // The capture area keeps the page aspect rt inside the scaled area; e.g.
                            // scaledWidth 200, scaledHeight 300 and rt 1.5 give width 200 and height 300.
                            if (trt >= rt) {
                                capturedLayoutParams.width = (int) page.scaledWidth;
                                capturedLayoutParams.height = (int) (page.scaledWidth * rt);
                            } else {
                                capturedLayoutParams.height = (int) page.scaledHeight;
                                capturedLayoutParams.width = (int) (page.scaledHeight / rt);
                            }

                            wrapLayout.setLayoutParams(capturedLayoutParams);

                            // Both bitmaps match the capture area; ARGB_8888 uses 4 bytes per
                            // pixel, so 200 by 300 costs 240,000 bytes each.
                            page.captureBitmap = Bitmap.createBitmap(capturedLayoutParams.width, capturedLayoutParams.height, Bitmap.Config.ARGB_8888);
                            page.canvasBitmap = Bitmap.createBitmap(capturedLayoutParams.width, capturedLayoutParams.height, Bitmap.Config.ARGB_8888);

                            page.drawPageElements();

                            if (page.editorState.scale != 13)
                                page.loadBorderImages();
                        } else {
                            Handler refresh = page.refreshHandler;
                            refresh.sendEmptyMessageDelayed(0, 100);
                        }
                    } else {
                        Handler refresh = page.refreshHandler;
                        refresh.sendEmptyMessageDelayed(0, 100);
                    }
                }
            }
        }

        // pages keep their position
        return -1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Offset of this item from the pager's current item; e.g. current 5 and position 3 give
        // -2, so the fragment is removed in its own committed transaction, while positions 4 to 6
        // skip that step.
        final int pagerPosition = position - viewPager.getCurrentItem();
        if (pagerPosition > 1 || pagerPosition < -1) {
            Fragment fragment = (Fragment) object;
            FragmentManager manager = fragment.getFragmentManager();

            FragmentTransaction trans = manager.beginTransaction();
            trans.remove(fragment);
            trans.commit();
        }

        // The superclass step runs for every position, whether or not the extra removal above took
        // place.
        super.destroyItem(container, position, object);
    }
}
