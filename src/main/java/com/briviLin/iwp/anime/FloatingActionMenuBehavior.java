/*
 * Keeps the FloatingActionMenu above a Snackbar. b reports a dependency only on Snackbar layouts,
 * and c moves the menu up by the part of the snackbar that is visible. Both cast the child to
 * FloatingActionMenu, so the behavior fits only that view.
 */
package com.briviLin.iwp.anime;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

public class FloatingActionMenuBehavior extends CoordinatorLayout.a_2 {

	public FloatingActionMenuBehavior(Context context, AttributeSet attributeSet) {
	}

	@Override
	public boolean b(CoordinatorLayout parent, View child, View dependency) {
		return dependsOnSnackbar(parent, (FloatingActionMenu) child, dependency);
	}

	@Override
	public boolean c(CoordinatorLayout parent, View child, View dependency) {
		return translateWithSnackbar(parent, (FloatingActionMenu) child, dependency);
	}

	public boolean dependsOnSnackbar(CoordinatorLayout parent, FloatingActionMenu child, View dependency) {
		return dependency instanceof Snackbar.SnackbarLayout;
	}

	// Moves the menu up so it stays above a shown snackbar.
	public boolean translateWithSnackbar(CoordinatorLayout parent, FloatingActionMenu child, View dependency) {
		// For a 48px snackbar, fully shown (translation 0) moves the menu to -48, hidden
		// (translation 48) gives 0; min caps the shift at 0 so the menu never moves down.
		child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
		// Returning true reports that the child's position changed.
		return true;
	}
}
