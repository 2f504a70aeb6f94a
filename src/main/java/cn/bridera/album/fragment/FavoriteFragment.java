/*
 * Shows favorites as a list or a grid, with a checkbox to switch between them. The starting mode
 * comes from the "browse_mode" preference, where 0 means list and 1 means grid. Both child
 * fragments live in the child fragment manager under the tags "list" and "grid", with one shown
 * and the other hidden. Toggling flips the in-memory mode and swaps which child is visible. The
 * shown code never writes the mode back, so the next onCreate starts again from the stored value.
 */
package cn.bridera.album.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.bridera.album.R;
import cn.bridera.album.fragment.sub.FavoriteGridFragment;
import cn.bridera.album.fragment.sub.FavoriteListFragment;

public class FavoriteFragment extends Fragment{

	/**
	 * 0 shows the list child, 1 shows the grid; it is flipped on each checkbox change.
	 */
	private int browse_mode;
	private CheckBox viewBtn;
	private FragmentManager fm;
	private FavoriteListFragment listFragment;
	private FavoriteGridFragment gridFragment;

	private SharedPreferences setting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setting = getActivity().getSharedPreferences("setting", Activity.MODE_PRIVATE);
		browse_mode = setting.getInt("browse_mode", 0);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =inflater.inflate(R.layout.fragment_favorite,null);		
		// The child fragment manager ties both children to this fragment, so they are kept with it
		// and found again by tag when the view is recreated.
		fm= getChildFragmentManager();
		listFragment=(FavoriteListFragment) fm.findFragmentByTag("list");
		gridFragment=(FavoriteGridFragment) fm.findFragmentByTag("grid");
		FragmentTransaction ft = fm.beginTransaction();
		// Both children are added up front and switched by hide and show, so each keeps its state
		// across toggles; a recreated view takes back the children the manager kept.
		if (listFragment == null) {
			listFragment=new FavoriteListFragment();
			gridFragment=new FavoriteGridFragment();
			ft.add(R.id.favorite_content,listFragment, "list");
			ft.add(R.id.favorite_content,gridFragment, "grid");
		}
		// Mode 0 hides the grid and shows the list; mode 1 does the reverse.
		ft.hide(browse_mode==0?gridFragment:listFragment);
		ft.show(browse_mode==0?listFragment:gridFragment);		
		ft.commit();

		// Back closes the hosting activity.
		view.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		viewBtn = (CheckBox) view.findViewById(R.id.button_view);
		// The box is set before the listener is attached, so this initial state does not count as
		// a toggle.
		viewBtn.setChecked(browse_mode == 1);
		viewBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				FragmentTransaction ft = fm.beginTransaction();
				// The mode is flipped, not read from isChecked. Each change event therefore
				// alternates between list and grid.
				browse_mode = browse_mode==0?1:0;
				if(browse_mode == 0){
					if(listFragment == null){
						listFragment = new FavoriteListFragment();
						ft.add(R.id.album_content, listFragment);
					}
					ft.hide(gridFragment);
					ft.show(listFragment);
				}else{
					if(gridFragment == null){
						gridFragment = new FavoriteGridFragment();
						ft.add(R.id.album_content, gridFragment);
					}
					ft.hide(listFragment);
					ft.show(gridFragment);
				}
				ft.commit();

				// This re-syncs the box with the mode. It is already in that state after a user
				// toggle, so the listener does not fire again.
				viewBtn.setChecked(browse_mode==1);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
