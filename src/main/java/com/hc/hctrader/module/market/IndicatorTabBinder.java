/*
 * Fills a horizontal RecyclerView with radio-style tabs, one for each name in the comma-separated
 * indicator list from AppSettings. Clicking a tab stores its name as the default indicator. The
 * adapter listens for setting changes: a default change updates which tab is checked, and a list
 * change reloads the names and falls back to "MACD" if the default is no longer listed. The first
 * and last positions use start and end layouts so the row ends are drawn differently.
 */
package com.hc.hctrader.module.market;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IndicatorTabBinder {

	/**
	 * A null view is ignored; each call builds a new adapter that registers with AppSettings under
	 * the key "IndicatorHandler".
	 */
	public void bind(RecyclerView recyclerView) {
		if (recyclerView!=null) {
			recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(),LinearLayoutManager.HORIZONTAL,false));
			recyclerView.setAdapter(new IndicatorTabAdapter());
		}
	}

	private static class IndicatorTabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, AppSettings.ChangeListener {
		private String selectedType;
		private List<String> types;
		private AppSettings settings;
		private RadioButton selectedButton;

		private final int viewTypeStart =0;
		private final int viewTypeMiddle =1;
		private final int viewTypeEnd =2;
		public IndicatorTabAdapter() {
			settings=AppSettings.getInstance();
			settings.addListener("IndicatorHandler",this, new AppSettings.ChangeType[]{AppSettings.ChangeType.klineIndicatorType,AppSettings.ChangeType.klineIndicatorDisplayTypes});
			selectedType = settings.getDefaultIndicator();
			types=new ArrayList<>();
			loadTypes(types);
			ensureDefaultType();
		}

		private void ensureDefaultType() {
			String defaultType = settings.getDefaultIndicator();
			boolean contains=false;
			for (String type:types){
				if (type.equals(defaultType)){
					contains=true;
					break;
				}
			}
			if (!contains){
				settings.setDefaultIndicator("MACD");
			}
		}

		private void loadTypes(List<String> types) {
			types.clear();
			// Splitting an empty string yields one empty name, so the list is never empty here.
			Collections.addAll(types, AppSettings.getInstance().getIndicatorType().split(","));
		}

		public void reloadTypes(){
			loadTypes(types);
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view= LayoutInflater.from(parent.getContext()).inflate(viewType==viewTypeStart?R.layout.radio_start:(viewType==viewTypeEnd?R.layout.radio_end:R.layout.radio_other),parent,false);
			view.setOnClickListener(this);
			return new RecyclerView.ViewHolder(view){};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The inflated layout's root is itself the RadioButton, so the holder needs no child
			// lookups.
			RadioButton button= (RadioButton) holder.itemView;
			String type=types.get(position);
			button.setText(type);
			button.setTag(type);
			button.setChecked(selectedType.equals(type));
			if (button.isChecked()){
				// Remembered so the next click can uncheck it; the buttons share no RadioGroup.
				selectedButton=button;
			}
		}

		@Override
		public int getItemViewType(int position) {
			// Three items give start, middle and end; a single item gets the start layout.
			return position==0? viewTypeStart: (position==getItemCount()-1? viewTypeEnd : viewTypeMiddle);
		}

		@Override
		public int getItemCount() {
			return types.size();
		}

		@Override
		public void onClick(View v) {
			if (v!=selectedButton&&selectedButton!=null){
				selectedButton.setChecked(false);
			}
			// Only the setting is written here; the checked state is refreshed when
			// onSettingChanged receives klineIndicatorType.
			settings.setDefaultIndicator((String) v.getTag());
		}

		@Override
		public void onSettingChanged(AppSettings.ChangeType changeType) throws Exception {
			switch (changeType){
				case klineIndicatorType:
					selectedType=settings.getDefaultIndicator();
					notifyDataSetChanged();
					break;
				case klineIndicatorDisplayTypes:
					reloadTypes();
					ensureDefaultType();
					notifyDataSetChanged();
					break;
			}
		}

	}
}
