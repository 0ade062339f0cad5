/*
 * Keeps a radio group of K-line cycle buttons in step with the cycle stored in AppSettings, in
 * both directions. A checked button writes its Integer tag to the settings. A kLineCycle change
 * event from the settings re-checks the button whose tag matches. The custom button takes its tag
 * from the stored custom cycle and opens a lazily created digit-input dialog to change it.
 * bindView must run before setting changes reach the view, because until then the custom button is
 * unset and change events are ignored.
 */
package com.hc.hctrader.module.market;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.hc.hctrader.util.ClickThrottle;
import com.lk.jgjtrader.R;

/**
 * Utility class to handle the K-Line cycle RadioGroup:<br>
 * 1) Setup the actual RadioButton values;<br>
 * 2) Listen to setting change events and reset the checked one;<br>
 * 3) Listen to user selected events, and update the settings accordingly;<br>
 * 4) Handle special needs of the custom RadioButton;
 *
 */
public class KlineCyclePicker implements RadioGroup.OnCheckedChangeListener, AppSettings.ChangeListener {

  private AppSettings          settings;
  private RadioButton          customButton;
  private DigitInputDialogFragment cycleDialog;
  /**
   * Tag value meaning "no custom cycle entered": the custom button then only opens the input
   * dialog, and a checked button with this tag leaves the setting unchanged.
   */
  private final int            initialCycle = 0;

  public KlineCyclePicker() {
    settings = AppSettings.getInstance();
    // Registers under a fixed key for kLineCycle changes only, so onSettingChanged sees no other
    // change types.
    settings.addListener("KlineCycleHandler", this, AppSettings.ChangeType.kLineCycle); // 关心K线周期的改变
  }

  public void bindView(View view, final FragmentManager manager) {
    RadioGroup radioGro = (RadioGroup) view.findViewById(R.id.kline_cycle);
    radioGro.setOnCheckedChangeListener(this);

    // Tags are assigned by child position; the loop stops at the shorter of child count and array
    // length.
    int[] cycleValues = new int[]{1, 5, 10, 15, 30, 60, 0, -1, -2, -3};

    for (int i = 0, count = radioGro.getChildCount(); i < count && i < cycleValues.length; i++) {
      radioGro.getChildAt(i).setTag(cycleValues[i]);
    }
    checkCurrentCycle(radioGro);

    customButton = (RadioButton) view.findViewById(R.id.custom);
    // The custom button's tag is replaced by the stored custom cycle, so clicks and
    // onCheckedChanged use that value.
    customButton.setTag(settings.getCustomKlineCycle());

    if (settings.getCustomKlineCycle() != 0) {
      customButton.setText(Html.fromHtml("<u>" + settings.getCustomKlineCycle() + "分钟</u>"));
    }
    customButton.setOnClickListener(new View.OnClickListener() {
      // Times of the two most recent clicks, oldest first, used to detect a double tap.
      long[] taps = new long[2];

      @Override
      public void onClick(View v) {
        if (((Integer) v.getTag()).equals(initialCycle)) { // 没有输入时
          if (!ClickThrottle.isDoubleTap()) {
            showCycleInput(v.getResources(), manager);
          }
        } else {
          // Shifts the older time out and records this click. If the previous click came less than
          // twice getPendingIntB() before now, the dialog opens; otherwise the custom cycle
          // becomes active.
          System.arraycopy(taps, 1, taps, 0, taps.length - 1);
          taps[taps.length - 1] = SystemClock.uptimeMillis();

          if (taps[0] >= SystemClock.uptimeMillis() - settings.getPendingIntB() * 2) {
            showCycleInput(v.getResources(), manager);
          } else {
            try {
              settings.setKlineCycle((Integer) v.getTag());
            } catch (Exception e) {
              settings.showError(v.getResources().getString(R.string.k_line_time_cycle), e);
            }
          }
        }
      }

    });

    customButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        showCycleInput(v.getResources(), manager);
        // Returning false leaves the long press unconsumed.
        return false;
      }
    });
  }

  /**
   * Checks the button whose tag matches the current cycle.
   */
  private void checkCurrentCycle(ViewGroup viewGroup) {
    // Unboxes every scanned child's tag, so each must hold an Integer; the scan stops at the first
    // match, leaving later buttons untouched.
    for (int i = 0, count = viewGroup.getChildCount(), cycle = settings.getKlineCycle();
         i < count; i++){
      RadioButton button = (RadioButton) viewGroup.getChildAt(i);
      button.setChecked(cycle == (Integer)button.getTag());
      if(button.isChecked()){
        break;
      }
    }
  }

  /**
   * Reuses a single dialog instance, and isAdded stops a second show while it is already attached.
   */
  private synchronized void showCycleInput(Resources rs, final FragmentManager manager) {
    if (ClickThrottle.isDoubleTap()) {
      return;
    }

    if (cycleDialog == null) {
      cycleDialog = new DigitInputDialogFragment();
      cycleDialog.setHint(rs.getString(R.string.k_line_input_cycle));
      cycleDialog.setDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          // Re-syncing on dismiss puts the check back on the stored cycle when the user cancels,
          // since the tap may already have moved it.
          ViewGroup vg = (ViewGroup) customButton.getParent();
          checkCurrentCycle(vg);
        }
      });
      cycleDialog.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {
        @Override
        public void onAmountConfirmed(int amount) {
          try {
            // The custom value is stored, tagged and labelled before it becomes the active cycle.
            settings.setCustomKlineCycle(amount);
            customButton.setTag(amount);
            customButton.setText(Html.fromHtml("<u>" + amount + "分钟</u>"));
            settings.setKlineCycle(amount);
          } catch (Exception e) {
            settings.showError(customButton.getResources().getString(R.string.k_line_time_cycle), e);
          }
        }
      });
    }

    if (!cycleDialog.isAdded()) {
      cycleDialog.show(manager, null);
    }
  }

  @Override
  public void onSettingChanged(AppSettings.ChangeType t) {
    switch (t) {
      case kLineCycle:
        if (customButton != null) {
          ViewGroup vg = (ViewGroup) customButton.getParent();
          checkCurrentCycle(vg);
        }
        break;
    }
  }

  @Override
  public void onCheckedChanged(RadioGroup radioGroup, int i) {
    View ab = radioGroup.findViewById(i);
    int cycle = (int) ab.getTag();
    if (cycle != initialCycle) { // 切换周期频率
      settings.setKlineCycle(cycle);
    }
  }
}
