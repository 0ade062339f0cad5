/*
 * Click handler that opens a date picker seeded from the text view's slash-separated
 * year/month/day value, and writes the picked date back into that same view in the slash date
 * format. The picker cannot go past the current moment, and the platform header view is hidden
 * when the platform provides it.
 */
package com.hc.hctrader.module.query;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.hc.hctrader.util.TradeTextFormat;
import com.lk.jgjtrader.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerListener implements View.OnClickListener {

	private TextView dateText;
	private Context context;

	public DatePickerListener(Context context, TextView dateText) {
		this.context = context;
		this.dateText = dateText;
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		Calendar calendar = Calendar.getInstance();
		// The old Date constructor takes the year minus 1900 and a zero-based month, so
		// "2020/03/15" becomes year 120, month 2, day 15. Text with fewer than three slash parts,
		// or parts that are not integers, throws here.
		int year = Integer.valueOf(dateText.getText().toString()
				.split("/")[0]).intValue() - 1900;
		int month = Integer
				.valueOf(dateText.getText().toString().split("/")[1]).intValue() - 1;
		int day_of_month = Integer
				.valueOf(dateText.getText().toString().split("/")[2]).intValue();
		calendar.setTime(new Date(year, month, day_of_month));

		DatePickerDialog dialog = new DatePickerDialog(context,
				DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int month,
							int day_of_month) {
						SimpleDateFormat format = TradeTextFormat.slashDateFormat();
						Date date = new Date();
						// The day is set to 1 before the year and month change, so a current day
						// such as the 31st cannot roll the date into the next month when the
						// picked month is shorter.
						date.setDate(1);
						date.setYear(year - 1900);
						date.setMonth(month);
						date.setDate(day_of_month);
						dateText.setText(format.format(date));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		Calendar cal = Calendar.getInstance();
		// The upper bound is the current moment, so future dates cannot be picked.
		dialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
		cal.set(1970, 1, 1);
		dialog.getDatePicker().setMinDate(cal.getTimeInMillis());

		dialog.setTitle(context.getResources().getString(R.string.date_select));
		dialog.setCancelable(true);
		dialog.show();
		// The header is looked up by its platform id name; when that name resolves to no view, the
		// null check leaves the dialog as it is.
		View yearSpinner = dialog.findViewById(dialog.getContext()
				.getResources()
				.getIdentifier("android:id/date_picker_header", null, null));
		if (null != yearSpinner) {
			yearSpinner.setVisibility(View.GONE);
		}
	}

}
