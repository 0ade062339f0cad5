/*
 * Lets the user pick three different security questions, type an answer for each, and submit them.
 * The fetched questions go into one list that three QuestionAdapter instances share. The adapters
 * also share a SparseArray of current choices keyed by spinner view id, so each spinner hides what
 * the other two hold. The spinners stay disabled until all three have a choice, except after a
 * failed fetch, which enables them and makes pressing a spinner retry the fetch. Submitting runs
 * SecurityQuestionSubmitTask, and its result may open a verification-code dialog before the
 * outcome is shown.
 */
package com.hc.hctrader.module.preferences;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hc.hctrader.BaseBizActivity;
import com.hc.hctrader.module.custom.DialogHelper;
import com.lk.api.RemoteApiClient;
import com.lk.model.Identifier;
import com.lk.model.Response;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

public class SecurityQuestionActivity extends BaseBizActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener {

    /**
     * Package-visible so SecurityQuestionSubmitTask can read the chosen questions and typed
     * answers directly.
     */
    Spinner spinnerQuestion1, spinnerQuestion2, spinnerQuestion3;
    EditText editAnswer1, editAnswer2, editAnswer3;
    private View submitButton;
    private ImageView imageStatus1, imageStatus2, imageStatus3;
    private List<Identifier> questionList;
    /**
     * Current choice per spinner, keyed by the spinner's view id. All three adapters hold this
     * same map, so a put here changes what each one lists on its next rebuild.
     */
    private SparseArray<Identifier> selectedQuestions;
    /**
     * Set once a fetch succeeds, after which loadQuestions does nothing and touch retries stop.
     */
    private boolean questionsLoaded = false;

    /**
     * Static bridge that lets SecurityQuestionSubmitResult, a separate class in this package,
     * reach the private showSubmitResult.
     */
    static void deliverSubmitResult(SecurityQuestionActivity activity, Response<String> result) {
        activity.showSubmitResult(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_question);
        bindViews();
        setupAdapters();
    }

    @Override
    protected void initPage() {
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.actionbar_security_question);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.getCustomView().findViewById(R.id.back).setOnClickListener(this);
    }

    /**
     * Shares one text watcher across all three answers and seeds the choice map from the session.
     * Each spinner gets its own adapter over the shared list and map. The fetch then starts with
     * the spinners disabled.
     */
    private void setupAdapters() {

        AnswerTextWatcher watcher = new AnswerTextWatcher();
        editAnswer1.addTextChangedListener(watcher);
        editAnswer2.addTextChangedListener(watcher);
        editAnswer3.addTextChangedListener(watcher);

        questionList = new ArrayList<>();
        selectedQuestions = new SparseArray<>();
        // Preselect the questions the user has already set, keyed by spinner id
        int[] ids = appManager.checkSession(this).getSettings().getLevels();
        if (ids != null) {
            // The i-th stored id goes to the i-th spinner. These Identifiers carry only a
            // sequence, so adapters match them to fetched questions by sequence.
            int[] viewIds = new int[]{spinnerQuestion1.getId(), spinnerQuestion2.getId(), spinnerQuestion3.getId()};
            for (int i = 0; i < ids.length; i++) {
                selectedQuestions.put(viewIds[i], new Identifier().setSequence(ids[i]));
            }
        }
        spinnerQuestion1.setAdapter(new QuestionAdapter(spinnerQuestion1.getId(),
                questionList, selectedQuestions));
        spinnerQuestion2.setAdapter(new QuestionAdapter(spinnerQuestion2.getId(),
                questionList, selectedQuestions));
        spinnerQuestion3.setAdapter(new QuestionAdapter(spinnerQuestion3.getId(),
                questionList, selectedQuestions));
        spinnerQuestion1.setOnItemSelectedListener(this);
        spinnerQuestion2.setOnItemSelectedListener(this);
        spinnerQuestion3.setOnItemSelectedListener(this);
        // Until the fetch fills the list the adapters are empty; onItemSelected enables the
        // spinners once all three hold a choice.
        setSpinnersEnabled(false);

        loadQuestions();
    }

    private void bindViews() {
        spinnerQuestion1 = (Spinner) findViewById(R.id.sp_question1);
        spinnerQuestion2 = (Spinner) findViewById(R.id.sp_question2);
        spinnerQuestion3 = (Spinner) findViewById(R.id.sp_question3);
        editAnswer1 = (EditText) findViewById(R.id.et_question1);
        editAnswer2 = (EditText) findViewById(R.id.et_question2);
        editAnswer3 = (EditText) findViewById(R.id.et_question3);
        imageStatus1 = (ImageView) findViewById(R.id.iv_question1);
        imageStatus2 = (ImageView) findViewById(R.id.iv_question2);
        imageStatus3 = (ImageView) findViewById(R.id.iv_question3);

        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
    }

    private void setTouchListener(View.OnTouchListener listener) {
        spinnerQuestion1.setOnTouchListener(listener);
        spinnerQuestion2.setOnTouchListener(listener);
        spinnerQuestion3.setOnTouchListener(listener);

    }

    private void loadQuestions() {

        if (!questionsLoaded)
            appManager.execute(new Runnable() {
                @Override
                public void run() {

                    final Response<List<Identifier>> data = RemoteApiClient.getInstance().getSecurityQuestions();
                    if (data.isSuccess()) {
                        questionsLoaded = true;
                        setTouchListener(null);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The list is refilled in place rather than reassigned because
                                // every adapter keeps a reference to this same object.
                                questionList.clear();
                                questionList.addAll(data.getData());
                                refreshAdapters();
                            }
                        });
                    } else {
                        // Loading failed: touching a spinner retries
                        appManager.showMessage(data.getMessage());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Enabled spinners can be pressed, which is what fires onTouch and
                                // retries the fetch.
                                setSpinnersEnabled(true);
                                setTouchListener(SecurityQuestionActivity.this);
                            }
                        });
                    }

                }
            });
    }

    /**
     * Evaluates all three answers and sets every status icon on each call, whether it comes from
     * the watcher or from submit. The pattern .{1,} needs the whole text to be one or more
     * characters with no line terminator: "abc" passes, while "" and "a\nb" fail.
     */
    private boolean validateInputs() {
        boolean b1, b2, b3;
        b1 = editAnswer1.getText().toString().matches(".{1,}");
        imageStatus1.setImageResource(b1 ? R.drawable.ic_yes : R.drawable.ic_no);
        b2 = editAnswer2.getText().toString().matches(".{1,}");
        imageStatus2.setImageResource(b2 ? R.drawable.ic_yes : R.drawable.ic_no);
        b3 = editAnswer3.getText().toString().matches(".{1,}");
        imageStatus3.setImageResource(b3 ? R.drawable.ic_yes : R.drawable.ic_no);
        // An empty spinner returns null, so input stays invalid until questions have loaded.
        boolean allSelected = spinnerQuestion1.getSelectedItem() != null &&
                spinnerQuestion2.getSelectedItem() != null &&
                spinnerQuestion3.getSelectedItem() != null;
        return allSelected && b3 && b2 && b1;
    }

    /**
     * Records the spinner's new choice. When the sequence changed, it rebuilds all adapters and
     * selects index 0, where the rebuild puts this spinner's own choice. Example: with A to E
     * fetched and the spinners holding A, B and E, spinner 1 lists [A,C,D]. Picking C rebuilds it
     * as [C,A,D], and setSelection(0) keeps C. Spinner 2 becomes [B,A,D], losing C and gaining A.
     * The follow-up callback sees the same sequence and stops.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int parentId = parent.getId();
        Identifier pre = selectedQuestions.get(parentId);
        Identifier cur = (Identifier) parent.getSelectedItem();
        selectedQuestions.put(parentId, cur);
        if (pre == null || pre.getSequence() != cur.getSequence()) {
            refreshAdapters();
            parent.setSelection(0);
        }
        setSpinnersEnabled(selectedQuestions.size() == 3);
    }

    /**
     * Each call goes through the adapter's overridden notifyDataSetChanged, which rebuilds the
     * filtered list first.
     */
    private void refreshAdapters() {
        ((BaseAdapter) spinnerQuestion1.getAdapter()).notifyDataSetChanged();
        ((BaseAdapter) spinnerQuestion2.getAdapter()).notifyDataSetChanged();
        ((BaseAdapter) spinnerQuestion3.getAdapter()).notifyDataSetChanged();
    }

    private void setSpinnersEnabled(boolean b) {
        spinnerQuestion1.setEnabled(b);
        spinnerQuestion2.setEnabled(b);
        spinnerQuestion3.setEnabled(b);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Installed only after a failed fetch: pressing any of the three spinners retries
     * loadQuestions. Returning false leaves the touch unconsumed, so the spinner still opens.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        int viewId = v.getId();
        if ((viewId == R.id.sp_question1 || viewId == R.id.sp_question2 || viewId == R.id.sp_question3)
                && event.getAction() == MotionEvent.ACTION_DOWN) {
            loadQuestions();
        }
        return false;
    }

    /**
     * Submit proceeds only when validateInputs passes. If the session already holds question ids,
     * the user must first confirm overwriting them in a dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.submit:
                if (validateInputs()) {
                    if (appManager.checkSession(this).getSettings().getLevels() != null) {
                        DialogHelper.showConfirmDialog(this, "您已设置过密保问题，是否确定修改", "确定", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                submitAnswers();
                            }
                        }, null);
                    } else
                        submitAnswers();
                }
                break;
        }

    }

    /**
     * The task reads the spinners and answers itself, so it needs only the activity.
     */
    private void submitAnswers() {
        appManager.execute(new SecurityQuestionSubmitTask(this));
    }

    /**
     * Reached through deliverSubmitResult; on failure the server message becomes the dialog body.
     */
    private void showSubmitResult(Response<String> result) {
        if (result.isSuccess())
            DialogHelper.showMessageDialog(this, "密保问题设置成功", null, null);
        else
            DialogHelper.showMessageDialog(this, "密保问题设置失败", result.getMessage(), null);
    }

    /**
     * Re-checks all inputs after any edit, so submit is enabled only while every answer and choice
     * is valid.
     */
    private class AnswerTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            submitButton.setEnabled(validateInputs());
        }
    }

    /**
     * Offers all fetched questions minus those chosen in any spinner, with this spinner's own
     * choice put back at the front. It holds the activity's list and map by reference, so each
     * rebuild sees their current contents.
     */
    private class QuestionAdapter extends BaseAdapter {

        private List<Identifier> allQuestions, availableQuestions;
        private SparseArray<Identifier> selected;
        private int viewId;

        public QuestionAdapter(int viewId, List<Identifier> allQuestions, SparseArray<Identifier> selected) {
            this.viewId = viewId;
            this.allQuestions = allQuestions;
            this.selected = selected;
            this.availableQuestions = new ArrayList<>();
            rebuildAvailable();
        }

        /**
         * Rebuilds before the base call so the spinner redraws from the new list.
         */
        @Override
        public void notifyDataSetChanged() {
            rebuildAvailable();
            super.notifyDataSetChanged();
        }

        // Hides questions chosen in any spinner, then puts this spinner's own choice first
        private void rebuildAvailable() {
            availableQuestions.clear();
            availableQuestions.addAll(allQuestions);
            for (int i = 0; i < selected.size(); i++) {
                // Removal relies on Identifier equality, while the front entry below is found by
                // sequence.
                availableQuestions.remove(selected.valueAt(i));
            }
            Identifier id = selected.get(this.viewId);
            if (id != null) {
                for (Identifier identifier : allQuestions)
                    if (identifier.getSequence() == id.getSequence()) {
                        // Inserts the fetched object rather than the stored one, which may carry
                        // only a sequence and no name.
                        availableQuestions.add(0, identifier);
                        break;
                    }
            }
        }

        @Override
        public int getCount() {
            return availableQuestions.size();
        }

        public Identifier getQuestion(int position) {
            return availableQuestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getQuestion(position).getSequence();
        }

        /**
         * Reuses convertView when given. The text_view layout's root must be a TextView for the
         * cast. BaseAdapter's default drop-down rows also come from here.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = View.inflate(parent.getContext(), R.layout.text_view, null);
            }
            ((TextView) v).setText(getQuestion(position).getName());
            return v;
        }

        @Override
        public Object getItem(int position) {
            return getQuestion(position);
        }
    }
}
