/*
 * Contract the host activity implements so fragments can ask it to navigate. A fragment can start
 * a given fragment instance or a fragment class, optionally with arguments and a request code for
 * a result, and can show or hide a fragment. SwipeBackFragment picks it up in onAttach and
 * forwards each of its start calls through it.
 */
package com.cydedex.library.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 
 * 由承载Fragment的Activity实现，将Fragment相关处理交由该Activity
 * 
 */
public interface FragmentNavigator {

	public void startFragment(Fragment current, Fragment dest);
	public void startFragmentForResult(Fragment current, Fragment dest,int requestCode);
	public void startFragmentClass(Fragment current, Class<? extends Fragment> destFragmentClass);
	public void startFragmentClassWithArgs(Fragment current,Class<? extends Fragment> destFragmentClass,Bundle args);
	public void startFragmentClassForResult(Fragment current, Class<? extends Fragment> destFragmentClass, int requestCode);
	public void startFragmentClassForResultWithArgs(Fragment current,Class<? extends Fragment> destFragmentClass,Bundle args,int requestCode);
	public void showOrHideFragment(Fragment dest,boolean show);
}
