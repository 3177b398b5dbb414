/*
 * Supplies one VallaLixPageFragment per entry of VallaLixEditActivity.template.stickers, handing
 * each fragment its sticker and index through the arguments Bundle.
 */
package vallalix;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import fenralix.app.vallalix.VallaLixEditActivity;

public class VallaLixPagerAdapter extends FragmentStatePagerAdapter {
	
	public VallaLixPagerAdapter(FragmentManager fm, Context context) {
		// With this behavior only the visible page reaches onResume, so only that page re-renders
		// and saves its PNG.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		
	}

	/**
	 * Return the Fragment associated with a specified position.
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new VallaLixPageFragment();
		Bundle args = new Bundle();
		
		// An entry must exist at position; getCount reads the same list.
		VallaLix BG = VallaLixEditActivity.template.stickers.get(position);
		
		args.putSerializable("vallalix", BG);
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Return the number of views available.
	 */
	@Override
	public int getCount() {
		return VallaLixEditActivity.template.stickers.size();
	}
}
