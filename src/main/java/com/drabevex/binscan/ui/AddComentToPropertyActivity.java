/*
 * Loads a property by the id in the propertyId extra and asks the user to confirm adding a
 * comment. It then lists every comment category by description. Picking one saves a
 * PropertyComment through BinService and closes the activity. On a save error, a snackbar offers
 * the exception message in a dialog, and the activity stays open. If the property is not found, no
 * dialog is shown at all.
 */
package com.drabevex.binscan.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.drabevex.binscan.R;
import com.drabevex.binscan.db.DatabaseHelper;
import com.drabevex.binscan.entity.Property;
import com.drabevex.binscan.entity.PropertyComment;
import com.drabevex.binscan.helper.DateHelper;
import com.drabevex.binscan.service.BinService;
import com.ellevio.lib.diagnostics.ATLog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class AddComentToPropertyActivity extends AppCompatActivity {
    /**
     * Acquired lazily by getHelper and released in onDestroy. BinService later reads this field
     * directly, so it must already be set by then.
     */
    private DatabaseHelper databaseHelper;
    private Property property;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_coment_to_property);
        Bundle extras = getIntent().getExtras();
        // getLong yields 0 when the key is absent. The value is boxed to Long for queryForId.
        Long propertyId = extras.getLong("propertyId");
        try {
            // queryForId returns null when no row has the id. On SQLException the trace is printed
            // and property stays null, so the dialog below is skipped.
            property = getHelper().getPropertyDao().queryForId(propertyId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if(property != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // Descriptions are listed in enum declaration order, so a clicked index maps back
            // through the description text.
            final String reasons[] = getDescriptionArray(PropertyComment.Category.values());
            // Returns the helper already acquired above, so databaseHelper is set before the save
            // handler reads it.
            getHelper();
            // Cancelable is true, so pressing back closes this dialog without finishing the
            // activity, unlike the Cancel button.
            alert.setTitle("Add comment").setMessage("Comment for property:"+property.getFullText()).setCancelable(true)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    new AlertDialog.Builder(AddComentToPropertyActivity.this)
                                            .setTitle("Comment for property")
                                            .setItems(reasons,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int item) {

                                                            // A description that maps to no category gives null.
                                                            // The list dialog then just closes, and nothing is
                                                            // saved.
                                                            final PropertyComment.Category category = PropertyComment.Category.getCategoryByDescription(reasons[item]);
                                                            if (category != null) {
                                                                try {
                                                                    PropertyComment propertyComment = new PropertyComment();
                                                                    // Every category gets this same status. Only the
                                                                    // description text differs between categories.
                                                                    propertyComment.setStatus(PropertyComment.STATUS_BIN_DISASSOCIATED);
                                                                    propertyComment.setTimestamp(DateHelper.getUtcDate());
                                                                    propertyComment.setDescription(category.getDescription());
                                                                    // A new service is built per save over the
                                                                    // activity's helper. addComment attaches the
                                                                    // property and sets the updated flag.
                                                                    BinService bs = new BinService(databaseHelper);
                                                                    bs.addComment(property, propertyComment);
                                                                    // Reached only after create returns normally. Any
                                                                    // exception skips the finish and goes to the
                                                                    // handler.
                                                                    AddComentToPropertyActivity.this.finish();
                                                                }catch (Exception e) {
                                                                    // An indefinite snackbar stays visible until the
                                                                    // user taps More, which shows the details and
                                                                    // dismisses it.
                                                                    final Snackbar snackbar = Snackbar.make(getWindow().getDecorView().getRootView(), "Error adding comment", Snackbar.LENGTH_INDEFINITE);
                                                                    snackbar.setAction("More", new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            AlertDialog.Builder alert = new AlertDialog.Builder(AddComentToPropertyActivity.this).
                                                                                    setTitle("Error adding comment").setMessage(e.getMessage()).setCancelable(false).
                                                                                    setPositiveButton(android.R.string.yes,
                                                                                            new DialogInterface.OnClickListener() {

                                                                                                // Has no action of its own. Pressing the button
                                                                                                // closes the dialog.
                                                                                                @Override
                                                                                                public void onClick(DialogInterface dialog, int which) {

                                                                                                }
                                                                                            })
                                                                                    .setIcon(android.R.drawable.ic_dialog_alert);
                                                                            alert.show();

                                                                            snackbar.dismiss();
                                                                        }
                                                                    });
                                                                    // The activity stays open to show the failed save.
                                                                    snackbar.show();
                                                                }
                                                            }
                                                        }
                                                    })
                                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                                }
                            })

                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel on the confirmation dialog closes the whole activity.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AddComentToPropertyActivity.this.finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }

    }

    /**
     * Returns the descriptions in the same order and length as items, so array index i matches
     * items[i].
     */
    private String[] getDescriptionArray(PropertyComment.Category[] items) {
        String result[] = new String[items.length];
        for(int i=0; i < items.length; i++) {
            result[i] = items[i].getDescription();
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        ATLog.d("BinInfoActivity", "+++ onDestroy");

        // Free resource
        if (databaseHelper != null) {
            // Runs only when a helper was acquired, pairing each getHelper acquisition with one
            // release.
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }

        super.onDestroy();
    }

    private DatabaseHelper getHelper() {
        // Acquired on first call and then reused. onDestroy resets the field to null after
        // releasing it.
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }
}
