package com.lanvivik.pcrew.ToDo;

import android.app.Activity;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.PCREWBaseActivity;
import com.lanvivik.pcrew.Models.ToDo;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Calendar;

public class ToDoActivity extends PCREWBaseActivity implements PCREWApp.PCREWChangesListener {

    private TextView noItemsDescription;
    private ListView toDoListView;
    private ToDoListAdapter toDoListAdapter = null;
    private PCREWApp pcrew = PCREWApp.getInstance();

    /**
     * A row tap asks Firebase to store the opposite of the item's done flag. Nothing in the view
     * is changed here; rows show the new state only once the adapter is refreshed or rebuilt.
     */
    ToDoListAdapter.OnItemClickListener toDoListClickListener = new ToDoListAdapter.OnItemClickListener() {
        @Override
        public void onItemClicked(ToDo td) {

            pcrew.log("Selected " + td.getTitle());

            Firebase.markToDo(td, !td.getDone());
        }
    };

    /**
     * A delete tap opens a warning dialog. Confirming deletes the item and turns that same dialog
     * into a success message whose only button, OK, closes it.
     */
    ToDoListAdapter.OnItemCanceledListener toDoListCancelListener = new ToDoListAdapter.OnItemCanceledListener() {
        @Override
        public void onItemCanceled(final ToDo item) {

            pcrew.log("Canceled " + item.getTitle());

            SweetAlertDialog deleteDialog = new SweetAlertDialog(ToDoActivity.this, SweetAlertDialog.WARNING_TYPE);
            deleteDialog.setTitleText(getString(R.string.delete_item))
                    .setContentText(getString(R.string.delete_item_detail))
                    .setConfirmText(getString(R.string.yes_delete))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {

                            // Without an item or a current trip nothing is deleted and the dialog
                            // just closes.
                            if (item != null && pcrew.getCurrentTrip() != null) {

                                Firebase.deleteToDo(item, pcrew.getCurrentTrip());

                                // The open dialog is reused: changeAlertType switches it to the
                                // success style and the cancel button is hidden, so OK is the only
                                // way on besides tapping outside.
                                sweetAlertDialog.setTitleText(getString(R.string.deleted))
                                        .setConfirmText(getString(R.string.OK))
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.cancel();
                                            }
                                        })
                                        .showCancelButton(false)
                                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

                                sweetAlertDialog.setCanceledOnTouchOutside(true);
                            } else {
                                sweetAlertDialog.cancel();
                            }
                        }
                    })
                    .show();
            // This is set after show; tapping outside the warning closes it without deleting.
            deleteDialog.setCanceledOnTouchOutside(true);
        }
    };
    MaterialEditText editText;
    Button addItemButton;
    ConstraintLayout background;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_to_do);

        super.setupToolbar(getString(R.string.ToDo), R.id.toolbar, R.id.toolbar_title);

        pcrew.registerListener(this);

        toDoListView = findViewById(R.id.toDoList);

        noItemsDescription = findViewById(R.id.no_items_tv);

        editText = findViewById(R.id.editText);

        background = findViewById(R.id.background);

        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(ToDoActivity.this);
            }
        });

        // The layout takes focus so the text field does not start focused, because the add
        // button's first tap checks editText.isFocused().
        background.requestFocus();
        // The adapter is created here, before onResume, which calls notifyDataSetChanged on it.
        reloadToDoList();

        addItemButton = findViewById(R.id.add_item_button);

        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button works in two steps: a tap on an unfocused field only focuses it, and
                // a tap while focused submits the text. Clearing focus afterwards returns the
                // button to its first step.
                if (editText.isFocused()) {
                    handle(editText.getText().toString());
                    editText.clearFocus();
                    editText.setText("");
                    hideKeyboard(ToDoActivity.this);
                } else {
                    editText.requestFocus();
                }
            }
        });


        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int keyCode, KeyEvent event) {

                String query = view.getText().toString();

                // The second parameter carries the editor action id despite its name. Only the
                // done action submits, and returning false leaves the default handling in place.
                if (keyCode == EditorInfo.IME_ACTION_DONE) {
                    handle(query);
                    editText.clearFocus();
                    editText.setText("");
                    hideKeyboard(ToDoActivity.this);
                }
                return false;
            }
        });
    }

    private void handle(String query) {

        // Null or empty text is ignored. The text is not trimmed, so a title of only spaces passes
        // this check.
        if (query != null && !query.isEmpty()) {
            addThingToDo(query);
        }
    }

    private void addThingToDo(String title) {

        Firebase.logEvent(ToDoActivity.this, Firebase.Analytics.addingToDoevent, pcrew.getCurrentTrip());

        // progress is inherited from the base class. The dialog is not cancelable, so it stays
        // until an upload callback cancels it on success or on failure.
        progress = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progress.setTitleText(getString(R.string.uploading)).show();
        progress.setCancelable(false);

        // getCurrentUser() is dereferenced, so a user must be signed in. The creation time comes
        // from the device clock.
        ToDo toDo = new ToDo(title, pcrew.getCurrentUser().getUid(), Calendar.getInstance().getTime() );

        Firebase.uploadToDo(toDo, new Firebase.FirebaseStoreToDoListener() {
            @Override
            public void onStoreToDoSuccess(String storageKey) {
                // Success only closes the dialog and logs the key; the list on screen changes when
                // reloadToDoList runs.
                progress.cancel();
                PCREWApp.getInstance().log("Stored item with UID : " + storageKey);
            }

            @Override
            public void onStoreToDoFailed(Exception exception) {
                progress.cancel();
                Toast.makeText(getApplicationContext(), "Error storing the item : " + exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void hideKeyboard(Activity activity) {
        // The decor view's window token is used, so the keyboard hides whichever view in the
        // window holds focus.
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        toDoListAdapter.notifyDataSetChanged();
    }

    private void reloadToDoList() {

        // Each reload builds a new adapter over pcrew's list, and the adapter's constructor sorts
        // that list in place. Both listeners are set again because the new adapter starts without
        // them.
        toDoListAdapter = new ToDoListAdapter(ToDoActivity.this, R.layout.to_do_row, pcrew.getToDoList());
        toDoListView.setAdapter(toDoListAdapter);

        toDoListAdapter.setOnItemClickListener(toDoListClickListener);
        toDoListAdapter.setOnItemCanceledListener(toDoListCancelListener);

        // INVISIBLE hides the empty-list text but keeps its space in the layout.
        if (toDoListAdapter.getCount() > 0) {
            noItemsDescription.setVisibility(View.INVISIBLE);
        } else {
            noItemsDescription.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes the screen, and the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void PCREWTripsUpdated() {

    }

    @Override
    public void PCREWCrewUpdated() {

    }

    @Override
    public void PCREWPinsUpdated() {

    }

    @Override
    public void PCREWCurrentTripSet() {

    }

    @Override
    public void PCREWCurrentUserSignedIn() {

    }

    @Override
    public void PCREWCurrentUserSignedOut() {

    }

    @Override
    public void PCREWBillsUpdated() {

    }

    @Override
    public void PCREWSomeUserChanged(User u) {

    }

    /**
     * Called by PCREWApp when the to-do data changes. Rebuilding the adapter also updates the
     * empty-list text.
     */
    @Override
    public void toDoListUpdated() {

        reloadToDoList();

    }
}
