/*
 * Shows a searchable list of instruments whose units come from a subclass's loadUnits, with mark
 * state decided by its isMarked. onCreateView loads every unit into allUnits and copies them into
 * units, which backs the list adapter. Each text change refilters allUnits by code or name search
 * key into the adapter. Row clicks and mark toggles go to the SearchListener; a toggle also
 * reports whether the unit's exchange is general, looked up in the session instrument map read in
 * onCreate. refreshList reloads from loadUnits once the view exists.
 */
package com.hc.hctrader.module.general;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.model.SearchUnit;
import com.hc.hctrader.module.custom.NameUtils;
import com.lk.a.a.market.Instrument;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 搜索商品的Fragment。
 */
public abstract class SearchFragment extends BaseFragment implements SearchDataSource {
    /**
     * Must be set before any row or toggle is clicked, since the click handlers call it without a
     * null check.
     */
    private SearchListener listener;
    private EditText searchEdit;
    /**
     * Backing list of the adapter; filtering changes it through the adapter's clear and addAll.
     */
    private List<SearchUnit> units;
    private SearchResultAdapter adapter;
    /**
     * Unfiltered source for every search pass; refreshList replaces it instead of changing it in
     * place.
     */
    private List<SearchUnit> allUnits;

    private Context context;
    private Map<String, Instrument> instrumentMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session map looked up by a unit's instrument id, used only to ask whether a toggled
        // unit's exchange is general.
        instrumentMap = (Map<String, Instrument>) app.checkSession(getContext()).getAttribute("com.lk.lktrader.instrument_map");

    }

    /**
     * 刷新列表数据
     */
    public void refreshList() {
        // Needs onCreateView to have run, because units and adapter are created there. The current
        // search text is not reapplied, so after a refresh the list shows every unit until the
        // next edit.
        units.clear();
        allUnits = loadUnits();
        units.addAll(allUnits);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instrument_search, container, false);
        context = inflater.getContext();

        searchEdit = (EditText) view.findViewById(R.id.instrument_search_edit);
        ListView resultList = (ListView) view.findViewById(R.id.instrument_search_list);

        // Every filter pass searches this list. refreshList reloads this list along with units.
        allUnits = loadUnits();

        units = new ArrayList<SearchUnit>();
        // The adapter wraps units itself, so later clear and addAll calls on the adapter change
        // units.
        adapter = new SearchResultAdapter(context, R.layout.item_instrument_search, units);

        searchEdit.setHint(getResources().getString(R.string.search_request_instrument_code));

        units.addAll(allUnits);
        adapter.notifyDataSetChanged();
        resultList.setAdapter(adapter);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keyword and codes are both compared lowercased, since codes are stored in upper
                // case for some exchanges. An empty keyword matches every unit, since contains("")
                // is true.
                String keyword = s.toString().toLowerCase();
                List<SearchUnit> matchedUnits = new ArrayList<>();
                for (SearchUnit unit : allUnits) {
                    if (unit.getCode().toLowerCase().contains(keyword) || NameUtils.toSearchKey(unit.getName()).contains(keyword)) {
                        matchedUnits.add(unit);
                    }
                }
                // Clears and refills units through the adapter. Example: the keyword au against
                // codes AU2406 and AG2406 keeps only AU2406, unless the other unit's name search
                // key also contains au.
                adapter.clear();
                adapter.addAll(matchedUnits);
                adapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public interface SearchListener {
        void onInstrumentClicked(EditText searchInputView, String instrumentCode);

        void onMarkChanged(String instrumentCode, Instrument instrument, boolean unmark, boolean generalExchange);
    }

    private class SearchResultAdapter extends ArrayAdapter<SearchUnit> {
        private int layoutId;
        private Drawable addIcon;
        private Drawable removeIcon;
        private LayoutInflater inflater;

        public SearchResultAdapter(Context context, int resourceId, List<SearchUnit> list) {
            super(context, resourceId, list);
            layoutId = resourceId;
            inflater = LayoutInflater.from(context);
            // Icons are read from the fragment's context, which onCreateView sets before building
            // this adapter.
            Resources resources = SearchFragment.this.context.getResources();
            // removeIcon marks a unit that is already marked, and addIcon marks one that is not.
            removeIcon = resources.getDrawable(R.drawable.button_market_subtract_choose);
            addIcon = resources.getDrawable(R.drawable.button_market_add_choose);
        }

        private class ViewHolder {
            TextView nameView;
            TextView codeView;
            ImageView toggleView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SearchUnit unit = getItem(position);
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated against the parent without attaching, so the row gets the list's layout
                // parameters.
                convertView = inflater.inflate(layoutId, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.instrument_search_instrument_name);
                holder.codeView = (TextView) convertView.findViewById(R.id.instrument_search_instrument_code);
                holder.toggleView = (ImageView) convertView.findViewById(R.id.instrument_search_image_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(unit.getName());
            // Codes are displayed upper-cased, whatever case they are stored in.
            holder.codeView.setText(unit.getCode().toUpperCase());
            // Listeners are replaced on every bind, so a recycled row acts on the unit now bound
            // to it.
            holder.toggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView view = (ImageView) v;
                    // Checks the mark state at click time. A marked unit is reported with unmark
                    // true and its icon switches to add; otherwise it is reported with unmark
                    // false and gets the remove icon. The icon is swapped here, and the stored
                    // mark changes only as far as the listener changes it.
                    if (isMarked(unit.getCode())) {
                        view.setImageDrawable(addIcon);
                        listener.onMarkChanged(unit.getCode(), unit.getInstrument(), true,
                                InstrumentCache.isGeneralExchange(instrumentMap.get(unit.getInstrumentId())));
                    } else {
                        view.setImageDrawable(removeIcon);
                        listener.onMarkChanged(unit.getCode(), unit.getInstrument(), false,
                                InstrumentCache.isGeneralExchange(instrumentMap.get(unit.getInstrumentId())));
                    }
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the search box along with the unit's code as stored, not upper-cased.
                    listener.onInstrumentClicked(searchEdit, unit.getCode());
                }
            });
            // Sets the icon on every bind, so a recycled row never keeps the previous unit's
            // state.
            if (isMarked(unit.getCode())) {
                holder.toggleView.setImageDrawable(removeIcon);
            } else {
                holder.toggleView.setImageDrawable(addIcon);
            }

            return convertView;
        }
    }
}
