/*
 * Builds and immediately shows a dialog where the user types or picks an audio file, can preview
 * it, and saves the trimmed text to App.config.slideshowBackgroundMusic. The hosting activity must
 * forward its activity results to maybeHandleActivityResult, so that a file chosen in the picker
 * (request code 10) is written into the text field. Confirm, Cancel, Clear and cancelling the
 * dialog each call dismissDlg, which closes the preview player before dismissing.
 */
package sk.quabevan.photoframe

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import sk.quabevan.photoframe.util.android.SimpleMusicPlayer
import sk.quabevan.photoframe.util.android.canBeHandled
import sk.quabevan.photoframe.util.android.horizontalLayout
import sk.quabevan.photoframe.util.android.imageButton2
import sk.quabevan.photoframe.util.closeQuietly

class SelectMusicDialog(val a: Activity) {
    /**
     * Shared by the play button and dismissDlg; it is closed when the dialog goes away.
     */
    val mediaPlayer: SimpleMusicPlayer = SimpleMusicPlayer()

    private val alertDialog: AlertDialog;

    init {
        alertDialog = a.alert("Background Music") {
            customView {
                verticalLayout {
                    horizontalPadding = dip(3)

                    textView("Please enter the local music file, or use the buttons below to browse. To disable the background music just remove all text from the text field, or press the Clear button")
                    // Assigned while the builder runs, before any click handler can read it.
                    file = editText {
                        setText(App.config.slideshowBackgroundMusic ?: "")
                        singleLine = true
                    }.lparams(width = matchParent, weight = 1.0f)

                    horizontalLayout {
                        view().lparams(width = matchParent, height = matchParent, weight = 1.0f)
                        imageButton2(R.drawable.ic_play_arrow_black_24dp) {
                            setOnClickListener {
                                // Previews whatever is typed without saving it to the config.
                                mediaPlayer.play(file.text.toString().trim())
                            }
                        }.lparams(dip(48), dip(48));
                        imageButton2(R.drawable.ic_more_horiz_black_24dp) {
                            setOnClickListener {
                                val intent = Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                                // When no app can handle the pick intent, a toast is shown instead
                                // of launching it.
                                if (!intent.canBeHandled) {
                                    App.toast("It seems that there is no music picker application installed on your phone. Please install Google Play Music and try again");
                                } else {
                                    // The request code 10 must match the check in
                                    // maybeHandleActivityResult.
                                    a.startActivityForResult(intent, 10)
                                }
                            }
                        }.lparams(dip(48), dip(48));
                    }.lparams(width = matchParent, height = wrapContent)
                }
            }
            positiveButton("Confirm") {
                App.config.slideshowBackgroundMusic = file.text.toString().trim();
                dismissDlg()
            }
            negativeButton("Cancel") {
                dismissDlg()
            }
            neutralPressed("Clear") {
                // Stores an empty string, the same value Confirm stores when the field is blank.
                App.config.slideshowBackgroundMusic = "";
                dismissDlg()
            }
            onCancelled{
                dismissDlg()
            }
        }.show() as AlertDialog;
    }

    /**
     * Returns true only when it consumed the result, so the caller can skip its own handling. For
     * request 10 with RESULT_OK, the field gets the resolved file path, or the raw URI string when
     * no path is found, or "?" when the intent has no URI.
     */
    fun maybeHandleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == 10 && resultCode == Activity.RESULT_OK && data != null) {
            val realPath = if (data.data != null) getRealPathFromURI(a, data.data!!) else null
            file.setText(realPath ?: data.data?.toString() ?: "?")
            return true;
        }
        return false
    }

    fun dismissDlg(): Unit {
        mediaPlayer.closeQuietly();
        alertDialog.dismiss();
    }

    /**
     * Returns null when the query returns no cursor or no rows; the cursor is closed by use.
     */
    private fun getRealPathFromURI(context: Context, contentUri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context.contentResolver.query(contentUri, proj, null, null, null)
        return cursor?.use {
            val column_index = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            if (!it.moveToFirst()) null else it.getString(column_index)
        }
    }

    /**
     * Declared lateinit because the builder in init sets it.
     */
    lateinit var file: EditText;
}
