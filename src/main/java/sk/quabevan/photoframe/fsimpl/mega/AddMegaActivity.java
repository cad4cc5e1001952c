/*
 * Collects a Mega account mail and password, lets the user pick between two client
 * implementations, and checks that the account works before saving it. Clicking connect stores the
 * client choice in the app config, builds and validates a StreamSource, then lists the root on a
 * background thread. The outcome comes back on the UI thread. Success appends the source to the
 * saved source list and closes the activity with RESULT_OK.
 */
package sk.quabevan.photoframe.fsimpl.mega;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.photoframe.App;
import sk.quabevan.photoframe.R;
import sk.quabevan.photoframe.fs.IFileSystem;
import sk.quabevan.photoframe.fs.IFileSystemKt;
import sk.quabevan.photoframe.stream.StreamSource;
import sk.quabevan.photoframe.util.MiscUtils;
import sk.quabevan.photoframe.util.android.DialogUtils;
import sk.quabevan.photoframe.util.android.ViewsKt;

public class AddMegaActivity extends AppCompatActivity {

    private static final Logger log = LoggerFactory.getLogger(AddMegaActivity.class);

    private EditText mail;
    private EditText password;
    private RadioGroup megaClient;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsimpl_mega_addmegaactivity);

        mail = findViewById(R.id.mail);
        password = findViewById(R.id.password);
        megaClient = findViewById(R.id.megaClient);
        // Preselects the radio button from the stored config flag, so the screen reopens with the
        // last chosen client.
        megaClient.check(App.getConfig().isMegaNativeFileSystem() ? R.id.megaClientOfficialNative : R.id.megaClientJava);

        final View connect = findViewById(R.id.connect);
        ViewsKt.hint(connect, "Verifies Mega connection");
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The choice is written to config before any input check, so it persists even when
                // the mail is blank or validation fails.
                App.getConfig().setMegaNativeFileSystem(megaClient.getCheckedRadioButtonId() == R.id.megaClientOfficialNative);
                String mailText = mail.getText().toString().trim();
                if (MiscUtils.isBlank(mailText)) {
                    new DialogUtils(AddMegaActivity.this).showErrorDialog("Mail cannot be empty");
                    return;
                }

                // The trimmed mail serves both as the source's name and as its username; the
                // password is trimmed too, so leading or trailing spaces are dropped.
                final StreamSource source = StreamSource.create(mailText, StreamSource.Type.Mega);
                source.username = mailText;
                source.password = password.getText().toString().trim();

                try {
                    // Any exception from validation stops here and its message is shown in a
                    // dialog; no connection is attempted.
                    source.validate();
                } catch (Exception e) {
                    new DialogUtils(AddMegaActivity.this).showErrorDialog(e.getMessage());
                    return;
                }

                testConnection(source);
            }
        });
    }

    private void testConnection(final StreamSource source) {
        final IFileSystem fs = source.newFileSystem(this, true, false, false);
        // Indeterminate progress dialog that stays up until the worker thread reports back.
        final ProgressDialog dialog = ProgressDialog.show(this, null, "Connecting to Mega, please wait", true);
        new Thread() {
            @Override
            public void run() {
                Throwable e = null;
                try {
                    // Listing the root (null path) is the connection test; the listing itself is
                    // discarded through the no-op callback.
                    fs.list(null, IFileSystemKt.NOOP);
                } catch (Throwable e1) {
                    log.error("Failed to connect to Mega", (e = e1));
                }
                // Copied into a final local because e is reassigned in the catch, and the
                // anonymous Runnable can only capture effectively final variables.
                final Throwable finalE = e;
                // Dismissing the dialog and showing results touch views, so they are posted to the
                // main thread.
                AddMegaActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        AddMegaActivity.this.onTestConnectionResult(finalE, source);
                    }
                });
            }
        }.start();
    }

    /**
     * A null throwable means the listing succeeded. On failure the activity stays open so the user
     * can correct the input and retry.
     */
    private void onTestConnectionResult(Throwable e, StreamSource source) {
        if (e == null) {
            StreamSource.SList list = StreamSource.SList.load(this);
            list.sources.add(source);
            list.save(this);
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            new DialogUtils(this).showErrorDialog("Failed to connect: " + e);
        }
    }

}
