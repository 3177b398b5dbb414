/*
 * Handles a tap on an image cell of an output page. When the cell is locked, it records which
 * frame was tapped, works out the smallest photo size that frame accepts and opens the photo
 * picker for a result. The frame index travels from the view's tag into pageData.clickedIndex and
 * stays there after the picker returns.
 */
package fenralix.app.output;

import android.content.Intent;
import android.view.View;

import app.model.BookmarkStore;

import app.render.PageRenderer;

import fenralix.app.drag.OutputImageCell;
import fenralix.app.general.PortOnePhotoSelectActivity;

public class PhotoSelectClickListener implements View.OnClickListener {
    public final OutputPageFragment fragment;

    public PhotoSelectClickListener(OutputPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The tag must be an Integer frame index. It is stored even when the cell is not locked.
        fragment.pageData.clickedIndex = (Integer) v.getTag();
        OutputImageCell c = (OutputImageCell) v;
        if (c.locked) {
            fragment.pageData.clickedIndex = (Integer) v.getTag();

            float requireWidth = 150;
            float requireHeight = 150;

            String dimension = "";
            // The target dimension follows the cutline type: slogan, poster and postcard use
            // getSizeDimensions with 3, 12 and 21. designType 22 reaches its branch only when its
            // cutline type is none of those three, and then uses the galriLio thumbnail with every
            // "did" removed. In every other case the dimension stays empty.
            if (PageRenderer.getCutlineType(fragment.templateInfo.designType).equals("slogan"))
                dimension = PageRenderer.getSizeDimensions(3);
            else if (PageRenderer.getCutlineType(fragment.templateInfo.designType).equals("poster"))
                dimension = PageRenderer.getSizeDimensions(12);
            else if(PageRenderer.getCutlineType(fragment.templateInfo.designType).equals("postcard"))
                dimension = PageRenderer.getSizeDimensions(21);
            else if (fragment.templateInfo.designType == 22)
                dimension = fragment.templateInfo.galriLio.thumbnail.replaceAll("did", "");

            // For designType 22 the image dimension is the same string as the target dimension.
            String strImageDimension = PageRenderer.getSizeDimensions(fragment.templateInfo.designType);

            if(fragment.templateInfo.designType == 22)
                strImageDimension = dimension;

            // A 150 by 150 minimum is scaled using the layout page size and the tapped frame's
            // width and height. clickedIndex must be a valid index into frames, or get throws.
            int minWidth = PageRenderer.computeScaledWidth((int)requireWidth, fragment.pageData.getTemplateWidth(), fragment.pageData.getTemplateHeight(), dimension, fragment.pageData.frames.get(fragment.pageData.clickedIndex).width, strImageDimension);
            int minHeight = PageRenderer.computeScaledHeight((int)requireHeight, fragment.pageData.getTemplateWidth(), fragment.pageData.getTemplateHeight(), dimension, fragment.pageData.frames.get(fragment.pageData.clickedIndex).height, strImageDimension);

            // Emptied before the picker is opened.
            BookmarkStore.bookmarks.clear();

            Intent intent = new Intent(fragment.context, PortOnePhotoSelectActivity.class);
            intent.putExtra("ALLOW", PageRenderer.getCutlineType(fragment.templateInfo.designType).equals("postcard") || PageRenderer.getCutlineType(fragment.templateInfo.designType).equals("poster") || fragment.templateInfo.designType == 22);
            intent.putExtra("MIN_WIDTH", minWidth);
            intent.putExtra("MIN_HEIGHT", minHeight);
            // Request code 15 identifies this pick in the hosting activity's onActivityResult.
            fragment.getActivity().startActivityForResult(intent, 15);
            return;
        }
    }
}
