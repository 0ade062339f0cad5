/*
 * Lets the user pick three different security questions and type an answer for each, then sends
 * them to the server during account setup. When the view is built, the spinners are disabled and
 * the question list is requested through AppSettings.execute. On success the shared questionList
 * is filled and the three adapters are refreshed. On failure the spinners are re-enabled with a
 * touch listener, so pressing any spinner retries the request. All three SecurityQuestionAdapter
 * instances share questionList and the selectedQuestions map (keyed by spinner view id), so each
 * spinner hides the questions the others have chosen, and every answer edit re-runs validation
 * before submit sends the answers.
 */
package com.hc.hctrader.module.accountInit;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.AppExitHelper;
import com.lk.api.RemoteApiClient;
import com.lk.model.Identifier;
import com.lk.model.Response;
import com.lk.base.quote.ConnectionManager;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 初始设定__设置安全问题
 */
public class InitSecurityQuestionFragment extends InitBaseFragment
    implements View.OnClickListener, View.OnTouchListener,
    AdapterView.OnItemSelectedListener {

    /**
     * Receives onExit when the exit button is pressed and onComplete after the answers are saved;
     * when null, exit closes the app through AppExitHelper and success only shows a message.
     */
    private InitPasswordFragment.PasswordChangeListener callback;

    /**
     * Current choice of each spinner, keyed by that spinner's view id; its size reaches 3 only
     * after every spinner has reported a selection.
     */
    private SparseArray<Identifier> selectedQuestions;
    /**
     * Full question list from the server, filled in place so the adapters holding this same
     * reference see new data after notifyDataSetChanged.
     */
    private List<Identifier> questionList;

    private EditText answerEdit1, answerEdit2, answerEdit3;
    private ImageView statusIcon1, statusIcon2, statusIcon3;

    private Spinner spinnerQuestion1, spinnerQuestion2, spinnerQuestion3;
    //取消、提交
    private Button exitButton, submitButton;
    /**
     * Button labels are kept here so they can be applied once the buttons exist and saved across
     * state restore.
     */
    private String submitText;
    private String exitText;

    /**
     * Created in onCreate, so it posts work to the thread that ran onCreate; adapter refreshes,
     * spinner enabling and the completion callback go through it.
     */
    private Handler handler;

    /**
     * This becomes true once the question list has arrived. After that, loadQuestions sends no
     * further request until the view is built again.
     */
    private boolean questionsLoaded = false;
    /**
     * Shared helper used for the progress indicator, messages and running the network requests.
     */
    private final AppSettings progressHelper = AppSettings.getInstance();

    public static InitSecurityQuestionFragment newInstance() {
        return new InitSecurityQuestionFragment();
    }

    @Override
    public InitBaseFragment setButtonLabels(String exitText, String submitText) {
        return updateButtonTexts(exitText, submitText);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved labels are read back in onCreateView only when no label has been set again
        // before the view is rebuilt.
        outState.putString("EXIT_TEXT_KEY", this.exitText);
        outState.putString("SUBMIT_TEXT_KEY", this.submitText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup contaier, Bundle savedInstanceState) {

        // The null check lets labels given through updateButtonTexts before recreation take
        // priority over the saved ones.
        if (savedInstanceState != null && this.exitText == null) {
            exitText = savedInstanceState.getString("EXIT_TEXT_KEY");
            submitText = savedInstanceState.getString("SUBMIT_TEXT_KEY");
        }

        View rootView = inflater.inflate(R.layout.dialog_security_question, contaier, false);
        // bindViews must run first because initQuestionViews uses the views it looks up.
        bindViews(rootView);
        initQuestionViews(rootView);
        return rootView;
    }

    /**
     * 初始化view
     *
     * @param rootView rootView
     */
    private void initQuestionViews(View rootView) {

        // One watcher serves all three fields, since it re-checks every field on each change.
        QuestionTextWatcher watcher = new QuestionTextWatcher();
        answerEdit1.addTextChangedListener(watcher);
        answerEdit2.addTextChangedListener(watcher);
        answerEdit3.addTextChangedListener(watcher);

        // A fresh list and map are made each time the view is built, so earlier selections are
        // dropped along with the earlier spinners.
        questionList = new ArrayList<>();
        selectedQuestions = new SparseArray<>();

        // Each adapter is given its spinner's id so it can find and pin that spinner's own choice
        // in the shared map.
        spinnerQuestion1.setAdapter(new SecurityQuestionAdapter(
            spinnerQuestion1.getId(), questionList, selectedQuestions));
        spinnerQuestion2.setAdapter(new SecurityQuestionAdapter(
            spinnerQuestion2.getId(), questionList, selectedQuestions));
        spinnerQuestion3.setAdapter(new SecurityQuestionAdapter(
            spinnerQuestion3.getId(), questionList, selectedQuestions));
        spinnerQuestion1.setOnItemSelectedListener(this);
        spinnerQuestion2.setOnItemSelectedListener(this);
        spinnerQuestion3.setOnItemSelectedListener(this);

        //设置spinner 不可用，并进入到获取安全问题列表的环节
        setSpinnersEnabled(false);
        // Reset so that loadQuestions really sends a request for the new views.
        questionsLoaded = false;
        loadQuestions();
    }

    /**
     * 绑定控件
     *
     * @param rootView rootView
     */
    private void bindViews(View rootView) {

        spinnerQuestion1 = rootView.findViewById(R.id.sp_question1);
        spinnerQuestion2 = rootView.findViewById(R.id.sp_question2);
        spinnerQuestion3 = rootView.findViewById(R.id.sp_question3);
        answerEdit1 = rootView.findViewById(R.id.et_question1);
        answerEdit2 = rootView.findViewById(R.id.et_question2);
        answerEdit3 = rootView.findViewById(R.id.et_question3);
        statusIcon1 = rootView.findViewById(R.id.iv_question1);
        statusIcon2 = rootView.findViewById(R.id.iv_question2);
        statusIcon3 = rootView.findViewById(R.id.iv_question3);

        submitButton = rootView.findViewById(R.id.submit);
        // The label may still be null here; updateButtonTexts sets it later once the buttons
        // exist.
        submitButton.setText(submitText);

        exitButton = rootView.findViewById(R.id.password_modification_exit);
        exitButton.setText(exitText);
        exitButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        answerEdit3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Send or a hardware Enter key-down on the last answer field submits when
                // the input is valid; the event is reported as handled even when validation fails.
                if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEND
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (isInputValid()) {
                        submitAnswers();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 设置spinner 的touch listener
     *
     * @param onTouchListener 监听
     */
    private void setTouchListener(View.OnTouchListener onTouchListener) {
        // Passing null removes the retry listener; passing the fragment makes a press on any
        // spinner reach onTouch and retry loading.
        spinnerQuestion1.setOnTouchListener(onTouchListener);
        spinnerQuestion2.setOnTouchListener(onTouchListener);
        spinnerQuestion3.setOnTouchListener(onTouchListener);

    }

    //加载问题
    private void loadQuestions() {

        progressHelper.showProgress("正在加载..", getActivity());

        // Once a load has succeeded, later calls from onTouch send no request.
        if (!questionsLoaded) {
            progressHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // The request runs inside AppSettings.execute; its data replaces the contents
                    // of questionList rather than the list object.
                    final Response<List<Identifier>> result =
                        RemoteApiClient.getInstance().getSecurityQuestions();
                    if (result.isSuccess()) {
                        progressHelper.hideProgress();
                        questionsLoaded = true;
                        // The retry listener is removed now that the list is present.
                        setTouchListener(null);
                        questionList.clear();
                        questionList.addAll(result.getData());

                        // The adapter refresh is posted through the handler so
                        // notifyDataSetChanged runs on the handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshAdapters();
                            }
                        });
                    } else {
                        progressHelper.hideProgress();
                        // On failure the server message is shown and the spinners are enabled with
                        // the retry listener, so a press on any of them calls loadQuestions again.
                        progressHelper.showMessage(result.getMessage());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setSpinnersEnabled(true);
                                setTouchListener(InitSecurityQuestionFragment.this);
                            }

                        });
                    }
                }
            });
        }
    }

    /**
     * Stores the labels and applies them at once if the buttons already exist; returns this so
     * calls can be chained.
     */
    public InitSecurityQuestionFragment updateButtonTexts(String exitText, String submitText) {
        this.exitText = exitText;
        this.submitText = submitText;
        if (exitButton != null) {
            exitButton.setText(exitText);
        }
        if (submitButton != null) {
            submitButton.setText(submitText);
        }

        return this;
    }

    //校验问题是否已选择且答案均已填写
    private boolean isInputValid() {

        boolean filled = false;
        // matches(".{1,}") is true only for text with at least one character and no line
        // terminator, because matches needs the whole string to match and '.' skips line breaks;
        // each field's icon shows ic_yes or ic_no accordingly.
        filled = answerEdit1.getText().toString().matches(".{1,}");
        statusIcon1.setImageResource(filled ? R.drawable.ic_yes : R.drawable.ic_no);

        filled = answerEdit2.getText().toString().matches(".{1,}");
        statusIcon2.setImageResource(filled ? R.drawable.ic_yes : R.drawable.ic_no);

        filled = answerEdit3.getText().toString().matches(".{1,}");
        statusIcon3.setImageResource(filled ? R.drawable.ic_yes : R.drawable.ic_no);

        // filled holds only the third field's result here, so the first two fields are checked
        // again; true needs all three spinners to have an item and all three answers non-empty.
        return spinnerQuestion1.getSelectedItem() != null
            && spinnerQuestion2.getSelectedItem() != null
            && spinnerQuestion3.getSelectedItem() != null
            && filled && answerEdit2.getText().toString().matches(".{1,}")
            && answerEdit1.getText().toString().matches(".{1,}");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selections are stored under the spinner's view id, the same key each adapter uses to pin
        // its own item.
        int spinnerId = parent.getId();
        Identifier preItem = selectedQuestions.get(spinnerId);
        Identifier newItem = (Identifier)parent.getSelectedItem();
        selectedQuestions.put(spinnerId, newItem);

        // A changed choice, compared by sequence, makes every adapter rebuild its list; this
        // spinner's choice now sits at index 0 of its own list, so selecting 0 keeps it shown.
        // Example: with A to E loaded and spinner 2 moving from B to D, spinners 1 and 3 lose D
        // and regain B, while spinner 2 lists D first, then the unchosen ones.
        if (preItem == null || preItem.getSequence() != newItem.getSequence()) {
            refreshAdapters();
            parent.setSelection(0);
        }

        // The spinners are enabled only while all three spinner ids have an entry in
        // selectedQuestions.
        setSpinnersEnabled(selectedQuestions.size() == 3);
    }

    //协调adapter
    private void refreshAdapters() {
        ((BaseAdapter)spinnerQuestion1.getAdapter()).notifyDataSetChanged();
        ((BaseAdapter)spinnerQuestion2.getAdapter()).notifyDataSetChanged();
        ((BaseAdapter)spinnerQuestion3.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a press on one of the three spinners retries; returning false leaves the touch to
        // the spinner's normal handling.
        boolean spinnerClick = (v.getId() == R.id.sp_question1
            || v.getId() == R.id.sp_question2
            || v.getId() == R.id.sp_question3);
        if (spinnerClick && event.getAction() == MotionEvent.ACTION_DOWN) {
            loadQuestions();
        }
        return false;
    }

    //设置spinner
    private void setSpinnersEnabled(boolean enabled) {
        spinnerQuestion1.setEnabled(enabled);
        spinnerQuestion2.setEnabled(enabled);
        spinnerQuestion3.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.submit:
                // Validation also refreshes the tick icons, so pressing submit shows which answers
                // are missing.
                boolean validated = isInputValid();
                if (validated) {
                    submitAnswers();
                }
                break;

            case R.id.password_modification_exit:
                if (callback != null) {
                    callback.onExit();
                } else {
                    AppExitHelper.exit(getActivity(), 0);
                }
            default:
                break;
        }

    }

    /**
     * Spinner adapter showing the shared question list minus the questions chosen in any spinner,
     * with this spinner's own choice put back at the top.
     */
    private class SecurityQuestionAdapter extends BaseAdapter {

        /**
         * These are the same objects as the fragment's fields; the adapter sees new data only
         * through these references.
         */
        private List<Identifier> questions;
        private List<Identifier> visibleQuestions;
        private SparseArray<Identifier> selected;
        private int spinnerId;

        //获取id
        public SecurityQuestionAdapter(int spinnerId, List<Identifier> questions,
                                       SparseArray<Identifier> selected) {
            this.spinnerId = spinnerId;
            this.questions = questions;
            this.selected = selected;
            this.visibleQuestions = new ArrayList<>();
            rebuildVisibleList();
        }

        @Override
        public void notifyDataSetChanged() {
            // The visible list is rebuilt before the base call so the spinner reads the new items.
            rebuildVisibleList();
            super.notifyDataSetChanged();
        }

        private void rebuildVisibleList() {
            // Example: questions A, B, C, D with spinner 1 on A and spinner 2 on B give spinner 1
            // A, C, D; spinner 2 B, C, D; spinner 3 C, D. List.remove(Object) drops the first
            // equal element, so removal depends on Identifier equality.
            visibleQuestions.clear();
            visibleQuestions.addAll(questions);
            for (int i = 0; i < selected.size(); i++) {
                visibleQuestions.remove(selected.valueAt(i));
            }

            Identifier myItem = selected.get(spinnerId);
            if (myItem != null) {
                visibleQuestions.add(0, myItem);
            }
        }

        @Override
        public int getCount() {
            return visibleQuestions.size();
        }

        @Override
        public Identifier getItem(int position) {
            return getQuestion(position);
        }

        public Identifier getQuestion(int position) {
            return visibleQuestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the question's sequence, the same value onItemSelected compares to
            // detect a change.
            return getQuestion(position).getSequence();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView view;
            // A recycled row is reused when given; otherwise the row layout is inflated, and its
            // root must be a TextView for the cast.
            if (convertView == null) {
                view = (TextView)View.inflate(parent.getContext(),
                    R.layout.dialog_security_question_text_view, null);
            } else {
                view = (TextView)convertView;
            }

            Identifier identifier = getQuestion(position);
            view.setText(identifier.getName());
            return view;
        }
    }

    //提交密码
    private void submitAnswers() {
        // Everything here, including reading the spinners and answer fields, runs inside
        // AppSettings.execute.
        progressHelper.execute(new Runnable() {
            @Override
            public void run() {

                progressHelper.showProgress("正在发送请求...", getActivity());

                List<Identifier> answers = new ArrayList<>();
                Identifier question = (Identifier)spinnerQuestion1.getSelectedItem();
                // setCode writes each answer into the selected Identifier itself, which is the
                // same object held in questionList.
                question.setCode(answerEdit1.getText().toString());
                answers.add(question);

                question = (Identifier)spinnerQuestion2.getSelectedItem();
                question.setCode(answerEdit2.getText().toString());
                answers.add(question);

                question = (Identifier)spinnerQuestion3.getSelectedItem();
                question.setCode(answerEdit3.getText().toString());
                answers.add(question);

                // The answers are sent for the user id of the current session.
                final String userId = ConnectionManager.getInstance().getSession().getUserId();

                final Response result = RemoteApiClient.getInstance()
                    .setSecurityQuestions(userId, answers);

                if (result.isSuccess()) {
                    // Success marks the session's settings active before the message is shown.
                    ConnectionManager.getInstance().getSession().getSettings()
                        .setActive(Boolean.TRUE);
                    progressHelper.hideProgress();
                    progressHelper.showMessage("密保问题设置成功");
                    // onComplete is posted through the handler and is skipped when no callback is
                    // set.
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onComplete();
                            }
                        });
                    }
                } else {
                    progressHelper.hideProgress();
                    // The server message is appended to the failure text.
                    progressHelper.showMessage("密保问题设置失败" + result.getMessage());
                }
            }
        });
    }


    /**
     * @param callback 密码更改回调
     */
    public void setCallback(InitPasswordFragment.PasswordChangeListener callback) {
        this.callback = callback;
    }

    /**
     * Attached to all three answer fields; only afterTextChanged does any work.
     */
    private class QuestionTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Each edit re-validates every field, refreshing all tick icons and enabling submit
            // only when all input is complete.
            submitButton.setEnabled(isInputValid());
        }
    }

}
