/*
 * Resolves this package's launcher activity by querying the package manager for MAIN/LAUNCHER
 * intents, builds it by reflection, and runs it through setup: create, start, resume. It then
 * walks the content view tree depth first and prints one line per view, indenting two more spaces
 * at each level.
 */
package pack.objectrecognition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README), not a test: takes the launcher activity from the packaged manifest as a
 * phone's launcher would, starts and resumes it, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Takes the first match. With no launcher activity in the manifest, get(0) throws and the
		// run fails.
		ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
		// Makes the intent explicit, so the activity sees the same intent that a launcher would
		// send.
		main.setClassName(context, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		System.out.println("Screen of " + launcher.activityInfo.name + ", title \"" + activity.getTitle() + "\":");
		// android.R.id.content is the frame that holds the activity's own layout.
		print(activity.findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent + view.getClass().getSimpleName());
		// Views without an id are printed by class name only.
		if (view.getId() != View.NO_ID)
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		if (view.getVisibility() != View.VISIBLE)
			line.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
		line.append(view.isEnabled() ? " enabled" : " disabled");
		// Buttons are TextViews too, so their labels are printed this way.
		if (view instanceof TextView)
			line.append(" text \"").append(((TextView) view).getText()).append('"');
		if (view.getContentDescription() != null)
			line.append(" \"").append(view.getContentDescription()).append('"');
		if (view instanceof ImageView) {
			Drawable image = ((ImageView) view).getDrawable();
			line.append(image == null ? " no image" : " image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
		}
		System.out.println(line);
		// Children are printed in layout order, one level deeper each.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
