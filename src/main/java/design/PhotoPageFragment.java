/*
 * Fragment that builds its page in code: a centred white TextView with one of two fixed Korean
 * instructions, chosen by the page argument.
 */
package design;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** One page of the photo button guide; the "page" argument is its number (1 or 2). */
public class PhotoPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments or no page key, page 1 is used; any value other than 1 shows the
        // second text.
        int page = getArguments() == null ? 1 : getArguments().getInt("page", 1);
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setTextSize(18);
        view.setText(page == 1 ? "사진을 눌러 위치와 크기를 맞춰 주세요.\n(1/2)" : "편집이 끝나면 다음을 눌러 장바구니에 담아 주세요.\n(2/2)");
        return view;
    }
}
