package com.ralbeno.ost.drakulacantik;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It sets the screen's content view and shows the theme's action bar
 * (when isToolbarEnabled()), with an up button when a parent screen is reachable. Once the screen
 * is created it reports the toolbar theme's colours through onToolbarSwatchReady and then asks for
 * the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Tells whether a parent screen named in R.array.activity_000_classes is part of this app.
	 */
	public static class ParentChecker {
		/**
		 * True when one of the classes named in R.array.activity_000_classes, other than
		 * activity's own, is an activity declared in this app. The list is the same for every
		 * theme variant, such as "material".
		 */
		public boolean isReachable(Activity activity, String themeVariant) {
			return findParent(activity, activity.getResources().getStringArray(R.array.activity_000_classes)) != null;
		}
	}

	/**
	 * The first class in classNames that is an activity declared in this app, other than
	 * activity's own class, or null.
	 */
	static ComponentName findParent(Activity activity, String[] classNames) {
		PackageManager pm = activity.getPackageManager();
		for (String className : classNames) {
			if (className.equals(activity.getClass().getName())) {
				continue;
			}
			ComponentName component = new ComponentName(activity, className);
			try {
				pm.getActivityInfo(component, 0);
				return component;
			} catch (PackageManager.NameNotFoundException e) {
				// Not declared here: try the next one.
			}
		}
		return null;
	}

	/**
	 * Sets the screen's layout; onCreate calls it before the subclass looks up its views.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * True shows the up button, which opens the first declared class of
	 * getParentClassNamesArray().
	 */
	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/**
	 * Runs after the subclass's onCreate, so its views are ready for the colours.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int baseColor = ThemeUtils.getThemeColor(this, toolbarTheme);
			onToolbarSwatchReady(baseColor, ThemeUtils.getForegroundColor(baseColor));
		} else {
			onToolbarSwatchReady(-1, -1);
		}

		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	public void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Called once the toolbar's colours are known: baseColor is its background and textColor the
	 * colour drawn on it; both are -1 when the theme names no toolbar theme.
	 */
	protected void onToolbarSwatchReady(int baseColor, int textColor) {
	}

	/**
	 * Called once after the screen is created and laid out, to load the ad banner.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Ends a subclass's onCreateOptionsMenu(Menu) after it inflated the menu with inflater. Unless
	 * keepIconColors is true, the icons of the menu's items are tinted with the action bar's text
	 * colour, so that the black icons show on the toolbar theme. Returns true, so the menu is
	 * shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
		if (!keepIconColors) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				int color = ThemeUtils.resolveColorAttr(actionBar.getThemedContext(), android.R.attr.textColorPrimary);
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					Drawable icon = item.getIcon();
					if (icon != null) {
						icon = DrawableCompat.wrap(icon.mutate());
						DrawableCompat.setTint(icon, color);
						item.setIcon(icon);
					}
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			ComponentName parent = findParent(this, getParentClassNamesArray());
			if (parent != null) {
				Intent intent = new Intent();
				intent.setComponent(parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
