/*
 * Shows a dialog with a grid of bitmaps taken from the arguments under "data". The user taps one,
 * and the positive button reports its adapter index to an ImageSelectListener. ImageAdapter keeps
 * the selection as a position plus the marker view currently shown, and onClick reads that
 * position when the positive button is pressed. Both buttons dismiss the dialog; pressing the
 * positive button with nothing tapped reports nothing.
 */
package com.hc.hctrader.module.general;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hc.hctrader.base2.AppSettings;
import de.hdodenhof.circleimageview.CircleImageView;
import com.lk.jgjtrader.R;

import java.util.List;

public class ImageSelectDialogFragment extends DialogFragment implements View.OnClickListener {

    private ImageAdapter adapter;
    private ImageSelectListener listener;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.fragment_image_select_dialog, container, false);
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recylerview);
        // Lays the images out eight per row.
        recyclerView.setLayoutManager(new GridLayoutManager(root.getContext(), 8));
        adapter = new ImageAdapter(getImages());
        recyclerView.setAdapter(adapter);
        root.findViewById(R.id.negative_button).setOnClickListener(this);
        root.findViewById(R.id.positive_button).setOnClickListener(this);
    }

    private List<Bitmap> getImages() {
        // initViews calls this, so the arguments must hold a List<Bitmap> under "data" before the
        // view is created.
        return (List<Bitmap>) getArguments().get("data");
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Sets the width to 96% of the display, so 1080 pixels gives 1036 (1036.8 truncated);
            // the height wraps its content.
            dialog.getWindow().setLayout(((int) (0.96 * metrics.widthPixels)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.negative_button:
                dismiss();
                break;
            case R.id.positive_button:
                // Adapter position of the last tapped item, or -1 if none was tapped.
                int selectedPosition = adapter.selectedPosition;
                if (listener != null && selectedPosition >= 0) {
                    // The listener is optional; without one the positive button just dismisses the
                    // dialog.
                    listener.onImageSelected(selectedPosition);
                }
                dismiss();
                break;
        }
    }

    private static class ImageAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private List<Bitmap> images;

        /**
         * The marker ImageView currently shown, so that it can be hidden when another item is
         * tapped.
         */
        private View selectedView;

        /**
         * Stays at -1 until the first tap.
         */
        private int selectedPosition = -1;

        public ImageAdapter(List<Bitmap> images) {
            this.images = images;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout root = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cr, parent, false);
            CircleImageView head = (CircleImageView) root.findViewById(R.id.circle_img_head);
            // Converts 2 scaled units to whole pixels with rounding: a scale of 3 gives 6.5, which
            // truncates to 6.
            int padding = (int) (2 * AppSettings.getInstance().getScale() + 0.5f);
            head.setPadding(padding, padding, padding, padding);
            // One adapter instance handles clicks for every row and finds the tapped row through
            // the clicked view.
            root.setOnClickListener(this);
            return new RecyclerView.ViewHolder(root) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CircleImageView head = (CircleImageView) holder.itemView.findViewById(R.id.circle_img_head);
            head.setImageBitmap(images.get(position));
            ImageView selected = (ImageView) holder.itemView.findViewById(R.id.img_head_picked);
            // The position is stored on the marker view, where the item click reads it back.
            selected.setTag(position);
            // Recycled rows take their visibility from selectedPosition, so the marker follows the
            // selected item rather than a reused view.
            selected.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
            if (position == selectedPosition) {
                selectedView = selected;
            }
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        /**
         * Hides the previously shown marker, shows the tapped row's marker, and reads its position
         * from the tag set in onBindViewHolder.
         */
        @Override
        public void onClick(View view) {
            ImageView selectedView = (ImageView) view.findViewById(R.id.img_head_picked);
            if (this.selectedView != null) {
                this.selectedView.setVisibility(View.GONE);
            }
            selectedView.setVisibility(View.VISIBLE);
            this.selectedView = selectedView;
            this.selectedPosition = (int) selectedView.getTag();
        }
    }

    public void setOnImageSelectListener(ImageSelectListener listener) {
        this.listener = listener;
    }

    public interface ImageSelectListener {
        void onImageSelected(int index);
    }
}
