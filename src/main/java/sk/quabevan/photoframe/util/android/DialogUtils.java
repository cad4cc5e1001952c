/*
 * Builds AlertDialogs for one Activity (yes/no, error, plain info, show-once info,
 * username/password entry, single-string edit) and shows them. Each builder goes through
 * killIfPossible to killOnActivityDestroy, which creates the dialog, registers it with a headless
 * DialogKillerFragment and shows it, so the dialogs are dismissed when that fragment is destroyed.
 * Show-once state lives in the "autils" shared preferences under keys "infoonce" + id, and
 * clearInfoOccurency deletes those keys so every such info shows again.
 */
package sk.quabevan.photoframe.util.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.photoframe.R;
import sk.quabevan.photoframe.util.Check;
import sk.quabevan.photoframe.util.MiscUtils;

public final class DialogUtils {

	private final Activity activity;

	/**
	 * Headless fragment, looked up by tag in the activity's fragment manager, that collects
	 * registered dialogs and dismisses each of them in onDestroy.
	 */
	public static class DialogKillerFragment extends Fragment {
		private static final Logger log = LoggerFactory.getLogger(DialogKillerFragment.class);
		private final List<Dialog> dialogs = new ArrayList<Dialog>();

		public static <T extends Dialog> T register(Activity activity, T dialog) {
			Check.requireNotNull(dialog);
			// Reusing the tagged fragment lets later registrations on the same activity share one
			// dialog list.
			DialogKillerFragment fragment = (DialogKillerFragment) activity.getFragmentManager().findFragmentByTag(
					"dialog_killer_fragment");
			// For a destroyed activity no fragment is added, so the dialog is returned
			// unregistered and nothing will dismiss it.
			if (fragment == null && !ViewsKt.isDestroyedCompat(activity)) {
				fragment = new DialogKillerFragment();
				// commitAllowingStateLoss avoids the IllegalStateException that commit throws once
				// the activity's state has been saved.
				activity.getFragmentManager().beginTransaction().add(fragment, "dialog_killer_fragment").commitAllowingStateLoss();
			}
			if (fragment != null) {
				fragment.dialogs.add(dialog);
			}
			return dialog;
		}

		@Override
		public void onDestroy() {
			// Entries are never removed when a dialog is closed by the user, so the list keeps
			// every registered dialog until destruction.
			for (Dialog dialog : dialogs) {
				dialog.dismiss();
			}
			log.info("Destroyed " + dialogs.size() + " dialog(s)");
			dialogs.clear();

			super.onDestroy();
		}

	}

	public interface OnValueSubmit {
		void submit(String value);
	}

	private static final String SHAREDPREFS_NAME = "autils";

	public static <T extends Dialog> T killOnActivityDestroy(Activity activity, T dialog) {
		return DialogKillerFragment.register(activity, dialog);
	}

	/**
	 * Creates, registers and shows in one step, so dialogs built here are already visible when
	 * returned.
	 */
	public static Dialog killOnActivityDestroy(Activity activity, AlertDialog.Builder dialog) {
		Check.requireNotNull(dialog);
		final AlertDialog dialogInstance = killOnActivityDestroy(activity, dialog.create());
		dialogInstance.show();
		return dialogInstance;
	}

	public DialogUtils(Activity activity) {
		super();
		this.activity = Check.requireNotNull(activity);
	}

	public AlertDialog showYesNoDialog(String text, DialogInterface.OnClickListener onYesListener) {
		return showYesNoDialog(null, text, onYesListener);
	}

	public AlertDialog showYesNoDialog(String title, String text, DialogInterface.OnClickListener onYesListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		if (!MiscUtils.isBlank(title)) {
			alertDialogBuilder.setTitle(title);
		}
		alertDialogBuilder.setMessage(text);
		alertDialogBuilder.setPositiveButton(android.R.string.yes, onYesListener);
		alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The cast holds because the builder overload returns the AlertDialog made by
		// builder.create().
		return (AlertDialog) killIfPossible(alertDialogBuilder);
	}

	private Dialog killIfPossible(AlertDialog.Builder alertDialogBuilder) {
		return killOnActivityDestroy(activity, alertDialogBuilder);
	}

	/**
	 * Overload for a dialog that is already built: registers it first, then shows it.
	 */
	private void killIfPossible(Dialog dialog) {
		killOnActivityDestroy(activity, dialog);
		dialog.show();
	}

	public void showErrorDialog(String text) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setMessage(text);
		alertDialogBuilder.setTitle("Error");
		killIfPossible(alertDialogBuilder);
	}

	/**
	 * 
	 * @param titleResId
	 *            -1 - no title
	 */
	public void showInfoOnce(String id, int titleResId, int textResId) {
		// A title of -1 becomes null, and showInfoDialog then shows no title.
		showInfoOnce(id, titleResId == -1 ? null : activity.getString(titleResId), activity.getString(textResId));
	}

	public void clearInfoOccurency() {
		SharedPreferences sp = getSharedPreferences();
		// Iterates over a copy of the keys, so the removals made through the editor do not affect
		// the loop.
		Set<String> allKeys = new HashSet<String>(sp.getAll().keySet());
		SharedPreferences.Editor edit = sp.edit();
		for (String key : allKeys) {
			if (key.startsWith("infoonce")) {
				edit.remove(key);
			}
		}

		edit.commit();
	}

	private SharedPreferences getSharedPreferences() {
		// Mode 0 is Context.MODE_PRIVATE.
		return (activity.getApplication()).getSharedPreferences(SHAREDPREFS_NAME, 0);
	}

	/**
	 * @return true if info has been displayed
	 */
	public boolean showInfoOnce(String id, String title, String text) {
		SharedPreferences sp = getSharedPreferences();
		// Only presence matters; the stored value is an empty string. For id "welcome" the key is
		// "infooncewelcome": the first call writes it, shows the dialog and returns true, and
		// later calls return false until clearInfoOccurency runs.
		if (sp.getString("infoonce" + id, null) == null) {
			sp.edit().putString("infoonce" + id, "").commit();
			showInfoDialog(title, text);
			return true;
		}
		return false;
	}

	public Dialog showInfoDialog(String title, String text) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setMessage(text);
		// Only null skips the title here, whereas the yes/no dialog also skips blank titles.
		if (title != null) {
			alertDialogBuilder.setTitle(title);
		}
		return killIfPossible(alertDialogBuilder);
	}

	public interface OnUsernamePasswordListener {
		void onOk(String username, String password);
	}

	public void showUsernamePasswordDialog(final String title, final String text,
			final OnUsernamePasswordListener yesListener, String hintUsername,
			String hintPassword) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		if (!MiscUtils.isBlank(title)) {
			alertDialogBuilder.setTitle(title);
		}
		alertDialogBuilder.setMessage(text);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.util_dialog_usernamepassword, null, false);
		alertDialogBuilder.setView(layout);

		// The hints are put in as real text, so they come back in onOk unless the user edits them.
		final TextView usernameView = layout.findViewById(R.id.username);
		final TextView passwordView = layout.findViewById(R.id.password);
		if (hintUsername != null) {
			usernameView.setText(hintUsername);
		}
		if (hintPassword != null) {
			passwordView.setText(hintPassword);
		}

		alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Values are passed untrimmed, unlike showStringEditDialog.
				yesListener.onOk(usernameView.getText().toString(), passwordView.getText().toString());
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = killIfPossible(alertDialogBuilder);
		// The buttons are looked up after killIfPossible has shown the dialog, because an
		// AlertDialog creates its button views only when shown.
		if (ViewsKt.isTV(dialog.getContext())) {
			// swap cancel & ok
			Button positiveButton = dialog.findViewById(android.R.id.button1);
			Button negativeButton = dialog.findViewById(android.R.id.button2);

			ViewGroup parent = (ViewGroup) positiveButton.getParent();
			int positiveIdx = parent.indexOfChild(positiveButton);
			int negativeIdx = parent.indexOfChild(negativeButton);
			// Swaps only when positive comes after negative. Children [neg, x, pos] (neg=0,
			// pos=2): after both removals [x], adding pos at 0 gives [pos, x], and adding neg at 2
			// gives [pos, x, neg].
			if (positiveIdx > negativeIdx) {
				parent.removeView(positiveButton);
				parent.removeView(negativeButton);
				parent.addView(positiveButton, negativeIdx);
				parent.addView(negativeButton, positiveIdx);
			}
		}
	}

	public AlertDialog showStringEditDialog(final String title, final String text, String hint,
			final OnValueSubmit onValueSubmit) {
		sk.quabevan.aedict.util.Check.requireNotNull(onValueSubmit);
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		final EditText input = new EditText(activity);
		if (hint != null) {
			input.setText(hint);
			// Puts the cursor at the end of the prefilled text.
			input.setSelection(hint.length(), hint.length());
		}
		alert.setView(input);
		if (title != null) {
			alert.setTitle(title);
		}
		if (text != null) {
			alert.setMessage(text);
		}

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Input "  abc " is submitted as "abc".
				String value = input.getText().toString().trim();
				onValueSubmit.submit(value);
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		Dialog dialog = killIfPossible(alert);
		// Touching outside cancels the dialog without calling onValueSubmit.
		dialog.setCanceledOnTouchOutside(true);
		return ((AlertDialog) dialog);
	}

}
