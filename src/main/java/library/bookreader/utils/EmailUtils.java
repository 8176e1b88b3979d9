package library.bookreader.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lanteria.eduapp.LanteriaApp;

import java.util.List;

/**
 * Class used to initialise a custom intent chooser for all email apps installed
 * on a users device
 *
 */
public class EmailUtils {

	/**
	 * Opens a chooser with a prefilled feedback mail for the first email app
	 * whose package or activity name contains the given type.
	 * 
	 * @param context
	 * @param emailAddress
	 * @param type
	 */
	@SuppressWarnings("deprecation")
	public static void initShareIntent(Context context, String emailAddress,
			String type) {
		boolean found = false;
		// POPULATE THE PREDEFINED FIELDS
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the query below to apps that handle email.
		share.setType("message/rfc822");

		List<ResolveInfo> resInfo = context.getPackageManager()
				.queryIntentActivities(share, 0);

		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {

				// Package and activity names are lowercased before matching, so type must be
				// lowercase to match. The first matching app wins.
				if (info.activityInfo.packageName.toLowerCase().contains(type)
						|| info.activityInfo.name.toLowerCase().contains(type)) {
					StringBuilder builder = new StringBuilder();
					builder.append("\n");
					builder.append("\n");
					builder.append("\n");
					builder.append("\n");
					builder.append("-----------------------------------");
					builder.append("\n");
					builder.append("\n");
					builder.append("Support Information");
					builder.append("\n");
					builder.append("Device Type: "
							+ LanteriaApp.getPhoneModel());
					builder.append("\n");
					builder.append("Android Version: "
							+ LanteriaApp.getAndroidVersion());
					builder.append("\n");
					builder.append("Device Language: "
							+ LanteriaApp.getDeviceLanguage());
					builder.append("\n");
					builder.append("App-Version:");
					builder.append("\n");
                    builder.append("Application ID:");
                    builder.append("\n");
                    builder.append("\n");
					builder.append("Send from my phone");

					share.putExtra(Intent.EXTRA_TEXT, builder.toString());
					share.putExtra(
							android.content.Intent.EXTRA_EMAIL,
							new String[] { emailAddress });

					share.putExtra(Intent.EXTRA_SUBJECT,
							"Please send us your Feedback");
					// This pins the intent to the matched app, so the chooser offers only that
					// target.
					share.setPackage(info.activityInfo.packageName);
					found = true;
					break;
				}
			}
			// Nothing is shown when no app matches. Nothing is shown either when no email app is
			// installed at all.
			if (!found) {
				return;
			}

			context.startActivity(Intent.createChooser(share,
					"Choose an Email client"));
		}
	}
}
