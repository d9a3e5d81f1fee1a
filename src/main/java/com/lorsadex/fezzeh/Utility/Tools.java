/*
 * Static helpers for activities: status-bar colour and light-icon flags, edge-to-edge inset
 * padding, app language, Glide image loading, small view animations, menu icon tinting, and text
 * conversions for digits, UTC timestamps and ordinals. The language methods share the "app_lan"
 * key of the "Settings" preferences. changeLanguage writes it, updateLanguage(Context) reads and
 * applies it, and GetLanguage stores "fa" when it is still empty. The view helpers act only on the
 * views and activities passed in.
 */
package com.lorsadex.fezzeh.Utility;

import static android.content.Context.MODE_PRIVATE;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lorsadex.fezzeh.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Tools {
	public static String SubmitQuestion = "";
	private static final String arabic = "۰۱۲۳۴۵۶۷۸۹";

	/**
	 * Uses the colorPrimaryDark resource. The draw-backgrounds flag is needed for
	 * setStatusBarColor to have any effect, and the translucent-status flag is cleared because it
	 * would override the chosen colour while set.
	 */
	public static void setSystemBarColor(Activity act) {
		Window window = act.getWindow();

		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		window.setStatusBarColor(act.getResources().getColor(R.color.colorPrimaryDark));

	}
	/**
	 * Sets the JVM default locale and this context's resource configuration to lng, then saves lng
	 * under "app_lan" so that updateLanguage(Context) can restore it on a later start.
	 */
	public static void changeLanguage(String lng, Context context) {
		Locale myLocale = new Locale(lng);
		Locale.setDefault(myLocale);
		final Configuration config = new Configuration();
		config.setLocale(myLocale);
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		SharedPreferences sharedPref = context.getSharedPreferences("Settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("app_lan", lng);
		// apply writes to disk in the background but updates the in-memory preferences at once, so
		// a read right after this sees lng.
		editor.apply();

	}

	/**
	 * Same as the one-argument version, but takes a colour resource id and resolves it through the
	 * activity's resources.
	 */
	public static void setSystemBarColor(Activity act, @ColorRes int color) {
		Window window = act.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(act.getResources().getColor(color));
	}

	/**
	 * Takes an already resolved ARGB colour, so no resource lookup happens.
	 */
	public static void setSystemBarColorInt(Activity act, @ColorInt int color) {
		Window window = act.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(color);
	}

	/**
	 * Reapplies the saved language. When nothing is saved yet, the empty string reaches the
	 * private overload, which stores "fa" as the default.
	 */
	public static void updateLanguage(Context context) {
		String lang = context.getSharedPreferences("Settings", MODE_PRIVATE)
				.getString("app_lan", "");
		updateLanguage(context, lang);
	}

	/**
	 * Returns the saved language code. On first use the key is empty, so the private
	 * updateLanguage stores "fa", and the final read returns "fa" because apply has already
	 * updated the in-memory value. Later calls return the stored value unchanged.
	 */
	public static String GetLanguage(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("Settings", MODE_PRIVATE);

		if (TextUtils.isEmpty(sharedPref.getString("app_lan",""))) {
			updateLanguage(context, sharedPref.getString("app_lan", ""));
		}

		return sharedPref.getString("app_lan", "");



	}

	/**
	 * Pads the content root so it sits inside the status and navigation bars, and above the
	 * keyboard while it is open. Does nothing if the activity has no content view yet, so call it
	 * after setContentView.
	 */
	public static void applyWindowInsetsPadding(final Activity activity) {
		View rootView = activity.findViewById(android.R.id.content);
		if (rootView != null) {
			// The listener replaces any padding the root had and runs again on every inset change.
			// It returns CONSUMED so descendants do not apply the same insets a second time.
			ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
				// Get the insets for the status bar and navigation bar
				Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

				// Determine if the keyboard is visible
				boolean keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

				// Apply padding based on the insets
				int bottomPadding = keyboardVisible ? Math.max(systemBars.bottom, imeInsets.bottom) : systemBars.bottom;

				// Example: a 48 px navigation bar with a visible 800 px keyboard gives a bottom
				// padding of 800. Once the keyboard hides, the IME inset is ignored and the
				// padding drops back to 48.
				v.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomPadding);

				// Consume the insets
				return WindowInsetsCompat.CONSUMED;
			});

			// Request to apply insets
			ViewCompat.requestApplyInsets(rootView);
		}
	}

	/**
	 * With a non-empty code, only the locale is set on a blank Configuration before applying it.
	 * With an empty code the locale stays unset and "fa" is saved instead, so the next read of
	 * "app_lan" finds a value.
	 */
	private static void updateLanguage(Context context, String lang) {
		Configuration cfg = new Configuration();
		if (!TextUtils.isEmpty(lang))
			cfg.locale = new Locale(lang);
		else
			{
			SharedPreferences sharedPref = context.getSharedPreferences("Settings", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("app_lan", "fa");
			editor.apply();
			}

		context.getResources().updateConfiguration(cfg, null);
	}

	/**
	 * ORs the light-status-bar flag into the existing flags so other system UI flags stay set. The
	 * activity must already have a content view, because the result of findViewById is used
	 * without a null check.
	 */
	public static void setSystemBarLight(Activity act) {
		final View view = act.findViewById(android.R.id.content);
		view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	/**
	 * Any exception thrown while starting the Glide request is swallowed, so img keeps whatever it
	 * showed before.
	 */
	public static void displayImageOriginal(Context ctx, ImageView img, String url) {
		try {
			Glide.with(ctx).load(url)
					.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
					.into(img);
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the image as a bitmap fitted to the view, and overrides Glide's bitmap setter so the
	 * view gets a circular drawable cut from it instead of the square bitmap. Exceptions are
	 * swallowed as in displayImageOriginal.
	 */
	public static void displayImageRound(final Context ctx, final ImageView img, String url) {
		try {
			Glide.with(ctx).asBitmap().load(url).fitCenter()
					.into(new BitmapImageViewTarget(img) {
						@Override
						protected void setResource(Bitmap resource) {
							RoundedBitmapDrawable circularBitmapDrawable =
									RoundedBitmapDrawableFactory.create(ctx.getResources(), resource);
							circularBitmapDrawable.setCircular(true);
							img.setImageDrawable(circularBitmapDrawable);
						}
					});
		} catch (Exception e) {
		}
	}

	/**
	 * Rotates an expand arrow to 180 degrees when show is true and back to 0 otherwise. Returns
	 * show so the caller can keep it as the new state. With delay false the duration is 0, so the
	 * arrow jumps straight to its end angle.
	 */
	public static boolean toggleArrow(boolean show, View view, boolean delay) {
		if (show) {
			view.animate().setDuration(delay ? 200 : 0).rotation(180);
			return true;
		} else {
			view.animate().setDuration(delay ? 200 : 0).rotation(0);
			return false;
		}
	}

	/**
	 * Animated variant that always uses the 200 ms duration.
	 */
	public static boolean toggleArrow(boolean show, View view) {
		return toggleArrow(show, view, true);
	}

	/**
	 * Callback that fadeOut calls once its fade has ended.
	 */
	public interface AnimListener {
		void onFinish();
	}

	public static void fadeOut(View view) {
		fadeOut(view, null);
	}

	/**
	 * Resets alpha to 1 first so the 500 ms fade always starts fully visible, even if an earlier
	 * fade left the view transparent. Afterwards the view stays laid out at alpha 0; it is not
	 * hidden or removed.
	 */
	public static void fadeOut(View view, final AnimListener animListener) {
		view.setAlpha(1);
		view.animate()
				.setDuration(500)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// fadeOut(View) passes null here, so the callback is invoked only when one
						// was given.
						if (animListener != null) {
							animListener.onFinish();
						}
						super.onAnimationEnd(animation);
					}
				})
				.alpha(0);
	}

	/**
	 * It changes your menu icon color to the given color.
	 *
	 * @param menu      menu object to be colored
	 * @param iconColor color to be used
	 */
	public static void changeMenuIconColor(Menu menu, int iconColor) {
		for (int i = 0; i < menu.size(); i++) {
			Drawable drawable = menu.getItem(i).getIcon();
			if (drawable != null) {
				// mutate gives this icon its own drawable state, so the filter does not tint other
				// places that share the same resource drawable. SRC_ATOP keeps the icon's shape
				// and alpha and replaces its colour; items without an icon are skipped.
				drawable.mutate();
				drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}

	/**
	 * It changes given menu item icon color to the given color.
	 *
	 * @param menuItem  menu item object to be colored
	 * @param iconColor color to be used
	 */

	public static void changeMenuIconColorItem(MenuItem menuItem, int iconColor) {
		Drawable drawable = menuItem.getIcon();
		if (drawable != null) {
			// Same mutate-then-tint step as changeMenuIconColor, applied to a single item.
			drawable.mutate();
			drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
		}
	}

	public static String PersianToDecimal(String text) {
		final char zeroChar = '0';
		final char arabicZeroChar = '\u06f0';
		final char arabicIndicZeroChar = '\u0660';

		char[] chars = new char[text.length()];
		for (int i = 0; i < text.length(); i++) {
			int ch = text.charAt(i);
			if (ch >= arabicIndicZeroChar && ch <= arabicIndicZeroChar + 9) {
				ch = zeroChar + (ch - arabicIndicZeroChar);
			} else if (ch >= arabicZeroChar && ch <= arabicZeroChar + 9) {
				ch = zeroChar + (ch - arabicZeroChar);
			}
			chars[i] = (char) ch;
		}
		return new String(chars);
	}

	/**
	 * Deletes all contents, including those of subdirectories; the directory itself remains.
	 * For a plain file listFiles() returns null and nothing is done.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			File[] children = fileOrDirectory.listFiles();
			if (children != null)
				for (File child : children) {
					deleteRecursive(child);
					child.delete();
				}
		}
	}

	/**
	 * Parses DateIn as a UTC time in the form yyyy-MM-dd'T'HH:mm:ss and returns it in the same
	 * pattern in the device's default zone. The literal "null" is returned as is. Example:
	 * 10:00:00 UTC in a UTC+03:30 zone becomes 13:30:00, and crossing midnight shifts the date
	 * part too. DateIn must not be null; unparseable text throws a RuntimeException wrapping the
	 * ParseException.
	 */
	public static String ChangeDateUTCToDateUser(String DateIn) {
		if (DateIn.equals("null"))
			return DateIn;
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		sd.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;
		try {
			date = sd.parse(DateIn);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		// The same formatter is reused, so only the zone changes between parsing and formatting.
		sd.setTimeZone(TimeZone.getDefault());
		return sd.format(date);
	}

	public static String toEnglishDigits(String input) {
		if (input == null) {
			return "";
		}

		StringBuilder result = new StringBuilder(input.length());

		for (int i = 0; i < input.length();) {
			int codePoint = input.codePointAt(i);

			// Persian digits ۰۱۲۳۴۵۶۷۸۹
			if (codePoint >= 0x06F0 && codePoint <= 0x06F9) {
				result.append((char) (codePoint - 0x06F0 + '0'));
			}
			// Arabic-Indic digits ٠١٢٣٤٥٦٧٨٩
			else if (codePoint >= 0x0660 && codePoint <= 0x0669) {
				result.append((char) (codePoint - 0x0660 + '0'));
			}
			// Ignore common invisible/directional marks.
			else if (codePoint == 0x200C
					|| codePoint == 0x200F
					|| (codePoint >= 0x202A && codePoint <= 0x202E)) {
				// Intentionally omitted.
			}
			else {
				result.appendCodePoint(codePoint);
			}

			// Advancing by charCount steps past both halves of a surrogate pair, which
			// appendCodePoint has already copied as one code point.
			i += Character.charCount(codePoint);
		}

		return result.toString();
	}

	/**
	 * Builds an ordinal word for 1 to 100; any other value gives "". Values up to 20 come straight
	 * from units. Values 21 to 99 join a prefix for their tens with the ordinal of the remainder.
	 */
	public static String toPersianOrdinal(int n) {
		if (n <= 0 || n > 100) return "";

		String[] units = {
				"", "\u0627\u0648\u0644", "\u062f\u0648\u0645", "\u0633\u0648\u0645",
				"\u0686\u0647\u0627\u0631\u0645", "\u067e\u0646\u062c\u0645",
				"\u0634\u0634\u0645", "\u0647\u0641\u062a\u0645", "\u0647\u0634\u062a\u0645",
				"\u0646\u0647\u0645", "\u062f\u0647\u0645",
				"\u06cc\u0627\u0632\u062f\u0647\u0645", "\u062f\u0648\u0627\u0632\u062f\u0647\u0645",
				"\u0633\u06cc\u0632\u062f\u0647\u0645", "\u0686\u0647\u0627\u0631\u062f\u0647\u0645",
				"\u067e\u0627\u0646\u0632\u062f\u0647\u0645", "\u0634\u0627\u0646\u0632\u062f\u0647\u0645",
				"\u0647\u0641\u062f\u0647\u0645", "\u0647\u062c\u062f\u0647\u0645",
				"\u0646\u0648\u0632\u062f\u0647\u0645", "\u0628\u06cc\u0633\u062a\u0645"
		};

		// units[0] is empty and is reached only through the recursive calls below.
		if (n <= 20) return units[n];
		// Example: 25 returns the twenties prefix plus toPersianOrdinal(5), which is units[5]. For
		// an exact ten such as 30, the recursive call gets 0 and returns "", so only the prefix
		// remains.
		if (n < 30) return "\u0628\u06cc\u0633\u062a\u200c\u0648" + toPersianOrdinal(n - 20);
		if (n < 40) return "\u0633\u06cc\u200c\u0648" + toPersianOrdinal(n - 30);
		if (n < 50) return "\u0686\u0647\u0644\u200c\u0648" + toPersianOrdinal(n - 40);
		if (n < 60) return "\u067e\u0646\u062c\u0627\u0647\u200c\u0648" + toPersianOrdinal(n - 50);
		if (n < 70) return "\u0634\u0635\u062a\u200c\u0648" + toPersianOrdinal(n - 60);
		if (n < 80) return "\u0647\u0641\u062a\u0627\u062f\u200c\u0648" + toPersianOrdinal(n - 70);
		if (n < 90) return "\u0647\u0634\u062a\u0627\u062f\u200c\u0648" + toPersianOrdinal(n - 80);
		if (n < 100) return "\u0646\u0648\u062f\u200c\u0648" + toPersianOrdinal(n - 90);
		// Only n == 100 reaches this line.
		return "\u0635\u062f\u0645";
	}

}
