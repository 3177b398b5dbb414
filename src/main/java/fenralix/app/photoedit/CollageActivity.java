/*
 * Shows the collage screen by inflating R.layout.collage; IMAGE_CELLS holds the eight image cell
 * view ids in cell order, first to eighth.
 */
package fenralix.app.photoedit;

import android.os.Bundle;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

/**
 * 콜라주 레이아웃을 표시하는 화면.
 */
public class CollageActivity extends FenralixBaseActivity {

    public static final int[] IMAGE_CELLS = {
            R.id.image_cell1,
            R.id.image_cell2,
            R.id.image_cell3,
            R.id.image_cell4,
            R.id.image_cell5,
            R.id.image_cell6,
            R.id.image_cell7,
            R.id.image_cell8
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collage);

    }

}
