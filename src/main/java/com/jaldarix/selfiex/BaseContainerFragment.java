/*
 * Hosts one tab's stack of pages in its own child fragment manager, all shown in the frame
 * container_framelayout. On first creation the root page is chosen from the "Fragment" argument.
 * After that, pages call the replace methods, which all go through push with different animation
 * sets, and the pop methods walk the child back stack back.
 */
package com.jaldarix.selfiex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The container of one tab. MainActivity's tab host detaches and attaches it on tab switches; its pages live in
 * the child fragment manager, so their back stack survives that.
 */
public class BaseContainerFragment extends Fragment {

	public BaseContainerFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.container_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After a restore, the child manager has already put back its page, so a root is added
		// only when the container is empty. Otherwise a fresh root would replace the restored
		// page.
		if (getChildFragmentManager().findFragmentById(R.id.container_framelayout) == null) {
			Fragment root = createRoot();
			if (root != null) {
				getChildFragmentManager().beginTransaction().replace(R.id.container_framelayout, root).commit();
			}
		}
	}

	/**
	 * Maps the "Fragment" argument to the root page: "FragmentA" gives Main, "FragmentB"
	 * VideoChatList, "FragmentD" SelfieTalkList, and "FragmentE" a ProfileView given the fid and
	 * nick arguments. Missing arguments or any other value return null, and the tab stays empty.
	 */
	private Fragment createRoot() {
		Bundle args = getArguments();
		String sFragment = args == null ? null : args.getString("Fragment");
		if ("FragmentA".equals(sFragment)) {
			return new Main();
		} else if ("FragmentB".equals(sFragment)) {
			return new VideoChatList();
		} else if ("FragmentD".equals(sFragment)) {
			return new SelfieTalkList();
		} else if ("FragmentE".equals(sFragment)) {
			Fragment profileView = new ProfileView();
			Bundle bundle = new Bundle();
			bundle.putString("fid", args.getString("fid"));
			bundle.putString("nick", args.getString("nick"));
			profileView.setArguments(bundle);
			return profileView;
		}
		return null;
	}

	/**
	 * Replaces whatever page is showing, so the container holds one page at a time. The first two
	 * animations play on entering and leaving, and the last two play when this entry is popped.
	 * The back-stack entry takes the tag as its name.
	 */
	private void push(Fragment fragment, boolean addToBackStack, String tag, int enter, int exit, int popEnter, int popExit) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.setCustomAnimations(enter, exit, popEnter, popExit);
		transaction.replace(R.id.container_framelayout, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commit();
	}

	public void replaceSlideFragment(Fragment fragment, boolean addToBackStack) {
		push(fragment, addToBackStack, null, R.anim.slide_in_right, R.anim.hold, R.anim.hold, R.anim.slide_out_right);
	}

	public void replaceSlideFragmentTag(Fragment fragment, boolean addToBackStack, String tag) {
		push(fragment, addToBackStack, tag, R.anim.slide_in_right, R.anim.hold, R.anim.hold, R.anim.slide_out_right);
	}

	/**
	 * Same transaction and animations as replaceSlideFragmentTag.
	 */
	public void replaceSlideReplaceFragmentTag(Fragment fragment, boolean addToBackStack, String tag) {
		push(fragment, addToBackStack, tag, R.anim.slide_in_right, R.anim.hold, R.anim.hold, R.anim.slide_out_right);
	}

	public void replaceFragment(Fragment fragment, boolean addToBackStack) {
		push(fragment, addToBackStack, null, R.anim.fade, R.anim.hold, R.anim.fade, R.anim.hold);
	}

	public void replaceDownFragment(Fragment fragment, boolean addToBackStack) {
		// A pop-exit animation of 0 means the page leaves without animation when popped.
		push(fragment, addToBackStack, null, R.anim.slide_in_top, R.anim.hold, R.anim.hold, 0);
	}

	public void replaceSlideExchangeFragment(Fragment fragment, boolean addToBackStack) {
		push(fragment, addToBackStack, null, R.anim.slide_in_bottom, R.anim.hold, R.anim.hold, R.anim.slide_out_bottom);
	}

	public void replaceMainFragment(Fragment fragment, boolean addToBackStack) {
		push(fragment, addToBackStack, null, R.anim.fade, R.anim.hold, R.anim.hold, R.anim.slide_out_right);
	}

	/**
	 * Returns true only when there was an entry to pop. popBackStack only schedules the pop, so
	 * the count drops once the manager runs it, not by the time this returns.
	 */
	public boolean popFragment() {
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();
			return true;
		}
		return false;
	}

	public int popFragmentCount() {
		return getChildFragmentManager().getBackStackEntryCount();
	}

	/**
	 * A null name with POP_BACK_STACK_INCLUSIVE removes every entry, leaving the root, which was
	 * added without the back stack.
	 */
	public void popFragmentClear() {
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	// Pages are replaced, not stacked, so the page below lost its view when covered: the pop makes it build its
	// view again through onCreateView, which reads its data again.
	public void popFragmentRefresh() {
		popFragment();
	}
}
