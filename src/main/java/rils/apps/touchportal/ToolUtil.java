/*
 * Static helpers used by the app: layout arithmetic for a grid of square buttons, dp conversion,
 * gradient drawables, Wi-Fi and device queries, message and rating dialogs, loading a page
 * background from app storage, and small string utilities. None of them keep state between calls.
 * The dialog helpers return early when an Activity context is finishing, and the rate dialog
 * writes the same isRated preference that SettingsUtil.isAppRated reads.
 */
package rils.apps.touchportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

import rils.apps.touchportal.inapp.InAppManager;

public class ToolUtil {

	/**
	 * Spreads the room left over after each section's button across the gaps between sections:
	 * screen 1000, 4 sections, button 200 gives 250 - 200 = 50 per section and 4 * 50 / 3 = 66 per
	 * gap. With one section the gap count is clamped to 1 to avoid dividing by zero, and
	 * numberOfSections itself must be nonzero.
	 */
	public final static int calculateSpaceBetweenSections(int screenSize, int numberOfSections, int buttonSize) {
		int size = screenSize / numberOfSections - buttonSize;
		
		int numberOfSpaces = numberOfSections - 1;
		if (numberOfSpaces < 1) {
			numberOfSpaces = 1;
		}
		return (numberOfSections * size) / numberOfSpaces;
	}

	/**
	 * Picks the smaller of cell width and cell height so square buttons fit both ways: 1080 by
	 * 1920 with 4 rows and 3 columns gives 360 versus 480, so 360.
	 */
	public final static int calculateMaximumSquareSize(int screenWidth, int screenHeight, int numberOfRows, int numberOfColumns) {
		int maxButtonWith = screenWidth / numberOfColumns, 
			maxButtonHeight = screenHeight / numberOfRows;
		
		if (maxButtonWith < maxButtonHeight) {
			return maxButtonWith;
		} else {
			return maxButtonHeight;
		}
	}

	/**
	 * Converts with the display density and truncates the result toward zero.
	 */
	public final static int dpToPixels(Context c, float valueInDp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, c.getResources().getDisplayMetrics());
	}

	/**
	 * Two-stop gradient from colorFrom to colorTo in the drawable's default orientation, with
	 * rounded corners.
	 */
	public static Drawable getGradientShape(int colorFrom, int colorTo, float cornerRadius) {
		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadius(cornerRadius);
		
		int[] colors = {colorFrom, colorTo};
		gd.setColors(colors);
		return gd;
	}
	
	/**
	 * The second layer, a black-to-white gradient, is drawn over the first.
	 */
	public static LayerDrawable	getSeekBarLayerDrawable(int filledColor, int backgroundColor, float cornerRadius) {
		Drawable background = getGradientShape(filledColor, backgroundColor, cornerRadius);
		Drawable scrubber = getGradientShape(0xFF000000, 0xFFFFFFFF, cornerRadius);
		
		Drawable[] layers = {background, scrubber};
		return new LayerDrawable(layers);
	}
	
	public final static boolean isConnectedToWifi(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	public static String getWifiIpAddress(Context context) {
		if (context == null) {
			return null;
		}
		
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}
		
        // WifiManager returns the address with the first octet in the low byte; on little-endian
        // hardware it is reversed so the first octet comes first in the big-endian bytes from
        // toByteArray.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }

        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

        // When the bytes do not form a valid address the exception is caught and null is returned.
        try {
        	return InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            return null;
        }
    }
	
	public static String getDeviceName(Context context) {
		// Uses the user-set Bluetooth name, falling back to manufacturer and model when it is
		// missing or blank.
		String nameString = Settings.Secure.getString(context.getContentResolver(),"bluetooth_name");
		if (nameString == null || nameString.trim().isEmpty()) {
			nameString = Build.MANUFACTURER + " " + Build.MODEL;
		}
		return nameString;
	}
	
	/**
	 * Returns null without showing anything if the Activity is finishing; otherwise shows the
	 * dialog and returns it, and OK just cancels it.
	 */
	public static AlertDialog showMessage(Context context, String title, String message) {
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return null;
		}
		
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setMessage(message)
            .setTitle(title)
			.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
			})
			.create();

		dialog.show();
		return dialog;
	}

	/**
	 * OK starts onOkAction on a new background thread before closing the dialog, so the action
	 * must not touch views directly.
	 */
	public static void showMessage(Context context, String title, String message, final Runnable onOkAction) {
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	new Thread(onOkAction).start();
                        dialog.cancel();
                    }
                });
		
		alertDialog.show();
	}
	
	/**
	 * Returns null without the pro upgrade, when the file under files/icons is missing, or on any
	 * read error; a bitmap too large for memory also shows a message on the UI thread. The stream
	 * is closed by try-with-resources.
	 */
	public static BitmapDrawable getBackgroundDrawable(final Activity context, String id) {
		if (!InAppManager.INSTANCE.getHasUpgradePro()) {
			return null;
		}
		
		File backgroundPath = new File(context.getFilesDir().getAbsolutePath() + "/icons/" + id);
		if (backgroundPath.exists()) {
			try (FileInputStream in = new FileInputStream(backgroundPath)) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				return new BitmapDrawable(context.getResources(), bitmap);
			} catch (FileNotFoundException e) {
				return null;
			} catch (OutOfMemoryError e) {
				context.runOnUiThread(() -> showMessage(context, "Cannot set background", "The background that is set to this page is too large and the device does not have enough memory to load this image. Please resize the image. Background is not loaded."));
				return null;
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * @param json ex: SplashMessageTitle-MessageLine 1-MessageLine 2
	 */
	public static CharSequence createBullets(Context context, String json) {
		// Splits on every hyphen: "T-A-B" gives the title T, a blank line, then bulleted lines A
		// and B with no newline after the last; input with no hyphen is returned unchanged.
		String[] parts = json.split("-");
		
		if (parts.length < 2) {
			return json;
		}

		SpannableStringBuilder splash = new SpannableStringBuilder();
		splash.append(parts[0]).append("\n\n");
		
		for (int i = 1; i < parts.length; i++) {
			String text = parts[i] + (i < parts.length - 1 ? "\n" : "");
			
			Spannable bulletLine = new SpannableString(text);
			// Each bullet line gets a 15dp gap between bullet and text.
			bulletLine.setSpan(new BulletSpan(dpToPixels(context, 15)), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			splash.append(bulletLine);
		}
		
		return splash;
	}

	/**
	 * Returns the text between the first startMarker and the next endMarker found from that
	 * position: "[x]" with "[" and "]" gives "x". A null source, a missing startMarker or an
	 * endMarker not found after the start all give "".
	 */
	public static String getPartOfString(final String source, final String startMarker, final String endMarker) {
		if (source == null) {
			return "";
		}
		
		int start = source.indexOf(startMarker);
		if (start < 0) {
			return "";
		}
		
		int end = source.indexOf(endMarker, start);
		if (end <= start) {
			return "";
		}

		return source.substring(start + startMarker.length(), end);
	}

	/**
	 * Reads the ADB_ENABLED setting with a default of 0; only the value 1 counts as active.
	 */
	public static boolean isUsbDebuggingActive(Context context) {
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
	}
	
	/**
	 * Shows a non-cancelable rating dialog. Not now only dismisses it, so isRated stays false;
	 * Rate always marks the app rated, and the context must be an Activity for the low-rating
	 * branch.
	 */
	public static void showRateDialog(final Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		
		dialog.setContentView(R.layout.rate_this_app);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // to make the background transparent.
		
		final RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
		
		Button rate = dialog.findViewById(R.id.btnRate);
		Button notNow = dialog.findViewById(R.id.btnNotNow);
		
		notNow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		
		rate.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	Log.i("RateApp", "onClick: " + ratingBar.getRating());
				// Ratings above 3 open the store listing; anything else only shows a thank-you
				// toast.
				if (ratingBar.getRating() > 3) {
					Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					// These flags open the store as its own task that is not kept in history.
					goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					                         Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
					                         Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					try {
						context.startActivity(goToMarket);
					} catch (ActivityNotFoundException e) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
					}
				} else {
					((Activity) context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, "Thanks for your feedback!", Toast.LENGTH_SHORT).show();
						}

					});
				}

				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isRated", true).apply();
				Api.isRated.set(true);
				dialog.cancel();
	        }
	    });
		
		dialog.show();
	}

	/**
	 * Treats the system bar as movable only on non-square screens narrower than 600dp; it is
	 * reported at the bottom unless it can move and the screen is in landscape.
	 */
	public static boolean isSystemBarOnBottom(final Context context) {
		Resources res = context.getResources();
		Configuration cfg = res.getConfiguration();
		DisplayMetrics dm = res.getDisplayMetrics();
		boolean canMove = (dm.widthPixels != dm.heightPixels &&
				cfg.smallestScreenWidthDp < 600);
		return (!canMove || dm.widthPixels < dm.heightPixels);
	}
}
