/*
 * Shows the background images of one side of the current apparel design in a grid, each paired
 * with a caption from the design's description, and closes when OK is pressed. The sheet is either
 * built directly with a context, design and page index, or recreated by the system through the
 * no-argument constructor, in which case onCreateView fills those fields in before use.
 */
package fenralix.app.apparel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import fenralix.app.R;
import app.apparel.support.BottomPageAdapter;
import app.apparel.support.StringPair;

public class ApparelPageChooserSheet extends BottomSheetDialogFragment {
	public BookData session;
	public Context context;
	public int pageIndex = 0;

	public ApparelPageChooserSheet() {
		super();    // required for fragment
	}

	public ApparelPageChooserSheet(Context context, BookData session, int index) {
		this.context = context;
		this.session = session;
		this.pageIndex = index;
		// Only the page index goes into the arguments, so a recreated sheet can read it back; the
		// context and design are not saved and are taken again in onCreateView.
		Bundle args = new Bundle();
		args.putInt("pageIndex", index);
		setArguments(args);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A sheet that the system recreates (rotation, process restore) comes from the
		// no-argument constructor: it takes its activity as the context, the page index from the
		// arguments and the design from the editor.
		if (context == null) {
			context = getActivity();
			session = ApparelEditActivity.design;
			pageIndex = getArguments().getInt("pageIndex");
		}
		View view = inflater.inflate(R.layout.chooser_bottom_page_sheet, container, false);
		
		
		GridView gridView = view.findViewById(R.id.gridBottomPageView);
		Button okBtn = view.findViewById(R.id.btnOk);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		ArrayList<String> backgroundUrls = new ArrayList<>();
		
		// collect the background images of the side matching the selected size
		for(int sidx = 0; sidx < session.info.sides.size(); sidx ++) {
			// A side matches when its name equals the design's brand; if several sides match, all
			// their images are added in order.
			if(session.info.sides.get(sidx).sideName.equals(session.info.brand)) {
				ApparelTemplate.ApparelSide ft = session.info.sides.get(sidx);
				for(int i =0; i < ft.backImages.size(); i ++) {
					backgroundUrls.add(ft.backImages.get(i));
				}
			}
		}
		
		String description = session.info.description;
		// The split is on a literal pipe, so "Front|Back" gives two captions; caption i goes with
		// image i, so there must be at least as many parts as images, and extra parts are ignored.
		String splitedDesc[] = description.split("\\|");
		ArrayList<StringPair> pairs = new ArrayList<>();
		for(int i=0; i < backgroundUrls.size(); i ++) {
			StringPair pair = new StringPair(backgroundUrls.get(i), splitedDesc[i]);
			pairs.add(pair);
		}
		// The page index is handed on to the adapter along with the image–caption pairs.
		BottomPageAdapter adapter = new BottomPageAdapter(context, R.layout.apparel_botom_page_list, pairs, pageIndex);
		gridView.setAdapter(adapter);
		return view;
	}


}
