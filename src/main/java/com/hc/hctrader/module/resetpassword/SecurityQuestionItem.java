/*
 * Builds and drives one security-question row: it inflates the row layout, shows the question's
 * name and watches the answer field. After every edit it marks whether the answer is non-empty,
 * copies a non-empty answer into the question's code, and calls the listener so the owner can
 * revalidate.
 */
package com.hc.hctrader.module.resetpassword;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lk.model.Identifier;
import com.lk.jgjtrader.R;

public class SecurityQuestionItem implements TextWatcher {
    public interface OnAnswerChangedListener {
        public void onAnswerChanged();
    }

    /**
     * Shared with the caller's list, so answers written here are what the caller sends.
     */
    private Identifier question;
    private View itemView;
    private EditText answerEdit;
    private boolean answerValid;
    private OnAnswerChangedListener listener;

    public boolean isAnswerValid() {
        return answerValid;
    }

    public View getItemView() {
        return itemView;
    }

    public SecurityQuestionItem(Identifier question, ViewGroup parent, OnAnswerChangedListener listener) {
        this.question = question;
        this.listener = listener;
        // Not attached here; the caller adds the view to the parent itself.
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reset_password_question, parent, false);
        TextView questionName = (TextView) itemView.findViewById(R.id.tv_question);
        questionName.setText(question.getName());
        answerEdit = (EditText) itemView.findViewById(R.id.et_answer);
        answerEdit.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Needs at least one character other than a line break; an empty field is invalid.
        answerValid = s.toString().matches(".{1,}");
        if (answerValid) {
            // Clearing the field marks the row invalid but leaves the last non-empty answer in the
            // question's code.
            question.setCode(answerEdit.getText().toString());
        }
        // Called on every edit, valid or not, so the owner can turn its buttons off as well as on.
        listener.onAnswerChanged();
    }
}
