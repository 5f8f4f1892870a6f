/*
 * Lists saved GSTIN lookups read through the helper from GstUtils. Each entry can be viewed,
 * copied field by field, shared, reported or deleted, and the whole history can be cleared.
 * onCreate installs an empty ResultsAdapter and starts HistoryLoadTask, whose onPostExecute passes
 * the loaded records to showResults. Deletes and clears run in ProgressBackgroundTask subclasses,
 * and their callbacks change the adapter's list and the empty view only when the helper call
 * returned null or a successful TaskResult. The adapter's list is the only in-memory copy, so each
 * change to it is paired with the matching RecyclerView notification.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.AppDialog;
import unnamed.BackgroundTask;
import unnamed.DialogButton;
import unnamed.GstUtils;
import unnamed.GstinDetails;
import unnamed.ProgressBackgroundTask;
import unnamed.TaskResult;

public class HistoryActivity extends AppCompatActivity {

    /**
     * These views are also used by ResultsAdapter, the delete callbacks and HistoryLoadTask, so
     * they must be set in onCreate before any of them runs.
     */
    private RecyclerView recyclerView;
    private ResultsAdapter adapter;
    private View progressView, emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        progressView = findViewById(R.id.history_progress);
        emptyView = findViewById(R.id.history_empty);
        recyclerView = findViewById(R.id.history_list);
        recyclerView.setFocusable(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(HistoryActivity.this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setNestedScrollingEnabled(false);
        // The list starts empty so the screen can show before loading finishes; showResults fills
        // it later.
        adapter = new ResultsAdapter(new ArrayList<GstinDetails>());
        recyclerView.setAdapter(adapter);

        // configure toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.history));
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null here because setSupportActionBar was called on the
        // line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The task's constructor shows progressView and hides emptyView, so it must start after
        // both views are looked up above.
        new HistoryLoadTask(this).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being added twice if the menu is built again.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_history, menu);

        // The rate entry is hidden once the app counts as rated, and the null check covers a menu
        // that has no such item.
        if (GstUtils.isAppRated(getApplicationContext())) {
            MenuItem menuItem = menu.findItem(R.id.action_rate);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear_history) {
            // With an empty list, clear-history shows no dialog and does nothing.
            if (adapter.getItemCount() > 0) {
                new AppDialog.Builder(this)
                        .title(getString(R.string.delete_confirm))
                        .content(getString(R.string.delete_confirm_message))
                        .positiveText(getString(R.string.yes))
                        .negativeText(getString(R.string.no))
                        .onPositive(new AppDialog.ButtonCallback() {

                            @Override
                            public void onClick(AppDialog dialog, DialogButton which) {

                                // The clear runs through ProgressBackgroundTask; any Throwable
                                // from clearAll becomes a failed TaskResult that carries the
                                // exception message.
                                new ProgressBackgroundTask(HistoryActivity.this, getString(R.string.dialog_title_working), getString(R.string.dialog_message_working)) {

                                    public TaskResult runInBackground(Void... params) {
                                        try {
                                            GstUtils.getHelper(getApplicationContext()).clearAll();
                                        } catch (Throwable e) {
                                            return new TaskResult(false, e.getMessage());
                                        }

                                        // Null stands for success here, and onTaskFinished treats
                                        // it the same as a successful result.
                                        return null;
                                    }

                                    @Override
                                    public void onTaskFinished(TaskResult result) {
                                        // The base class handles the result first, then the list
                                        // is emptied on success or the error is shown in a
                                        // Snackbar.
                                        super.onTaskFinished(result);
                                        if (result == null || result.isSuccess()) {
                                            // clearItems also makes the empty view visible, so no
                                            // separate check is needed here.
                                            adapter.clearItems();
                                        } else {
                                            Snackbar.make(
                                                    recyclerView, result.getMessage(), Snackbar.LENGTH_LONG
                                            ).show();
                                        }
                                    }

                                    // These two overrides connect the untyped doInBackground and
                                    // onPostExecute hooks to the typed runInBackground and
                                    // onTaskFinished.
                                    @Override
                                    public Object doInBackground(Object[] params) {
                                        return runInBackground((Void[]) params);
                                    }

                                    @Override
                                    public void onPostExecute(Object result) {
                                        onTaskFinished((TaskResult) result);
                                    }
                                }.start();

                            }
                        }).show();
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves the same as the back button.
            onBackPressed();
        }

        // True is returned for every item, including ones not handled above, so the framework does
        // no further handling of them.
        return true;
    }

    /**
     * Replaces the whole list with results and sets the empty view to match. clearItems first
     * shows the empty view; if results is null or empty, addItems adds nothing and the count stays
     * 0, so the empty view stays visible. With three results the count is 3 and the view is hidden
     * again.
     */
    public void showResults(List<GstinDetails> results) {
        progressView.setVisibility(View.GONE);

        adapter.clearItems();
        adapter.addItems(results);

        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * text is the field's label for the toast; what gets copied is read from view when the copy
     * item is chosen.
     */
    private void setCopyOnClick(final String text, TextView view) {
        view.setOnClickListener(new CopyClickListener(this, view, text));
    }

    /**
     * Inflates the details layout, fills its nine fields from details with "-" passed as the
     * fallback to firstNonEmpty, and makes each field copyable on tap. It then shows a
     * non-cancelable dialog whose buttons close it, share the details, or open an email report.
     */
    private void showDetailsDialog(final GstinDetails details) {
        final View customView = getLayoutInflater().inflate(R.layout.gst_details, null);

        final TextView gstinView = customView.findViewById(R.id.dialog_gst_number);
        final TextView tradeNameView = customView.findViewById(R.id.dialog_trade_name);
        final TextView legalNameView = customView.findViewById(R.id.dialog_legal_name);
        final TextView registrationDateView = customView.findViewById(R.id.dialog_registration_date);
        final TextView gstinStatusView = customView.findViewById(R.id.dialog_gstin_status);
        final TextView organizationTypeView = customView.findViewById(R.id.dialog_org_type);
        final TextView stateJurisdictionView = customView.findViewById(R.id.dialog_state_jurisdiction);
        final TextView addressView = customView.findViewById(R.id.dialog_address);
        final TextView lastUpdateView = customView.findViewById(R.id.dialog_last_update);

        gstinView.setText(GstUtils.firstNonEmpty(details.getGstin(), "-"));
        tradeNameView.setText(GstUtils.firstNonEmpty(details.getTradeName(), "-"));
        legalNameView.setText(GstUtils.firstNonEmpty(details.getLegalName(), "-"));
        registrationDateView.setText(GstUtils.firstNonEmpty(details.getRegDate(), "-"));
        gstinStatusView.setText(GstUtils.firstNonEmpty(details.getRegStatus(), "-"));
        organizationTypeView.setText(GstUtils.firstNonEmpty(details.getType(), "-"));
        stateJurisdictionView.setText(GstUtils.firstNonEmpty(details.getStateJurisdiction(), "-"));
        addressView.setText(GstUtils.firstNonEmpty(details.getAddress(), "-"));
        lastUpdateView.setText(GstUtils.firstNonEmpty(details.getLastUpdated(), "-"));

        // Each label names the field in the "copied" toast and must stay paired with the view that
        // shows that field.
        setCopyOnClick(getString(R.string.label_gst_number), gstinView);
        setCopyOnClick(getString(R.string.label_trade_name), tradeNameView);
        setCopyOnClick(getString(R.string.label_legal_name), legalNameView);
        setCopyOnClick(getString(R.string.label_registration_date), registrationDateView);
        setCopyOnClick(getString(R.string.label_gstin_status), gstinStatusView);
        setCopyOnClick(getString(R.string.label_organization_type), organizationTypeView);
        setCopyOnClick(getString(R.string.label_state_jurisdiction), stateJurisdictionView);
        setCopyOnClick(getString(R.string.label_address), addressView);
        setCopyOnClick(getString(R.string.label_last_updated), lastUpdateView);

        new AppDialog.Builder(HistoryActivity.this)
                .cancelable(false)
                .customView(customView, false)
                .positiveText(getString(R.string.ok))
                .neutralText(getString(R.string.share))
                .negativeText(getString(R.string.report_fraud))
                .onPositive(new AppDialog.ButtonCallback() {
                    @Override
                    public void onClick(AppDialog dialog, DialogButton which) {
                        // do nothing
                    }
                })
                .onNeutral(new AppDialog.ButtonCallback() {
                    @Override
                    public void onClick(AppDialog dialog, DialogButton which) {
                        // The subject is built from the GSTIN, the body from toShareText, and the
                        // last argument is the chooser title.
                        GstUtils.shareText(
                                HistoryActivity.this,
                                String.format("GSTIN: %s details", details.getGstin()),
                                details.toShareText(HistoryActivity.this.getApplicationContext()),
                                "Share GSTIN details"
                        );
                    }
                })
                .onNegative(new AppDialog.ButtonCallback() {
                    @Override
                    public void onClick(AppDialog dialog, DialogButton which) {
                        // The report email has the GSTIN in its subject and an empty body.
                        GstUtils.sendHtmlEmail(
                                HistoryActivity.this,
                                "add-dgcei@nic.in",
                                "Possible GST fraud: " + details.getGstin(),
                                "", "Send email"
                        );
                    }
                })
                .show();
    }

    /**
     * Uses the raw RecyclerView.Adapter type, so onBindViewHolder must cast each holder to
     * ResultViewHolder, which onCreateViewHolder always returns.
     */
    class ResultsAdapter extends RecyclerView.Adapter {

        private final List<GstinDetails> items;

        ResultsAdapter(List<GstinDetails> items) {
            this.items = items;
        }

        /**
         * Appends to the end and notifies only the new range. With 3 rows already shown and 2
         * added, pos is 3 and rows 3 and 4 are reported inserted. Null or empty input changes
         * nothing. The empty view is not changed here; showResults sets it.
         */
        void addItems(Collection<GstinDetails> items) {
            if (items != null && items.size() > 0) {
                int pos = this.items.size();
                this.items.addAll(items);
                notifyItemRangeInserted(pos, items.size());
            }
        }

        void clearItems() {
            // The count is read before clear() because notifyItemRangeRemoved needs the number of
            // rows that were there.
            int size = getItemCount();

            this.items.clear();
            notifyItemRangeRemoved(0, size);
            // The empty view is always shown after a clear, so anyone who adds items afterwards
            // must hide it again, as showResults does.
            HistoryActivity.this.emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = HistoryActivity.this.getLayoutInflater().inflate(R.layout.row_result, parent, false);
            return new ResultViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ResultViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The click listeners do not use position. They read getAdapterPosition when tapped,
         * because rows can shift after other rows are removed. NO_POSITION, meaning the holder is
         * no longer tied to a row, makes the tap do nothing.
         */
        void bindItem(final ResultViewHolder viewHolder, int position) {
            final GstinDetails item = items.get(position);

            viewHolder.titleView.setText(
                    item.getDisplayName(getApplicationContext())
            );
            viewHolder.subtitleView.setText(item.getGstin());

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        showDetailsDialog(items.get(viewHolder.getAdapterPosition()));
                    }
                }
            });

            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        PopupMenu popupMenu = new PopupMenu(HistoryActivity.this, view);
                        getMenuInflater().inflate(R.menu.menu_result_item_options, popupMenu.getMenu());

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // The position is read again when the menu item is chosen, because
                                // the row may have moved or gone since the menu was opened.
                                final int position = viewHolder.getAdapterPosition();

                                if (position != RecyclerView.NO_POSITION) {
                                    final GstinDetails details = items.get(position);
                                    if (menuItem.getItemId() == R.id.action_details) {
                                        showDetailsDialog(details);
                                    } else if (menuItem.getItemId() == R.id.action_remove) {
                                        // details and position are captured here. When the
                                        // background delete succeeds, the row at that position is
                                        // removed from the list and from the RecyclerView.
                                        new ProgressBackgroundTask(HistoryActivity.this, getString(R.string.dialog_title_working), getString(R.string.dialog_message_working)) {

                                            public TaskResult runInBackground(Void... params) {
                                                try {
                                                    GstUtils.getHelper(getApplicationContext()).delete(details);
                                                } catch (Throwable e) {
                                                    return new TaskResult(false, e.getMessage());
                                                }

                                                return null;
                                            }

                                            @Override
                                            public void onTaskFinished(TaskResult result) {
                                                super.onTaskFinished(result);
                                                if (result == null || result.isSuccess()) {
                                                    items.remove(position);
                                                    adapter.notifyItemRemoved(position);
                                                    // This path does not go through clearItems, so the
                                                    // empty view is set here from the count that
                                                    // remains.
                                                    if (adapter.getItemCount() == 0) {
                                                        emptyView.setVisibility(View.VISIBLE);
                                                    } else {
                                                        emptyView.setVisibility(View.GONE);
                                                    }
                                                } else {
                                                    Snackbar.make(
                                                            recyclerView, result.getMessage(), Snackbar.LENGTH_LONG
                                                    ).show();
                                                }
                                            }

                                            @Override
                                            public Object doInBackground(Object[] params) {
                                                return runInBackground((Void[]) params);
                                            }

                                            @Override
                                            public void onPostExecute(Object result) {
                                                onTaskFinished((TaskResult) result);
                                            }
                                        }.start();
                                    }
                                }


                                // True is returned even when the position was stale and nothing
                                // happened, so the menu click counts as handled.
                                return true;
                            }
                        });

                        popupMenu.show();
                    }
                }
            });
        }

        /**
         * The subtitle is looked up by the dialog_gst_number id inside row_result, not inside the
         * details layout.
         */
        class ResultViewHolder extends RecyclerView.ViewHolder {

            TextView titleView, subtitleView;
            View menuButton;

            ResultViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.title_view);
                subtitleView = view.findViewById(R.id.dialog_gst_number);
                menuButton = view.findViewById(R.id.menu_button);
            }

        }

    }

    /**
     * Loads every saved record in doInBackground and hands it to the activity in onPostExecute. It
     * is a static class that holds the activity only through a WeakReference, so it keeps no
     * strong reference to it. Every step checks that reference and skips its work if the activity
     * is gone.
     */
    static class HistoryLoadTask extends BackgroundTask {

        private WeakReference<HistoryActivity> activityRef;
        /**
         * Written in the background step and read in showLoadResult. It stays null if the activity
         * was gone or getAll threw, and showResults then shows the empty view.
         */
        private List<GstinDetails> loadedItems;

        HistoryLoadTask(HistoryActivity activity) {
            activityRef = new WeakReference<>(activity);
            activity.progressView.setVisibility(View.VISIBLE);
            activity.emptyView.setVisibility(View.GONE);
        }

        /**
         * Null means success, and a Throwable becomes a failed TaskResult with its message.
         */
        public TaskResult loadInBackground(Void... voids) {
            try {
                if (activityRef.get() != null) {
                    loadedItems = GstUtils.getHelper(activityRef.get()).getAll();
                }

                return null;
            } catch (Throwable e) {
                return new TaskResult(false, e.getMessage());
            }
        }

        public void showLoadResult(TaskResult result) {
            if (activityRef.get() != null) {
                // A failure shows a Snackbar, but showResults still runs so the progress view is
                // hidden either way.
                if (result != null && !result.isSuccess()) {
                    Snackbar.make(
                            activityRef.get().recyclerView, result.getMessage(), Snackbar.LENGTH_LONG
                    ).show();
                }

                activityRef.get().showResults(loadedItems);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            showLoadResult((TaskResult) result);
        }
    }
}
